/*
 * Shows the web page named by the intent's url extra in a WebView, with the title extra on the
 * action bar and up navigation enabled. JavaScript runs only when the javaScriptEnabled extra is
 * true. Without a url nothing is loaded, and without a title the action bar is left unchanged.
 */
package jp.melvalia.speaker.ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.onkyo.pioneer.notificationapp.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        String title = getIntent().getStringExtra("title");
        if (title != null) {
            ActionBar actionBar = getDelegate().getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle(title);
            }
        }

        String url = getIntent().getStringExtra("url");
        boolean javaScriptEnabled = getIntent().getBooleanExtra("javaScriptEnabled", false);
        if (url != null) {
            WebView webView = (WebView) findViewById(R.id.webView);

            webView.getSettings().setJavaScriptEnabled(javaScriptEnabled);
            // Setting a WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(url);
        }
    }
}
