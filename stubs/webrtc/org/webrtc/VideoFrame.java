/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * A video frame: a buffer that knows its size, a rotation and a time stamp. No pixels.
 */
package org.webrtc;

public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
