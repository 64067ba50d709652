/*
 * Base activity that shows one fragment under an action bar with an up arrow and a title.
 * Subclasses supply the title text and the fragment, and onCreate is final, so every subclass gets
 * the same setup.
 */
package jp.melvalia.speaker.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.onkyo.pioneer.notificationapp.R;

public abstract class SingleFragmentActivity extends AppCompatActivity {
    /** タイトルの文字列を返す */
    protected abstract String getTitleText();

    @Override
    protected final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        ActionBar actionBar = getDelegate().getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitleText());
        }
        // After recreation the fragment manager restores the fragment itself; adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment())
                    .commit();
        }
    }

    protected abstract Fragment createFragment();
}
