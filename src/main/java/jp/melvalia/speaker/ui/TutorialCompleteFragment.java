/*
 * Final tutorial page: it inflates the completion layout and, when the complete button is pressed,
 * posts a TutorialNextEvent on the default EventBus for whichever screen advances the tutorial.
 */
package jp.melvalia.speaker.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.TutorialNextEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 設定が終わったことを表示するフラグメント
 */
public final class TutorialCompleteFragment extends Fragment {
    public static TutorialCompleteFragment newInstance() {
        return new TutorialCompleteFragment();
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial_complete, container, false);
    }

    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View next = view.findViewById(R.id.completeButton);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page does not navigate by itself; it only announces that the user is done.
                EventBus.getDefault().post(new TutorialNextEvent());
            }
        });
    }
}
