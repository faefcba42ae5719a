/*
 * Draws WebRTC video frames with its own SurfaceEglRenderer, sizes the view and its surface to the
 * video, and from time to time hands one rendered frame as a bitmap to Companion. Frames enter
 * through onFrame. A resolution change reported through rendererEvents is posted to the main
 * thread, where the rotated size is stored under lock before the surface size and the layout are
 * recomputed. Frame listeners are added and removed on a private HandlerThread that is started in
 * the constructor and quit when the view leaves its window. init must run before frames can be
 * drawn; release undoes it so init can run again.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import app.core.Logger;

import camera.Orientation;

import de.melledor.cop.zx1companion.Companion;

import java.util.concurrent.CountDownLatch;

import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;

public class CaptureRenderer extends SurfaceViewRenderer
{

    /*
     * Private fields
     */

    private static final String TAG = "CaptureRenderer";

    /**
     * One-shot capture listener: after it receives a single bitmap it removes itself, so each
     * capture request yields one frame.
     */
    private final EglRenderer.FrameListener frameListener = new EglRenderer.FrameListener()
    {
        @Override
        public void onFrame(Bitmap bitmap)
        {
            Companion.getInstance().setFrame(bitmap);
            removeFrameListener(this);
        }
    };

    private final RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents()
    {
        // Reached only through post from onFrameResolutionChanged, because updateSurfaceSize
        // requires the main thread.
        private void updateFrameSize(int width, int height)
        {
            synchronized (lock) {
                frameWidth = width;
                frameHeight = height;
            }

            updateSurfaceSize();
            requestLayout();
        }

        @Override
        public void onFirstFrameRendered()
        {
            Logger.d(TAG, "onFirstFrameRendered()");
        }

        @Override
        public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation)
        {
            Logger.d(TAG, "onFrameResolutionChanged(" + videoWidth + ", " + videoHeight + ", " + rotation);

            // A quarter turn swaps the sides, so a 1280x720 frame with rotation 90 is stored as
            // 720x1280; rotations 0 and 180 keep 1280x720.
            int rotatedWidth = (rotation == 0 || rotation == 180) ? videoWidth : videoHeight;
            int rotatedHeight = (rotation == 0 || rotation == 180) ? videoHeight : videoWidth;

            post(() -> updateFrameSize(rotatedWidth, rotatedHeight));
        }
    };

    /**
     * When true, updateSurfaceSize gives the surface a fixed size cropped to the layout's aspect
     * ratio; when false, the surface follows the layout.
     */
    private boolean hardwareScalerEnabled;
    /**
     * Pixels taken off the width spec in landscape, or off the height spec otherwise, before
     * measuring.
     */
    private int reservedSize;
    /**
     * Rotated frame size; it stays zero until the renderer reports a resolution, and while it is
     * zero onMeasure falls back to defaultAspectRatio.
     */
    private int frameWidth;
    private int frameHeight;
    private int surfaceWidth;
    private int surfaceHeight;
    /**
     * Width divided by height for sizing before any frame size is known; zero or less disables
     * that fitting.
     */
    private float defaultAspectRatio;
    /**
     * Together with frameCounter this sets the capture cadence traced in onFrame; starting true
     * means the very first frame is captured.
     */
    private boolean captureNextFrame = true;
    private int frameCounter = 0;
    private boolean initialized;
    /**
     * Field initializers run after the superclass constructor and in order, so the view id from
     * the layout attributes is available here and the name is ready before eglRenderer is created.
     */
    private final String resourceName = getResourceName();
    private final RendererCommon.VideoLayoutMeasure layoutMeasure = new RendererCommon.VideoLayoutMeasure();
    private final SurfaceEglRenderer eglRenderer = new SurfaceEglRenderer(resourceName);
    // Background thread and handler on which frame listeners are added and removed.
    private final HandlerThread renderThread;
    /**
     * Quitting renderThread in onDetachedFromWindow stops this handler's looper, so add and remove
     * requests posted afterwards are not run.
     */
    private final Handler renderHandler;
    // Guards the frame size and the surface size.
    private final Object lock = new Object();
    /**
     * Set by pauseVideo and cleared by disableFpsReduction; while it is set, onFrame drops every
     * incoming frame.
     */
    private boolean paused = false;
    /**
     * A nonzero value replaces the rotation of every incoming frame; zero keeps each frame's own
     * rotation.
     */
    private int forcedRotation = 0;

    /*
     * Private methods
     */

    private Orientation getCurrentOrientation()
    {
        Configuration configuration = getResources().getConfiguration();
        return Orientation.fromConfiguration(configuration.orientation);
    }

    private void initRenderer(EglBase.Context sharedContext, RendererCommon.GlDrawer drawer)
    {
        // The frame size is reset so onMeasure uses the default ratio until the new renderer
        // reports a resolution.
        ThreadUtils.checkIsOnMainThread();
        synchronized (lock) {
            this.frameWidth = 0;
            this.frameHeight = 0;
        }

        this.eglRenderer.init(sharedContext, rendererEvents, EglBase.CONFIG_PLAIN, drawer);
    }

    private void addFrameListenerOnRenderThread(EglRenderer.FrameListener listener, float scale)
    {
        eglRenderer.addFrameListener(listener, scale);
    }

    private void addDefaultFrameListener()
    {
        addFrameListener(frameListener, 1.0f);
    }

    private void removeFrameListenerOnRenderThread(EglRenderer.FrameListener listener)
    {
        eglRenderer.removeFrameListener(listener);
    }

    private void requestSurfaceUpdate()
    {
        updateSurfaceSize();
        requestLayout();
    }

    private int adjustMeasureSpec(int spec, int offset)
    {
        // Shrinks the spec size by offset and keeps its mode; for example, size 1080 with offset
        // 200 becomes 880. A size not larger than offset is left unchanged rather than going to
        // zero or below.
        int size = MeasureSpec.getSize(spec);
        int mode = MeasureSpec.getMode(spec);

        if (size > offset) {
            size -= offset;
        }

        return MeasureSpec.makeMeasureSpec(size, mode);
    }

    private String getResourceName()
    {
        // Builds a log prefix such as "name: " from the view's resource id. A view without a
        // resolvable id gets an empty prefix.
        try {
            return getResources().getResourceEntryName(getId()) + ": ";
        }
        catch (Resources.NotFoundException e) {
            return "";
        }
    }

    private void updateSurfaceSize()
    {
        ThreadUtils.checkIsOnMainThread();
        synchronized (lock) {
            // All four sizes must be nonzero to compute ratios; otherwise the else branch hands
            // sizing back to the layout.
            if (hardwareScalerEnabled && frameWidth != 0 && frameHeight != 0 && getWidth() != 0 &&
                    getHeight() != 0) {
                final float layoutAspectRatio = (float) getWidth() / getHeight();
                final float frameAspectRatio = (float) frameWidth / frameHeight;
                int drawnFrameWidth;
                int drawnFrameHeight;

                // Crops the frame to the layout's ratio. For example, a 1000x500 layout (ratio
                // 2.0) with a 1920x1080 frame (1.78) keeps the width at 1920 and gives a height of
                // 960; the clamp then yields 1000x500.
                if (frameAspectRatio > layoutAspectRatio) {
                    // Frame is wider than the layout; crop its width.
                    drawnFrameHeight = frameHeight;
                    drawnFrameWidth = (int) (drawnFrameHeight * layoutAspectRatio);
                }
                else {
                    // Frame is taller than the layout; crop its height.
                    drawnFrameWidth = frameWidth;
                    drawnFrameHeight = (int) (drawnFrameWidth / layoutAspectRatio);
                }

                // Clamp to the current layout size.
                int targetWidth = Math.min(getWidth(), drawnFrameWidth);
                int targetHeight = Math.min(getHeight(), drawnFrameHeight);

                Logger.d(TAG, "updateSurfaceSize. Layout size: " + getWidth() + "x"
                    + getHeight() + ", frame size: " + frameWidth + "x" + frameHeight
                    + ", requested surface size: " + targetWidth + "x" + targetHeight
                    + ", old surface size: " + surfaceWidth + "x" + surfaceHeight);

                // setFixedSize is called only when the target changed, so repeated layout passes
                // do not resize the surface again.
                if (targetWidth != surfaceWidth || targetHeight != surfaceHeight) {
                    surfaceWidth = targetWidth;
                    surfaceHeight = targetHeight;
                    getHolder().setFixedSize(targetWidth, targetHeight);
                }
            }
            else {
                // Zeroing the stored size ensures that the next pass with the scaler enabled sees
                // a change and applies a fixed size again.
                surfaceHeight = surfaceWidth = 0;
                getHolder().setSizeFromLayout();
            }
        }
    }

    /*
     * Public methods
     */

    Point computeSize(int widthSpec, int heightSpec)
    {
        // Fits the spec sizes to defaultAspectRatio by shrinking one side. For example, 1080x1920
        // with a ratio of 1.78 gives a view aspect of 0.56, which is not wider, so the height
        // becomes 1080 / 1.78 = 607 and the result is 1080x607.
        int viewWidth = MeasureSpec.getSize(widthSpec);
        int viewHeight = MeasureSpec.getSize(heightSpec);

        float aspectRatio = defaultAspectRatio;

        // Fit the view to the default aspect ratio, if one is set
        if (aspectRatio > 0.0f) {
            float viewAspect = (float) viewWidth / (float) viewHeight;
            if (viewAspect > aspectRatio) {
                // View is wider than the ratio; shrink its width
                viewWidth = (int) (viewHeight * aspectRatio);
            }
            else {
                // View is taller than the ratio; shrink its height
                viewHeight = (int) (viewWidth / aspectRatio);
            }
        }

        return new Point(viewWidth, viewHeight);
    }

    Point computeRotatedSize(int widthSpec, int heightSpec)
    {
        // Swaps the specs going in and the result coming out, so the default ratio is applied as
        // height over width. For example, 1080x1920 at 1.78 is fitted as 1920x1080 and returned as
        // 1080x1920.
        Point computedSize = computeSize(heightSpec, widthSpec);

        return new Point(computedSize.y, computedSize.x);
    }

    public void init(EglBase.Context sharedContext)
    {
        // A second call before release is ignored, so the renderer is never initialized twice.
        if (!this.initialized) {
            initRenderer(sharedContext, new GlRectDrawer());

            this.initialized = true;
        }
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    /*
     * Constructor
     */

    public CaptureRenderer(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Registers this view for surface events, so surfaceCreated and surfaceDestroyed below
        // attach and detach the EGL surface.
        getHolder().addCallback(this);

        renderThread = new HandlerThread(TAG);
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
    }

    /*
     * Overridden methods
     */

    @Override
    public void addFrameListener(EglRenderer.FrameListener listener, float scale)
    {
        // Work on frame listeners is posted to renderThread instead of being done on the caller's
        // thread; removeFrameListener does the same.
        renderHandler.post(() -> {
            addFrameListenerOnRenderThread(listener, scale);
        });
    }

    @Override
    public void clearImage()
    {
        // Removing the capture listener first drops any pending capture, so a bitmap is not taken
        // from a cleared image.
        removeFrameListener(frameListener);
        eglRenderer.clearImage();
    }

    @Override
    public void disableFpsReduction()
    {
        this.paused = false;
        eglRenderer.disableFpsReduction();
    }

    @Override
    public void onFrame(VideoFrame frame)
    {
        if (this.paused) {
            return;
        }

        try {
            // Skip frames with an empty buffer
            if (frame.getBuffer().getWidth() == 0 || frame.getBuffer().getHeight() == 0) {
                Logger.d(TAG, "Frame is zero size");
                return;
            }

            // The new frame keeps the buffer and timestamp and carries only the forced rotation.
            if (forcedRotation != 0) {
                frame = new VideoFrame(frame.getBuffer(), forcedRotation, frame.getTimestampNs());
            }

            // Periodically grab a rendered frame as a bitmap
            if (captureNextFrame) {
                // Capture cadence: frame 1 posts a capture and sets frameCounter to 1. Frames 2 to
                // 41 count up to 41, which exceeds 40 and rearms the capture, so frame 42 captures
                // next. That gives one bitmap every 41 frames.
                renderHandler.post(this::addDefaultFrameListener);
                frameCounter++;
                captureNextFrame = false;
            }
            else if (++frameCounter > 40) {
                captureNextFrame = true;
                frameCounter = 0;
            }

            eglRenderer.onFrame(frame);
        }
        catch (Exception ex) {
            // Any exception from a single frame is logged and that frame is dropped, so later
            // frames still reach the renderer.
            Logger.e(TAG, "Rendering error", ex);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        ThreadUtils.checkIsOnMainThread();
        // The renderer crops frames to the layout's aspect ratio instead of stretching them.
        eglRenderer.setLayoutAspectRatio((right - left) / (float) (bottom - top));
        // The surface size depends on the layout size that was just set, so it is recomputed here.
        updateSurfaceSize();
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec)
    {
        ThreadUtils.checkIsOnMainThread();

        Orientation orientation = getCurrentOrientation();

        // The reserved space is taken from the long side: the width in landscape, the height
        // otherwise.
        if (orientation == Orientation.LANDSCAPE) {
            widthSpec = adjustMeasureSpec(widthSpec, reservedSize);
        }
        else {
            heightSpec = adjustMeasureSpec(heightSpec, reservedSize);
        }

        Point size;
        synchronized (lock) {
            // Before a resolution is known, the default ratio decides the size, applied rotated in
            // portrait; afterwards layoutMeasure sizes the view to the frame using the scaling
            // type set in setScalingType.
            if (frameWidth == 0 || frameHeight == 0) {
                size = (orientation == Orientation.PORTRAIT)
                    ? computeRotatedSize(widthSpec, heightSpec)
                    : computeSize(widthSpec, heightSpec);
            }
            else {
                size = layoutMeasure.measure(widthSpec, heightSpec, frameWidth, frameHeight);
            }
        }

        Logger.d(TAG, "onMeasure(" + MeasureSpec.toString(widthSpec) + ", "
            + MeasureSpec.toString(heightSpec) + ") -> " + size);

        setMeasuredDimension(size.x, size.y);
    }

    @Override
    public void pauseVideo()
    {
        this.paused = true;
        // An FPS reduction of 0 asks the EGL renderer to draw no frames, and paused makes onFrame
        // return early; disableFpsReduction undoes both.
        eglRenderer.setFpsReduction(0f);
    }

    @Override
    public void release()
    {
        // Only an initialized renderer is released, and clearing the flag allows a later init to
        // set it up again.
        if (this.initialized) {
            this.eglRenderer.release();
            this.initialized = false;
        }
    }

    @Override
    public void removeFrameListener(EglRenderer.FrameListener listener)
    {
        renderHandler.post(() -> {
            removeFrameListenerOnRenderThread(listener);
        });
    }

    public void setDefaultAspectRatio(float defaultAspect)
    {
        Logger.d(TAG, "setDefaultAspectRatio(" + defaultAspect + ")");
        this.defaultAspectRatio = defaultAspect;
    }

    @Override
    public void setEnableHardwareScaler(boolean enabled)
    {
        ThreadUtils.checkIsOnMainThread();
        hardwareScalerEnabled = enabled;
        updateSurfaceSize();
    }

    public void setForcedRotation(int rotation)
    {
        forcedRotation = rotation;
    }

    @Override
    public void setMirror(boolean mirror)
    {
        eglRenderer.setMirror(mirror);
    }

    public void setReservedSize(int reservedSize)
    {
        Logger.d(TAG, "setReservedWidth(" + reservedSize + ")");
        this.reservedSize = reservedSize;
    }

    @Override
    public void setScalingType(RendererCommon.ScalingType scalingType)
    {
        ThreadUtils.checkIsOnMainThread();
        layoutMeasure.setScalingType(scalingType);
        // Posted so the surface update and layout request run on a later main-thread pass rather
        // than inside this call.
        post(this::requestSurfaceUpdate);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        ThreadUtils.checkIsOnMainThread();

        Logger.d(TAG, "surfaceChanged: format: " + format + " size: " + width + "x" + height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        Logger.d(TAG, "Surface created");
        ThreadUtils.checkIsOnMainThread();

        eglRenderer.createEglSurface(holder.getSurface());
        // The new surface has no fixed size yet, so the stored size is zeroed to force
        // updateSurfaceSize to apply one.
        surfaceWidth = surfaceHeight = 0;
        updateSurfaceSize();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // A view leaving its window is discarded, and its render thread goes with it.
        renderThread.quitSafely();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.d(TAG, "Surface destroyed");
        ThreadUtils.checkIsOnMainThread();

        // Blocks the main thread until the EGL side has released the surface, so it is no longer
        // drawn to once this callback returns.
        CountDownLatch completionLatch = new CountDownLatch(1);
        eglRenderer.releaseEglSurface(completionLatch::countDown);
        ThreadUtils.awaitUninterruptibly(completionLatch);

        clearImage();
    }
}
