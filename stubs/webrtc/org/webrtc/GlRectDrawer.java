/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * The drawer the renderer is set up with; nothing is drawn.
 */
package org.webrtc;

public class GlRectDrawer implements RendererCommon.GlDrawer {
}
