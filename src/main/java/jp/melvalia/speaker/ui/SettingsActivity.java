/*
 * Builds the settings screen as one preference fragment placed straight into the activity's
 * content view, with no headers. The fragment loads several preference XML files in a fixed order
 * and wires listeners after each load, showing or removing entries by comparing
 * AplayDeviceHelper.getIntegrationLevel() with 2. Turning the voice switch off asks the default
 * text-to-speech engine to check its data, and the answer comes back in the fragment's
 * onActivityResult. A shared static listener keeps the volume summary in step with its stored
 * value.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NavUtils;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.onkyo.pioneer.notificationapp.R;

import java.util.List;

import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.util.AppContext;
import jp.melvalia.speaker.util.AppLog;

/**
 * 設定用Activity
 */
public class SettingsActivity extends DelegatePreferenceActivity {
    static final String LOG_TAG = AppLog.getTag(SettingsActivity.class);

    public static Intent newIntent(Context context) {
        return new Intent(context, SettingsActivity.class);
    }

    /**
     * アプリ通知の音声設定からサマリの表示を更新するためのリスナ
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            // The new value is turned into a string first; for a ListPreference that string is
            // looked up among the entry values and the matching entry label is shown, and a miss
            // (index -1) clears the summary; any other preference just shows the string, e.g. a
            // stored int 0 becomes "0".
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // Lor list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference)preference;
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference
                        .setSummary(index >= 0 ? listPreference.getEntries()[index]
                                : null);
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value; returning false would reject
            // it.
            return true;
        }
    };

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only the class name of the fragment this activity installs is accepted, so an intent
        // naming any other fragment class is refused.
        return TTSPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the Up button in the action bar.
        ActionBar actionBar = getDelegate().getSupportActionBar();
        // The support action bar can be absent under some themes, so Up and the title are set only
        // when it exists.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);//Up
            actionBar.setTitle(R.string.title_settings);
        }

        setTheme(R.style.PreferenceFragment);
        // replace rather than add, so a fragment already in the content view is swapped out
        // instead of being stacked under the new one.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new TTSPreferenceFragment(), "tts_preference")
                .commit();
    }

    /**
     * No headers are added; all settings come from the fragment placed in onCreate.
     */
    @Override
    public void onBuildHeaders( List<Header> target ) {
    }

    /**
     * Preference読み込み用フラグメント
     */
    public static class TTSPreferenceFragment extends PreferenceFragment {
        @Override
        @SuppressWarnings("deprecation")
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setHasOptionsMenu(true);
            // The resources are loaded in screen order, and each findPreference below must come
            // after the load that defines its key, or it returns null and the following cast or
            // call fails.
            addPreferencesFromResource(R.xml.pref_startup);
            SwitchPreference startupAssistPref = (SwitchPreference)findPreference(getString(R.string.pref_key_startup_assist));
            startupAssistPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The switch's checked state is copied into two other stored flags; apply
                    // writes them in the background without blocking the click.
                    boolean preValue = ((SwitchPreference) preference).isChecked();
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppContext.getApplicationContext());
                    preferences.edit()
                            .putBoolean(getString(R.string.pref_key_notification_history_playback), preValue)
                            .putBoolean(getString(R.string.pref_key_time_signal_startup), preValue)
                            .apply();
                    return true;
                }
            });

            // The reply settings are loaded only when the integration level is above 2.
            if (AplayDeviceHelper.getIntegrationLevel() > 2) {
                addPreferencesFromResource(R.xml.pref_message_reply);
            }
            addPreferencesFromResource(R.xml.pref_tts);

            final Preference prefEngine = findPreference(getString(R.string.pref_key_user_dictionary));
            SwitchPreference prefAll = (SwitchPreference)findPreference(getString(R.string.pref_key_voice_text));

            if (AplayDeviceHelper.getIntegrationLevel() > 2) {
                // 音声有効化を選択すると搭載されているTTS Dataを選択
                // 利用可能TTS DataがなければPlayStoreにリンク
                prefAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The switch's checked state decides both whether the engine check runs
                        // and, at the end, whether the dictionary entry is enabled.
                        boolean enabled = ((SwitchPreference) preference).isChecked();
                        if (enabled) {
                            // 何もしない＝有効化選択解除（無効化）時のみ実行したい
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                            Context context = AppContext.getApplicationContext();
                            // This TextToSpeech instance is used only to read the default engine's
                            // package name and is shut down at once.
                            TextToSpeech tts = new TextToSpeech(context, null);
                            String defaultTTSEngine = tts.getDefaultEngine();
                            tts.shutdown();
                            // With no default engine, a store page is opened instead; otherwise
                            // the check-data intent goes to that engine's package with request
                            // code 1, which onActivityResult expects.
                            if (defaultTTSEngine == null) {
                                Uri marketUri = Uri.parse("market://details?id=com.google.android.tts");
                                startActivity(new Intent(Intent.ACTION_VIEW, marketUri));
                            } else {
                                intent.setPackage(defaultTTSEngine);
                                startActivityForResult(intent, 1);
                            }
                        }
                        prefEngine.setEnabled(enabled);
                        return true;
                    }
                });
                // Sets the dictionary entry's starting state from the switch, because the click
                // listener runs only on later clicks.
                prefEngine.setEnabled(prefAll.isChecked());
            } else {
                // TTS関連は非搭載
                PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.pref_category_key_text_to_speech_engine));
                SwitchPreference prefAutoSelect = (SwitchPreference)findPreference(getString(R.string.pref_key_auto_select_tts));
                category.removePreference(prefAll);
                category.removePreference(prefEngine);
                category.removePreference(prefAutoSelect);
            }

            // Set the listener to watch for value changes.
            Preference volumePref = findPreference(getString(R.string.pref_key_volume));
            volumePref.setOnPreferenceChangeListener(summaryUpdater);

            // Trigger the listener immediately with the preference's
            // current value.
            summaryUpdater.onPreferenceChange(volumePref,
                    PreferenceManager.getDefaultSharedPreferences(volumePref.getContext())
                            .getInt(volumePref.getKey(), 0));

            addPreferencesFromResource(R.xml.pref_permission);

            // This is the complement of the checks above: at level 2 or below, the usage-access
            // entry is removed.
            if(AplayDeviceHelper.getIntegrationLevel() < 3) {
                // 不要な項目を非表示に
                PreferenceCategory category = (PreferenceCategory)findPreference(getString(R.string.pref_category_key_access_permission));
                category.removePreference(findPreference(getString(R.string.pref_key_system_usage_access_settings)));
            }

            addPreferencesFromResource(R.xml.pref_test_notification);

            Preference notificationTestTitle = findPreference(getString(R.string.card_notification_test_title));
            notificationTestTitle.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String id = getString(R.string.channel_id_test);
                    // The builder takes the test channel id from resources, and the fixed id 2
                    // passed to notify means a repeated tap replaces the earlier test notification
                    // instead of adding another.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(getActivity(), id);
                    builder.setSmallIcon(R.drawable.ic_notification_small)
                            .setContentTitle(getString(R.string.test_notification_title))
                            .setContentText(getString(R.string.test_notification_text));

                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getActivity());
                    notificationManager.notify(2, builder.build());
                    return true;
                }
            });
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 1, sent by the voice switch, is handled: a passing check is
            // logged, and any other result code launches the install-data intent.
            if(requestCode == 1) {
                if(resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                    AppLog.logInfo(SettingsActivity.LOG_TAG, "TTS validated");
                } else {
                    AppLog.logWarning(SettingsActivity.LOG_TAG, "TTS not found. install it!");
                    Intent installIntent = new Intent();
                    installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                    startActivity(installIntent);
                }
            }
        }
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        boolean retVal = true;

        // For the home item, the superclass gets the first chance to handle it, and navigation
        // goes up only if it declines; true is returned for home either way.
        switch (item.getItemId()) {
            case android.R.id.home:
                if(!super.onMenuItemSelected(featureId, item)) {
                    NavUtils.navigateUpFromSameTask(this);
                }
                break;

            default:
                retVal = super.onMenuItemSelected(featureId, item);
                break;
        }

        return retVal;
    }

}
