/*
 * Base for tutorial pages built on one shared layout. The title and description are fixed, the
 * subclass's content view goes into the image container, and one main button drives the page.
 * Until isTutorialDone returns true, the button calls the onMainButtonClick hook; after that, it
 * posts a TutorialNextEvent. updateButtons sets the button label and the description's visibility,
 * and it runs both when the view is created and on every resume. A page whose done state changed
 * while another screen was open therefore shows the next label on return.
 */
package jp.melvalia.speaker.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import jp.melvalia.speaker.event.TutorialNextEvent;

import org.greenrobot.eventbus.EventBus;

public abstract class TutorialFragment extends Fragment {
    /**
     * 0 keeps the label defined in the layout.
     */
    protected int getButtonTextRes() {
        return 0;
    }

    private TextView mainButtonText;
    private View buttonDescription;

    protected boolean isButtonDescriptionVisible() {
        return true;
    }

    /**
     * When done, shows the next-tutorial label and hides the description. When not done, shows the
     * subclass label if there is one, and shows the description only if the subclass allows it.
     */
    private void updateButtons() {
        if (isTutorialDone()) {
            mainButtonText.setText(R.string.tutorial_next_tutorial);
        } else {
            int textId = getButtonTextRes();
            if (textId != 0) {
                mainButtonText.setText(textId);
            }
            if (isButtonDescriptionVisible()) {
                buttonDescription.setVisibility(View.VISIBLE);
                return;
            }
        }
        buttonDescription.setVisibility(View.GONE);
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    protected void onMainButtonClick() {
    }

    public abstract boolean isTutorialDone();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tutorial, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateButtons();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(android.support.design.R.id.title);
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.tutorial_title_select_apps);

        TextView description = view.findViewById(R.id.description);
        description.setGravity(Gravity.CENTER);
        description.setText(R.string.tutorial_description_select_apps);

        // The subclass's view is added to the container, so createContentView must return a view
        // without a parent.
        ViewGroup contentContainer = view.findViewById(R.id.tutorialImageViewContainer);
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        View contentView = createContentView(inflater, contentContainer);
        contentContainer.addView(contentView);

        buttonDescription = view.findViewById(R.id.buttonDescriptionWrapper);
        mainButtonText = view.findViewById(R.id.mainButtonText);
        View nextTutorialButton = view.findViewById(R.id.mainButton);
        nextTutorialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isTutorialDone()) {
                    onMainButtonClick();
                } else {
                    EventBus.getDefault().post(new TutorialNextEvent());
                }
            }
        });
        updateButtons();
    }
}
