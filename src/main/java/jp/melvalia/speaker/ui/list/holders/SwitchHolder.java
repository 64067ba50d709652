/*
 * Holds the switch, title and summary views of a form_switch row, found once by ID at creation so
 * SwitchItem.bind can reuse them on every binding.
 */
package jp.melvalia.speaker.ui.list.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

public final class SwitchHolder extends RecyclerView.ViewHolder
{
    public TextView title;
    public TextView summary;
    public Switch toggle;

    public SwitchHolder(View v)
    {
        super(v);
        toggle = (Switch) v.findViewById(R.id.switchView);
        title = (TextView) v.findViewById(R.id.titleTextView);
        summary = (TextView) v.findViewById(R.id.summaryTextView);
    }
}
