/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * The shared EGL context. The stand-in draws nothing, so it holds no EGL state, only whether it
 * was released.
 */
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    /** The plain EGL configuration's attributes, as the renderer passes them on. */
    public static final int[] CONFIG_PLAIN = {};

    private final Context context = new Context() {
    };
    private volatile boolean released;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        if (released) {
            throw new IllegalStateException("EglBase released");
        }
        return context;
    }

    public void release() {
        released = true;
    }
}
