package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of activity_camera_stream_image_port to camera.CameraViewModel (written by hand; see
 * CameraStreamBinding).
 */
public class ActivityCameraStreamImagePortBinding extends CameraStreamBinding {

    public ActivityCameraStreamImagePortBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
