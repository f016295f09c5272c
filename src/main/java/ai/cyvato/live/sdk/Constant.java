/*
 * Holds the SDK-wide audio sample rate, which starts at 16000.
 */
package ai.cyvato.live.sdk;

public class Constant {

    private static final int DEFAULT_SAMPLE = 16000;

    public static int audioSample = DEFAULT_SAMPLE;



}
