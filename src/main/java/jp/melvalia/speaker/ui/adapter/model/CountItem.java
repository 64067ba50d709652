/*
 * Form row of type TEXT_COUNT showing a title, an optional count and an optional summary through a
 * CountHolder; getViewType is final, so subclasses keep that holder.
 */
package jp.melvalia.speaker.ui.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.melvalia.speaker.ui.adapter.FormAdapter.FormItem;
import jp.melvalia.speaker.ui.list.holders.CountHolder;

public class CountItem extends FormItem
{
    private String text;
    public String summary;
    public Long count;

    public CountItem(String title)
    {
        this.text = title;
        this.count = null;
    }

    @Override
    public final int getViewType()
    {
        return FormItem.TEXT_COUNT;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder)
    {
        CountHolder h = (CountHolder) holder;
        h.label.setText(text);
        // A null count clears the count text; a non-null summary is shown again on a recycled row,
        // and a null one hides the line.
        h.count.setText(count != null ? count.toString() : null);

        if (summary != null)
        {
            h.summaryLabel.setText(summary);
            h.summaryLabel.setVisibility(View.VISIBLE);
        }
        else
            h.summaryLabel.setVisibility(View.GONE);
    }
}
