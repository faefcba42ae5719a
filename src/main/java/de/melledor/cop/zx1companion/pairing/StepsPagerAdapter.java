package de.melledor.cop.zx1companion.pairing;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;
import java.util.function.Supplier;

/**
 * The pages of a setup flow, in order, each made when the pager first shows it.
 */
class StepsPagerAdapter extends FragmentStateAdapter {
    private final List<Supplier<Fragment>> steps;

    StepsPagerAdapter(@NonNull FragmentActivity fragmentActivity, List<Supplier<Fragment>> steps) {
        super(fragmentActivity);
        this.steps = steps;
    }

    @Override
    public @NonNull Fragment createFragment(int position) {
        return steps.get(position).get();
    }

    @Override
    public int getItemCount() {
        return steps.size();
    }
}
