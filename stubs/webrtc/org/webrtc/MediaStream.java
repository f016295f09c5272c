// Stand-in for the WebRTC library (a native media engine that cannot run on this JVM): only what the SDK calls.

package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();

    public boolean addTrack(AudioTrack track) {
        return audioTracks.add(track);
    }
}
