/*
 * Part of the WebRTC stand-in (stubs/webrtc): not WebRTC's code, but a plain replacement for the
 * org.webrtc members the live view calls, because WebRTC's native library can't load here. It
 * negotiates but carries no media.
 * Renderer types: its events, the drawer type, the scaling types and the layout measure.
 */
package org.webrtc;

import android.graphics.Point;
import android.view.View;

public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }

    public interface GlDrawer {
    }

    public enum ScalingType {
        SCALE_ASPECT_FIT,
        SCALE_ASPECT_FILL,
        SCALE_ASPECT_BALANCED
    }

    /**
     * Measures a view showing frames of a given size: with SCALE_ASPECT_FIT the frame fits whole
     * into the space, the other types fill it. An exact spec keeps its size.
     */
    public static class VideoLayoutMeasure {
        private ScalingType scalingType = ScalingType.SCALE_ASPECT_BALANCED;

        public void setScalingType(ScalingType scalingType) {
            this.scalingType = scalingType;
        }

        public Point measure(int widthSpec, int heightSpec, int frameWidth, int frameHeight) {
            int maxWidth = View.getDefaultSize(Integer.MAX_VALUE, widthSpec);
            int maxHeight = View.getDefaultSize(Integer.MAX_VALUE, heightSpec);
            if (frameWidth == 0 || frameHeight == 0 || maxWidth == 0 || maxHeight == 0
                    || scalingType != ScalingType.SCALE_ASPECT_FIT) {
                return new Point(maxWidth, maxHeight);
            }
            float frameAspect = frameWidth / (float) frameHeight;
            int width = maxWidth;
            int height = maxHeight;
            if (maxWidth / (float) maxHeight > frameAspect) {
                width = Math.round(maxHeight * frameAspect);
            } else {
                height = Math.round(maxWidth / frameAspect);
            }
            if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.EXACTLY) {
                width = maxWidth;
            }
            if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.EXACTLY) {
                height = maxHeight;
            }
            return new Point(width, height);
        }
    }
}
