package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of activity_camera_stream_video_port to camera.CameraViewModel (written by hand; see
 * CameraStreamBinding).
 */
public class ActivityCameraStreamVideoPortBinding extends CameraStreamBinding {

    public ActivityCameraStreamVideoPortBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
