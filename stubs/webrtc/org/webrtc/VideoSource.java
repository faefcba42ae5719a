/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * A local video source. The app sends no video, so none is ever made; only disposal is called.
 */
package org.webrtc;

public class VideoSource {
    public void dispose() {
    }
}
