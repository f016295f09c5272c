/*
 * Runs LiveCore against LiveServer over a real MQTT broker under Robolectric. Each test instance
 * builds its own client id and topics from nanoTime. setUp binds MqttService and starts the
 * server, and tearDown closes the server. callback turns every LiveCallback call into a string in
 * events, and methods() turns server.received into "method id" strings, so the assertions compare
 * exact orders. The first test walks a full session from create to stop; the second checks failure
 * on an unreachable broker and that nothing is sent after release.
 */
package ai.cyvato.live.sdk;

import static ai.cyvato.live.host.AndroidHost.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ai.cyvato.live.host.AndroidHost;
import ai.cyvato.live.sdk.mqtt.MQTTClient;
import ai.cyvato.live.server.LiveServer;

import android.app.Application;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

@RunWith(RobolectricTestRunner.class)
public class LiveCoreTest {
    /**
     * The broker comes from -Dbroker, with a local broker on the default port otherwise.
     */
    private static final String BROKER = System.getProperty("broker", "tcp://127.0.0.1:1883");
    private final Application app = RuntimeEnvironment.getApplication();
    private final String clientId = "client-" + System.nanoTime();
    /**
     * JUnit builds a new instance for each test method, so every test gets its own clientId and
     * topics.
     */
    private final String topic = "live/" + clientId;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private LiveServer server;

    private final LiveCallback callback = new LiveCallback() {
        public void onIMConnectLost(String cause) { events.add("lost " + cause); }
        public void onMessage(String msg) { events.add("message " + msg); }
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) { events.add("ice " + state); }
        public void onAddStream(MediaStream mediaStream) { events.add("stream"); }
        public void onShow() { events.add("show"); }
        public void onStop(String cause) { events.add("stop " + cause); }
        public void onPlayAddress(String rtmpAddress) { events.add("play " + rtmpAddress); }
        public void onSDPCreateError(String error) { events.add("sdp error " + error); }
        public void onSDPSetFailure(String s) { events.add("sdp set failure " + s); }
        public void onAddTrack(MediaStreamTrack track, MediaStream[] streams) { events.add("track"); }
        // The cause is dropped, so tests can match the exact string "fail" whatever the failure
        // was.
        public void onIMConnectFail(String cause) { events.add("fail"); }
    };

    @Before
    public void setUp() throws Exception {
        AndroidHost.bindMqttService(app);
        server = new LiveServer(BROKER, topic + "/pub", topic + "/sub");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    private LiveCore liveCore(String url) {
        // Rect takes left, top, right, bottom; the request is expected to carry x 100, y 200,
        // width 500-100 = 400 and height 900-200 = 700. No audio files are given.
        LiveOptions.SessionOptions session = new LiveOptions.SessionOptions("session-1", "ud-1", List.of("idle", "talk"), "token-1", "live-1",
                null, topic + "/pub", topic + "/sub").setVideoSize(new int[]{720, 1280}).setDrawOptions(new Rect(100, 200, 500, 900));
        return new LiveCore(app, EglBase.create().getEglBaseContext(), session,
                new LiveOptions.IMOptions(clientId, url, "user", "secret"), new LiveOptions.RTCOptions(), callback);
    }

    /**
     * optInt yields 0 for a message without an id.
     */
    private List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (JSONObject message : server.received) {
            methods.add(message.optString("method") + " " + message.optInt("id"));
        }
        return methods;
    }

    @Test
    public void runsASessionWithTheServer() throws Exception {
        LiveCore core = liveCore(BROKER);
        core.connect();
        assertTrue(events.toString(), runUntil(() -> events.contains("show"), 10000));
        // Ids count up per message sent: the server's SessionSdp and SessionCandidate replies to
        // CreateNewSession lead to AnswerSession 2 and AddSessionCandidate 3.
        assertEquals(List.of("CreateNewSession 1", "AnswerSession 2", "AddSessionCandidate 3"), methods());
        JSONObject create = server.received.get(0);
        assertEquals("token-1 live-1 " + clientId + " session-1", create.getString("token") + " " + create.getString("liveId") + " "
                + create.getString("sender") + " " + create.getJSONObject("params").getString("sessionId"));
        JSONObject params = create.getJSONObject("params");
        assertEquals("{\"width\":720,\"height\":1280}", params.getJSONObject("videoSize").toString());
        // Entry 1 of resList carries the audio-driven templates and the draw options; entry 0 is
        // not checked here.
        JSONObject human = params.getJSONArray("resList").getJSONObject(1);
        assertEquals("[\"idle\",\"talk\"]", human.getJSONObject("resOptions").getJSONObject("audioDriven")
                .getJSONArray("templates").getJSONObject(0).getJSONArray("sequence").toString());
        assertEquals("{\"x\":100,\"y\":200,\"width\":400,\"height\":700}", human.getJSONObject("drawOptions").toString());
        assertEquals("LOOPBACK", server.received.get(2).getJSONObject("params").getJSONObject("candidate").getString("adapterType"));
        // The exact list also proves that no other callback, such as onMessage for the SDP or
        // candidate replies, fired during setup.
        assertEquals(List.of("ice CHECKING", "ice CONNECTED", "track", "show"), events);

        assertTrue(core.setMicrophone(false));
        // mRTCEngine is read directly to check that setMicrophone(false) really disabled the local
        // audio track.
        assertFalse(core.mRTCEngine.getLocalAudioTrack().enabled());
        core.requestPush();
        // The rtmp URL appears with escaped slashes (\/), as the JSON writer in use escapes "/"
        // when the play address object is turned into text.
        assertTrue(events.toString(), runUntil(() -> events.contains("play {\"rtmp\":\"rtmp:\\/\\/127.0.0.1\\/live\\/live-1\"}"), 5000));
        // An event the SDK does not handle is expected to reach onMessage as its raw JSON text.
        server.send(new JSONObject().put("event", "Unknown").put("sessionId", "session-1"));
        assertTrue(events.toString(), runUntil(() -> events.contains("message {\"event\":\"Unknown\",\"sessionId\":\"session-1\"}"), 5000));

        // No request triggers id 4; the SDK must send the ping on its own within 8 s.
        assertTrue(methods().toString(), runUntil(() -> methods().contains("ping 4"), 8000));
        core.sendStop();
        // The cause comes from the server's Destroy reply, "destroyed by " plus the request's
        // sender, which is clientId.
        assertTrue(events.toString(), runUntil(() -> events.contains("stop destroyed by " + clientId), 5000));
        core.release();
    }

    @Test
    public void failsOnAnUnreachableBrokerAndSendsNothingAfterRelease() throws Exception {
        // Port 1 on localhost has no broker, so the MQTT connect fails and onIMConnectFail fires.
        LiveCore unreachable = liveCore("tcp://127.0.0.1:1");
        // Before connect there is no session, so setMicrophone reports false.
        assertFalse(unreachable.setMicrophone(true));
        unreachable.connect();
        assertTrue(events.toString(), runUntil(() -> events.contains("fail"), 10000));

        LiveCore core = liveCore(BROKER);
        core.connect();
        assertTrue(events.toString(), runUntil(() -> events.contains("show"), 10000));
        // The client is kept before release, so its disconnection can still be checked afterwards.
        MQTTClient mqtt = core.mqttClient;
        core.release();
        assertTrue("disconnected", runUntil(() -> !mqtt.isConnected(), 5000));
        core.requestPush();
        core.sendStop();
        // More than the three setup messages within 6 s would mean a push, stop or ping left a
        // released core, so false is expected.
        assertFalse(runUntil(() -> server.received.size() > 3, 6000));
        assertFalse(core.setMicrophone(true));
    }
}
