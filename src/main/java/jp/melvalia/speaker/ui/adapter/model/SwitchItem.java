/*
 * Form row of type SWITCH whose checked field keeps the toggle state across rebinds and tells an
 * optional OnToggleListener about each real change. The state can change from the switch itself or
 * from a tap anywhere on the row.
 */
package jp.melvalia.speaker.ui.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;

import jp.melvalia.speaker.ui.adapter.FormAdapter.FormItem;
import jp.melvalia.speaker.ui.list.holders.SwitchHolder;

public final class SwitchItem extends FormItem
{
    private String text;
    boolean checked;
    public String summary;
    public OnToggleListener listener;

    public interface OnToggleListener
    {
        void onToggled(boolean enabled);
    }

    public SwitchItem(String title, boolean checked)
    {
        this.text = title;
        this.checked = checked;
    }

    @Override
    public int getViewType()
    {
        return FormItem.SWITCH;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder)
    {
        final SwitchHolder h = (SwitchHolder) holder;
        h.title.setText(text);
        // Detaching first stops setChecked from firing a listener left on a recycled switch by an
        // earlier binding.
        h.toggle.setOnCheckedChangeListener(null);
        h.toggle.setChecked(checked);
        h.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // The comparison drops callbacks that repeat the stored state, so each change
                // reaches the listener once.
                if (checked != isChecked)
                {
                    checked = isChecked;
                    if (listener != null)
                        listener.onToggled(checked);
                }
            }
        });
        // Replaces the adapter's click listener. toggle() fires the checked-change listener above,
        // which updates checked and notifies. The comparison here then finds both values equal, so
        // no second onToggled call follows.
        h.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                h.toggle.toggle();
                boolean isChecked = h.toggle.isChecked();
                if (checked != isChecked)
                {
                    checked = isChecked;
                    if (listener != null)
                        listener.onToggled(checked);
                }
            }
        });

        if (summary != null)
        {
            h.summary.setText(summary);
            h.summary.setVisibility(View.VISIBLE);
        }
        else
            h.summary.setVisibility(View.GONE);
    }
}
