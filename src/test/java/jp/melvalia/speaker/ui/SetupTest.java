/*
 * Walks the first-run setup screens. Get started shows the terms dialog unless the terms were
 * already accepted. The accept button turns on only once the page finishes without a main-frame
 * error. Accepting stores the agreement, then moves to the location introduction, to pairing, or
 * to a Bluetooth enable request, depending on Bluetooth and permission state. A failed terms load
 * swaps the dialog for an error dialog. Later tests check the location introductions and the
 * notification access step, which reads access from the secure listener setting.
 */
package jp.melvalia.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import jp.melvalia.speaker.AppTestCase;
import jp.melvalia.speaker.ui.dialog.ErrorDialog;
import jp.melvalia.speaker.ui.dialog.TermsOfServiceDialog;

/** Setup start, terms of service, location permission intro, notification access. */
public class SetupTest extends AppTestCase {

    /**
     * idle() lets the dialog fragment commit before the test looks it up.
     */
    private BeginInitialSetupActivity openTerms() {
        BeginInitialSetupActivity activity = Robolectric.buildActivity(BeginInitialSetupActivity.class).setup().get();
        activity.findViewById(R.id.getStartedButton).performClick();
        idle();
        return activity;
    }

    /**
     * Returns the first fragment of the given type, or null when it is gone; tests use the null to
     * check that a dialog was dismissed.
     */
    private static <T extends Fragment> T dialog(AppCompatActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    @Test
    public void aboutLinkOpensProductPage() {
        BeginInitialSetupActivity activity = Robolectric.buildActivity(BeginInitialSetupActivity.class).setup().get();
        activity.findViewById(R.id.aboutButton).performClick();
        Intent intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(str(R.string.url_product), intent.getDataString());
    }

    @Test
    public void acceptingLoadedTermsGoesToLocationIntroduction() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BeginInitialSetupActivity activity = openTerms();
        Dialog dialog = dialog(activity, TermsOfServiceDialog.class).getDialog();
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals(str(R.string.url_terms), shadowOf(webView).getLastLoadedUrl());
        assertFalse(dialog.findViewById(R.id.acceptButton).isEnabled());

        // Every call on this proxy request returns false, so isForMainFrame reads false and the
        // error counts as a failed sub-resource, not a failed page.
        android.webkit.WebResourceRequest image = (android.webkit.WebResourceRequest) java.lang.reflect.Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{android.webkit.WebResourceRequest.class}, (p, m, a) -> false);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, image, null);   // an image of the page failed
        // A finished page with only a sub-resource error still enables accept.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, str(R.string.url_terms));
        assertTrue(dialog.findViewById(R.id.acceptButton).isEnabled());
        dialog.findViewById(R.id.acceptButton).performClick();
        idle();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(str(R.string.pref_key_agreed_terms_of_service), false));
        // Location is not granted in this test, so acceptance leads to the location introduction.
        assertEquals(LocationAccessIntroductionActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingWithLocationGrantedGoesToPairing() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the terms already agreed, get started skips the dialog and goes straight to
        // pairing.
        pref(R.string.pref_key_agreed_terms_of_service, true);
        BeginInitialSetupActivity activity = Robolectric.buildActivity(BeginInitialSetupActivity.class).setup().get();
        activity.findViewById(R.id.getStartedButton).performClick();
        assertEquals(DevicePairingActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void acceptingWithBluetoothOffAsksToTurnItOn() {
        // Bluetooth is not enabled here, so accepting asks for it with request code 23 instead of
        // moving on.
        BeginInitialSetupActivity activity = openTerms();
        Dialog dialog = dialog(activity, TermsOfServiceDialog.class).getDialog();
        WebView webView = dialog.findViewById(R.id.webView);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, str(R.string.url_terms));
        dialog.findViewById(R.id.acceptButton).performClick();
        idle();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(23, request.requestCode);
    }

    @Test
    public void termsThatFailToLoadShowAnError() {
        BeginInitialSetupActivity activity = openTerms();
        Dialog dialog = dialog(activity, TermsOfServiceDialog.class).getDialog();
        WebView webView = dialog.findViewById(R.id.webView);
        // An error reported for the terms URL itself, followed by the page finishing, dismisses
        // the terms dialog and shows the terms error dialog.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", str(R.string.url_terms));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, str(R.string.url_terms));
        idle();
        assertNull(dialog(activity, TermsOfServiceDialog.class));
        DialogFragment error = dialog(activity, ErrorDialog.class);
        assertNotNull(error);
        assertEquals(str(R.string.terms_of_service_error),
                ((TextView) error.getDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void locationIntroductionMovesOnToPairing() {
        LocationAccessIntroductionActivity activity = Robolectric.buildActivity(LocationAccessIntroductionActivity.class).setup().get();
        // The introduction starts nothing on its own; only the button moves on to pairing and
        // finishes it.
        assertNull(nextActivity());
        activity.findViewById(R.id.settingButton).performClick();
        assertEquals(DevicePairingActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondAskOffersAppSettingsOrExit() {
        // The dialog opens during setup. Positive opens this app's details settings through a
        // "package:" URI; negative finishes the screen.
        Activity activity = Robolectric.buildActivity(secondLocationAccessIntroductionActivity.class).setup().get();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:" + app.getPackageName(), intent.getDataString());
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationAccessGrantedOpensTutorialAndStartsListener() {
        org.robolectric.android.controller.ActivityController<NotificationAccessSettingActivity> controller =
                Robolectric.buildActivity(NotificationAccessSettingActivity.class).setup();
        NotificationAccessSettingActivity activity = controller.get();
        activity.findViewById(R.id.settingButton).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult request =
                shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", nextActivity().getAction());

        // back without access: a reminder
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertNull(nextActivity());

        // Listing this app's listener component as enabled counts as granted access. The same
        // CANCELED result now opens the tutorial and starts the listener service.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/jp.melvalia.speaker.service.NotificationListener");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(TutorialActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertEquals("jp.melvalia.speaker.service.NotificationListener", nextService().getComponent().getClassName());
    }
}
