/*
 * Binds click listeners to views found by id, and builds listeners that start activities or finish
 * the host. It works from either an Activity or a Fragment. An explicitly set activity takes
 * priority; otherwise the fragment's current activity and context are used. Views are searched in
 * the set root view first, falling back to the activity. Setters return this for chaining and must
 * run before any binding or listener creation.
 */
package onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Objects;

public class NavigationBinder
{
    private Activity activity;
    private Fragment fragment;
    private View view;

    private View findViewById(int id)
    {
        return view != null ? view.findViewById(id) : requireActivity().findViewById(id);
    }

    private Activity getActivity()
    {
        // Throws NullPointerException when neither an activity nor a fragment has been set.
        return activity == null ? Objects.requireNonNull(fragment).getActivity() : activity;
    }

    private Context getContext()
    {
        return activity == null ? Objects.requireNonNull(fragment).getContext() : activity;
    }

    private void finishActivity(View view)
    {
        Activity activity = getActivity();
        // A detached fragment yields null here, and the click is then ignored instead of failing.
        if(activity != null)
            activity.finish();
    }

    private void startActivityWithIntent(Intent intent, View view)
    {
        Context context = getContext();
        if(context != null)
            context.startActivity(intent);
    }

    private Activity requireActivity()
    {
        return Objects.requireNonNull(getActivity());
    }

    public NavigationBinder setActivity(Activity activity)
    {
        this.activity = activity;
        return this;
    }

    public View.OnClickListener createFinishClickListener()
    {
        return view -> finishActivity(view);
    }

    public NavigationBinder setFragment(Fragment fragment)
    {
        this.fragment = fragment;
        return this;
    }

    public NavigationBinder setView(View view)
    {
        this.view = view;
        return this;
    }

    public NavigationBinder bindClickListener(int viewId, View.OnClickListener onClickListener)
    {
        View view = findViewById(viewId);
        // Ids missing from the searched hierarchy are skipped without throwing, and the chain
        // continues.
        if(view != null)
            view.setOnClickListener(onClickListener);

        return this;
    }

    public View.OnClickListener createIntentClickListener(Intent intent)
    {
        return view -> startActivityWithIntent(intent, view);
    }

    public View.OnClickListener createActivityClickListener(Class nextActivity)
    {
        // Resolves the activity when the listener is created, not when it is clicked, so the
        // fragment must already be attached at this point.
        Context context = requireActivity();
        return createIntentClickListener(new Intent(context, nextActivity));
    }

    public View.OnClickListener createActionClickListener(String action)
    {
        return createIntentClickListener(new Intent(action));
    }
}
