/*
 * Drives RtcEngine on the WebRTC classes of this build. The first test records the type of every
 * SDP the observer receives to check the order of answer, offer and answer across close. The
 * second builds a LiveCore, gives it an engine wired to the core's own observers and bypasses
 * MQTT. It then reads private fields by reflection to check that the audio capture path holds a
 * DUIXAudioRecord that reads the session's files.
 */
package ai.cyvato.live.sdk.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.cyvato.live.sdk.LiveCore;
import ai.cyvato.live.sdk.LiveOptions;

import android.content.Context;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

@RunWith(RobolectricTestRunner.class)
public class RtcEngineTest {
    /**
     * The list is checked right after destroy without waiting, so the observer calls must have
     * happened by then.
     */
    private final List<String> events = new ArrayList<>();

    private final SdpObserver observer = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            events.add(sdp.type.name());
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            events.add("failure");
        }

        @Override
        public void onSetFailure(String error) {
            events.add("set failure");
        }
    };

    @Test
    public void answersAnOfferOffersAndAnswersAgainAfterClose() {
        // The five-argument SessionOptions has no audio files or topics.
        LiveOptions.SessionOptions session = new LiveOptions.SessionOptions("s", "ud", Collections.singletonList("seq"), "t", "live");
        RtcEngine engine = new RtcEngine(RuntimeEnvironment.getApplication(), EglBase.create().getEglBaseContext(),
                session, new LiveOptions.RTCOptions(), null, observer);
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:0\r\n");
        engine.createAnswer(offer);
        engine.createOffer();
        // After close, createAnswer must still produce an answer.
        engine.close();
        engine.createAnswer(offer);
        engine.destroy();
        assertEquals(List.of("ANSWER", "OFFER", "ANSWER"), events);
    }

    /**
     * getDeclaredField looks only at the object's own runtime class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void recordsTheSessionFilesOnceConnected() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EglBase.Context egl = EglBase.create().getEglBaseContext();
        LiveOptions.SessionOptions session = new LiveOptions.SessionOptions("s", "ud", Collections.singletonList("seq"), "t", "live",
                List.of(DUIXAudioRecordTest.frameFile("voice.wav", 0x11)), "pub", "sub");
        LiveOptions.RTCOptions rtc = new LiveOptions.RTCOptions();
        LiveCore core = new LiveCore(context, egl, session, new LiveOptions.IMOptions("c", "tcp://127.0.0.1:1883", "u", "p"), rtc, null);
        // The engine is created here directly instead of through an MQTT session, with the core's
        // observers so the core reacts to its connection events.
        core.mRTCEngine = new RtcEngine(context, egl, session, rtc, core.peerObserver, core.sdpObserver);
        core.mRTCEngine.createAnswer(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"));
        // The answer and a host candidate set up the connection before the test looks for recorded
        // audio.
        core.mRTCEngine.addIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        Object audioInput = field(field(core.mRTCEngine, "javaAudioDeviceModule"), "audioInput");
        assertTrue(field(audioInput, "audioRecord") instanceof DUIXAudioRecord);
        ByteBuffer recorded = (ByteBuffer) field(audioInput, "byteBuffer");
        // Polls up to 200 × 5 ms = 1 s until the capture buffer holds 0x11, the file's byte after
        // its header.
        for (int i = 0; i < 200 && recorded.get(0) != 0x11; i++) {
            Thread.sleep(5);
        }
        assertEquals(0x11, recorded.get(0));
        core.mRTCEngine.destroy();
    }
}
