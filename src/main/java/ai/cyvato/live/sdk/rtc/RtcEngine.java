/*
 * Sets up a WebRTC session that sends one local audio track. The constructor creates the factory,
 * audio device module and audio track, and keeps the ICE servers and SDP semantics from the
 * options. createOffer or createAnswer then builds a new peer connection and starts negotiation,
 * and every SDP result goes to the shared SdpObserver. When WebRTC starts capturing, the record
 * callback uses reflection to swap the library's internal AudioRecord for a DUIXAudioRecord, so
 * session audio files can replace the microphone. close ends the current connection; destroy
 * releases the audio module, connection and factory.
 */
package ai.cyvato.live.sdk.rtc;

import ai.cyvato.live.sdk.Constant;
import ai.cyvato.live.sdk.LiveOptions;
import ai.cyvato.live.sdk.Logger;

import android.content.Context;
import android.media.AudioRecord;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.audio.JavaAudioDeviceModule;

public class RtcEngine {
    /**
     * Stream label used only under Plan B, where the track is sent inside a local media stream.
     */
    private static final String LABEL_LOCAL_MEDIA = "ARDAMS";
    private static final String AUDIO_TRACK_ID = "AUDIO_TRACK_ID";

    private final String TAG = getClass().getSimpleName();
    private Context mContext;
    private EglBase.Context eglBaseContext;
    // 配置项
    private LiveOptions.SessionOptions mSessionOptions;
    private LiveOptions.RTCOptions mOptions;
    private PeerConnectionFactory mPeerConnectionFactory;
    private AudioTrack mAudioTrack;
    private PeerConnection.RTCConfiguration mRtcConfig;
    private MediaStream mLocalStream;
    // 连接
    private PeerConnection mPeerConnection;
    // 回调
    private final PeerConnection.Observer peerObserver;
    private final SdpObserver sdpObserver;

    /**
     * Kept so the record callback can reach the module's audio input by reflection, and so destroy
     * can release it.
     */
    private JavaAudioDeviceModule javaAudioDeviceModule;

    public RtcEngine(Context context, EglBase.Context eglContext, LiveOptions.SessionOptions sessionOptions, LiveOptions.RTCOptions rtcOptions, PeerConnection.Observer peerObserver, SdpObserver sdpObserver) {
        this.mContext = context.getApplicationContext();
        this.eglBaseContext = eglContext;
        this.mSessionOptions = sessionOptions;
        this.mOptions = rtcOptions;
        this.peerObserver = peerObserver;
        this.sdpObserver = sdpObserver;
        // Must run after mContext and eglBaseContext are assigned, because factory creation reads
        // both.
        this.mPeerConnectionFactory = createPeerConnectionFactory();
        // A single audio track is created once and added to every peer connection this engine
        // creates.
        this.mAudioTrack = mPeerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, mPeerConnectionFactory.createAudioSource(createAudioConstraints()));
        // ICE servers come from getCoturnList; the semantics set here decide how createConnection
        // adds the track.
        this.mRtcConfig = new PeerConnection.RTCConfiguration(mOptions.getCoturnList());
        this.mRtcConfig.sdpSemantics = mOptions.getSemantics();
        if (mOptions.isDebugger()) {
            Logging.enableLogToDebugOutput(Logging.Severity.LS_VERBOSE);
        }
    }

    private void createConnection() {
        // Each call assigns a new connection whose ICE and state events go to peerObserver; if
        // creation returns null, no track is added and the offer or answer step does nothing.
        mPeerConnection = mPeerConnectionFactory.createPeerConnection(mRtcConfig, peerObserver);
        if (mPeerConnection != null) {
            // Unified Plan sends the track directly; Plan B needs it wrapped in a media stream.
            if (mRtcConfig.sdpSemantics == PeerConnection.SdpSemantics.UNIFIED_PLAN) {
                mPeerConnection.addTrack(mAudioTrack);
            } else {
                mLocalStream = mPeerConnectionFactory.createLocalMediaStream(LABEL_LOCAL_MEDIA);
                mLocalStream.addTrack(mAudioTrack);
                mPeerConnection.addStream(mLocalStream);
            }
        }
    }

    private PeerConnectionFactory createPeerConnectionFactory() {
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(mContext)
                        .createInitializationOptions();
        // initialize is the global WebRTC setup and must precede building the factory.
        PeerConnectionFactory.initialize(initializationOptions);
        // The two flags enable the Intel VP8 encoder and H.264 high profile in the default encoder
        // factory.
        VideoEncoderFactory videoEncoderFactory = new DefaultVideoEncoderFactory(eglBaseContext, true, true);
        VideoDecoderFactory videoDecoderFactory = new DefaultVideoDecoderFactory(eglBaseContext);
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        // The module captures at Constant.audioSample, the same rate DUIXAudioRecord is built
        // with.
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(mContext.getApplicationContext())
                .setSampleRate(Constant.audioSample);
        // 扩展AudioRecord：通过反射把WebRTC内部的AudioRecord替换为DUIXAudioRecord
        builder.setAudioRecordStateCallback(new JavaAudioDeviceModule.AudioRecordStateCallback() {
            @Override
            public void onWebRtcAudioRecordStart() {
                try {
                    // Reads the module's private audioInput field, the WebRTC record wrapper; this
                    // runs when capture starts, after javaAudioDeviceModule has been assigned
                    // below.
                    Field audioInputField = JavaAudioDeviceModule.class.getDeclaredField("audioInput");
                    audioInputField.setAccessible(true);
                    Object webRtcAudioRecord = audioInputField.get(javaAudioDeviceModule);
                    Logger.d("webRtcAudioRecord: " + webRtcAudioRecord);
                    if (webRtcAudioRecord != null) {
                        // The capacity of the wrapper's byteBuffer is the size of each read, so
                        // the replacement's file chunks are sized to match; 1024 is used when the
                        // buffer is absent.
                        Field byteBuf = webRtcAudioRecord.getClass().getDeclaredField("byteBuffer");
                        byteBuf.setAccessible(true);
                        ByteBuffer buf = (ByteBuffer) byteBuf.get(webRtcAudioRecord);
                        int sizeInBytes = 1024;
                        if (buf != null) {
                            sizeInBytes = buf.capacity();
                        }
                        Logger.d("bufferSizeInBytes size: " + sizeInBytes);
                        // The existing record is wrapped rather than discarded, so it still
                        // handles start, stop and queries while reads can be served from files.
                        Field recordField = webRtcAudioRecord.getClass().getDeclaredField("audioRecord");
                        recordField.setAccessible(true);
                        AudioRecord record = (AudioRecord) recordField.get(webRtcAudioRecord);
                        recordField.set(webRtcAudioRecord, new DUIXAudioRecord(record, sizeInBytes, mSessionOptions.getFiles()));
                        Logger.d("webRtcAudioRecord set done");
                    } else {
                        Logger.d("webRtcAudioRecord == null!");
                    }
                } catch (Exception e) {
                    // Any reflection failure is only logged, and capture continues with the
                    // unmodified record.
                    Log.e(TAG, "reflex audio record error: " + e);
                }
            }

            @Override
            public void onWebRtcAudioRecordStop() {

            }
        });
        // Assigned to the field before the factory uses the module, which the record callback
        // above depends on.
        javaAudioDeviceModule = builder.createAudioDeviceModule();
        return PeerConnectionFactory.builder().setOptions(options)
                .setAudioDeviceModule(javaAudioDeviceModule)
                .setVideoDecoderFactory(videoDecoderFactory)
                .setVideoEncoderFactory(videoEncoderFactory)
                .createPeerConnectionFactory();
    }

    private MediaConstraints createAudioConstraints() {
        MediaConstraints audioConstraints = new MediaConstraints();
        // Legacy goog-prefixed keys turn on echo cancellation, typing noise detection, gain
        // control, noise suppression and the high-pass filter, and turn off audio mirroring.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googTypingNoiseDetection", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAudioMirroring", "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
        return audioConstraints;
    }

    /**
     * Requests audio reception and sets video size and frame-rate limits; CPU overuse detection is
     * disabled as both a mandatory and an optional constraint.
     */
    private MediaConstraints offerOrAnswerConstraint(boolean isOffer) {
        MediaConstraints mediaConstraints = new MediaConstraints();
        List<MediaConstraints.KeyValuePair> list = new ArrayList<>();
        list.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        list.add(new MediaConstraints.KeyValuePair("AnswerToReceiveAudio", "true"));
        list.add(new MediaConstraints.KeyValuePair("minWidth", String.valueOf(640)));
        list.add(new MediaConstraints.KeyValuePair("minHeight", String.valueOf(480)));
        list.add(new MediaConstraints.KeyValuePair("maxWidth", String.valueOf(1280)));
        list.add(new MediaConstraints.KeyValuePair("maxHeight", String.valueOf(720)));
        list.add(new MediaConstraints.KeyValuePair("minFrameRate", String.valueOf(15)));
        list.add(new MediaConstraints.KeyValuePair("maxFrameRate", String.valueOf(25)));
        list.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
        mediaConstraints.mandatory.addAll(list);
        mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googCpuOveruseDetection", "false"));
        return mediaConstraints;
    }


    public void createAnswer(SessionDescription offer) {
        // A new connection is created before each offer or answer.
        createConnection();
        if (mPeerConnection != null) {
            // The remote offer is set before the answer is created, because the answer is built
            // against it.
            setRemoteDescription(offer);
            mPeerConnection.createAnswer(sdpObserver, offerOrAnswerConstraint(false));
        }
    }

    public void createOffer() {
        createConnection();
        if (mPeerConnection != null) {
            // The created offer is not returned; it is delivered to sdpObserver.
            mPeerConnection.createOffer(sdpObserver, offerOrAnswerConstraint(true));
        }
    }

    /**
     * Success or failure of setting the description is reported to the same sdpObserver used for
     * creating offers and answers.
     */
    public void setRemoteDescription(SessionDescription description) {
        if (mPeerConnection != null) {
            mPeerConnection.setRemoteDescription(sdpObserver, description);
        }
    }

    public void setLocalDescription(SessionDescription description) {
        if (mPeerConnection != null) {
            mPeerConnection.setLocalDescription(sdpObserver, description);
        }
    }

    /**
     * Candidates that arrive before a connection exists are dropped.
     */
    public void addIceCandidate(IceCandidate candidate) {
        if (mPeerConnection != null) {
            mPeerConnection.addIceCandidate(candidate);
        }
    }

    /**
     * Enables or mutes the local track without renegotiation; returns false when there is no
     * track.
     */
    public boolean setMicrophone(boolean micStatus) {
        if (mAudioTrack != null) {
            return mAudioTrack.setEnabled(micStatus);
        }
        return false;
    }

    public AudioTrack getLocalAudioTrack() {
        return mAudioTrack;
    }

    public void close() {
        try {
            if (mPeerConnection != null) {
                // mPeerConnection is cleared only when close runs here; a connection that is
                // already closed stays referenced until destroy disposes it.
                if (mPeerConnection.connectionState() != PeerConnection.PeerConnectionState.CLOSED) {
                    mPeerConnection.close();
                    mPeerConnection = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        if (javaAudioDeviceModule != null) {
            // The audio module is released first, then the connection and the factory are
            // disposed.
            javaAudioDeviceModule.release();
            javaAudioDeviceModule = null;
        }
        if (mPeerConnection != null) {
            mPeerConnection.dispose();
            mPeerConnection = null;
        }
        if (mPeerConnectionFactory != null) {
            mPeerConnectionFactory.dispose();
            mPeerConnectionFactory = null;
        }
    }
}
