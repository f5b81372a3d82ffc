/*
 * Shows the stops of one bus route as a swipeable page per subroute, optionally opened on a given
 * stop. onCreate sets up the views and calls startLoading. showLoading starts a fresh loadedTabs
 * list. loadRoute reads the intent to choose the route and stop, then fills that list through
 * addTab from the network or the local database. bindRouteTabs gives each tab a StopListView and
 * publishes the list as shownTabs for the pager adapter, and both it and showNearbyStop rely on
 * tab i matching route.subroutes index i. The first StopEstimate loaded drives the counter views
 * through RouteCounterObserver.
 */
package com.weltevio.bustracker.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseToolbarActivity;
import com.weltevio.bustracker.core.AppTheme;
import com.weltevio.bustracker.core.LanguageUtil;
import com.weltevio.bustracker.core.LocationProvider;
import com.weltevio.bustracker.core.RouteDatabase;
import com.weltevio.bustracker.core.RouteFetcher;
import com.weltevio.bustracker.models.StopEstimate;
import com.weltevio.bustracker.models.Subroute;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.utils.Analytics;
import com.weltevio.bustracker.utils.AppUtils;
import com.weltevio.bustracker.utils.PerformanceLogger;
import com.weltevio.bustracker.widgets.BaseStopListView;
import com.weltevio.bustracker.widgets.CounterView;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 公車路線或指定站牌所屬的站牌列表
 *
 */
public class RouteActivity extends BaseToolbarActivity {

    private TextView counterText;
    private CounterView counterView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;

    /**
     * Its subroutes list is replaced by the fetched one when loading from the network, so indexes
     * always follow whichever source filled the tabs.
     */
    private Route route; // 本站所有子路線
    private Stop stop; // 指定站牌 (有傳入時才指定)
    /**
     * Key used for both the database and the network lookup, taken from the intent's routeKey or
     * from the passed stop.
     */
    private int routeKey;
    /**
     * First StopEstimate met while loading; its observer refreshes counterView and counterText. It
     * stays null if no stop was loaded.
     */
    private StopEstimate counterSource;
    /**
     * Set by showLoading and read in bindRouteTabs to log the elapsed load time in elapsedRealtime
     * milliseconds.
     */
    private long loadStartTime = 0L;

    /**
     * Created only when location permission is held at creation, otherwise null; every use checks
     * for null first.
     */
    private LocationProvider locationProvider;
    /**
     * shownTabs is what the adapter reads, and it is only assigned in bindRouteTabs, after each
     * tab has its view; loadedTabs is the list being filled during loading.
     */
    private List<RouteTab> shownTabs;
    private List<RouteTab> loadedTabs;
    private PagerAdapter pagerAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_route);
        setToolbarTitle(R.string.route_title);

        AppTheme theme = new AppTheme(this);
        if (AppUtils.hasLocationPermission(this)) {
            locationProvider = new LocationProvider(this, false);
        }

        counterText = (TextView) findViewById(R.id.text_counter);
        counterText.setBackgroundColor(theme.getPrimaryColor());
        counterView = (CounterView) findViewById(R.id.counter_view);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(theme.getPrimaryColor());
        // Tab strip and pager stay hidden until bindRouteTabs knows how many tabs there are.
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new RoutePagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        View separator = findViewById(R.id.separator);
        if (separator != null) {
            separator.setBackgroundColor(theme.getPrimaryColor());
        }

        setupToolbar(false, true, false, true);
        startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, so returning to the screen counts as a new view.
        Analytics.logView("bus_route_view", true, Analytics.getSpaceId(R.string.space_id_bus_route), null);

        // Location updates run only between onResume and onPause, which keeps getLastLocation in
        // showNearbyStop fed while the screen is visible.
        if (locationProvider != null) {
            locationProvider.start(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (locationProvider != null) {
            locationProvider.stop(null);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void logAction(String intentAction, String eventAction) {
        logEvent("bus_route_action", "action", eventAction);
    }

    /**
     * An empty eventAction logs nothing. A label map is built only when labelName is non-empty,
     * e.g. ("bus_route_map", null, null) logs with a null map.
     */
    private void logEvent(String eventAction, String labelName, String labelValue) {
        if (TextUtils.isEmpty(eventAction)) {
            return;
        }
        HashMap<String, String> labelData = null;
        if (!TextUtils.isEmpty(labelName)) {
            labelData = new HashMap<>();
            labelData.put(labelName, labelValue);
        }
        Analytics.logEvent(eventAction, true, Analytics.getSpaceId(R.string.space_id_bus_route), labelData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Menu items do nothing until a route is loaded; super is still called in every case.
        if (route != null) {
            if (itemId == R.id.menu_route_map) {
                logEvent("bus_route_map", null, null);
                openRouteMap();
            } else if (itemId == R.id.menu_route_info) {
                logEvent("bus_route_nearby_info", null, null);
                openRouteInfo();
            } else if (itemId == R.id.menu_route_nearby) {
                logEvent("bus_route_nearby_stop", null, null);
                showNearbyStop();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void openRouteInfo() {
        String url = LanguageUtil.getRouteInfoUrl(route.key);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("title", getString(R.string.web_title_route_info));
        intent.putExtra("url", url);
        startActivity(intent);
    }

    private void openRouteMap() {
        Intent intent = new Intent(this, RouteMapActivity.class);
        intent.putExtra("routeKey", route.key);
        startActivity(intent);
    }

    /**
     * For each subroute, finds the stop nearest the last known location and, when it is under 1000
     * metres away, scrolls that subroute's tab to it. For example, a nearest stop 650 m away
     * scrolls, while one 1200 m away does not. Only the first toast of a call is shown because of
     * the done flag. With no location provider nothing happens, and with no last location an error
     * toast appears.
     */
    private void showNearbyStop() {
        boolean done = false;
        if (locationProvider != null) {
            Location location = locationProvider.getLastLocation();
            if (location != null) {
                try {
                    double currentLng = location.getLongitude();
                    double currentLat = location.getLatitude();
                    // distanceBetween writes the distance in metres into distance[0], so one array
                    // is reused for every stop.
                    float[] distance = new float[1];

                    for (int i = 0; i < route.subroutes.size(); i++) {
                        Subroute subroute = route.subroutes.get(i);

                        // 尋找最近的站牌
                        float minDistance = Float.MAX_VALUE;
                        int nearbyIndex = -1;
                        for (int j = 0; j < subroute.stops.size(); j++) {
                            Stop s = subroute.stops.get(j);
                            Location.distanceBetween(currentLat, currentLng, s.latitude, s.longitude, distance);
                            if (distance[0] < minDistance) {
                                minDistance = distance[0];
                                nearbyIndex = j;
                            }
                        }

                        // 符合條件才動作
                        if (nearbyIndex >= 0 && nearbyIndex < subroute.stops.size() && minDistance < 1000) {
                            Stop nearbyStop = subroute.stops.get(nearbyIndex);

                            // Tab i is assumed to hold subroute i, which holds because every
                            // loader adds one tab per subroute in order.
                            StopListView tabView = shownTabs.get(i).view;
                            tabView.scrollToStop(nearbyStop.stopId, nearbyStop.name);

                            if (!done) {
                                AppUtils.showToast(this, R.string.route_toast_nearby_success);
                                done = true;
                            }
                        } else {
                            if (!done) {
                                AppUtils.showToast(this, R.string.route_toast_nearby_nostop);
                                done = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // 出現例外時, 若尚無通知訊息, 才提示錯誤
                    if (!done) {
                        AppUtils.showToast(this, R.string.route_toast_nearby_error);
                    }
                }
            } else {
                AppUtils.showToast(this, R.string.route_toast_nearby_error);
            }
        }
    }

    @Override
    protected void showLoading() {
        // elapsedRealtime is monotonic, so the logged duration is not affected by wall-clock
        // changes.
        loadStartTime = SystemClock.elapsedRealtime();
        progressBar.setVisibility(View.VISIBLE);
        // A fresh list keeps a reload from appending to the tabs of an earlier load.
        loadedTabs = new ArrayList<>();
    }

    @Override
    protected void loadRoute() {
        RouteDatabase db = RouteDatabase.getInstance();

        // There are three cases. With the outside flag, a placeholder Route is built from routeKey
        // and routeName, and its subroutes come from the network. A positive routeKey reads the
        // route from the database. Otherwise the "stop" parcelable supplies the route key and is
        // kept so bindRouteTabs can scroll to it.
        boolean sharedRoute = getIntent().getBooleanExtra("outside", false);
        int shownRouteKey = getIntent().getIntExtra("routeKey", -1);
        String routeName = getIntent().getStringExtra("routeName");
        if (sharedRoute) {
            stop = null;
            route = Route.create("", "", shownRouteKey, 0, routeName, "", "", 0);
            counterSource = null;
            routeKey = shownRouteKey;

        } else if (shownRouteKey > 0) {
            stop = null;
            route = db.getRoute(this, shownRouteKey);
            counterSource = null;
            routeKey = shownRouteKey;

        } else {
            stop = getIntent().getParcelableExtra("stop");
            route = db.getRoute(this, stop.routeKey);
            counterSource = null;
            routeKey = stop.routeKey;
        }

        // 離線或選擇資料不在雲端時, 使用離線資料
        if (sharedRoute || AppUtils.isNetworkAvailable(this) || LanguageUtil.isOnlineMode()) {
            loadRouteFromNetwork();
        } else {
            loadRouteFromDb();
        }
    }

    @Override
    protected void bindRouteTabs() {
        try {
            progressBar.setVisibility(View.GONE);

            // 設定路線頁面
            for (int i = 0; i < loadedTabs.size(); i++) {
                RouteTab tab = loadedTabs.get(i);
                // Views are built here rather than during loading, one per tab, with the tab index
                // as the first setup argument.
                tab.view = new StopListView(this);
                tab.view.setup(i, BaseStopListView.Mode.Normal, tab.stops);
            }
            shownTabs = loadedTabs;
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page from
            // shownTabs.
            pagerAdapter.notifyDataSetChanged();

            viewPager.setVisibility(View.VISIBLE);
            // The strip shows only for two or more tabs and scrolls above two. For example, 2 tabs
            // gives a fixed strip and 3 tabs gives a scrollable one.
            tabLayout.setVisibility((shownTabs.size() > 1) ? View.VISIBLE : View.GONE);
            tabLayout.setTabMode((shownTabs.size() > 2) ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
            tabLayout.setupWithViewPager(viewPager);

            // 若有選定站牌, 定址到該站牌
            if (stop != null) {
                for (int i = 0; i < route.subroutes.size(); i++) {
                    Subroute subroute = route.subroutes.get(i);
                    StopListView tabView = shownTabs.get(i).view;

                    if (subroute.id == stop.subrouteId) {
                        viewPager.setCurrentItem(i);

                        for (int j = 0; j < subroute.stops.size(); j++) {
                            Stop s = subroute.stops.get(j);
                            if (s.stopId == stop.stopId) {
                                tabView.scrollToStop(s.stopId, stop.name);
                                break;
                            }
                        }
                        break;
                    }
                }
            }

            // 如果所屬路線太多, 直接選擇分頁
            if (route.subroutes.size() > 4) {
                showRoutePicker();
            }

            setToolbarSubtitle(route.description);

        } catch (Exception e) {
            // Do nothing
        } finally {
            // Runs in finally so the load time is logged even when binding throws and the catch
            // swallows it.
            PerformanceLogger.logLoadTime(SystemClock.elapsedRealtime() - loadStartTime);
        }
    }

    /**
     * 從資料庫讀取路線資訊
     */
    private void loadRouteFromDb() {
        // The database is opened once for all subroutes and closed in finally, including when a
        // read fails.
        RouteDatabase db = RouteDatabase.getInstance();
        SQLiteDatabase sqlDb = db.openDatabase(this);

        try {
            for (int i = 0; i < route.subroutes.size(); i++) {
                Subroute subroute = route.subroutes.get(i);

                // 本站所有的站資訊
                List<StopEstimate> newStops = new ArrayList<>();
                try {
                    // Replaces the subroute's stops with the stored ones for this route key and
                    // subroute id.
                    subroute.stops = db.getStops(sqlDb, routeKey, subroute.id);

                    for (Stop stop : subroute.stops) {
                        // estimateManager turns each Stop into the StopEstimate shown in the list.
                        StopEstimate stopInfo = estimateManager.getEstimate(stop);
                        newStops.add(stopInfo);

                        // 設定第一個公車資訊為顯示目標
                        if (counterSource == null) {
                            counterSource = stopInfo;
                            counterSource.setObserver(new RouteCounterObserver());
                        }
                    }
                } catch (Exception e) {
                    // Every subroute still gets a tab, so tab i keeps matching subroute i.
                }
                addTab(subroute.name, newStops);
            }
        } catch (Exception e) {
            // Do nothing
        } finally {
            sqlDb.close();
        }
    }

    /**
     * 從伺服器讀取路線資訊
     */
    private void loadRouteFromNetwork() {
        // Retries while isRunning() holds. In online mode a failed fetch waits one second and
        // tries again; otherwise it falls back to loadRouteFromDb once and returns. If the loop
        // ends without a route, no tabs are added.
        RouteFetcher fetcher = new RouteFetcher();

        Route fetchedRoute = null;
        while (fetchedRoute == null && isRunning()) {
            try {
                fetchedRoute = fetcher.fetchRoute(routeKey);
            } catch (Exception e) {
                if (LanguageUtil.isOnlineMode()) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e2) {
                        // Do nothing
                    }
                } else {
                    loadRouteFromDb();
                    return;
                }
            }
        }

        // Only the subroutes are taken from the fetched route; the key, name and description of
        // the current route object are kept.
        if (fetchedRoute != null && estimateManager != null) {
            route.subroutes = fetchedRoute.subroutes;

            for (int i = 0; i < route.subroutes.size(); i++) {
                Subroute subroute = route.subroutes.get(i);

                // 本站所有的站資訊
                List<StopEstimate> newStops = new ArrayList<>();
                for (Stop stop : subroute.stops) {
                    StopEstimate stopInfo = estimateManager.getEstimate(stop);

                    // 只取出位於同一路線的站牌
                    if (stop.subrouteId == subroute.id) {
                        newStops.add(stopInfo);
                    }

                    // 設定第一個公車資訊為顯示目標
                    if (counterSource == null) {
                        counterSource = stopInfo;
                        counterSource.setObserver(new RouteCounterObserver());
                    }
                }
                addTab(subroute.name, newStops);
            }
        }
    }

    /**
     * 選擇路線
     */
    private void showRoutePicker() {
        if (route == null) {
            return;
        }

        // Choices are the subroute names in order, with index 0 preselected; picking one moves the
        // pager to the same index, which matches because tab i holds subroute i.
        final List<Subroute> subroutes = route.subroutes;
        CharSequence[] choices = new CharSequence[subroutes.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = subroutes.get(i).name;
        }
        new AlertDialog.Builder(this).setTitle("選擇路徑")
                .setSingleChoiceItems(choices, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        viewPager.setCurrentItem(which);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Appends to loadedTabs, so the order of calls sets the tab order.
     */
    private void addTab(String tabName, List<StopEstimate> tabStops) {
        RouteTab tab = new RouteTab();
        tab.title = tabName;
        tab.stops = tabStops;
        loadedTabs.add(tab);
    }

    /**
     * 更新計數器顯示
     */
    private class RouteCounterObserver implements Observer {

        @Override
        public void update(Observable observable, Object data) {
            if (counterView != null) {
                counterView.update(counterSource.getCounterValue(), counterSource.getCounterMax());
            }
            if (counterText != null) {
                counterText.setText(counterSource.getCounterText());
            }
        }
    }

    /**
     * 分頁資料
     */
    private class RouteTab {

        public StopListView view;

        public String title;

        public List<StopEstimate> stops;
    }

    /**
     * 分頁
     */
    private class RoutePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reports no pages until bindRouteTabs has set shownTabs.
            return (shownTabs != null) ? shownTabs.size() : 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (shownTabs != null) ? shownTabs.get(position).title : "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the view already built in bindRouteTabs instead of inflating one. The view is
            // kept in RouteTab, so it can be added again after destroyItem removes it.
            StopListView tabView = shownTabs.get(position).view;
            container.addView(tabView);
            return tabView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes notifyDataSetChanged drop and recreate every page instead of keeping stale
            // views.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its view itself, as instantiateItem returns the view.
            return view == object;
        }
    }
}
