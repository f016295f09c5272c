/*
 * Checks AudioConvert and PCMPlayer under Robolectric, on WAVs written by writeWav. The conversion
 * tests check that output lands in cyvato/audio under the external files dir, named by the MD5 of
 * the source path or Uri, and that assertMono16k finds mono 16 kHz 16-bit. The player tests count
 * bytes reaching AudioTrack through ShadowAudioTrack's data listener and check whether the track
 * ended released. This tells apart playback to the end, an early stop, a missing file and two
 * overlapping playbacks.
 */
package ai.cyvato.live.sdk.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ai.cyvato.live.sdk.util.CommonMD5Util;

import android.content.Context;
import android.media.AudioTrack;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File audioDir = new File(context.getExternalFilesDir("cyvato"), "audio");

    /** A 16-bit PCM WAV of a 440 Hz tone. */
    static File writeWav(File file, int rate, int channels, double seconds) throws Exception {
        // frames counts samples per channel; for 44100 Hz, 2 channels and 0.5 s that is 22050
        // frames, 88200 data bytes and a file of 88244 bytes.
        int frames = (int) (rate * seconds);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is 36 plus the data size, the file length minus 8; fmt chunk size 16 and
        // format 1 mean plain PCM, byte rate is rate×channels×2 and block align channels×2.
        wav.put("RIFF".getBytes()).putInt(36 + frames * channels * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(rate).putInt(rate * channels * 2)
                .putShort((short) (channels * 2)).putShort((short) 16).put("data".getBytes()).putInt(frames * channels * 2);
        for (int i = 0; i < frames * channels; i++) {
            // i / channels is integer division, so both channels of a frame get the same sample;
            // 8000 keeps the tone well inside the 16-bit range.
            wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (i / channels) / rate)));
        }
        Files.write(file.toPath(), wav.array());
        return file;
    }

    private static void assertMono16k(String path) throws Exception {
        byte[] wav = Files.readAllBytes(new File(path).toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // "data" at offset 36 means the fmt chunk is the plain 16 bytes with nothing between, so
        // samples start at byte 44.
        assertEquals("data after 44 bytes", "data", new String(wav, 36, 4));
        // Offsets 22, 24 and 34 hold channel count, sample rate and bits per sample in the
        // standard WAV header.
        assertEquals("channels", 1, header.getShort(22));
        assertEquals("rate", 16000, header.getInt(24));
        assertEquals("bits", 16, header.getShort(34));
    }

    @Test
    public void convertsAPathOnceAndReusesTheResult() throws Exception {
        File source = writeWav(new File(context.getCacheDir(), "tts.wav"), 44100, 2, 0.5);
        String out = AudioConvert.audioResample4Path(context, source.getPath());
        assertEquals(new File(audioDir, "tts_" + CommonMD5Util.md5Encode(source.getPath()) + ".wav").getPath(), out);
        assertMono16k(out);
        // With the source deleted, the same path still returns the earlier output, so an existing
        // converted file is reused rather than made again.
        assertTrue(source.delete());
        assertEquals(out, AudioConvert.audioResample4Path(context, source.getPath()));
        // A source that does not exist gives null rather than an exception.
        assertNull(AudioConvert.audioResample4Path(context, new File(context.getCacheDir(), "none.wav").getPath()));
    }

    @Test
    public void convertsAUriThroughTheCache() throws Exception {

        Uri uri = Uri.fromFile(writeWav(new File(context.getCacheDir(), "picked.wav"), 44100, 2, 0.5));
        String out = AudioConvert.audioResample4Uri(context, uri);
        // The Uri result is named audio_ plus the MD5 of the Uri text, whereas the path result
        // kept the source's base name, tts.
        assertEquals(new File(audioDir, "audio_" + CommonMD5Util.md5Encode(uri.toString()) + ".wav").getPath(), out);
        assertMono16k(out);
        assertNull(AudioConvert.audioResample4Uri(context, Uri.fromFile(new File(context.getCacheDir(), "none.wav"))));
    }

    private static PCMPlayer player(List<String> events) {
        PCMPlayer player = new PCMPlayer();
        player.setListener(new PCMPlayer.PCMPlayerListener() {
            @Override
            public void onComplete() {
                events.add("complete");
            }

            @Override
            public void onError(int code, String msg) {
                events.add("error " + code);
            }
        });
        return player;
    }

    /** Plays the file and lists the callbacks, the bytes written and whether the track was released; stop ends it at its first write. */
    private List<String> play(String path, boolean stop) throws Exception {
        List<String> events = new CopyOnWriteArrayList<>();
        PCMPlayer player = player(events);
        AtomicInteger written = new AtomicInteger();
        AtomicReference<AudioTrack> played = new AtomicReference<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            // Keeps only the first track written to, whose state is checked after playback.
            played.compareAndSet(null, track);
            written.addAndGet(data.length);
            if (stop) {
                // Stopping from inside the listener ends playback during its very first write.
                player.stop();
            }
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        player.play(path);
        for (int i = 0; i < 500 && player.isPlaying(); i++) {
            Thread.sleep(10);
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
        events.add(written + " bytes");
        // AudioTrack.release leaves the track in STATE_UNINITIALIZED, so this state after playback
        // shows the player released it.
        if (played.get() != null && played.get().getState() == AudioTrack.STATE_UNINITIALIZED) {
            events.add("released");
        }
        return events;
    }

    @Test
    public void playsToTheEndStopsSilentlyAndReportsAMissingFile() throws Exception {
        File wav = writeWav(new File(context.getCacheDir(), "play.wav"), 16000, 1, 1);
        // 1 s of 16 kHz mono 16-bit is 16000 × 2 = 32000 bytes, all written, followed by
        // onComplete.
        assertEquals(List.of("complete", "32000 bytes", "released"), play(wav.getPath(), false));
        // A stop at the first write lets only that 1024-byte write through, and no onComplete
        // follows.
        assertEquals(List.of("1024 bytes", "released"), play(wav.getPath(), true));
        // A missing file reports onError with code -1; no track is written to, so "released"
        // cannot appear.
        assertEquals(List.of("error -1", "0 bytes"), play(new File(context.getCacheDir(), "none.wav").getPath(), false));
    }

    @Test
    public void playsAgainWhileTheFirstPlaybackRuns() throws Exception {
        String wav = writeWav(new File(context.getCacheDir(), "twice.wav"), 16000, 1, 1).getPath();
        List<String> events = new CopyOnWriteArrayList<>();
        PCMPlayer player = player(events);
        // Only the first write starts the second playback, so exactly two playbacks run.
        AtomicBoolean again = new AtomicBoolean();
        Map<AudioTrack, Integer> written = new ConcurrentHashMap<>();
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            if (again.compareAndSet(false, true)) {
                // Starts a second playback on the same player while the first is in the middle of
                // its first write.
                player.play(wav);
            }
            written.merge(track, data.length, Integer::sum);
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        player.play(wav);
        for (int i = 0; i < 500 && events.size() < 2; i++) {
            Thread.sleep(10);
        }
        ShadowAudioTrack.removeAudioDataListener(listener);
        // Both playbacks complete and each track receives the full 32000 bytes, so the second play
        // did not cut off the first.
        assertEquals(List.of("complete", "complete"), events);
        assertEquals(List.of(32000, 32000), List.copyOf(written.values()));
    }
}
