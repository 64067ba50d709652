/*
 * Shows one row per MediaItem with its icon, its sort key as the label, two status icons, and a
 * switch set from PackageSettings for the item's title. Rows never change state themselves: a row
 * tap is pushed to itemClicks and a switch flip to switchChanges, and whoever subscribes does the
 * saving. Rows are inflated from the app_info layout, and AppViewHolder looks up their child views
 * once so they can be reused across bindings.
 */
package jp.melvalia.speaker.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.onkyo.pioneer.notificationapp.R;

import java.util.List;

import jp.melvalia.speaker.data.MediaItem;
import jp.melvalia.speaker.settings.PackageSettings;
import reactive.core.subject.EventSubject;

public final class AppListAdapter extends RecyclerView.Adapter
{
    public final EventSubject<MediaItem> itemClicks = EventSubject.create();

    public final EventSubject<Pair<MediaItem, Boolean>> switchChanges = EventSubject.create();

    /**
     * Public and read on every count and bind, so replacing or changing it needs an adapter notify
     * call before the list redraws.
     */
    public List<MediaItem> items;

    private PackageSettings settings;

    public AppListAdapter(Context context, List<MediaItem> items)
    {
        this.items = items;
        // Settings are only read, in onBindViewHolder, to give each switch its starting position.
        this.settings = PackageSettings.getInstance(context);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public long getItemId(int position)
    {
        // The ID is just the position, so it does not follow an item when the list is reordered.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        AppViewHolder h = (AppViewHolder) holder;
        final MediaItem item = items.get(position);
        h.icon.setImageDrawable(item.icon);
        h.name.setText(item.sortKey);

        // replyIcon follows item.visible and mediaIcon follows item.enabled; GONE, unlike
        // INVISIBLE, also frees the icon's space.
        h.replyIcon.setVisibility(item.visible ? View.VISIBLE : View.GONE);
        h.mediaIcon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);

        h.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                itemClicks.emit(item);
            }
        });

        // The listener is cleared first because the holder may be recycled, and setChecked would
        // otherwise fire the previous item's listener and emit a switchChanges event for the wrong
        // item.
        h.notificationSwitch.setOnCheckedChangeListener(null);
        h.notificationSwitch.setChecked(settings.isEnabled(item.title));
        h.notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean isChecked)
            {
                // 有効/無効の切り替えを通知
                switchChanges.emit(Pair.create(item, isChecked));
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View rootView = inflater.inflate(R.layout.app_info, parent, false);
        return new AppViewHolder(rootView);
    }

    public static final class AppViewHolder extends RecyclerView.ViewHolder
    {
        ImageView icon;
        TextView name;
        Switch notificationSwitch;
        ImageView replyIcon;
        ImageView mediaIcon;

        public AppViewHolder(View v)
        {
            super(v);
            icon = (ImageView) v.findViewById(R.id.appIcon);
            name = (TextView) v.findViewById(R.id.appName);
            replyIcon = (ImageView) v.findViewById(R.id.replyIcon);
            mediaIcon = (ImageView) v.findViewById(R.id.mediaAppIcon);
            notificationSwitch = (Switch) v.findViewById(R.id.notificationSwitch);
        }
    }
}
