/*
 * Builds the binding object for a layout id over a view that has already been inflated. Each call
 * creates a new binding from the given component and root view. Only the single-view getDataBinder
 * returns bindings. The array overload, the tag lookup and the BR id conversion answer null or 0
 * for any input, so this mapper supports only layouts with a single root view.
 */
package androidx.databinding;

import android.view.View;

import app.databinding.HelpMainFragmentBinding;
import app.databinding.WebViewBinding;

import databinding.ActivityCameraStreamImageLandBinding;
import databinding.ActivityCameraStreamImagePortBinding;
import databinding.ActivityCameraStreamVideoLandBinding;
import databinding.ActivityCameraStreamVideoPortBinding;
import databinding.ActivityHomeScreenBinding;
import databinding.FragmentHotspotFirstStepBinding;
import databinding.FragmentHotspotSecondStepBinding;
import databinding.FragmentHotspotThirdStepBinding;
import databinding.FragmentLocationFirstStepBinding;
import databinding.FragmentLocationSecondStepBinding;
import databinding.FragmentSameWifiFirstStepBinding;
import databinding.FragmentSameWifiSecondStepBinding;

import de.melledor.cop.zx1companion.R;

/**
 * The mapper that the data-binding compiler would generate (DataBindingUtil creates it by this
 * name): each bound layout to its binding class. Layouts not listed have no binding.
 */
public class DataBinderMapperImpl extends DataBinderMapper {

    /**
     * Picks the binding class by the layout resource id alone and hands it the caller's component
     * and root view unchanged. The layout must already have been inflated into that view. Two of
     * these layouts map to classes in app.databinding, whose names differ from their layout names:
     * activity_web_view goes to WebViewBinding and fragment_help_main goes to
     * HelpMainFragmentBinding.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        switch (layoutId) {
            case R.layout.activity_camera_stream_image_land:
                return new ActivityCameraStreamImageLandBinding(component, view);
            case R.layout.activity_camera_stream_image_port:
                return new ActivityCameraStreamImagePortBinding(component, view);
            case R.layout.activity_camera_stream_video_land:
                return new ActivityCameraStreamVideoLandBinding(component, view);
            case R.layout.activity_camera_stream_video_port:
                return new ActivityCameraStreamVideoPortBinding(component, view);
            case R.layout.activity_home_screen:
                return new ActivityHomeScreenBinding(component, view);
            case R.layout.activity_web_view:
                return new WebViewBinding(component, view);
            case R.layout.fragment_help_main:
                return new HelpMainFragmentBinding(component, view);
            case R.layout.fragment_hotspot_first_step:
                return new FragmentHotspotFirstStepBinding(component, view);
            case R.layout.fragment_hotspot_second_step:
                return new FragmentHotspotSecondStepBinding(component, view);
            case R.layout.fragment_hotspot_third_step:
                return new FragmentHotspotThirdStepBinding(component, view);
            case R.layout.fragment_location_first_step:
                return new FragmentLocationFirstStepBinding(component, view);
            case R.layout.fragment_location_second_step:
                return new FragmentLocationSecondStepBinding(component, view);
            case R.layout.fragment_same_wifi_first_step:
                return new FragmentSameWifiFirstStepBinding(component, view);
            case R.layout.fragment_same_wifi_second_step:
                return new FragmentSameWifiSecondStepBinding(component, view);
            // A layout id not in the switch gives the caller null, not an exception.
            default:
                return null;
        }
    }

    /**
     * Layouts with several root views get no binding for any layout id.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    /**
     * Every tag maps to 0, so a layout can never be resolved from a view's tag here.
     */
    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    /**
     * Every BR id yields null, so no property name can be looked up through this mapper.
     */
    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
