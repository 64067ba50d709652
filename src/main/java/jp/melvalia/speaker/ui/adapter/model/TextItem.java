/*
 * Form row of type TEXT_COMMENT that writes its text into a TextHolder label and hides the summary
 * line when summary is null.
 */
package jp.melvalia.speaker.ui.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import jp.melvalia.speaker.ui.adapter.FormAdapter.FormItem;
import jp.melvalia.speaker.ui.list.holders.TextHolder;

public final class TextItem extends FormItem
{
    /**
     * Public, so callers can change the label, and the new value appears on the next bind.
     */
    public String text;
    private String summary;

    public TextItem(String title)
    {
        this.text = title;
    }

    @Override
    public int getViewType()
    {
        return FormItem.TEXT_COMMENT;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder)
    {
        TextHolder h = (TextHolder) holder;
        h.label.setText(text);

        if (summary != null)
            h.summaryLabel.setText(summary);
        else
            h.summaryLabel.setVisibility(View.GONE);
    }
}
