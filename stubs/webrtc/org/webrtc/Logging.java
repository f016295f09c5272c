// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.

package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE }

    static Severity severity;

    /**
     * Only stores the severity; the library routes its native logs to the debug output.
     */
    public static void enableLogToDebugOutput(Severity severity) {
        Logging.severity = severity;
    }
}
