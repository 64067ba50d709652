/*
 * Stores an integer preference that is chosen with a NumberPicker in a dialog. The constructor
 * reads the upper and lower bounds from styled attributes, and if they are absent the bounds are
 * the full int range. DialogPreference calls onCreateDialogView first, which builds the picker,
 * and onBindDialogView afterwards, which configures it. The value is persisted only when the
 * dialog is confirmed and the change listener accepts it. The value is persisted as an int, with
 * minValue as the fallback whenever nothing has been stored.
 */
package jp.melvalia.speaker.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.onkyo.pioneer.notificationapp.R;

/**
 * 数値選択用のプリファレンス属性
 *
 */
public class NumberPickerPreference extends DialogPreference {

    private int maxValue = Integer.MAX_VALUE;
    private int minValue = Integer.MIN_VALUE;

    private NumberPicker picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The styleable entries are read by position: 0 gives the maximum and 1 gives the minimum.
        // Missing attributes keep the field defaults.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerPreference, 0, 0);
        try {
            maxValue = a.getInteger(0, maxValue);
            minValue = a.getInteger(1, minValue);
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Relies on onCreateDialogView having already created the picker. Bounds must be set
        // before the value, so that it is not clamped to the old range.
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        picker.setWrapSelectorWheel(true);

        // With no stored value the picker starts at the minimum; for example, with bounds 1 to 10
        // it shows 1.
        picker.setValue(getPersistedInt(minValue));
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(       // フレームレイアウトパラメータを作成
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        // Kept in a field because onBindDialogView and onDialogClosed need the same picker.
        picker = new NumberPicker(getContext());                              // ナンバーピッカーを作成
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());               // ラッパーフレームレイアウトを作成
        dialogView.addView(picker);

        return dialogView;                                                    // ラッパーを返す
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus makes the picker apply a number that is still being typed, before
            // getValue reads it.
            picker.clearFocus();
            int newValue = picker.getValue();

            if (callChangeListener(newValue)) {
                persistInt(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The declared default is read as an int, with minValue used when the attribute holds no
        // integer.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // The resolved value is persisted immediately, so later getPersistedInt calls find it.
        int temp = restoreValue ? getPersistedInt(minValue) : (Integer) defaultValue;
        persistInt(temp);
    }
}
