/*
 * Lists the device's launchable apps with a per-package switch whose state is kept in
 * PackageSettings. A background task queries launcher activities and builds one MediaItem per
 * package, sorted by label. It hands the list back through a callback that stores it and feeds it
 * to the adapter. The first load starts when the view is created, and swipe-to-refresh starts
 * another. Row clicks open the per-app settings screen; switch flips and the all-on/all-off menu
 * items write to PackageSettings and redraw. Because loadApps and the callback use refreshLayout
 * and adapter, both must be set in onViewCreated before the first load.
 */
package jp.melvalia.speaker.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.onkyo.pioneer.notificationapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.melvalia.speaker.data.MediaButtonController;
import jp.melvalia.speaker.data.MediaItem;
import jp.melvalia.speaker.data.NotificationItem;
import jp.melvalia.speaker.settings.PackageSettings;
import jp.melvalia.speaker.event.Spacer;
import jp.melvalia.speaker.feature.bluetooth.AplayDeviceHelper;
import jp.melvalia.speaker.ui.adapter.AppListAdapter;
import jp.melvalia.speaker.ui.decoration.DividerDecoration;
import jp.melvalia.speaker.util.AppContext;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

import io.reactivex.BackpressureStrategy;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

public final class AppListFragment extends android.support.v4.app.Fragment {
    /**
     * Static, so it holds no implicit reference to the fragment; results reach the fragment only
     * through callback, which onDestroy clears.
     */
    private static final class LoadAppsTask extends AsyncTask<Void, Void, List<MediaItem>> {
        public interface LoadAppsCallback {
            void onAppsLoaded(List<MediaItem> apps);
        }

        /**
         * Receives the application context from loadApps, so the task never holds an Activity.
         */
        private Context context;
        LoadAppsCallback callback;

        LoadAppsTask(Context context, LoadAppsCallback callback) {
            this.context = context;
            this.callback = callback;
        }

        /**
         * Runs off the main thread, so it does no view work. Each resolved launcher activity
         * yields at most one MediaItem for its package, and this app's own package is left out.
         */
        @Override
        protected List<MediaItem> doInBackground(Void[] params) {
            List<MediaItem> result;
            List<MediaItem> appList = new ArrayList<>();
            PackageManager packageManager = this.context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            String ownPackageName = this.context.getPackageName();
            // Read once before the loop and used to preset each item's enabled flag.
            Set<String> receiverPackages = MediaButtonController.getReceiverPackages(this.context);
            // Several launcher activities may belong to one package; list each package once.
            HashSet hashSet = new HashSet(resolveInfos.size());
            for(Object resolveInfo: resolveInfos) {
                ApplicationInfo applicationInfo = ((ResolveInfo)resolveInfo).activityInfo.applicationInfo;
                // Example: two launcher activities from the same package give one row, because the
                // second finds the package name already in hashSet.
                if(!hashSet.contains(applicationInfo.packageName) && !ownPackageName.equals(applicationInfo.packageName)) {
                    MediaItem item = new MediaItem();
                    // title holds the package name, which PackageSettings uses as the key; the
                    // human-readable label goes into sortKey and decides the order.
                    item.title = applicationInfo.packageName;
                    item.icon = packageManager.getApplicationIcon(applicationInfo);
                    item.sortKey = applicationInfo.loadLabel(packageManager).toString();
                    // visible and enabled are assigned only when isAplayAvailable is true;
                    // otherwise they keep the values MediaItem gives them.
                    if(AplayDeviceHelper.isAplayAvailable()) {
                        item.visible = NotificationItem.messengerPackages.contains(applicationInfo.packageName);
                        item.enabled = receiverPackages.contains(applicationInfo.packageName);
                    }
                    appList.add(item);
                    hashSet.add(applicationInfo.packageName);
                }
            }
            Collections.sort(appList, new MediaItem.SortKeyComparator());
            result = appList;
            return result;
        }

        /**
         * Runs on the main thread; a null callback means the fragment was destroyed and the result
         * is dropped.
         */
        @Override  // android.os.AsyncTask
        protected void onPostExecute(List<MediaItem> result) {
            if(this.callback != null) {
                this.callback.onAppsLoaded(result);
            }
        }
    }

    /**
     * Created in the constructor and passed to every task that loadApps starts.
     */
    private LoadAppsTask.LoadAppsCallback loadCallback;
    PackageSettings notificationSettings;
    AppListAdapter adapter;
    private LoadAppsTask loadTask;
    /**
     * Starts as an empty list so the adapter built in onViewCreated has something to show before
     * the first load finishes.
     */
    private List<MediaItem> apps;
    private SwipeRefreshLayout refreshLayout;

    public AppListFragment() {
        this.apps = Collections.emptyList();
        this.loadCallback = new LoadAppsTask.LoadAppsCallback() {
            @Override
            public final void onAppsLoaded(List<MediaItem> list) {
                // With no view there is nothing to bind, so the list is neither stored nor shown.
                // The refresh spinner is still stopped below in either case.
                if(AppListFragment.this.getView() != null) {
                    AppListFragment.this.apps = list;
                    AppListAdapter listAdapter = AppListFragment.this.adapter;
                    // The adapter gets the same list object as apps, so setAllAppsEnabled walks
                    // exactly the rows on screen.
                    listAdapter.items = list;
                    listAdapter.notifyDataSetChanged();
                }
                AppListFragment.this.refreshLayout.setRefreshing(false);
            }
        };
    }

    public static android.support.v4.app.Fragment newInstance() {
        return new AppListFragment();
    }

    /**
     * Writes the flag for every loaded package, keyed by title. Before the first load finishes
     * apps is empty, so nothing is written.
     */
    private void setAllAppsEnabled(boolean enabled) {
        for(Object item: this.apps) {
            this.notificationSettings.setEnabled(((MediaItem)item).title, enabled);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Each call starts a new task and overwrites loadTask; an earlier task is not cancelled and
     * still delivers to the shared callback. refreshLayout must already be set.
     */
    final void loadApps() {
        Context context = AppContext.getApplicationContext();
        LoadAppsTask task = new LoadAppsTask(context, this.loadCallback);
        this.loadTask = task;
        task.execute(new Void[0]);
        this.refreshLayout.setRefreshing(true);
    }

    /**
     * Delivered on the main thread; rebinds every row after a Spacer event posted elsewhere in the
     * app.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onAppNotificationSettingChanged(Spacer event) {
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with unregister in onDestroy.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        this.notificationSettings = PackageSettings.getInstance(AppContext.getApplicationContext());
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.app_list, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called, which adds the allOn and allOff items.
        this.setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_app_list, container, false);
    }

    @Override
    public final void onDestroy() {
        // Detaches the latest task, so a load that finishes after destruction does not touch this
        // fragment.
        this.loadTask.callback = null;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        // Only allOn and allOff are handled here; other items go to the superclass, whose answer
        // is returned.
        switch(item.getItemId()) {
            case R.id.allOff: {
                this.setAllAppsEnabled(false);
                break;
            }
            case R.id.allOn: {
                this.setAllAppsEnabled(true);
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Rebinds rows on every resume so they show the settings as they stand at that point.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = AppContext.getApplicationContext();
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerDecoration(context));
        // The adapter starts with apps: the empty list on first creation, or the previously loaded
        // list if the view is rebuilt.
        this.adapter = new AppListAdapter(context, this.apps);
        recyclerView.setAdapter(this.adapter);
        // DROP discards clicks that arrive before the main thread has taken the previous one; each
        // handled click starts the settings activity for that row's item.
        this.adapter.itemClicks.toFlowable(BackpressureStrategy.DROP).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public final void accept(Object clicked) {
                MediaItem item = (MediaItem)clicked;
                Intent intent = AppNotificationSettingsActivity.createIntent(context, item);
                AppListFragment.this.startActivity(intent);
            }
        });
        // Each change is a Pair of the row's MediaItem and its new Boolean state. It is saved
        // under the package name held in title.
        this.adapter.switchChanges.toFlowable(BackpressureStrategy.DROP).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Object>() {
            @Override
            public final void accept(Object change) {
                Pair pair = (Pair)change;
                String packageName = ((MediaItem)pair.first).title;
                boolean enabled = ((Boolean)pair.second).booleanValue();
                AppListFragment.this.notificationSettings.setEnabled(packageName, enabled);
                AppListFragment.this.adapter.notifyDataSetChanged();
            }
        });
        Context appContext = AppContext.getApplicationContext();
        this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        this.refreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(appContext, R.color.colorAccent));
        this.refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public final void onRefresh() {
                AppListFragment.this.loadApps();
            }
        });
        // Runs last because loadApps calls setRefreshing on refreshLayout and its callback fills
        // adapter, and both are assigned above.
        this.loadApps();
    }
}
