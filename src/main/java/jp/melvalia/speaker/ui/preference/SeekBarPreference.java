/*
 * Stores an integer preference that is chosen with a SeekBar in the dialog_seek_bar_preference
 * layout. The constructor reads the maximum and an optional summary suffix from styled attributes.
 * onBindDialogView loads the persisted value into the bar, and onDialogClosed saves it back if the
 * user confirms and the change listener accepts it. Both setSummary overloads append the suffix
 * whenever one is set.
 */
package jp.melvalia.speaker.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.onkyo.pioneer.notificationapp.R;


/**
 * シークバー用のプリファレンス属性
 *
 */
public class SeekBarPreference extends DialogPreference {

    /**
     * The upper end of the bar, which goes from 0 to this value. It is also the fallback when
     * nothing has been persisted.
     */
    private int maxProgress = 100;
    private String summarySuffix;

    private SeekBar seekBar;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styleable entries are read by position: 0 gives the maximum and 1 gives the suffix,
        // which is null when the attribute is absent.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SeekBarPreference, 0, 0);
        try {
            maxProgress = a.getInteger(0, maxProgress);
            summarySuffix = a.getString(1);
        } finally {
            a.recycle();
        }

        setDialogLayoutResource(R.layout.dialog_seek_bar_preference);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // The bar is looked up again on each binding, so the field always refers to the view of
        // the dialog that is showing.
        seekBar = (SeekBar) view.findViewById(R.id.seekBar);

        seekBar.setMax(maxProgress);
        // The maximum is set before the progress, so a stored value up to maxProgress is not
        // clamped. With nothing stored, the bar starts full.
        seekBar.setProgress(getPersistedInt(maxProgress));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int newValue = seekBar.getProgress();

            if (callChangeListener(newValue)) {
                persistInt(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The declared default is read as an int, with maxProgress used when the attribute holds
        // no integer.
        return a.getInt(index, maxProgress);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The resolved value is persisted immediately, so onBindDialogView can read it back.
        int temp = restoreValue ? getPersistedInt(maxProgress) : (Integer) defaultValue;
        persistInt(temp);
    }

    @Override
    public void setSummary(int summaryResId) {
        if (null != summarySuffix) {
            // The resource is resolved to text first so that the suffix can be appended; for
            // example, "50" with suffix "%" becomes "50%".
            super.setSummary(getContext().getString(summaryResId) + summarySuffix);
        } else {
            super.setSummary(summaryResId);
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        if (null != summarySuffix) {
            // Concatenation turns the CharSequence into a plain String, so any styling in the
            // summary is lost when a suffix is added.
            super.setSummary(summary + summarySuffix);
        } else {
            super.setSummary(summary);
        }
    }
}
