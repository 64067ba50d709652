/*
 * Single-fragment screen that shows AppListFragment under the app-list title and closes itself
 * when the home button is pressed.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import com.onkyo.pioneer.notificationapp.R;

public class AppListActivity extends SingleFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, AppListActivity.class);
    }

    @Override
    protected final String getTitleText() {
        return getString(R.string.title_app_list);
    }

    @Override
    protected final Fragment createFragment() {
        return AppListFragment.newInstance();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing returns to whatever screen started this one, instead of navigating up
                // to a declared parent.
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
