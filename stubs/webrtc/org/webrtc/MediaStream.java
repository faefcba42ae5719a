/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * A remote stream with its tracks. The stand-in receives no media, so no stream is ever added.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    /** The stand-in has no audio track type; this list stays empty. */
    public final List<Object> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
}
