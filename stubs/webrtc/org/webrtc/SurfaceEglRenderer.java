/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * The renderer behind a SurfaceView. It draws nothing: it follows the frames' size and tells its
 * events about the first frame and each change of resolution. With nothing rendered, frame
 * listeners get no bitmap.
 */
package org.webrtc;

import android.view.Surface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SurfaceEglRenderer {
    private final String name;
    private final Map<EglRenderer.FrameListener, Float> frameListeners = new ConcurrentHashMap<>();
    private RendererCommon.RendererEvents events;
    private boolean initialized;
    private boolean firstFrameRendered;
    private int rotatedWidth;
    private int rotatedHeight;
    private int frameRotation;
    private float fps = Float.POSITIVE_INFINITY;
    private boolean mirror;
    private float layoutAspectRatio;
    private Surface surface;

    public SurfaceEglRenderer(String name) {
        this.name = name;
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events,
            int[] configAttributes, RendererCommon.GlDrawer drawer) {
        this.events = events;
        initialized = true;
        firstFrameRendered = false;
        rotatedWidth = 0;
        rotatedHeight = 0;
        frameRotation = 0;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        frameListeners.put(listener, scale);
    }

    public void removeFrameListener(EglRenderer.FrameListener listener) {
        frameListeners.remove(listener);
    }

    public synchronized void clearImage() {
        firstFrameRendered = false;
    }

    public synchronized void setFpsReduction(float fps) {
        this.fps = fps;
    }

    public synchronized void disableFpsReduction() {
        fps = Float.POSITIVE_INFINITY;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /**
     * The ratio that frames are cropped to; kept only, as nothing is drawn.
     */
    public synchronized void setLayoutAspectRatio(float layoutAspectRatio) {
        this.layoutAspectRatio = layoutAspectRatio;
    }

    /**
     * Takes a frame unless released or reduced to 0 fps. A rotation of 90 or 270 swaps the
     * reported sides.
     */
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents target;
        boolean first;
        boolean resized;
        int width = frame.getBuffer().getWidth();
        int height = frame.getBuffer().getHeight();
        int rotation = frame.getRotation();
        synchronized (this) {
            if (!initialized || fps == 0f) {
                return;
            }
            target = events;
            first = !firstFrameRendered;
            firstFrameRendered = true;
            int w = (rotation % 180 == 0) ? width : height;
            int h = (rotation % 180 == 0) ? height : width;
            resized = w != rotatedWidth || h != rotatedHeight || rotation != frameRotation;
            rotatedWidth = w;
            rotatedHeight = h;
            frameRotation = rotation;
        }
        if (target != null) {
            if (first) {
                target.onFirstFrameRendered();
            }
            if (resized) {
                target.onFrameResolutionChanged(width, height, rotation);
            }
        }
    }

    public synchronized void createEglSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Drops the surface and runs the callback, at once: there is no render thread to wait for.
     */
    public void releaseEglSurface(Runnable completionCallback) {
        synchronized (this) {
            surface = null;
        }
        completionCallback.run();
    }

    public synchronized void release() {
        initialized = false;
        events = null;
        surface = null;
        frameListeners.clear();
    }
}
