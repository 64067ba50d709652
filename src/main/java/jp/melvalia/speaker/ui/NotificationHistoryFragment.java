/*
 * Shows the notification history as a card list and keeps it live through EventBus events
 * delivered on the main thread. When the view is created, rows older than seven days are deleted
 * from the history table. The remaining recent rows are then loaded into the inner adapter. If the
 * history is empty, three guide cards are fed in one by one with delays, and the welcome text is
 * spoken when external audio is connected. The adapter picks a card layout from each item's type,
 * and newly posted notifications are pushed to the top. The exclusion button on a card posts an
 * event back to this fragment to open the options dialog, and other events show snackbar messages.
 */
package jp.melvalia.speaker.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jp.melvalia.speaker.data.AppInfo;
import jp.melvalia.speaker.data.NotificationItem;
import jp.melvalia.speaker.data.db.DatabaseHelper;
import jp.melvalia.speaker.data.db.dao.NotificationHistoryDao;
import jp.melvalia.speaker.data.db.helper.NotificationInfo;
import jp.melvalia.speaker.event.ExclusionWord;
import jp.melvalia.speaker.event.NotificationEvent;
import jp.melvalia.speaker.event.NotificationHolder;
import jp.melvalia.speaker.event.Spacer;
import jp.melvalia.speaker.service.NotificationPlaybackService;
import jp.melvalia.speaker.service.SoundEffectService;
import jp.melvalia.speaker.ui.dialog.ExclusionOptionsDialog;
import jp.melvalia.speaker.util.AppIconCache;
import jp.melvalia.speaker.util.AppLog;
import jp.melvalia.speaker.util.AudioDevices;
import jp.melvalia.speaker.util.DevelopUtil;
import jp.melvalia.speaker.util.SnackbarUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationHistoryFragment extends Fragment {
    private static final String TAG = AppLog.getTag(NotificationHistoryFragment.class);

    /**
     * Assigned in onViewCreated; the event handlers below use it to scroll to the top.
     */
    RecyclerView recyclerView;

    /**
     * Created in onViewCreated from the loaded history; onNotificationPosted and the guide-card
     * tasks add to it.
     */
    NotificationHistoryAdapter adapter;

    public static Fragment newInstance() {
        return new NotificationHistoryFragment();
    }

    /**
     * Shows the string resource as a snackbar, skipped while the fragment has no view.
     */
    private void showMessage(int id) {
        View view = getView();
        if (view != null) {
            SnackbarUtil.makeSnackbar(getContext(), view, getString(id), false).show();
        }
    }

    /**
     * Runs the tasks one after another. Each step waits intervals[0], runs the head task, then
     * recurses on the tail of both lists, so each delay is counted from the previous task. With
     * intervals 200, 1000, 1000 the three guide cards appear about 200, 1200 and 2200 ms after the
     * call. Once the intervals run out, any remaining tasks are posted with no delay, and an empty
     * task list ends the chain.
     */
    private void scheduleSequence(final List<Runnable> tasks, final long... intervals) {
        if (!tasks.isEmpty()) {
            Runnable doAndSchedule = new Runnable() {
                @Override
                public void run() {
                    tasks.get(0).run();
                    // やることがなくなるまで再帰
                    List<Runnable> remainingTask = tasks.subList(1, tasks.size());
                    // Drops the interval just used so the next task gets the following one; a null
                    // or empty array stays empty.
                    long[] nextIntervals =
                            (intervals == null || intervals.length == 0) ? new long[0]
                                    : Arrays.copyOfRange(intervals, 1, intervals.length);
                    scheduleSequence(remainingTask, nextIntervals);
                }
            };
            // new Handler() binds to the current thread's looper. The first call comes from
            // onViewCreated on the main thread and each later call from a posted task, so all
            // tasks run on the main thread.
            Handler executor = new Handler();
            if (intervals != null && intervals.length > 0) {
                executor.postDelayed(doAndSchedule, intervals[0]);
            } else {
                executor.post(doAndSchedule);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAddText(ExclusionWord event) {
        // Confirms with a snackbar that an exclusion word was added.
        showMessage(R.string.word_added);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAppNotificationSettingChanged(Spacer event) {
        showMessage(R.string.notification_settings_changed);
    }

    // ----------------------------------------------------------------
    //  ライフサイクルの処理
    // ----------------------------------------------------------------
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps the subscriptions for the
        // fragment's whole life, including while its view is rebuilt.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification_history, container, false);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onExclusionButtonClick(NotificationHolder holder) {
        // Opens the exclusion options for the notification whose card button was pressed; the
        // adapter posts this event.
        ExclusionOptionsDialog.newInstance(holder.info).show(getFragmentManager(), "dialog");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNotificationPosted(NotificationEvent e) {
        // New notifications go to index 0, so the list reads newest first.
        adapter.addItemFirst(e.info);

        // リストが一番上に行っている場合は、先頭にスクロールする
        if (recyclerView.computeVerticalScrollOffset() == 0) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The adapter and the services get the application context, which is why the adapter must
        // add FLAG_ACTIVITY_NEW_TASK when it starts an activity.
        Context appContext = getActivity().getApplicationContext();

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // 7日より古い履歴を削除する
        NotificationHistoryDao insertDao = new NotificationHistoryDao();
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // The cutoff is now minus 7 × 86,400,000 = 604,800,000 ms; rows whose time is at or before
        // it are deleted.
        long earliestAliveDate = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(7);
        db.delete(insertDao.tableName, "time <= ?", new String[]{Long.toString(earliestAliveDate)});

        // Loaded after the deletion, so the list starts without expired rows; the adapter copies
        // it into its own LinkedList.
        List<NotificationInfo> dataset = insertDao.getRecent();
        adapter = new NotificationHistoryAdapter(appContext, dataset);
        recyclerView.setAdapter(adapter);

        // 案内用のカードを順に流し込み、外部オーディオが接続されていればウェルカムメッセージを読み上げる。
        if (insertDao.isEmpty()) {
            List<Runnable> tasks = new ArrayList<>(3);
            // Each card is also inserted into the history table, so it is stored alongside the
            // notifications.
            final NotificationHistoryDao pretendItemDao = new NotificationHistoryDao();
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    NotificationInfo pretendItem = new NotificationInfo();
                    // The type is the view type: 1 is the test card, 2 the app list card,
                    // 3 the welcome card. Each card is added at the top, so after all three run
                    // the top-down order is 3, 2, 1.
                    pretendItem.type = 1;
                    adapter.addItemFirst(pretendItem);
                    pretendItemDao.insert(pretendItem);
                }
            });
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    NotificationInfo pretendItem = new NotificationInfo();
                    pretendItem.type = 2;
                    adapter.addItemFirst(pretendItem);
                    pretendItemDao.insert(pretendItem);
                }
            });
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    NotificationInfo pretendItem = new NotificationInfo();
                    pretendItem.type = 3;
                    adapter.addItemFirst(pretendItem);
                    pretendItemDao.insert(pretendItem);
                    // This is the last card, so scroll to the top to bring the welcome card at
                    // index 0 into view.
                    recyclerView.smoothScrollToPosition(0);
                }
            });
            // First card after 200 ms, then one card per second.
            scheduleSequence(tasks, 200, 1000, 1000);
            // The speech starts right away, while the cards are still arriving on their delays.
            if (AudioDevices.isExternalAudioConnected(appContext)) {
                StringBuilder sb = new StringBuilder();
                String title = getString(R.string.card_welcome_message_title);
                // Title, description and sub text are joined with ": ", for example "T: D: S".
                sb.append(title).append(": ");
                String description = getString(R.string.card_welcome_message_description);
                sb.append(description).append(": ");
                String subText = getString(R.string.card_welcome_message_sub_text);
                sb.append(subText);

                // Hands the welcome text to the playback service as an AppInfo, then asks for the
                // launch sound.
                Intent startSpeak = NotificationPlaybackService.createAddIntent(appContext,
                        new AppInfo(appContext, sb.toString()));
                appContext.startService(startSpeak);
                SoundEffectService.requestLaunchSound(appContext);
            }
        }
    }

    /**
     * Adapter over an in-memory LinkedList of history items. The view type is the item's type
     * field: 0 is a notification card, 1 the test card, 2 the app list card and 3 the welcome
     * card. Items are only ever added at the front. lastAnimatedPosition records the furthest
     * position that has already played the slide-in animation.
     */
    final class NotificationHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Context context;

        private LinkedList<NotificationInfo> items;

        private AppIconCache appIconLoader;

        /**
         * -1 means nothing has animated yet, so the first bind at position 0 animates.
         */
        private int lastAnimatedPosition = -1;

        public NotificationHistoryAdapter(Context context, List<NotificationInfo> dataset) {
            this.context = context;
            // Copied, so the adapter's list does not depend on the caller's list.
            this.items = new LinkedList<>(dataset);
            appIconLoader = new AppIconCache(context.getPackageManager());
        }

        public final void addItemFirst(NotificationInfo info) {
            // Shifting the counter along with the insert keeps shown items from animating again.
            // With five items shown (counter 4), an insert moves them to 1..5 and the counter to
            // 5, so none replays, and the new item at 0 does not slide in either.
            lastAnimatedPosition++;
            items.addFirst(info);
            // Reports only the insertion at 0, so RecyclerView shifts the other rows instead of
            // rebinding everything.
            notifyItemInserted(0);
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final int getItemViewType(int position) {
            // The types returned here must match the cases in onCreateViewHolder.
            NotificationInfo info = items.get(position);
            return info.type;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Welcome cards (type 3) have nothing to bind and fall to default.
            int viewType = getItemViewType(position);
            switch (viewType) {
                // 通常の通知カード
                case 0: {
                    NotificationCardViewHolder h = (NotificationCardViewHolder) holder;
                    final NotificationInfo info = items.get(position);

                    // The icon is looked up by package name through the adapter's AppIconCache.
                    Drawable icon = appIconLoader.getIcon(info.packageName);
                    h.appIcon.setImageDrawable(icon);
                    if (DevelopUtil.isDevelopPrefEnabled()) {
                        // 開発者向け設定が有効な場合のみ、アイコンのクリックでパッケージ名を表示する
                        h.appIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(context, info.packageName, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    String time = "";
                    // A timestamp of 0 shows an empty time instead of the epoch.
                    if (info.timestamp != 0) {
                        // Shows an abbreviated month, the day and the time, formatted for the
                        // device locale.
                        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                                | DateUtils.FORMAT_ABBREV_MONTH;
                        time = DateUtils.formatDateTime(context, info.timestamp, flags);
                    }
                    h.timeView.setText(time);
                    h.titleView.setText(info.title);
                    h.textView.setText(info.text);
                    if (info.packageName.equals(context.getPackageName())) {
                        // このアプリ自身が出した通知のときは除外ボタンは表示しない
                        h.exclusionButton.setVisibility(View.GONE);
                    } else {
                        h.exclusionButton.setVisibility(View.VISIBLE);
                        h.exclusionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Handled by onExclusionButtonClick in the enclosing fragment.
                                EventBus.getDefault().post(new NotificationHolder(info));
                            }
                        });
                    }

                    // The play button appears only with the developer preference; it queues this
                    // notification for speech through the playback service.
                    if (DevelopUtil.isDevelopPrefEnabled()) {
                        h.playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                NotificationItem it = new NotificationItem(context, info);
                                Intent intent = NotificationPlaybackService.createAddIntent(context, it);
                                context.startService(intent);
                            }
                        });
                    } else {
                        h.playButton.setVisibility(View.GONE);
                    }
                    break;
                }
                // アプリ一覧を開くカード
                case 2: {
                    AppListCardViewHolder h = (AppListCardViewHolder) holder;
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = AppListActivity.createIntent(context);
                            // context is the application context, and starting an activity from a
                            // non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    });
                    break;
                }
                // テスト通知を出すカード
                case 1: {
                    TestCardViewHolder h = (TestCardViewHolder) holder;
                    h.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = v.getContext();
                            String channelId = context.getString(R.string.channel_id_test);
                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                            // A fixed id, so tapping again replaces the previous test notification
                            // instead of adding another.
                            int id = 2;
                            builder.setSmallIcon(R.drawable.ic_notification_small)
                                    .setContentTitle(getString(R.string.test_notification_title))
                                    .setContentText(getString(R.string.test_notification_text));
                            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
                            manager.notify(id, builder.build());

                            Handler hdl = new Handler();
                            hdl.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.smoothScrollToPosition(0);
                                }
                            }, 500);
                        }
                    });
                    break;
                }
                default:
                    break;
            }
            // Slides in only positions beyond the furthest one animated so far, so scrolling back
            // up does not replay the animation.
            if (position > lastAnimatedPosition) {
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.slide_in_bottom);
                holder.itemView.startAnimation(animation);
                lastAnimatedPosition = position;
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Stays null for a type not listed below.
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 1: {
                    @SuppressLint("InflateParams")
                    View rootView = inflater.inflate(R.layout.card_notification_test, parent, false);
                    holder = new TestCardViewHolder(rootView);
                    break;
                }
                case 0: {
                    @SuppressLint("InflateParams")
                    View rootView = inflater.inflate(R.layout.card_normal, parent, false);
                    holder = new NotificationCardViewHolder(rootView);
                    break;
                }
                case 2: {
                    @SuppressLint("InflateParams")
                    View rootView = inflater.inflate(R.layout.card_app_list_link, parent, false);
                    holder = new AppListCardViewHolder(rootView);
                    break;
                }
                case 3: {
                    @SuppressLint("InflateParams")
                    View rootView = inflater.inflate(R.layout.card_welcome_message, parent, false);
                    holder = new WelcomeCardViewHolder(rootView);
                    break;
                }
            }
            return holder;
        }

        @Override
        public final void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
            // Stops a running slide-in when the view leaves the window, so a recycled view starts
            // without it.
            holder.itemView.clearAnimation();
        }

        public final class AppListCardViewHolder extends RecyclerView.ViewHolder {
            public AppListCardViewHolder(View itemView) {
                super(itemView);
            }
        }
        /**
         * Looks up the card's child views once per holder, so binding does not search the layout
         * again.
         */
        public final class NotificationCardViewHolder extends RecyclerView.ViewHolder {
            public ImageView appIcon;
            public TextView timeView;
            public TextView titleView;
            public TextView textView;
            public ImageButton exclusionButton;
            public ImageButton playButton;

            public NotificationCardViewHolder(View itemView) {
                super(itemView);
                appIcon = itemView.findViewById(R.id.appIcon);
                timeView = itemView.findViewById(android.support.design.R.id.time);
                titleView = itemView.findViewById(android.support.design.R.id.title);
                textView = itemView.findViewById(android.support.design.R.id.text);
                exclusionButton = itemView.findViewById(R.id.exclusionButton);
                playButton = itemView.findViewById(R.id.playButton);
            }
        }

        public final class TestCardViewHolder extends RecyclerView.ViewHolder {
            public TestCardViewHolder(View itemView) {
                super(itemView);
            }
        }

        public final class WelcomeCardViewHolder extends RecyclerView.ViewHolder {
            public WelcomeCardViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
