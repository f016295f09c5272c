package ai.cyvato.live.sdk;

import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

/**
 * Events from LiveCore. Most are called only when the callback is not null, and they arrive on
 * whichever thread the MQTT or WebRTC layer uses.
 */
public interface LiveCallback {
    // MQTT 连接断开
    void onIMConnectLost(String cause);
    // MQTT 消息接收
    void onMessage(String msg);
    /** ICE 连接状态监听 */
    void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState);

    void onAddStream(MediaStream mediaStream);
    // 视频画面开始展示
    void onShow();
    // 视频画面停止展示
    void onStop(String cause);

    /**
     * Receives the playaddr object as JSON text, or an empty string when it is absent.
     */
    void onPlayAddress(String rtmpAddress);
    /** Answer SDP 处理失败后的回调 */
    void onSDPCreateError(String error);
    /** SDP 设置失败后回调 */
    void onSDPSetFailure(String s);

    /** 视频轨道开始接收 */
    void onAddTrack(MediaStreamTrack track, MediaStream[] streams);

    /** MQTT 连接失败 */
    void onIMConnectFail(String cause);
}
