package androidx.databinding;

import android.view.View;

import de.melledor.cop.zx1companion.R;

/**
 * Stands in for the class the data binding compiler would generate: DataBindingUtil creates it
 * and asks it for the binding of each inflated layout. Layouts are plain XML here, and each
 * binding class is written by hand.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.activity_camera_stream_image_port) {
            return new databinding.ActivityCameraStreamImagePortBinding(component, view);
        } else if (layoutId == R.layout.activity_camera_stream_image_land) {
            return new databinding.ActivityCameraStreamImageLandBinding(component, view);
        } else if (layoutId == R.layout.activity_camera_stream_video_port) {
            return new databinding.ActivityCameraStreamVideoPortBinding(component, view);
        } else if (layoutId == R.layout.activity_camera_stream_video_land) {
            return new databinding.ActivityCameraStreamVideoLandBinding(component, view);
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no merge layouts
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // the plain layouts carry no binding tags
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
