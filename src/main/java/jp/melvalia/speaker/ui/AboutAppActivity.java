package jp.melvalia.speaker.ui;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.onkyo.pioneer.notificationapp.R;

import java.util.List;

import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.DevelopUtil;
import jp.melvalia.speaker.util.LocaleUtil;

/**
 * Shows the app-information preference screen inside one fragment. onCreate places
 * AboutPreferenceFragment in the content area, and that fragment builds the list from
 * pref_about_app. It removes the contact entry outside a Japanese locale and writes the version
 * into its summary. When DevelopUtil.isDevelopPrefEnabled is true, it also adds a develop category
 * holding a master switch and a voice-message switch. onBuildHeaders adds no headers, and
 * isValidFragment accepts only this fragment's class name.
 */
public class AboutAppActivity extends DelegatePreferenceActivity {
    private static final String TAG = AppLog.getTag(AboutAppActivity.class);

    public static Intent createIntent(Context context) {
        return new Intent(context, AboutAppActivity.class);
    }

    public static class AboutPreferenceFragment extends PreferenceFragment {
        @SuppressLint("ShowToast") @Override 
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_about_app);
            setHasOptionsMenu(true);

            // 日本語環境以外では「お問い合わせ」を非表示
            boolean japanese = LocaleUtil.isJapaneseLocale();
            if (!japanese) {
                PreferenceScreen preferenceScreen = getPreferenceScreen();
                // The removal is skipped quietly when the XML has no contact entry.
                Preference preference = preferenceScreen.findPreference(getString(R.string.pref_key_contact_us));
                if (preference != null) {
                    preferenceScreen.removePreference(preference);
                }
            }
            
            // [Version]
            Preference verPref = findPreference(getString(R.string.pref_key_version));
            verPref.setSummary("1.0.8 190617A");

            if (DevelopUtil.isDevelopPrefEnabled()) {
                // Reuses the develop category from the XML when one exists, otherwise builds it
                // from string resources. Either way it is added to the screen.
                PreferenceCategory developCategory = (PreferenceCategory) findPreference(
                    getString(R.string.pref_category_key_develop));
                if (developCategory == null) {
                    developCategory = new PreferenceCategory(getActivity());
                    developCategory.setKey(getString(R.string.pref_category_key_develop));
                    developCategory.setTitle(getString(R.string.pref_category_title_develop));
                }
                getPreferenceScreen().addPreference(developCategory);
                
                
                SwitchPreference masterDevelopPref = (SwitchPreference) findPreference(
                    getString(R.string.pref_key_develop));
                if (masterDevelopPref == null) {
                    masterDevelopPref = new SwitchPreference(getActivity());
                    masterDevelopPref.setKey(getString(R.string.pref_key_develop));
                    masterDevelopPref.setTitle(getString(R.string.pref_title_develop));
                }
                developCategory.addPreference(masterDevelopPref);
                // The master switch is set on each time the develop section is built, whatever its
                // stored state was.
                masterDevelopPref.setChecked(true);
    
                SwitchPreference voicePref = (SwitchPreference) findPreference(
                    getString(R.string.pref_key_voice_message));
                // The voice-message switch is created only when the XML lacks it, and then it gets
                // its title and summary from resources.
                if (voicePref == null) {
                    voicePref = new SwitchPreference(getActivity());
                    voicePref.setKey(getString(R.string.pref_key_voice_message));
                    voicePref.setTitle(getString(R.string.pref_title_voice_message));
                    voicePref.setSummary(getString(R.string.pref_summary_voice_message));
                }
                developCategory.addPreference(voicePref);
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_about_app);
        }

        setTheme(R.style.PreferenceFragment);

        final FragmentManager fragmentManager = getFragmentManager();
        fragmentManager
            .beginTransaction()
            .replace(android.R.id.content, new AboutPreferenceFragment(), null)
            .commit();
    }

    @Override public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up first goes to the superclass. Only when that does not handle it does NavUtils
                // move to the parent activity, and the event counts as handled either way.
                if (!super.onMenuItemSelected(featureId, item)) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                handled = true;
                break;

            default:
                handled = super.onMenuItemSelected(featureId, item);
                break;
        }
        return handled;
    }

    @Override public void onBuildHeaders(List<PreferenceActivity.Header> target) {
    }

    @Override protected boolean isValidFragment(String fragmentName) {
        // Only AboutPreferenceFragment may be loaded by fragment name; every other name is
        // rejected.
        return (AboutPreferenceFragment.class.getName().equals(fragmentName));
    }
}
