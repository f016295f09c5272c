/*
 * Runs one live session: it connects MQTT, asks the server to create the session, answers the
 * server's WebRTC offer, trades ICE candidates and keeps the session alive with pings. connect()
 * builds the MQTTClient, and its completion callback calls createSession, which makes a fresh
 * RtcEngine and sends CreateNewSession. Incoming messages pass through processMessage: SessionSdp
 * becomes an answer via RtcEngine, and SessionCandidate becomes a remote candidate. sdpObserver
 * sends the answer back and peerObserver sends local candidates, all through sendMessage with text
 * from the IMMessageFormat built in the constructor. release() tears down the engine, the ping
 * executor and the MQTT client, after which sends are dropped.
 */
package ai.cyvato.live.sdk;

import ai.cyvato.live.sdk.mqtt.MQTTCallback;
import ai.cyvato.live.sdk.mqtt.MQTTClient;
import ai.cyvato.live.sdk.rtc.RtcEngine;

import android.content.Context;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class LiveCore {
    public EglBase.Context eglBaseContext;
    public Context mContext;
    public LiveOptions.SessionOptions sessionOptions;
    public LiveCallback callback;
    public LiveOptions.IMOptions imOptions;
    public LiveOptions.RTCOptions rtcOptions;
    public IMMessageFormat imMessageFormat;
    public RtcEngine mRTCEngine;
    public MQTTClient mqttClient;
    /**
     * Created by the first createSession and shut down by disconnect; null means no ping loop is
     * running.
     */
    private ScheduledExecutorService executor;

    /**
     * In milliseconds; used both as the first delay and as the gap between pings.
     */
    private static final int PING_INTERVAL = 5000;

    public LiveCore(
            @NotNull Context context,
            @NotNull EglBase.Context eglBaseContext,
            @NotNull LiveOptions.SessionOptions sessionOptions,
            @NotNull LiveOptions.IMOptions imOptions,
            @NotNull LiveOptions.RTCOptions rtcOptions,
            @NotNull LiveCallback callback) {

        this.mContext = context;
        this.eglBaseContext = eglBaseContext;
        this.sessionOptions = sessionOptions;
        this.imOptions = imOptions;
        this.rtcOptions = rtcOptions;
        this.callback = callback;
        // Built once, so the session id, token, liveId and client id in every message stay as they
        // were at construction.
        imMessageFormat = new IMMessageFormat(sessionOptions.getSessionId(),
                sessionOptions.getToken(), sessionOptions.getLiveId(), imOptions.getClientId());
    }
    /**
     * Nothing on the WebRTC side starts here; the session is created only when MQTT reports
     * onConnectComplete.
     */
    public void connect() {
        mqttClient = new MQTTClient(mContext, imOptions, new MQTTCallback() {
            @Override
            public void onMessage(String msg) {
                processMessage(msg);
            }

            @Override
            public void onConnectLost(String cause) {
                Logger.w("LiveCore mqtt onConnectLost: " + cause);
                if (callback != null) {
                    callback.onIMConnectLost(cause);
                }
            }

            @Override
            public void onConnectComplete() {
                Logger.i("LiveCore mqtt onConnectComplete");
                // Runs on every completed connection, so each one rebuilds the RtcEngine and sends
                // CreateNewSession again.
                createSession();
            }

            @Override
            public void onConnectFail(String cause) {
                Logger.e("LiveCore mqtt onConnectFail: " + cause);
                if (callback != null) {
                    callback.onIMConnectFail(cause);
                }
            }
        });
        mqttClient.connect(sessionOptions.getSessionId(), sessionOptions.getTopicPub(), sessionOptions.getTopicSub());
    }

    /**
     * Only one engine exists at a time, since the old one is destroyed first. The engine is
     * created before CreateNewSession is sent because processMessage passes the server's offer and
     * candidates straight to mRTCEngine.
     */
    private void createSession() {
        if (mRTCEngine != null) {
            mRTCEngine.destroy();
            mRTCEngine = null;
        }
        mRTCEngine = new RtcEngine(mContext, eglBaseContext, sessionOptions, rtcOptions, peerObserver, sdpObserver);
        String msg = imMessageFormat.buildCreateNewSession(sessionOptions);
        Logger.d("LiveCore makeSession: " + msg);
        sendMessage(msg);
        // One ping loop serves the whole session, reconnects included.
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
            // A one-shot schedule; availableJob reschedules itself, which makes the loop repeat.
            executor.schedule(availableJob, PING_INTERVAL, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Before connect() or after release(), mqttClient is null and the message is dropped without
     * error.
     */
    private void sendMessage(String msg) {
        if (mqttClient != null) {
            mqttClient.sendMessage(msg);
        }
    }

    /**
     * Must be called before release(), because release nulls mqttClient and the stop message would
     * be dropped.
     */
    public void sendStop() {
        String msg = imMessageFormat.buildStop();
        Logger.d("LiveCore stopMsg: " + msg);
        sendMessage(msg);
    }

    public void requestPush() {
        String msg = imMessageFormat.buildPushRTMP();
        Logger.d("LiveCore pushMsg: " + msg);
        sendMessage(msg);
    }
    /**
     * Returns false when there is no engine yet, for example before the first onConnectComplete;
     * otherwise it returns the engine's result.
     */
    public boolean setMicrophone(boolean enable) {
        if (mRTCEngine != null) {
            return mRTCEngine.setMicrophone(enable);
        }
        return false;
    }

    private void releaseSession() {
        if (mRTCEngine != null) {
            mRTCEngine.destroy();
            mRTCEngine = null;
        }
    }

    /**
     * The engine is destroyed first, then the ping loop and MQTT. No DestroySession is sent here.
     */
    public void release() {
        releaseSession();
        disconnect();
    }
    private void disconnect() {
        if (executor != null) {
            // shutdownNow cancels the pending ping, and nulling the field lets a later
            // createSession start a new loop.
            executor.shutdownNow();
            executor = null;
        }
        if (mqttClient != null) {
            mqttClient.release();
            mqttClient = null;
        }
    }

    /**
     * The server's SDP is always treated as an offer. The resulting answer arrives in
     * sdpObserver.onCreateSuccess.
     */
    private void createAnswer(String sdp) {
        SessionDescription description = new SessionDescription(
                SessionDescription.Type.OFFER, sdp);
        mRTCEngine.createAnswer(description);
    }

    /** MQTT 操作 */

    private void processMessage(String msg) {
        // Dispatches on the "event" field. A missing event reads as "" and falls to default, which
        // forwards the raw text to callback.onMessage. Any exception, such as bad JSON or a
        // missing required key, is logged and the message is dropped.
        try {
            JSONObject jsonObject = new JSONObject(msg);
            String msgKind = jsonObject.optString("event", "");
            Logger.d("LiveCore processMessage: " + jsonObject);
            switch (msgKind) {
                case "HeartBeat":
                    Logger.d("LiveCore \u6536\u5230\u670d\u52a1\u7aef\u5fc3\u8df3");
                    break;
                case "SessionCandidate":
                    // A missing params object throws into the catch; a missing candidate inside it
                    // only logs a warning.
                    JSONObject paramsCandidate = jsonObject.getJSONObject("params");
                    JSONObject candidate = paramsCandidate.optJSONObject("candidate");
                    if (candidate != null) {
                        String sdp = candidate.getString("candidate");
                        String sdpMid = candidate.getString("sdpMid");
                        int sdpMLineIndex = candidate.getInt("sdpMLineIndex");
                        // The constructor takes sdpMid, then the index, then the candidate line,
                        // not the order the JSON fields are read in.
                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                        mRTCEngine.addIceCandidate(iceCandidate);
                        Logger.d("LiveCore addIceCandidate: " + iceCandidate);
                    } else {
                        Logger.w("LiveCore addIceCandidate: data is empty");
                    }
                    break;
                case "SessionSdp":
                    JSONObject paramsSdp = jsonObject.getJSONObject("params");
                    JSONObject sdp = paramsSdp.getJSONObject("sdp");
                    String offer = sdp.getString("sdp");
                    // throws when the offer has no type
                    sdp.getString("type");
                    // Whatever the type field holds, the text is passed on as an offer.
                    createAnswer(offer);
                    break;
                // "Show" calls onShow and "Destroy" calls onStop with a cause that is "" when
                // absent. "streamplay" calls onPlayAddress. Any other state, or a missing params
                // object, forwards the raw message.
                case "SessionState":
                    JSONObject params = jsonObject.optJSONObject("params");
                    if (params != null) {
                        String state = params.optString("state");
                        if ("Show".equals(state)) {
                            if (callback != null) {
                                callback.onShow();
                            }
                        } else if ("Destroy".equals(state)) {
                            String cause = params.optString("cause");
                            if (callback != null) {
                                callback.onStop(cause);
                            }
                        } else if ("streamplay".equals(state)) {
                            JSONObject playAddr = params.optJSONObject("playaddr");
                            String rtmpAddr = "";
                            if (playAddr != null) {
                                // The callback receives the whole playaddr object as JSON text,
                                // not a single field; it gets "" when the object is absent.
                                rtmpAddr = playAddr.toString();
                            }
                            if (callback != null) {
                                callback.onPlayAddress(rtmpAddr);
                            }
                        } else {
                            if (callback != null) {
                                callback.onMessage(msg);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onMessage(msg);
                        }
                    }
                    break;
                default:
                    if (callback != null) {
                        callback.onMessage(msg);
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.e("LiveCore message json error: " + e.getMessage());
        }
    }

    /** WebRTC 事件回调 **/

    public PeerConnection.Observer peerObserver = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState signalingState) {
            Logger.d("LiveCore onSignalingChange: " + signalingState.toString());
        }

        // ICE state changes are passed on to the app unchanged.
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
            if (callback != null) {
                callback.onIceConnectionChange(iceConnectionState);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean b) {
            Logger.d("LiveCore onIceConnectionReceivingChange: " + b);
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
            Logger.d("LiveCore onIceGatheringChange: " + iceGatheringState.toString());
        }

        // Each local candidate is sent as soon as it is gathered, matching enableTrickleIce in
        // CreateNewSession.
        @Override
        public void onIceCandidate(IceCandidate iceCandidate) {
            String msg = imMessageFormat.buildIceCandidate(iceCandidate);
            sendMessage(msg);
            Logger.e("LiveCore send candidate: " + msg);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
            Logger.d("LiveCore onIceCandidatesRemoved: " + Arrays.toString(iceCandidates));
        }

        @Override
        public void onAddStream(MediaStream mediaStream) {
            callback.onAddStream(mediaStream);
        }

        @Override
        public void onRemoveStream(MediaStream mediaStream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {

        }

        @Override
        public void onRenegotiationNeeded() {

        }

        // Passes the receiver's track along with its streams.
        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            if (callback != null) {
                callback.onAddTrack(receiver.track(), mediaStreams);
            }
        }
    };

    public SdpObserver sdpObserver = new SdpObserver() {
        // The answer is sent to the server before it is applied locally. A failure to apply it
        // comes back through onSetFailure.
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            String msg = imMessageFormat.buildAnswerSession(sessionDescription.description);
            sendMessage(msg);
            if (mRTCEngine != null) {
                mRTCEngine.setLocalDescription(sessionDescription);
            }
        }

        @Override
        public void onSetSuccess() {
            Logger.d("LiveCore onSetSuccess");
        }

        @Override
        public void onCreateFailure(String s) {
            if (callback != null) {
                callback.onSDPCreateError(s);
            }
        }

        @Override
        public void onSetFailure(String s) {
            if (callback != null) {
                callback.onSDPSetFailure(s);
            }
        }
    };

    /**
     * Each run sends one ping and, while executor is set, schedules itself PING_INTERVAL later.
     * Once disconnect nulls executor, the chain ends after the current run.
     */
    public Runnable availableJob = new Runnable() {
        @Override
        public void run() {
            if (sessionOptions != null) {
                String msg = imMessageFormat.buildPing();
                sendMessage(msg);
                if (executor != null) {
                    executor.schedule(this, PING_INTERVAL, TimeUnit.MILLISECONDS);
                }
            }
        }
    };

}
