/*
 * Single-fragment screen that shows AssistServiceSettingsFragment under the assist-service
 * settings title; SingleFragmentActivity hosts the fragment and the title text.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.onkyo.pioneer.notificationapp.R;

public class AssistServiceSettingsActivity extends SingleFragmentActivity {
    public static Intent createIntent(Context context) {
        return new Intent(context, AssistServiceSettingsActivity.class);
    }
    
    @Override
    protected final String getTitleText() {
        return getString(R.string.title_assist_service_settings);
    }

    @Override
    protected final Fragment createFragment() {
        return AssistServiceSettingsFragment.newInstance();
    }
}
