// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.

package org.webrtc;

public class MediaStreamTrack {
    private boolean enabled = true;

    public boolean enabled() {
        return enabled;
    }

    /**
     * Always returns true, where the library returns whether the native track took the change.
     */
    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
