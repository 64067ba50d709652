package jp.melvalia.speaker.ui.adapter.model;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ClickableTextItem extends CountItem
{
    private View.OnClickListener rowClickListener;

    public ClickableTextItem(String title, View.OnClickListener listener)
    {
        super(title);
        this.rowClickListener = listener;
    }

    @Override
    public void bind(RecyclerView.ViewHolder holder)
    {
        super.bind(holder);
        // Runs after both the adapter's listener and super.bind, so rowClickListener is the one
        // that takes effect.
        holder.itemView.setOnClickListener(rowClickListener);
    }
}
