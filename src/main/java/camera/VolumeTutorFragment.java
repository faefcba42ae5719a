package camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.melledor.cop.zx1companion.R;

/**
 * A hint over the live view, shown until the first stream was seen: the volume up key takes a
 * picture or starts and stops a video.
 */
public class VolumeTutorFragment extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_volume_tutor, container, false);
    }
}
