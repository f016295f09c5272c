// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.
// It negotiates nothing on a network: an answer needs a remote offer, setting the local description
// gathers one loopback candidate, and the first remote candidate after that "connects", delivers a
// remote track and starts the audio device module's recording.

package org.webrtc;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE }

    public enum AdapterType { UNKNOWN, LOOPBACK }

    public enum IceConnectionState { CHECKING, CONNECTED }

    public enum PeerConnectionState { NEW, CONNECTED, CLOSED }

    /**
     * These have no values here and no signaling or gathering change is ever reported, unlike the
     * library.
     */
    public enum SignalingState {}

    public enum IceGatheringState {}

    public static class IceServer {
        public final List<String> urls = new ArrayList<>();
        public final TlsCertPolicy tlsCertPolicy;

        private IceServer(String url, TlsCertPolicy tlsCertPolicy) {
            urls.add(url);
            this.tlsCertPolicy = tlsCertPolicy;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String url;
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;

            private Builder(String url) {
                this.url = url;
            }

            public Builder setTlsCertPolicy(TlsCertPolicy tlsCertPolicy) {
                this.tlsCertPolicy = tlsCertPolicy;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(url, tlsCertPolicy);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    private final RTCConfiguration config;
    private final Observer observer;
    private final JavaAudioDeviceModule audioDeviceModule;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private PeerConnectionState state = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration config, Observer observer, JavaAudioDeviceModule audioDeviceModule) {
        this.config = config;
        this.observer = observer;
        this.audioDeviceModule = audioDeviceModule;
    }

    public void addTrack(MediaStreamTrack track) {
        localTracks.add(track);
    }

    public boolean addStream(MediaStream stream) {
        return localTracks.addAll(stream.audioTracks);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        String media = "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\na=" + (localTracks.isEmpty() ? "recvonly" : "sendrecv") + "\r\n";
        // The observer is called at once on the caller's thread and the constraints are ignored,
        // whereas the library reports later from its own signaling thread.
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, describe(media)));
    }

    /** The answer takes the offer's media sections as they are and sets up DTLS as the active side. */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
            return;
        }
        StringBuilder media = new StringBuilder();
        for (String line : remoteDescription.description.split("\r?\n")) {
            if (line.startsWith("m=") || line.startsWith("a=mid:")) {
                media.append(line).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, describe(media + "a=setup:active\r\n")));
    }

    private String describe(String media) {
        return "v=0\r\no=- " + Integer.toUnsignedString(System.identityHashCode(this)) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" + media;
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        // Any description is stored unchecked and always succeeds, whereas the library parses it
        // and can call onSetFailure.
        remoteDescription = description;
        sdpObserver.onSetSuccess();
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        localDescription = description;
        sdpObserver.onSetSuccess();
        // With an identity hash of 123456, 123456 % 10000 = 3456 gives port 53456. The candidate
        // is announced at once, whereas the library gathers candidates from its ICE servers in the
        // background.
        int port = 50000 + System.identityHashCode(this) % 10000;
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host", "", AdapterType.LOOPBACK));
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (localDescription == null || remoteDescription == null || state == PeerConnectionState.CLOSED) {
            return false;
        }
        if (state == PeerConnectionState.NEW) {
            state = PeerConnectionState.CONNECTED;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            MediaStream remoteStream = new MediaStream();
            if (config.sdpSemantics == SdpSemantics.PLAN_B) {
                observer.onAddStream(remoteStream);
            }
            observer.onAddTrack(new RtpReceiver(new MediaStreamTrack()), new MediaStream[]{remoteStream});
            audioDeviceModule.startRecording();
        }
        return true;
    }

    public PeerConnectionState connectionState() {
        return state;
    }

    public void close() {
        state = PeerConnectionState.CLOSED;
        audioDeviceModule.stopRecording();
    }

    public void dispose() {
        close();
    }
}
