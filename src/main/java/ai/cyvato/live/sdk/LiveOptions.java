/*
 * Holds the settings a caller builds before a live session starts: session identity and video
 * composition, connection settings for the messaging client, and WebRTC peer connection settings.
 * Required values come in through each constructor. Optional values have defaults that setters can
 * override, and all setters but setSemantics return the same instance so calls can be chained.
 * Only the sequence list is copied; every other value is kept exactly as passed and is read back
 * through the getters.
 */
package ai.cyvato.live.sdk;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.webrtc.PeerConnection;

public class LiveOptions {

    /**
     * Identifiers, token and topics are fixed at construction, while matting, mix mode, bitrate,
     * video size and draw area can be changed afterwards.
     */
    public static class SessionOptions {

        private String sessionId;

        private String udCode;

        /**
         * Starts as an empty list so the constructor can copy the caller's entries into it;
         * getSequences returns this same list, so changes made through the getter are seen by
         * every later reader.
         */
        private List<String> sequences = new ArrayList<>();

        private int matting;

        private String token;

        private String liveId;

        private List<String> files;

        private String mixMode = "greenmatting";  // 合成模式

        private int vpxMaxBitrate = 5000;  // 最大码率

        /**
         * The default pair 1080, 1920 matches the right and bottom edges of the default
         * drawOptions, so by default the draw area spans the whole video size.
         */
        private int[] videoSize = new int[]{1080, 1920}; // 视频的长和宽度

        /**
         * Rect takes left, top, right, bottom, so the two corner points are (0, 0) and (1080,
         * 1920); a custom placement moves these corners rather than setting a width and height.
         */
        private Rect drawOptions = new Rect(0, 0, 1080, 1920);  // 俩点坐标自定义抠图绘制渲染位置

        private String topicPub;

        private String topicSub;

        public SessionOptions(String sessionId, String udCode, List<String> sequenceList, String token, String liveId) {
            // Short form for callers without files or topics, which leaves those three fields
            // null, so code reading getFiles, getTopicPub or getTopicSub must allow for null.
            this(sessionId, udCode, sequenceList, token, liveId, null, null, null);
        }

        public SessionOptions(String sessionId, String udCode, List<String> sequenceList, String token, String liveId, List<String> files, String topicPub, String topicSub) {
            this.sessionId = sessionId;
            this.udCode = udCode;
            // Copies the entries rather than keeping the caller's list, so later edits to
            // sequenceList do not reach this object; a null list makes addAll throw
            // NullPointerException.
            this.sequences.addAll(sequenceList);
            this.token = token;
            this.liveId = liveId;
            // Unlike sequences, files is kept by reference and may be null.
            this.files = files;
            this.topicPub = topicPub;
            this.topicSub = topicSub;
        }

        public String getTopicPub() {
            return topicPub;
        }

        public String getTopicSub() {
            return topicSub;
        }

        public String getSessionId() {
            return sessionId;
        }

        public String getUdCode() {
            return udCode;
        }

        public List<String> getSequences() {
            return sequences;
        }

        public int getMatting() {
            return matting;
        }

        public SessionOptions setMatting(int matting) {
            this.matting = matting;
            return this;
        }

        public String getToken() {
            return token;
        }

        public String getLiveId() {
            return liveId;
        }

        public List<String> getFiles() {
            return files;
        }

        public String getMixMode() {
            return mixMode;
        }

        public SessionOptions setMixMode(String mixMode) {
            this.mixMode = mixMode;
            return this;
        }

        public int getVpxMaxBitrate() {
            return vpxMaxBitrate;
        }

        public SessionOptions setVpxMaxBitrate(int vpxMaxBitrate) {
            this.vpxMaxBitrate = vpxMaxBitrate;
            return this;
        }

        public int[] getVideoSize() {
            return videoSize;
        }

        /**
         * The array is stored as given, so the caller's later writes to it change this object's
         * video size; the annotation marks it non-null but the method itself does not check.
         */
        public SessionOptions setVideoSize(@NotNull int[] videoSize) {
            this.videoSize = videoSize;
            return this;
        }

        public Rect getDrawOptions() {
            return drawOptions;
        }

        public SessionOptions setDrawOptions(@NotNull Rect drawOptions) {
            this.drawOptions = drawOptions;
            return this;
        }
    }

    /**
     * clientId and url have no setters and stay as constructed, while the credentials and
     * connection tuning can be replaced afterwards.
     */
    public static class IMOptions {

        private String clientId; // 客户端ID

        private String url;

        private String loginUsername;   //用户名

        private String loginPassword;  //密码

        /**
         * Defaults are reconnect on, connection timeout and keep-alive both 30, and at most 10 in
         * flight.
         */
        private boolean automaticReconnect = true;

        private int connectionTimeout = 30;

        private int keepAliveInterval = 30;

        private int maxInflight = 10;

        public IMOptions(String clientId, String url, String loginUsername, String loginPassword) {
            this.clientId = clientId;
            this.url = url;
            this.loginUsername = loginUsername;
            this.loginPassword = loginPassword;
        }

        public IMOptions setLoginUsername(String loginUsername) {
            this.loginUsername = loginUsername;
            return this;
        }

        public IMOptions setLoginPassword(String loginPassword) {
            this.loginPassword = loginPassword;
            return this;
        }

        public String getClientId() {
            return clientId;
        }

        public String getUrl() {
            return url;
        }

        public String getLoginUsername() {
            return loginUsername;
        }

        public String getLoginPassword() {
            return loginPassword;
        }

        public boolean isAutomaticReconnect() {
            return automaticReconnect;
        }

        public IMOptions setAutomaticReconnect(boolean automaticReconnect) {
            this.automaticReconnect = automaticReconnect;
            return this;
        }

        public int getConnectionTimeout() {
            return connectionTimeout;
        }

        public IMOptions setConnectionTimeout(int connectionTimeout) {
            this.connectionTimeout = connectionTimeout;
            return this;
        }

        public int getKeepAliveInterval() {
            return keepAliveInterval;
        }

        public IMOptions setKeepAliveInterval(int keepAliveInterval) {
            this.keepAliveInterval = keepAliveInterval;
            return this;
        }

        public int getMaxInflight() {
            return maxInflight;
        }

        public IMOptions setMaxInflight(int maxInflight) {
            this.maxInflight = maxInflight;
            return this;
        }
    }

    /**
     * A new instance already carries one ICE server, so a caller that sets nothing still has a
     * server to gather candidates from.
     */
    public static class RTCOptions {

        private static final String DEFAULT_ICE_SERVER_URL = "stun:203.0.113.10:23478";

        private List<PeerConnection.IceServer> coturnList;

        private PeerConnection.SdpSemantics semantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;

        private boolean debugger;

        public RTCOptions() {
            coturnList = new ArrayList<>();
            // The default entry asks for secure TLS certificate checks; setCoturnList replaces the
            // whole list and drops this entry, whereas adding to the list returned by
            // getCoturnList keeps it.
            coturnList.add(PeerConnection.IceServer.builder(DEFAULT_ICE_SERVER_URL)
                    .setTlsCertPolicy(PeerConnection.TlsCertPolicy.TLS_CERT_POLICY_SECURE)
                    .createIceServer());
        }

        public RTCOptions setCoturnList(List<PeerConnection.IceServer> coturnList) {
            this.coturnList = coturnList;
            return this;
        }

        public List<PeerConnection.IceServer> getCoturnList() {
            return coturnList;
        }

        public PeerConnection.SdpSemantics getSemantics() {
            return semantics;
        }

        /**
         * This is the only setter that returns void, so it cannot be chained with the others.
         */
        public void setSemantics(PeerConnection.SdpSemantics semantics) {
            this.semantics = semantics;
        }

        public boolean isDebugger() {
            return debugger;
        }

        public RTCOptions setDebugger(boolean debugger) {
            this.debugger = debugger;
            return this;
        }
    }

}
