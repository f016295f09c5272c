/*
 * Checks DUIXAudioRecord, which wraps a microphone AudioRecord and feeds frames from a list of WAV
 * files in place of its frames. The test microphone records only 0x33, and each test file holds a
 * 44-byte header and one frame of a known byte. firstBytes reads fixed-size frames and keeps each
 * frame's first byte, so the order of sources shows directly.
 */
package ai.cyvato.live.sdk.rtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DUIXAudioRecordTest {
    /**
     * 320 bytes are 160 16-bit samples, 10 ms of mono audio at 16 kHz.
     */
    static final int FRAME = 320;

    /** A file of a 44-byte header and one frame of the given byte. */
    static String frameFile(String name, int value) throws Exception {
        // The header bytes stay zero; only the bytes after 44 carry the marker value, so a reader
        // that did not skip exactly 44 bytes would return 0 instead.
        byte[] bytes = new byte[44 + FRAME];
        Arrays.fill(bytes, 44, bytes.length, (byte) value);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /** A microphone that records only the byte 0x33. */
    private final AudioRecord microphone = new AudioRecord(MediaRecorder.AudioSource.MIC, 16000,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024) {
        @Override
        public int read(ByteBuffer buffer, int size) {
            buffer.clear();
            for (int i = 0; i < size; i++) {
                buffer.put((byte) 0x33);
            }
            return size;
        }
    };

    private static int[] firstBytes(AudioRecord record, int reads) {
        int[] first = new int[reads];
        ByteBuffer buffer = ByteBuffer.allocateDirect(FRAME);
        for (int i = 0; i < reads; i++) {
            assertEquals(FRAME, record.read(buffer, FRAME));
            // The first byte names the source: 0x11 and 0x22 are the files, 0x33 the microphone.
            first[i] = buffer.get(0);
        }
        return first;
    }

    @Test
    public void playsEachFileAfterItsHeaderThenLoops() throws Exception {
        List<String> files = List.of(frameFile("a.wav", 0x11), frameFile("b.wav", 0x22));
        // At the end of a file the microphone's frame stays, then the next file starts.
        assertArrayEquals(new int[]{0x11, 0x33, 0x22, 0x33, 0x11},
                firstBytes(new DUIXAudioRecord(microphone, FRAME, files), 5));
    }

    @Test
    public void passesTheMicrophoneThroughWithoutFiles() {
        // With a null file list every read is the microphone's.
        assertArrayEquals(new int[]{0x33, 0x33}, firstBytes(new DUIXAudioRecord(microphone, FRAME, null), 2));
    }
}
