/*
 * Adds a count TextView to the label and summary views of TextHolder, so its layout needs all
 * three IDs.
 */
package jp.melvalia.speaker.ui.list.holders;

import android.view.View;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

public final class CountHolder extends TextHolder
{
    public TextView count;

    public CountHolder(View v)
    {
        super(v);

        count = (TextView) v.findViewById(R.id.count);
    }
}
