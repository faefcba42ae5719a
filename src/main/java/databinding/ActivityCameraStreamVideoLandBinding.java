package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of activity_camera_stream_video_land to camera.CameraViewModel (written by hand; see
 * CameraStreamBinding).
 */
public class ActivityCameraStreamVideoLandBinding extends CameraStreamBinding {

    public ActivityCameraStreamVideoLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
