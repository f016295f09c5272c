// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.

package org.webrtc;

public interface EglBase {
    interface Context {
    }

    Context getEglBaseContext();

    static EglBase create() {
        Context context = new Context() {
        };
        // Gives an empty context with no EGL behind it, whereas the library creates a real EGL
        // context.
        return () -> context;
    }
}
