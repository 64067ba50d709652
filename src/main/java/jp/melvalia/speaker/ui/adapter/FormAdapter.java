/*
 * Renders a mixed settings form in which each FormItem supplies its own view type and binding
 * logic. onCreateViewHolder maps the type constant to a layout and holder. onBindViewHolder then
 * stores the row view on the item, installs the item's click and long-click listeners, and calls
 * the item's bind. Because bind runs last, an item can overwrite those listeners with its own.
 */
package jp.melvalia.speaker.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.onkyo.pioneer.notificationapp.R;

import java.util.List;

import jp.melvalia.speaker.ui.list.holders.CountHolder;
import jp.melvalia.speaker.ui.list.holders.SwitchHolder;
import jp.melvalia.speaker.ui.list.holders.TextHolder;

public final class FormAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    private List<FormItem> items;

    public FormAdapter(List<FormItem> list)
    {
        this.items = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder = null;
        View v;

        // SWITCH pairs form_switch with SwitchHolder, TEXT_COMMENT pairs form_text with
        // TextHolder, and TEXT_COUNT pairs form_text_with_count with CountHolder; each item's bind
        // casts to the matching holder.
        switch (viewType)
        {
            case FormItem.SWITCH:
                v = layoutInflater.inflate(R.layout.form_switch, parent, false);
                viewHolder = new SwitchHolder(v);
                break;

            case FormItem.TEXT_COMMENT:
                v = layoutInflater.inflate(R.layout.form_text, parent, false);
                viewHolder = new TextHolder(v);
                break;

            case FormItem.TEXT_COUNT:
                v = layoutInflater.inflate(R.layout.form_text_with_count, parent, false);
                viewHolder = new CountHolder(v);
                break;
        }

        return viewHolder;
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        FormItem item = items.get(position);
        // The item keeps the view currently showing it, and after recycling that view may show
        // another item.
        item.view = holder.itemView;

        // セットクリックリスナー
        holder.itemView.setOnClickListener(item.clickListener);
        holder.itemView.setOnLongClickListener(item.longClickListener);

        // バインド処理
        items.get(position).bind(holder);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The type comes from the item itself, so each item's bind receives the holder created for
        // its own type.
        return items.get(position).getViewType();
    }

    /**
     * 各項目
     */
    public static abstract class FormItem
    {
        public static final int SWITCH = 1;
        public static final int TEXT_COMMENT = 2;
        public static final int TEXT_COUNT = 3;

        public View view;

        /**
         * リスナー
         */
        public View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;

        /**
         * 表示タイプ
         */
        public abstract int getViewType();

        /**
         * バインド
         */
        public abstract void bind(RecyclerView.ViewHolder holder);
    }
}
