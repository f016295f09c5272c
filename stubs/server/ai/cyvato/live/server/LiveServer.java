// Stand-in for the live server (the real one renders the digital human and is not rebuilt here):
// an MQTT peer that reads what the SDK publishes on its topicPub and answers on its topicSub,
// each answer made from the message it answers.

package ai.cyvato.live.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveServer implements MqttCallback {
    /** Every message that reached the server, in order. */
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private final MqttAsyncClient client;
    private final String replyTopic;

    public LiveServer(String brokerUrl, String topicPub, String topicSub) throws MqttException {
        replyTopic = topicSub;
        client = new MqttAsyncClient(brokerUrl, "live-server-" + System.nanoTime(), new MemoryPersistence());
        client.setCallback(this);
        client.connect().waitForCompletion();
        client.subscribe(topicPub, 1).waitForCompletion();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) throws Exception {
        JSONObject request = new JSONObject(new String(message.getPayload()));
        received.add(request);
        JSONObject params = request.optJSONObject("params");
        String sessionId = params != null ? params.optString("sessionId") : request.optString("uuid");
        switch (request.optString("method")) {
            case "CreateNewSession":
                String offer = "v=0\r\no=- " + Integer.toUnsignedString(sessionId.hashCode()) + " 2 IN IP4 127.0.0.1\r\ns=" + sessionId
                        + "\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:1\r\n";
                send(reply(request, "SessionSdp", sessionId).put("params",
                        new JSONObject().put("sdp", new JSONObject().put("type", "offer").put("sdp", offer))));
                send(reply(request, "SessionCandidate", sessionId).put("params", new JSONObject().put("candidate", new JSONObject()
                        .put("candidate", "candidate:2 1 udp 2122260223 127.0.0.1 " + (40000 + Math.abs(sessionId.hashCode() % 10000)) + " typ host")
                        .put("sdpMid", "0").put("sdpMLineIndex", 0))));
                break;
            case "AnswerSession":
                send(state(request, sessionId, "Show"));
                break;
            case "ping":
                send(reply(request, "HeartBeat", sessionId));
                break;
            case "ExecSessionResList":
                JSONObject play = state(request, sessionId, "streamplay");
                play.getJSONObject("params").put("playaddr", new JSONObject().put("rtmp", "rtmp://127.0.0.1/live/" + request.getString("liveId")));
                send(play);
                break;
            case "DestroySession":
                JSONObject destroy = state(request, sessionId, "Destroy");
                destroy.getJSONObject("params").put("cause", "destroyed by " + request.optString("sender"));
                send(destroy);
                break;
            default:
                break;
        }
    }

    private static JSONObject reply(JSONObject request, String event, String sessionId) throws JSONException {
        return new JSONObject().put("event", event).put("id", request.optInt("id")).put("sessionId", sessionId)
                .put("liveId", request.optString("liveId"));
    }

    private static JSONObject state(JSONObject request, String sessionId, String state) throws JSONException {
        return reply(request, "SessionState", sessionId).put("params", new JSONObject().put("state", state));
    }

    /** Publishes a message to the SDK, without waiting, as answers go out from the callback thread. */
    public void send(JSONObject message) throws MqttException {
        client.publish(replyTopic, message.toString().getBytes(), 0, false);
    }

    public void close() throws MqttException {
        client.disconnect().waitForCompletion();
        client.close();
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
