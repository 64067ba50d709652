/*
 * Tutorial page that asks the user to open the app list. The first main-button press starts
 * AppListActivity and marks the page done. On return, the base class's resume refresh switches the
 * button to posting the next-step event.
 */
package jp.melvalia.speaker.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.util.AppContext;

public final class TutorialSelectAppsFragment extends TutorialFragment {
    public static TutorialFragment newInstance() {
        return new TutorialSelectAppsFragment();
    }

    /**
     * Set only in onMainButtonClick; the page counts as done once the list has been opened,
     * whatever the user did there.
     */
    private boolean settingsOpened = false;

    @Override
    protected final boolean isButtonDescriptionVisible() {
        // このページが表示されたときはボタン説明は表示しない
        return false;
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.tutorial_select_apps, container, false);
    }

    @Override
    public final boolean isTutorialDone() {
        return settingsOpened;
    }

    @Override
    protected final int getButtonTextRes() {
        return R.string.tutorial_open_settings;
    }

    @Override
    protected final void onMainButtonClick() {
        Intent i = AppListActivity.createIntent(AppContext.getApplicationContext());
        startActivity(i);
        settingsOpened = true;
    }
}
