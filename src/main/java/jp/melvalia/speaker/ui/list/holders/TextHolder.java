/*
 * Looks up the label and summaryLabel views once per row; the class is not final so CountHolder
 * can extend it with a count view.
 */
package jp.melvalia.speaker.ui.list.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

public class TextHolder extends RecyclerView.ViewHolder
{
    public TextView label;
    public TextView summaryLabel;

    public TextHolder(View v)
    {
        super(v);

        label = (TextView) v.findViewById(R.id.label);
        summaryLabel = (TextView) v.findViewById(R.id.summaryLabel);
    }
}
