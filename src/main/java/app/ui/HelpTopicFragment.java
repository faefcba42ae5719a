/*
 * Shows a help topic from three resource ids. newInstance stores them in the fragment's arguments.
 * onCreateView reads them back, sets the title, and inflates one entry view per question into the
 * topic list. The back button goes through the activity's back dispatcher. The menu button starts
 * MenuActivity.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.settings.MenuActivity;

/**
 * One help topic: its title and its questions, each followed by its answer, from two string
 * arrays of the same length.
 */
public class HelpTopicFragment extends Fragment {
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_QUESTIONS = "questions";
    private static final String ARG_ANSWERS = "answers";

    /**
     * Expects a string resource for the title and string-array resources for the questions and
     * answers. Passing them as arguments lets the fragment be recreated with the same topic.
     */
    public static HelpTopicFragment newInstance(int titleRes, int questionsRes, int answersRes) {
        HelpTopicFragment fragment = new HelpTopicFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, titleRes);
        args.putInt(ARG_QUESTIONS, questionsRes);
        args.putInt(ARG_ANSWERS, answersRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_topic, container, false);
        // Throws IllegalStateException when the fragment was created without arguments, that is,
        // not through newInstance.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.title)).setText(args.getInt(ARG_TITLE));

        String[] questions = getResources().getStringArray(args.getInt(ARG_QUESTIONS));
        String[] answers = getResources().getStringArray(args.getInt(ARG_ANSWERS));
        LinearLayout list = view.findViewById(R.id.topicList);
        // The loop follows the questions array. The answers array needs at least that many entries
        // or this throws ArrayIndexOutOfBoundsException, and any extra answers are never shown.
        for (int i = 0; i < questions.length; i++) {
            // Inflates with the list as parent so the layout params fit a LinearLayout. The view
            // is not attached here; addView attaches it below.
            View entry = inflater.inflate(R.layout.help_topic_entry, list, false);
            ((TextView) entry.findViewById(R.id.question)).setText(questions[i]);
            ((TextView) entry.findViewById(R.id.answer)).setText(answers[i]);
            list.addView(entry);
        }

        // Goes through the back dispatcher, so this button behaves like the system back key,
        // including any registered callbacks.
        view.findViewById(R.id.backButton).setOnClickListener(
                v -> requireActivity().getOnBackPressedDispatcher().onBackPressed());
        view.findViewById(R.id.menuButton).setOnClickListener(
                v -> startActivity(new Intent(requireContext(), MenuActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)));
        return view;
    }
}
