/*
 * Runs the SDK end to end under Robolectric, in the order an app would use it. It converts the
 * file named by the audio property to a WAV and plays it with PCMPlayer. It then runs a LiveCore
 * session against a LiveServer on an MQTT broker. Every callback goes through print, which echoes
 * the event and appends it to events; each runUntil polls events or server.received, so a step
 * starts only after the previous one's callback arrived or its timeout passed. The session needs
 * bindMqttService first, then connect, onShow, requestPush, the heartbeat, sendStop and release,
 * in that order.
 */
package ai.cyvato.live.example;

import static ai.cyvato.live.host.AndroidHost.runUntil;

import ai.cyvato.live.host.AndroidHost;
import ai.cyvato.live.sdk.LiveCallback;
import ai.cyvato.live.sdk.LiveCore;
import ai.cyvato.live.sdk.LiveOptions;
import ai.cyvato.live.sdk.Logger;
import ai.cyvato.live.sdk.audio.AudioConvert;
import ai.cyvato.live.sdk.audio.PCMPlayer;
import ai.cyvato.live.server.LiveServer;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;

/**
 * The library as an app uses it: mvn test -Dtest=LiveExample -Daudio=FILE [-Dbroker=tcp://127.0.0.1:1883]
 */
@RunWith(RobolectricTestRunner.class)
public class LiveExample {
    /**
     * Callbacks may arrive on threads other than the test's while runUntil conditions iterate this
     * list; a copy-on-write list allows both without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    private void print(String event) {
        System.out.println("example: " + event);
        events.add(event);
    }

    @Test
    public void run() throws Exception {
        // -Daudio has no default: without it audio is null, and new File(audio) on the Uri line
        // throws NullPointerException.
        String audio = System.getProperty("audio");
        String broker = System.getProperty("broker", "tcp://127.0.0.1:1883");
        Application app = RuntimeEnvironment.getApplication();
        // Sends android.util.Log output to stdout, so the SDK's debug logging appears between the
        // example's own lines.
        ShadowLog.stream = System.out;
        Logger.debugEnable(true);

        // The converted path is used twice: as the player's input here and as the session's audio
        // file list further down.
        String wav = AudioConvert.audioResample4Path(app, audio);
        print("audioResample4Path -> " + wav);
        print("audioResample4Uri -> " + AudioConvert.audioResample4Uri(app, Uri.fromFile(new File(audio))));
        PCMPlayer player = new PCMPlayer();
        player.setListener(new PCMPlayer.PCMPlayerListener() {
            public void onComplete() { print("PCMPlayer onComplete"); }
            public void onError(int code, String msg) { print("PCMPlayer onError " + code + " " + msg); }
        });
        player.play(wav);
        // play returns while playback is still running, so this polls isPlaying, running the main
        // looper for at most 60 s.
        runUntil(() -> !player.isPlaying(), 60000);

        // The nanoTime suffix gives every run its own topics, so messages from another run on the
        // same broker do not mix in.
        String topic = "example/" + System.nanoTime();
        // The service is bound before LiveServer and LiveCore are created, so the SDK's MQTT
        // client has an MqttService to bind to.
        AndroidHost.bindMqttService(app);
        // The server subscribes to topic/pub and answers on topic/sub, the same two strings given
        // to SessionOptions, so both ends meet.
        LiveServer server = new LiveServer(broker, topic + "/pub", topic + "/sub");
        LiveOptions.SessionOptions session = new LiveOptions.SessionOptions("session-1", "ud-1", List.of("idle"), "token-1", "live-1",
                List.of(wav), topic + "/pub", topic + "/sub");
        LiveCore core = new LiveCore(app, EglBase.create().getEglBaseContext(), session,
                new LiveOptions.IMOptions("example-client", broker, "user", "secret"), new LiveOptions.RTCOptions(), new LiveCallback() {
            public void onIMConnectLost(String cause) { print("onIMConnectLost " + cause); }
            public void onMessage(String msg) { print("onMessage " + msg); }
            public void onIceConnectionChange(PeerConnection.IceConnectionState state) { print("onIceConnectionChange " + state); }
            public void onAddStream(MediaStream mediaStream) { print("onAddStream"); }
            public void onShow() { print("onShow"); }
            public void onStop(String cause) { print("onStop " + cause); }
            public void onPlayAddress(String rtmpAddress) { print("onPlayAddress " + rtmpAddress); }
            public void onSDPCreateError(String error) { print("onSDPCreateError " + error); }
            public void onSDPSetFailure(String s) { print("onSDPSetFailure " + s); }
            public void onAddTrack(MediaStreamTrack track, MediaStream[] streams) { print("onAddTrack"); }
            public void onIMConnectFail(String cause) { print("onIMConnectFail " + cause); }
        });
        // Called before connect; LiveCoreTest expects false at this point, as no session exists
        // yet.
        print("setMicrophone(true) before the session -> " + core.setMicrophone(true));
        core.connect();
        // onShow arrives once the server has answered the SDK's AnswerSession with the Show state.
        runUntil(() -> events.contains("onShow"), 10000);
        print("setMicrophone(false) -> " + core.setMicrophone(false));
        print("setMicrophone(true) -> " + core.setMicrophone(true));
        core.requestPush();
        runUntil(() -> events.stream().anyMatch(e -> e.startsWith("onPlayAddress")), 5000);
        // Nothing in the example asks for a ping; this waits up to 8 s for the SDK's own heartbeat
        // to reach the server.
        runUntil(() -> server.received.stream().anyMatch(m -> m.optString("method").equals("ping")), 8000);
        core.sendStop();
        runUntil(() -> events.stream().anyMatch(e -> e.startsWith("onStop")), 5000);
        core.release();
        // A push requested after release; LiveCoreTest expects no message to reach the server from
        // it.
        core.requestPush();
        // A condition that never holds just runs the main looper for the full second, giving any
        // late message time to arrive before the listing.
        runUntil(() -> false, 1000);
        for (JSONObject message : server.received) {
            print("the server received " + message.optString("method") + " (id " + message.optInt("id") + ")");
        }
        server.close();
    }
}
