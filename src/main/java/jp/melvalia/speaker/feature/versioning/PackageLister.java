/*
 * Finds which of a fixed list of package names are installed, scanning on an AsyncTask and
 * delivering the matching ApplicationInfo objects to an AppsCallback. Constructing PackageLister
 * only builds loadTask; the caller must execute it, after which doInBackground filters the
 * installed packages and onPostExecute hands the list to the callback on the main thread.
 */
package jp.melvalia.speaker.feature.versioning;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.melvalia.speaker.util.AppLog;

public class PackageLister {
    public static final class LoadAppsTask extends AsyncTask {
        LoadAppsTask(Context inParentContext, AppsCallback inCallback) {
            parentContext = inParentContext;
            callback = inCallback;
        }

        // Heavy work here
        @Override
        protected final Object doInBackground(Object[] params) {
            List<ApplicationInfo> appInfos = new ArrayList<>();

            // Flag 0 requests basic package info; each package's applicationInfo is checked
            // against targetPackages, keeping the package manager's order.
            final List<PackageInfo> packs =
                    parentContext.getPackageManager().getInstalledPackages(0);

            for (PackageInfo packInfo : packs) {
                final ApplicationInfo info = packInfo.applicationInfo;
                if (targetPackages.contains(info.packageName)) {
                    appInfos.add(info);
                }
            }

            return appInfos;
        }

        //Light work here
        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object result) {
            // The list is empty when no target is installed; it is passed on as is, and a null
            // callback simply drops it.
            List<ApplicationInfo> appInfos = (List<ApplicationInfo>) result;

            if (callback != null) {
                callback.onAppsLoaded(appInfos);
            }
        }

        private Context parentContext;
        private AppsCallback callback;
    }

    public LoadAppsTask loadTask;

    public PackageLister(Context parentContext, AppsCallback callback) {
        loadTask = new LoadAppsTask(parentContext, callback);
    }

    public interface AppsCallback {
        void onAppsLoaded(List<ApplicationInfo> apps);
    }

    private static String TAG = AppLog.getTag(PackageLister.class);
    /**
     * Matched with contains, so only an exact full package name counts.
     */
    static final List<String> targetPackages = Arrays.asList(
            "jp.melvalia.gaplus.opi1",
            "jp.melvalia.speaker");
}
