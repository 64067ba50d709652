/*
 * A PreferenceActivity base that hands content views, the menu inflater, options-menu
 * invalidation, the title, configuration changes and several lifecycle calls to an
 * AppCompatDelegate, so preference screens can use AppCompat features. The delegate is created
 * lazily on first use. After that, every override goes through the same instance.
 */
package jp.melvalia.speaker.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    private android.support.v7.app.AppCompatDelegate delegate;

    public DelegatePreferenceActivity() {
    }

    /**
     * Created on first call with a null callback and reused afterwards.
     */
    final android.support.v7.app.AppCompatDelegate getDelegate() {
        if (this.delegate == null) {
            this.delegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return this.delegate;
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return this.getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        this.getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installViewFactory must run before the delegate's onCreate and before super.onCreate
        // inflates any view, or AppCompat widgets are not substituted.
        this.getDelegate().installViewFactory();
        this.getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Teardown forwards to the delegate after the framework's own handling, the reverse of
        // onCreate's order.
        super.onDestroy();
        this.getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Forwarded so the delegate's action bar shows the same title.
        this.getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(int layoutResId) {
        // All three setContentView overloads bypass PreferenceActivity and let the delegate place
        // the content.
        this.getDelegate().setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        this.getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.getDelegate().setContentView(view, params);
    }
}
