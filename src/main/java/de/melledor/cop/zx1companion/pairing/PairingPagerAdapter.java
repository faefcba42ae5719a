/*
 * Supplies a ViewPager2 with the two same-Wi-Fi pairing pages, creating the page fragment for
 * position 0 or 1 on request.
 */
package de.melledor.cop.zx1companion.pairing;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import onboarding.SameWifiSecondStepFragment;

class PairingPagerAdapter extends FragmentStateAdapter
{

    /*
     * Public methods
     */

    @Override
    public @NonNull Fragment createFragment(int position)
    {
        // Returns a new fragment on each call; FragmentStateAdapter keeps and restores their
        // state.
        switch (position) {
            case 0:
                return new SameWifiFirstStepFragment();
            case 1:
                return new SameWifiSecondStepFragment();
            default:
                throw new IndexOutOfBoundsException(String.valueOf(position));
        }
    }

    @Override
    public int getItemCount()
    {
        // Must match the cases above, because any larger count makes createFragment throw for the
        // extra positions.
        return 2;
    }

    /*
     * Constructor
     */

    PairingPagerAdapter(@NonNull FragmentActivity fragmentActivity)
    {
        super(fragmentActivity);
    }
}
