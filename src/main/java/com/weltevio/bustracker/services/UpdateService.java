/*
 * Brings the local route database up to date on a background intent worker. onHandleIntent acts
 * only when the app version differs from the one the data was built for, or when the scheduled
 * update time has passed; in every other case it only reloads. Acting means one of two paths. The
 * first installs a whole database file, used when the app version changed or when a newer file
 * exists and a full download is allowed. The second is an incremental update: it compares remote
 * route versions, downloads changed routes on three threads into pendingRoutes, and writes them in
 * one transaction. Successful installs and every incremental attempt finish with reloadRouteData,
 * which refreshes saved and cached entries. Progress goes out as local broadcasts carrying status
 * codes.
 */
package com.weltevio.bustracker.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import common.data.DatabaseFile;
import common.data.NetworkState;
import common.platform.system.DataChangeNotifier;
import common.platform.system.NotificationChannelType;
import common.platform.system.util.ForegroundServices;
import common.platform.system.util.ServiceLauncher;

import com.weltevio.bustracker.utils.AppSettings;
import com.weltevio.bustracker.utils.DataCleaner;
import com.weltevio.bustracker.utils.NearbyApiClient;
import com.weltevio.bustracker.utils.RouteDataStore;
import com.weltevio.bustracker.utils.NotificationHelper;
import app.estimation.AppPreferences;
import com.weltevio.bustracker.utils.RouteDiff;
import com.weltevio.bustracker.models.BusRoute;
import com.weltevio.bustracker.models.BusStop;
import com.yahoo.mobile.client.share.logging.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import nexti.android.bustaipei.R;

public class UpdateService extends IntentService {
    private static final String logTag = UpdateService.class.getCanonicalName();
    /**
     * Downloaded routes keyed by route id. Up to three pool threads write to it at once. It is
     * recreated for each handled intent that passes the time check.
     */
    private ConcurrentHashMap<Integer, BusRoute> pendingRoutes;
    /**
     * Set by any download task that throws. It is reset before each incremental run and read by
     * applyChanges once the pool has finished.
     */
    private boolean downloadFailed;

    /**
     * Downloads one route. A failure does not stop the other tasks; it only sets downloadFailed.
     */
    private class DownloadTask implements Runnable {
        private int routeId;
        public DownloadTask(int routeId) {
            this.routeId = routeId;
        }

        @Override
        public void run() {
            NearbyApiClient api = new NearbyApiClient();
            try {
                pendingRoutes.put(routeId, api.downloadRoute(routeId));
            } catch (Exception ex) {
                downloadFailed = true;
            }
        }
    }

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * A positive file version copies the file, records that version, marks the data as built for
     * the current app version so later runs see no version change, and schedules the next update.
     * A version of 0 or less skips all of that but still reloads. An IOException broadcasts status
     * 1 and skips the reload.
     */
    private void installDatabase(String targetPath, int fileVersion) {
        try {
            AppPreferences pref = new AppPreferences(this);
            broadcastStatus(2);
            if (fileVersion > 0) {
                DataCleaner.copyDatabase(this, targetPath);
                pref.setDatabaseVersion(fileVersion);
                // Checkpoint current data state
                pref.setDataAppVersion(pref.getAppVersion());
                pref.scheduleNextUpdate();
                NotificationHelper notification = new NotificationHelper(this);
                notification.show("",
                        "",
                        String.format(Locale.getDefault(), "資料庫下載完成:  %d", fileVersion));
            }
            reloadRouteData();
        } catch (Exception ex) {
            // Only I/O failures are reported as a failed update; anything else propagates.
            if (!(ex instanceof IOException)) {
                throw ex;
            }
            broadcastStatus(1);
        }
    }

    /**
     * Any failure is reported as status 1 after the finally block reloads and broadcasts status 0.
     * The next update is scheduled only when comparing and applying succeed.
     */
    private void incrementalUpdate() {
        boolean failed = false;
        try {
            AppPreferences pref = new AppPreferences(this);
            // Status 4 tells listeners that an incremental check is running.
            broadcastStatus(4);
            NearbyApiClient client = new NearbyApiClient();
            SparseArray<BusRoute> remoteRouteSequence = client.getRouteVersions();
            RouteDiff remoteChanges = new RouteDiff(this);
            remoteChanges.compare(remoteRouteSequence);
            if (remoteChanges.hasChanges()) {
                downloadFailed = false;
                applyChanges(remoteChanges.getUpdatedRoutes(), remoteChanges.getRemovedRoutes());
                pref.scheduleNextUpdate();
                NotificationHelper notification = new NotificationHelper(this);
                notification.show(getResources().getString(R.string.app_name),
                        "", remoteChanges.getSummary(false));
                Log.f(logTag, "增量更新下載完成");
            } else {
                // With no changes the next update is still scheduled, so the time check stays
                // quiet until it comes due.
                pref.scheduleNextUpdate();
            }
        } catch (Exception ex) {
            // Reported once the reload has run.
            failed = true;
        } finally {
            // When applyChanges has already reloaded in its own finally block, the reload runs a
            // second time here.
            reloadRouteData();
            if (failed) {
                broadcastStatus(1);
            }
        }
    }

    /**
     * Each saved item whose route still exists in the database gets a fresh name, the destination
     * for its direction, and route info. It also gets a fresh stop name when the stop exists.
     * Items whose route is gone are left unchanged. Cached routes are updated in place. The store
     * is then saved, the database closed, status 0 broadcast, and change listeners notified.
     */
    private void reloadRouteData() {
        RouteDataStore routeData = RouteDataStore.getInstance(this);
        DataCleaner cleaner = DataCleaner.getInstance();
        SQLiteDatabase db = cleaner.openDatabase(this);
        // Refresh saved entries from the database
        for (RouteDataStore.Group group : routeData.getGroups()) {
            for (RouteDataStore.Item current : group.getItems()) {
                BusRoute targetRoute = cleaner.getRoute(db, current.routeId);
                if (targetRoute != null) {
                    current.routeName = targetRoute.name;
                    current.destination = targetRoute.getDestination(current.direction);
                    current.routeInfo = targetRoute.info;
                    BusStop stop = cleaner.getStop(db, current.routeId, current.stopId);
                    if (stop != null) {
                        current.stopName = stop.name;
                    }
                }
            }
        }

        // Refresh cached routes
        for (RouteDataStore.CachedGroup cached : routeData.getCachedGroups()) {
            for (BusRoute recheck : cached.routes) {
                BusRoute validated = cleaner.getRoute(db, recheck.id);
                if (validated != null) {
                    recheck.update(validated);
                }
            }
        }

        routeData.save();
        db.close();
        broadcastStatus(0);
        DataChangeNotifier.getInstance().notifyChanged();
    }

    /**
     * The keys of diffNew are route ids to download and the keys of diffDel are route ids to
     * delete; the values are not used. If any download failed, the method throws before the
     * database is opened, so nothing is deleted or inserted.
     */
    private void applyChanges(SparseIntArray diffNew, SparseIntArray diffDel) throws Exception {
        broadcastStatus(2);
        ExecutorService pool = Executors.newFixedThreadPool(3);
        int count = diffNew.size();
        for (int i = 0; i < count; i++) {
            int toDownload = diffNew.keyAt(i);
            pool.execute(new DownloadTask(toDownload));
        }
        // shutdown lets awaitTermination return as soon as every queued download has finished,
        // waiting at most one hour. An interrupt simply moves on to the failure check.
        pool.shutdown();
        try {
            pool.awaitTermination(1, TimeUnit.HOURS);
        } catch (InterruptedException iex) {
            // Wait interrupted, we do nothing at this point.
        }
        // Whoops we had error downloading.
        if (downloadFailed) {
            throw new Exception("下載路線時發生錯誤");
        }
        SQLiteDatabase db;
        DataCleaner cleaner = DataCleaner.getInstance();
        db = cleaner.openDatabase(this);
        try {
            db.beginTransaction();
            List<BusRoute> routeToInclude = new ArrayList<>();
            routeToInclude.addAll(pendingRoutes.values());
            List<Integer> routeToExclude = new ArrayList<>();
            for (int i = 0, rcount = diffDel.size(); i < rcount; i++) {
                routeToExclude.add(diffDel.keyAt(i));
            }
            // Removed routes are deleted and downloaded routes inserted in the same transaction.
            // If either step throws, endTransaction runs without setTransactionSuccessful, which
            // rolls both back.
            if (diffNew.size() > 0 || diffDel.size() > 0) {
                cleaner.deleteRoutes(db, routeToExclude);
                cleaner.insertRoutes(db, routeToInclude);
            }
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            // Transaction failed.
            throw ex;
        } finally {
            try { if (db.inTransaction()) db.endTransaction(); }catch (Exception ex) {}
            db.close();
            reloadRouteData();
        }
    }

    // Status: 0 done, 1 failed, 2 downloading, 3 full download not allowed, 4 incremental update.
    private void broadcastStatus(int updateType) {
        Intent message = new Intent("com.weltevio.bustracker.services.updated");
        message.putExtra("Update", updateType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(message);
    }

    /**
     * On API 26 and above the service enters the foreground with a default notification under id
     * 901.
     */
    private void promoteToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServices.startDefault(this, 901, NotificationChannelType.ForegroundServiceChannel);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        promoteToForeground();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        if (intent != null) {
            int action = intent.getIntExtra("action", -1);
            // Action 1 comes from startUpdate and promotes the service again before the intent is
            // queued. The superclass call queues the intent for onHandleIntent on the worker
            // thread.
            if (action == 1) {
                promoteToForeground();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AppPreferences pref = new AppPreferences(this);

        // The next update time is compared in milliseconds with the current clock.
        Date dataUpdated = pref.getNextUpdateTime().getTime();
        boolean hasNewData = !pref.getDataAppVersion().equals(pref.getAppVersion());
        if (hasNewData || System.currentTimeMillis() > dataUpdated.getTime()) {
            downloadFailed = false;
            pendingRoutes = new ConcurrentHashMap<>();
            int updateMode = pref.getUpdateMode();
            // Update mode 0 disables updates entirely: the method returns without reloading or
            // broadcasting.
            if (updateMode == 0) {
                return;
            }

            int currentVersion = pref.getDatabaseVersion();
            String targetPath = DatabaseFile.getLatestPath();
            int fileVersion = DatabaseFile.getVersion(targetPath);
            // Wi-Fi allows a full download, and so does mode 1 on any network. A manual start,
            // through forceUpdate, also allows one.
            boolean networkAllowed = NetworkState.getInstance().isWifiConnected() ||
                    updateMode == 1;
            boolean allowFullUpdate = intent.getBooleanExtra("forceUpdate", false)
                    || networkAllowed;

            if (hasNewData) {
                // Stored data belongs to another app version, reinstall the database.
                installDatabase(AppSettings.prepareDatabaseFile(targetPath), fileVersion);
            } else {
                if (fileVersion > currentVersion) {
                    if (allowFullUpdate) {
                        String tempData = AppSettings.prepareDatabaseFile(targetPath);
                        installDatabase(tempData, fileVersion);
                    } else {
                        // Full download is not allowed right now.
                        broadcastStatus(3);
                    }
                } else {
                    if (pref.isIncrementalUpdateEnabled()) {
                        incrementalUpdate();
                    } else {
                        // No updates, just finish it.
                        broadcastStatus(0);
                    }
                }
            }
        } else {
            // Not due yet: only saved entries are refreshed and status 0 is broadcast.
            reloadRouteData();
        }
    }

    /**
     * isManual becomes forceUpdate, which allows a full download without Wi-Fi. Action 1 makes
     * onStartCommand promote the service.
     */
    public static void startUpdate(Context context, boolean isManual) {
        Intent update = new Intent(context, UpdateService.class);
        update.putExtra("forceUpdate", isManual);
        update.putExtra("action", 1);
        ServiceLauncher.start(context, update);
    }
}
