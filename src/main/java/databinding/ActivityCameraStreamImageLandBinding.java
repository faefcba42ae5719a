package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

/**
 * Binding of activity_camera_stream_image_land to camera.CameraViewModel (written by hand; see
 * CameraStreamBinding).
 */
public class ActivityCameraStreamImageLandBinding extends CameraStreamBinding {

    public ActivityCameraStreamImageLandBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
