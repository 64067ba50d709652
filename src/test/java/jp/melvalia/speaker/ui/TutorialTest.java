/*
 * Drives the tutorial screen under Robolectric. The first test goes from the first page to the
 * app-list screen and back, then to the completion page. On the way it checks the main button's
 * label at each step, the saved completed flag and the launch of the main screen. The second test
 * checks that skip jumps straight to the second page.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;

import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import jp.melvalia.speaker.AppTestCase;

/** Tutorial. */
public class TutorialTest extends AppTestCase {

    @Test
    public void selectAppsThenNextThenCompleteOpensMainScreen() {
        ActivityController<TutorialActivity> controller = Robolectric.buildActivity(TutorialActivity.class).setup();
        TutorialActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(str(R.string.tutorial_open_settings),
                ((TextView) activity.findViewById(R.id.mainButtonText)).getText().toString());

        activity.findViewById(R.id.mainButton).performClick();
        assertEquals(AppListActivity.class.getName(), nextActivity().getComponent().getClassName());
        // Pausing and resuming stands in for coming back from the app list; after it the button
        // label is expected to change to the next-tutorial text.
        controller.pause().resume();
        idle();
        assertEquals(str(R.string.tutorial_next_tutorial),
                ((TextView) activity.findViewById(R.id.mainButtonText)).getText().toString());

        activity.findViewById(R.id.mainButton).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.completeButton).performClick();
        idle();

        // Completion must be stored in the default shared preferences under the completed key.
        // False is the fallback, so a missing key fails the check.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(str(R.string.pref_key_tutorial_completed), false));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void skipMovesToTheCompletePage() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        activity.findViewById(R.id.skipButton).performClick();
        idle();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }
}
