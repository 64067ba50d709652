/*
 * Shows the terms of service full screen in a WebView, with Cancel and Accept buttons. A loading
 * indicator is shown while the page loads. When loading finishes, the indicator is hidden, and
 * only a page that loaded without error is revealed and unlocks Accept. Pressing Accept posts a
 * Placeholder event and closes the dialog. A failed load of the main page closes this dialog and
 * opens an ErrorDialog in its place. The WebViewClient works on the loadingIndicator and
 * acceptButton fields, which are set while the dialog's content is built.
 */
package jp.melvalia.speaker.ui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onkyo.pioneer.notificationapp.R;

import org.greenrobot.eventbus.EventBus;

import jp.melvalia.speaker.event.Placeholder;

/**
 * 利用規約のダイアログ
 */
public final class TermsOfServiceDialog extends DialogFragment {

    /**
     * ダイアログのインスタンスを作成
     * @return ダイアログのインスタンス
     */
    public static TermsOfServiceDialog newInstance() {
        return new TermsOfServiceDialog();
    }

    private View loadingIndicator;
    private View acceptButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // By this point the dialog and its window exist, so the window can be stretched to fill
        // the screen in both directions.
        super.onActivityCreated(savedInstanceState);
        Window window = getDialog().getWindow();
        if (null != window) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getContext(), R.style.AppTheme_Dialog);
        Window window = dialog.getWindow();
        if (null != window) {
            // requestFeature must be called before setContentView, or the framework throws; so the
            // title is removed first.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            dialog.setContentView(R.layout.dialog_terms_of_service);
            // Kept in a field because the WebViewClient hides it once the page has finished.
            loadingIndicator = dialog.findViewById(R.id.loadingIndicator);

            dialog.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Kept in a field so that onPageFinished can enable it once the page has loaded.
            acceptButton = dialog.findViewById(R.id.acceptButton);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subscribers receive the Placeholder event before the dialog closes.
                    EventBus.getDefault().post(new Placeholder());
                    dismiss();
                }
            });

            final WebView webView = (WebView) dialog.findViewById(R.id.webView);
            webView.setWebViewClient(new WebViewClient() {
                // Set by an error; onPageFinished can still run after a failure and checks this
                // flag so it does not reveal the page or enable Accept.
                private boolean pageFailed = false;

                private void showErrorAndDismiss() {
                    // Without an attached fragment, getString and getFragmentManager cannot be
                    // used, so a late error callback is ignored.
                    if (!isAdded()) {
                        return;
                    }
                    // Set before dismiss so that a later onPageFinished sees the failure.
                    pageFailed = true;
                    dismiss();
                    ErrorDialog.newInstance(getString(R.string.terms_of_service_error))
                            .show(getFragmentManager(), null);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // The indicator is hidden whether the load succeeded or failed.
                    loadingIndicator.setVisibility(View.GONE);

                    if (!pageFailed) {
                        // Accept is enabled only here, so it can be pressed only after a page has
                        // loaded without error.
                        acceptButton.setEnabled(true);
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    showErrorAndDismiss();
                }

                // From API 23 this also fires for failed sub-resources, such as an image; only a
                // failure of the page itself dismisses the dialog.
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    if (request.isForMainFrame()) {
                        showErrorAndDismiss();
                    }
                }
            });
            // The address comes from a string resource, and loading starts once the client above
            // is in place.
            webView.loadUrl(getString(R.string.url_terms));
        }
        return dialog;
    }
}
