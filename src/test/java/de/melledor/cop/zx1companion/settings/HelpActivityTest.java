/*
 * Covers the help screen. It checks the topic list, where each entry opens a topic page showing
 * the matching title and question/answer rows, and the back button, which returns to the list
 * without closing the screen. It also checks that the support link opens as a view intent, that
 * recreating the activity keeps a single fragment, and that the pairing steps' help button opens
 * the Wi-Fi topic directly.
 */
package de.melledor.cop.zx1companion.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ui.HelpTopicFragment;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    private void settle() {
        // past the page slide animations
        host.idleFor(Duration.ofSeconds(1));
    }

    private static Fragment shown(Activity help) {
        // The container swaps between HelpMainFragment and HelpTopicFragment, so this returns
        // whichever page is current.
        return ((HelpActivity) help).getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
    }

    /**
     * Compares the title and then each row with the question and answer arrays, index by index.
     * The row count must equal the number of questions, and an answer array shorter than the
     * questions fails with an index error.
     */
    private static void assertShowsTopic(Activity help, int title, int questions, int answers) {
        assertTrue(shown(help) instanceof HelpTopicFragment);
        assertEquals(help.getString(title), ((TextView) help.findViewById(R.id.title)).getText().toString());
        String[] q = help.getResources().getStringArray(questions);
        String[] a = help.getResources().getStringArray(answers);
        ViewGroup list = help.findViewById(R.id.topicList);
        assertEquals(q.length, list.getChildCount());
        for (int i = 0; i < q.length; i++) {
            assertEquals(q[i], ((TextView) list.getChildAt(i).findViewById(R.id.question)).getText().toString());
            assertEquals(a[i], ((TextView) list.getChildAt(i).findViewById(R.id.answer)).getText().toString());
        }
    }

    private void openAndGoBack(Activity help, int entry, int title, int questions, int answers) {
        host.click(help, entry);
        settle();
        assertShowsTopic(help, title, questions, answers);
        host.click(help, R.id.backButton);
        settle();
        assertTrue(shown(help) instanceof HelpMainFragment);
        // Back from a topic must stay inside the activity instead of finishing it.
        assertFalse(help.isFinishing());
    }

    @Test
    public void theListOpensEachTopicAndBackReturnsToIt() {
        Activity help = MenuActivityTest.openFromMenu(host, R.string.help);

        openAndGoBack(help, R.id.wifi_connection_help, R.string.wifi_connection_help, R.array.wifi_questions, R.array.wifi_answers);
        openAndGoBack(help, R.id.hotspot_help, R.string.hotspot_help, R.array.hotspot_questions, R.array.hotspot_answers);
        // The bluetooth_help entry opens the geotagging topic.
        openAndGoBack(help, R.id.bluetooth_help, R.string.geotagging, R.array.geotagging_questions, R.array.geotagging_answers);
        openAndGoBack(help, R.id.remote_control_help, R.string.remote_control, R.array.remote_control_questions, R.array.remote_control_answers);

        host.click(help, R.id.melledor_support);
        Intent support = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        assertEquals(help.getString(R.string.melledor_support_page), support.getDataString());
    }

    @Test
    public void turningTheScreenKeepsOneTopicList() {
        ActivityController<HelpActivity> help = Robolectric.buildActivity(HelpActivity.class).setup();
        // recreate simulates a screen turn. If the list were added again on every creation, there
        // would be two fragments.
        help.recreate();
        host.idle();
        assertEquals(1, help.get().getSupportFragmentManager().getFragments().size());
        assertTrue(shown(help.get()) instanceof HelpMainFragment);
        // Built outside host, so it is taken down here.
        help.pause().stop().destroy();
    }

    @Test
    public void thePairingStepsHelpButtonOpensItsTopic() {
        Activity setup = host.start(new Intent(host.app, ConnectionSetupActivity.class));
        host.click(setup, R.id.sameWifiButton);
        Activity pairing = host.next(setup);
        host.click(pairing, R.id.nextBtn);
        // nextBtn comes first to reach the step that has the help button.
        host.click(pairing, R.id.helpBtn);
        Activity help = host.next(pairing);

        assertShowsTopic(help, R.string.wifi_connection_help, R.array.wifi_questions, R.array.wifi_answers);
    }
}
