/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * A data channel; the app takes none, createAnswer rejects the offer's data section.
 */
package org.webrtc;

public class DataChannel {
}
