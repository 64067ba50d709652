/*
 * Runs a paged first-launch tutorial: a ViewPager whose page count equals the number of indicator
 * dots, which is one more than the fragments in pages, so the final page is a completion fragment.
 * The skip button and posted TutorialNextEvent events both call showNextPage, which moves forward
 * or, past the last page, records completion and opens MainActivity. The application's ready flag
 * is set true in onCreate and cleared on completion and in onDestroy. The event bus subscription
 * is held only between onResume and onPause.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.application.SpeakerApplication;
import jp.melvalia.speaker.event.TutorialNextEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * チュートリアル表示のActivity
 */
public class TutorialActivity extends AppCompatActivity {
    /**
     * The two indicator ids also fix the page count through getCount: one dot per entry in pages
     * plus one for the completion page.
     */
    private static final int[] indicatorIds = {R.id.indicator1, R.id.indicator2}; // 最終ページ用に+1
    private ImageView[] indicators;

    private TutorialFragment[] pages = new TutorialFragment[] {
            TutorialSelectAppsFragment.newInstance(),
    };
    private ViewPager pager;
    private View skipButton;

    public static Intent newIntent(Context context) {
        return new Intent(context, TutorialActivity.class);
    }

    /**
     * 次ページ表示
     */
    private void showNextPage() {
        // With a count of 2: from page 0 it moves to page 1; from page 1, nextPage is 2, which is
        // not below 2, so the tutorial finishes.
        int nextPage = pager.getCurrentItem() + 1;
        if(nextPage < pager.getAdapter().getCount()) {
            pager.setCurrentItem(nextPage);
        } else {
            SpeakerApplication application = (SpeakerApplication) getApplication();
            // Clears ready, stores the completed flag, then starts MainActivity and finishes so
            // Back does not return here.
            application.ready = false;
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            pref.edit().putBoolean(getString(R.string.pref_key_tutorial_completed), true).apply();
            startActivity(MainActivity.createIntent(TutorialActivity.this));
            finish();
        }
    }

    /**
     * このAcitivtyのViewPagerに渡されるPagerAdapter
     */
    public final class TutorialPagerAdapter extends FragmentPagerAdapter {

        TutorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 returns the single page fragment, and position 1 builds a new completion
            // fragment on each call.
            if(position < pages.length) {
                return pages[position];
            } else {
                return TutorialCompleteFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // The count comes from indicators, not pages, so indicators must be filled before the
            // adapter is first asked for its count.
            return indicators.length;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SpeakerApplication application = (SpeakerApplication)getApplication();
        // ready stays true only while this activity lives; it is cleared in showNextPage and
        // onDestroy.
        application.ready = true;
        setContentView(R.layout.activity_tutorial);

        indicators = new ImageView[indicatorIds.length];
        for(int i=0; i<indicatorIds.length; i++) {
            indicators[i] = (ImageView) findViewById(indicatorIds[i]);
        }

        TutorialPagerAdapter adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The button shows only when the page is not the last, lies within pages and is
                // not done; e.g. position 0 with its tutorial unfinished shows it, and position 1
                // hides it.
                boolean skipButtonVisible = position != indicatorIds.length - 1 && position < pages.length && !pages[position].isTutorialDone();
                setSkipButtonVisible(skipButtonVisible);

                // Every dot is reset before the selected one is highlighted, so exactly one dot
                // appears selected.
                for(ImageView iv : indicators) {
                    iv.setImageResource(R.drawable.view_pager_indicator_circle);
                }
                indicators[position].setImageResource(R.drawable.view_pager_indicator_circle_selected);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        skipButton = findViewById(R.id.skipButton);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });
    }

    @Override
    protected void onDestroy() {
        SpeakerApplication application = (SpeakerApplication)getApplication();
        application.ready = false;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with registering in onResume, so events reach onNext only while
        // the activity is in the foreground.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

        // Re-applies the skip visibility for the current page on each resume; on the completion
        // page, pos is not below pages.length and the visibility is left as it is.
        int pos = pager.getCurrentItem();
        if(pos < pages.length) {
            setSkipButtonVisible(!pages[pos].isTutorialDone());
        }
    }

    /**
     * スキップボタン表示
     */
    public final void setSkipButtonVisible(boolean visible) {
        skipButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    @Subscribe
    public void onNext(TutorialNextEvent event) {
        // A posted TutorialNextEvent advances the tutorial the same way as the skip button.
        showNextPage();
    }
}
