/*
 * Builds the argument array for an ffmpeg process without running it. The output is always mono
 * pcm_s16le, and -y lets an existing file at outPath be replaced.
 */
package ai.cyvato.live.sdk.ffmpeg;

public class FFmpegUtil {

    /**
     * The ffmpeg command line that turns the source into a mono 16-bit PCM WAV at the given sample
     * rate, with the plain 44-byte header that its readers skip, overwriting the output.
     */
    public static String[] transformWav(String sourcePath, int sampleRate, String outPath) {
        return new String[]{"ffmpeg", "-hide_banner", "-loglevel", "error", "-y", "-i", sourcePath,
                "-ac", "1", "-ar", String.valueOf(sampleRate), "-acodec", "pcm_s16le",
                "-map_metadata", "-1", "-fflags", "+bitexact", "-f", "wav", outPath};
    }
}
