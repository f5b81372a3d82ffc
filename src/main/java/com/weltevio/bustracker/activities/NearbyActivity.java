/*
 * Shows bus stops around a starting point: a single list of nearby stops with their route names,
 * or, once a destination is set, one tab per stop group of stops between start and destination.
 * Location fixes and the two place fragments write the source and destination coordinate fields,
 * and each change calls loadNearbyData, which starts one of two AsyncTasks. A task renders its
 * result only if it is still the one in loadTask, so results from older tasks that finish later
 * are dropped. Rendered pages go into pages for the ViewPager adapter, and stop rows go into
 * stopViews for estimation refresh. Location failures replace the content with an empty view,
 * which offers app settings when permission was denied.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.ApiClient;
import com.weltevio.bustracker.data.FeatureFlags;
import com.weltevio.bustracker.data.GeoAddress;
import com.weltevio.bustracker.data.StopDatabase;
import com.weltevio.bustracker.data.ThemeColors;
import com.weltevio.bustracker.model.NearbyStop;
import com.quatador.mobile.client.android.abu.bus.model.RouteGroup;
import com.weltevio.bustracker.model.RouteInfo;
import com.weltevio.bustracker.model.StopEntry;
import com.weltevio.bustracker.model.StopGroup;
import com.weltevio.bustracker.model.StopInfo;
import com.weltevio.bustracker.tracking.ActionTracker;
import com.weltevio.bustracker.util.Analytics;
import com.weltevio.bustracker.util.Settings;
import com.weltevio.bustracker.widgets.StopRowView;
import com.quatador.mobile.client.android.abu.bus.common.screen.Screen;
import com.quatador.mobile.client.android.abu.bus.common.view.helper.FragmentResults;
import com.quatador.mobile.client.android.abu.bus.common.view.helper.UiHelper;
import com.quatador.mobile.client.android.abu.bus.common.view.request.RequestContext;
import com.quatador.mobile.client.android.abu.bus.core.location.LocationCallback;
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2;
import app.location.LocationPermissionException;
import com.quatador.mobile.client.android.abu.bus.favorite.FavoriteDialogs;
import com.quatador.mobile.client.android.abu.bus.passby.PassByActivity;
import com.quatador.mobile.client.android.abu.bus.stopmap.StopMapActivity;
import com.quatador.mobile.client.android.abu.bus.ui.dialog.StopActionDialog;
import com.quatador.mobile.client.android.abu.bus.ui.place.PlaceViewFragment;
import com.quatador.mobile.client.android.abu.bus.ui.view.BusEmptyView;

import kotlin.Unit;
import nexti.android.bustaipei.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The activity is also the click listener for the nearby-stop headers, the listener for both place
 * fragments, and the callback for fixes from locationHelper.
 */
public class NearbyActivity
        extends BaseActivity
        implements View.OnClickListener, PlaceViewFragment.Listener, LocationCallback {
    private ProgressBar progressBar;
    private BusEmptyView emptyView;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    /**
     * The list the adapter reads. It is null until the first successful load, and the adapter then
     * reports zero pages. onPostExecute replaces it with a new list rather than changing it in
     * place.
     */
    private List<TabPage> pages;
    /**
     * Rows whose estimation text updateEstimations rewrites. NearbyRoutesTask sets it to null, so
     * no estimations update in the nearby-routes view.
     */
    private List<StopRowView> stopViews;
    private LocationHelperV2 locationHelper;
    private PlaceViewFragment srcFragment;
    private PlaceViewFragment dstFragment;

    /**
     * The last accepted fix. It is replaced only by a fix more than 100 metres away, and it is
     * used to refill the source or destination when the user clears it.
     */
    private Location lastLocation;

    /**
     * True while the source follows the device. Picking a source sets it false, so later fixes
     * leave that source alone.
     */
    private boolean useCurrentLocation;
    /**
     * NO_VALUE marks an unset coordinate. When both destination coordinates are set,
     * loadNearbyData chooses NearbyStopsTask instead of NearbyRoutesTask.
     */
    private double srcLongitude = Settings.NO_VALUE;
    private double srcLatitude = Settings.NO_VALUE;
    private double dstLongitude = Settings.NO_VALUE;
    private double dstLatitude = Settings.NO_VALUE;
    /**
     * The most recently started load task. Each task compares itself with this field in
     * onPostExecute to decide whether its result is still wanted.
     */
    private AsyncTask<Void, Void, Void> loadTask = null;

    private long spaceId = Analytics.getSpaceId(R.string.space_id_nearby_stops);

    /**
     * Set when the app settings screen is opened, so onResume rebuilds location tracking once when
     * the user returns.
     */
    private boolean awaitingSettings = false;

    /**
     * Pairs a prebuilt page view with the title the tab strip shows for it.
     */
    private class TabPage {
        public View view;
        public String title;
    }

    /**
     * Serves pages whose views already exist: instantiateItem only attaches the view from pages,
     * and destroyItem detaches it.
     */
    private class PlacePagesAdapter
            extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = pages.get(position).view;
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop every attached page and
            // re-instantiate it from the new pages list, which the loaders rely on when they swap
            // the list wholesale.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            if (pages != null) {
                return pages.size();
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (pages != null) {
                return pages.get(position).title;
            } else {
                return "";
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Loads the stop groups lying between source and destination. Each group becomes one tab,
     * listing its routes with their stops as tappable rows.
     */
    private class NearbyStopsTask
            extends AsyncTask<Void, Void, Void> {
        private List<StopGroup> routeGroups;
        private List<TabPage> tabs;

        /**
         * Retries the request once a second until it returns a non-null list. It returns null if
         * the activity stops being active before any attempt succeeds, and exceptions from the
         * request are swallowed and retried.
         */
        private List<StopGroup> fetchStopGroups() {
            ApiClient api = new ApiClient();
            List<StopGroup> result = null;
            while (result == null && NearbyActivity.this.isActive()) {
                try {
                    result = api.getStopsBetween(srcLongitude, srcLatitude,
                            dstLongitude, dstLatitude);
                } catch (Exception ex) {
                    try {
                        // An interrupt only shortens the wait, and the loop then tries again.
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {
                    }
                }
            }
            return result;
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<StopGroup> groups = fetchStopGroups();

            // Remove non-existing stops
            StopDatabase db = StopDatabase.getInstance();
            SQLiteDatabase database = db.open(NearbyActivity.this);
            try {
                // Pruning works from the inside out through Iterator.remove. For example, a route
                // with stops A and B where only B is missing from the local database keeps A; a
                // route whose stops are all missing is removed; a group left with no routes is
                // removed too. If groups is null, the iterator call throws here, the empty catch
                // swallows it, and routeGroups becomes null, so the empty view is shown.
                Iterator<StopGroup> itrSrcSet = groups.iterator();
                while (itrSrcSet.hasNext()) {
                    StopGroup src = itrSrcSet.next();
                    Iterator<RouteGroup> itrRoute = src.routes.iterator();
                    while (itrRoute.hasNext()) {
                        RouteGroup route = itrRoute.next();
                        Iterator<StopEntry> itrStop = route.stops.iterator();
                        while (itrStop.hasNext()) {
                            StopEntry stop = itrStop.next();
                            if(!db.hasStop(database, stop.stop.id)) {
                                itrStop.remove();
                            }
                        }
                        if(route.stops.size() == 0) {
                            itrRoute.remove();
                        }
                    }
                    if(src.routes.size() == 0) {
                        itrSrcSet.remove();
                    }
                }
            } catch(Exception ex) {
            } finally {
                // Closing in finally releases the database even when the pruning loop throws.
                database.close();
            }

            routeGroups = groups;
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner and clears any earlier empty state while the load runs.
            progressBar.setVisibility(View.VISIBLE);
            emptyView.hide();
        }

        /**
         * Opens the action dialog for the stop it was created with, when its row is tapped.
         */
        private class StopClickListener
                implements View.OnClickListener {
            private StopInfo stop;

            public StopClickListener(StopInfo stop) {
                this.stop = stop;
            }

            @Override
            public void onClick(View v) {
                Analytics.logEvent("nearby_stops_select", true, spaceId, null);
                // Stores the tapped stop in selectedStop, then shows a dialog built from that
                // stop's actions and actionHandler. Any exception while showing the dialog is
                // ignored.
                selectedStop = stop;
                try {
                    Settings.showDialog(StopActionDialog.newInstance(selectedStop.actions, actionHandler),
                            getSupportFragmentManager(), "action_dialog_fragment");
                } catch (Exception ex) {
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                // The spinner is hidden even by a task whose result is about to be discarded.
                progressBar.setVisibility(View.GONE);

                tabs = new ArrayList<TabPage>();
                // A newer load has started since this task began, so its groups must not overwrite
                // the newer pages. An empty tabs list is left behind.
                if (loadTask != this) {
                    return;
                }

                List<StopRowView> views = new ArrayList<StopRowView>();
                // A null list, from an exhausted retry or a pruning failure, is treated the same
                // as an empty one.
                if (routeGroups == null || routeGroups.size() == 0 ) {
                    emptyView.builder()
                            .setImage(R.drawable.ic_empty_view_no_data)
                            .setTitle(getString(R.string.nearby_emtpy_title1))
                            .setDescription(getString(R.string.nearby_emtpy_summary1))
                            .apply()
                            .show();
                    tabLayout.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                } else {
                    emptyView.hide();
                    // The tab strip appears only with two or more groups. With one group the
                    // single page shows without tabs.
                    tabLayout.setVisibility(routeGroups.size() > 1 ? View.VISIBLE : View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    Context context = NearbyActivity.this;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    int color = new ThemeColors(context).getHeaderColor();
                    // Each group becomes a vertical list of route sections. Each section has a
                    // right-aligned header in the theme header color, such as "307 - " followed by
                    // the group name, followed by that route's stop rows.
                    for (StopGroup group: routeGroups)  {
                        LinearLayout layout = new LinearLayout(context);
                        layout.setOrientation(LinearLayout.VERTICAL);

                        for (RouteGroup rootGroup: group.routes) {
                            String headerText = rootGroup.name + " - " + group.name;
                            View viewHeader = inflater.inflate(R.layout.view_header, layout, false);
                            viewHeader.setBackgroundColor(color);
                            TextView textView = viewHeader.findViewById(R.id.text_view);
                            textView.setText(headerText);
                            textView.setGravity(Gravity.RIGHT);
                            layout.addView(viewHeader);

                            // Sorts the route's stops in place by StopEntry's natural ordering
                            // before the rows are built.
                            Collections.sort(rootGroup.stops);
                            for (StopEntry stop: rootGroup.stops) {
                                StopRowView view = new StopRowView(context);
                                view.bind(stop.stop, group.name, stop.detail);
                                // Each row gets its own listener holding its StopInfo, so a tap
                                // knows which stop to act on.
                                view.setOnClickListener(new StopClickListener(stop.stop));
                                layout.addView(view);
                                views.add(view);
                            }
                        }
                        ScrollView scrollView = new ScrollView(context);
                        scrollView.addView(layout);

                        TabPage tab = new TabPage();
                        tab.title = group.name;
                        tab.view = scrollView;
                        tabs.add(tab);
                    }
                    // The pages list must be replaced before notifying, because the adapter reads
                    // pages for its count and views.
                    pages = tabs;
                    pagerAdapter.notifyDataSetChanged();
                    tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
                    // setupWithViewPager rebuilds the tabs from the adapter titles. Selecting the
                    // first tab returns the user to the first page after a reload.
                    tabLayout.setupWithViewPager(viewPager);
                    if (pages.size() > 0) {
                        TabLayout.Tab tab = tabLayout.getTabAt(0);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                    // Notifies again after the tabs are wired, so the pager and tab strip agree on
                    // the new page set.
                    pagerAdapter.notifyDataSetChanged();
                }
                // Stores the new rows even when empty, then refreshEstimations updates their
                // estimation text.
                stopViews = views;
                refreshEstimations();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Loads stops near the source point, each shown as a header with its stop name and a
     * comma-separated list of its routes, all on one page. It is used when no destination is set.
     */
    private class NearbyRoutesTask
            extends AsyncTask<Void, Void, Void> {
        private List<NearbyStop> stops;
        private List<TabPage> tabs;

        /**
         * Gets a search radius for the source point from the database, queries stops within it,
         * then fills each stop's routes using the same radius. The database is closed in finally,
         * and exceptions are not caught here.
         */
        private List<NearbyStop> queryStopsLocal() {
            StopDatabase db = StopDatabase.getInstance();
            SQLiteDatabase database = db.open(NearbyActivity.this);
            double radius = db.getSearchRadius(srcLongitude, srcLatitude);
            List<NearbyStop> result;
            try {
                result = db.queryNearbyStops(
                        database,
                        srcLongitude, srcLatitude,
                        radius);

                for(NearbyStop nearbyStop: result) {
                    nearbyStop.routes = db.queryRoutes(database,
                            nearbyStop, radius);
                }
            } finally {
                database.close();
            }
            return result;
        }

        /**
         * Retries once a second until the request returns a list. It gives null back if the
         * activity becomes inactive first.
         */
        private List<NearbyStop> fetchStopsRemote() {
            ApiClient api = new ApiClient();
            List<NearbyStop> result = null;
            while (result == null && NearbyActivity.this.isActive()) {
                try {
                    result = api.getNearbyStops(
                            srcLongitude, srcLatitude, new RequestContext(getApplicationContext()));
                } catch (Exception ex) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException iex) {
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.hide();
        }

        @Override
        protected Void doInBackground(Void... params) {
            List<NearbyStop> result;
            // The feature flag decides whether stops come from the API or from the local stop
            // database.
            if (FeatureFlags.isRemoteMode()) {
                result = fetchStopsRemote();
            } else {
                result = queryStopsLocal();
            }

            // Sorts by distance from the source. A null result is left unsorted and shows the
            // empty view in onPostExecute.
            if (result != null) {
                NearbyStop.sortByDistance(result,
                        srcLongitude, srcLatitude);
            }

            stops = result;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                progressBar.setVisibility(View.GONE);

                tabs = new ArrayList<TabPage>();
                // Results from a superseded task are dropped so they cannot replace the current
                // pages.
                if (loadTask != this) {
                    return;
                }

                if (stops == null || stops.size() == 0 ) {
                    emptyView.builder()
                            .setImage(R.drawable.ic_empty_view_no_data)
                            .setTitle(getString(R.string.nearby_emtpy_title0))
                            .apply()
                            .show();
                    viewPager.setVisibility(View.GONE);
                    tabLayout.setVisibility(View.GONE);
                } else {
                    emptyView.hide();

                    viewPager.setVisibility(View.VISIBLE);
                    Context context = NearbyActivity.this;
                    LayoutInflater inflater = LayoutInflater.from(context);
                    int color = new ThemeColors(context).getHeaderColor();

                    LinearLayout layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);

                    // Tagging each header with its NearbyStop lets the activity's onClick read the
                    // stop straight from the tapped view.
                    for (NearbyStop stop: stops) {
                        View viewHeader = inflater.inflate(R.layout.view_nearby_route, layout, false);
                        viewHeader.setTag(stop);
                        viewHeader.setOnClickListener(NearbyActivity.this);

                        List<RouteInfo> routes = stop.routes;
                        StringBuilder sb = new StringBuilder();
                        // Joins route names with a comma and a space. For example, routes "12" and
                        // "307" give "12, 307", and a stop with no routes gives an empty line.
                        for (int i = 0; i < routes.size(); ++ i) {
                            if (i > 0) {
                                sb.append(", ");
                            }
                            sb.append(routes.get(i).name);
                        }
                        String routeNames = sb.toString();

                        viewHeader.findViewById(R.id.layout_header).setBackgroundColor(color);
                        TextView textView = viewHeader.findViewById(R.id.text_stopname);
                        textView.setText(stop.name);
                        textView = viewHeader.findViewById(R.id.text_routename);
                        textView.setText(routeNames);
                        layout.addView(viewHeader);
                    }
                    ScrollView scrollView = new ScrollView(context);
                    scrollView.setBackgroundColor(ContextCompat.getColor(context, R.color.light_gray));
                    scrollView.addView(layout);

                    TabPage tab = new TabPage();
                    // A single fixed page. The tab strip stays hidden, so this title is not shown
                    // as a tab.
                    tab.title = "Nearby";
                    tab.view = scrollView;
                    tabs.add(tab);

                    pages = tabs;
                    pagerAdapter.notifyDataSetChanged();
                    tabLayout.setVisibility(View.GONE);
                    tabLayout.setTabMode(TabLayout.MODE_FIXED);
                    tabLayout.setupWithViewPager(viewPager);
                }
                // This view has no stop rows to estimate, so refreshEstimations finds null and
                // does nothing.
                stopViews = null;
                refreshEstimations();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Resolves a readable address for a fix off the main thread, then writes it into the source
     * fragment.
     */
    private class AddressLookupTask
            extends AsyncTask<Location, Void, Void> {
        String providerPrefix = "";
        String address = "";
        double longitude;
        double latitude;

        @Override
        protected Void doInBackground(Location... params) {
            try {
                Location location = params[0];
                longitude = location.getLongitude();
                latitude = location.getLatitude();
                providerPrefix = "";
                // The prefix only works as a flag: a GPS, network or fused provider sets it
                // non-empty, and any other provider leaves it empty. Any exception before this
                // point, such as a null location, also leaves it empty.
                switch (location.getProvider()) {
                    case LocationManager.GPS_PROVIDER:
                        providerPrefix = "(GPS) ";
                        break;
                    case LocationManager.NETWORK_PROVIDER:
                        providerPrefix = "(NET) ";
                        break;
                    case "fused":
                        providerPrefix = " ";
                        break;
                }

                // When lookup returns null, a fixed "unknown address" text is used, with its
                // language chosen by FeatureFlags.isChinese().
                address = GeoAddress.lookup(NearbyActivity.this, longitude, latitude);
                if (address == null) {
                    if (FeatureFlags.isChinese()) {
                        address = "未知地址";
                    } else {
                        address = "Unknown Address";
                    }
                }
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // An empty prefix shows the no-provider message instead of an address. Otherwise
                // the fragment is marked located, and its place is set to the fix coordinates and
                // the address.
                if (providerPrefix.equals("")) {
                    srcFragment.setAddressText(getString(R.string.location_message_no_provider));
                } else {
                    srcFragment.setAddressText(address);
                    srcFragment.setLocated(true);
                    srcFragment.setPlace("", "",
                            new LatLng(latitude, longitude), address);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Hides the pager and tabs and shows a location-failure empty view. The open-settings action
     * is added only when permissionDenied is true.
     */
    private void showLocationError(boolean permissionDenied) {
        progressBar.setVisibility(View.GONE);
        BusEmptyView.Builder emptyHelper =  emptyView.builder();
        emptyHelper.setImage(R.drawable.ic_empty_view_no_location)
                .setTitle(getString(R.string.error_nearby_get_location_fail_title))
                .setDescription(getString(R.string.error_nearby_get_location_fail_description));
        if (permissionDenied) {
            emptyHelper.setActionText(getString(R.string.error_nearby_get_location_fail_permission_action));
            emptyHelper.setActionListener(new OpenSettingsListener(this));
        }
        emptyHelper.apply().show();
        viewPager.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Sets awaitingSettings before leaving, so onResume restarts tracking once the user returns
     * from the app details screen for this package. It returns null instead of a Unit value.
     */
    private Unit openAppSettings() {
        Analytics.logEvent("bus_location_services", true, spaceId, null);
        awaitingSettings = true;
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
        return null;
    }

    /**
     * Public entry point for the settings action. It only delegates to openAppSettings.
     */
    public Unit onSettingsActionClicked() {
        openAppSettings();
        return null;
    }

    /**
     * Detaches and releases the current helper before creating and attaching a fresh continuous
     * one, so only one helper observes the lifecycle. It runs after permission or settings may
     * have changed.
     */
    private void restartLocationTracking() {
        getLifecycle().removeObserver(locationHelper);
        locationHelper.release();
        locationHelper = LocationHelperV2.create(this, this, "nearby")
                .setContinuous(true)
                .build();
        getLifecycle().addObserver(locationHelper);
    }

    /**
     * Starts a new load without cancelling the previous one; the earlier task runs on, and its
     * result is discarded through the loadTask check. When updateSrcAddress is true, the address
     * lookup runs on lastLocation, which may be null and then leads to the no-provider message.
     */
    private synchronized void loadNearbyData(boolean updateSrcAddress) {
        if (dstLongitude != Settings.NO_VALUE &&
                dstLatitude != Settings.NO_VALUE) {
            loadTask = new NearbyStopsTask();
        } else {
            loadTask = new NearbyRoutesTask();
        }
        loadTask.execute();

        if (updateSrcAddress) {
            new AddressLookupTask().execute(lastLocation);
        }
    }

    @Override
    protected void onLocationPermissionResult(int requestCode) {
        super.onLocationPermissionResult(requestCode);
        // Only request code 0 restarts tracking.
        if (requestCode == 0) {
            restartLocationTracking();
        }
    }

    @Override
    protected void onAddFavorite(StopInfo stop) {
        Settings.showDialog(FavoriteDialogs.newAddDialog(stop, "dialog_action_add_stop"), getSupportFragmentManager(),
                "fragment_dialog_addfavorite");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.nearby, menu);

        // The map menu entry is hidden in remote mode and when the map is unavailable.
        if (FeatureFlags.isRemoteMode()) {
            menu.findItem(R.id.menu_nearby_map).setVisible(false);
        }
        if (!Settings.isMapAvailable(this)) {

            menu.findItem(R.id.menu_nearby_map).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_nearby_map) {
            Analytics.logEvent("nearby_stops_map", true, spaceId, null);
            Intent intent = new Intent(this, StopMapActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logPageView("nearby_stops_view", true, spaceId, null);
        // The flag is cleared right after the restart, so only the first resume after opening
        // settings rebuilds tracking.
        if (awaitingSettings) {
            restartLocationTracking();
            awaitingSettings = false;
        }
    }

    /**
     * Only the headers from NearbyRoutesTask register this listener, so the tag is always a
     * NearbyStop. The stop's name, stopId and locationId are passed to the pass-by screen.
     */
    @Override
    public void onClick(View v) {
        Analytics.logEvent("nearby_stops_select", true, spaceId, null);
        NearbyStop nearbyStop = (NearbyStop)v.getTag();
        Intent intent = new Intent(this, PassByActivity.class);
        Bundle bundle = PassByActivity.createExtras(
                nearbyStop.name, nearbyStop.stopId, nearbyStop.locationId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Wires both place fragments, the themed views and the pager before location tracking starts.
     * A fix can trigger a load only after the adapter and views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nearby);

        UiHelper.setTitle(this, R.string.nearby_title);

        FragmentManager fragmentManager = getSupportFragmentManager();
        srcFragment = (PlaceViewFragment) fragmentManager.findFragmentById(R.id.fragment_src);
        srcFragment.setLabels(R.string.nearby_text_departure, R.string.nearby_text_mylocation);
        srcFragment.setKind("location");
        srcFragment.setListener(this);

        dstFragment = (PlaceViewFragment) fragmentManager.findFragmentById(R.id.fragment_dst);
        dstFragment.setLabels(R.string.nearby_text_destination, R.string.nearby_text_allroutes);
        dstFragment.setKind("filter");
        dstFragment.setListener(this);

        {
            // The source and destination trackers differ only in their event names for resetting,
            // typing and picking on the map, so events can be told apart per field.
            ActionTracker tracker = new ActionTracker(spaceId,
                    "nearby_stops_map_view",
                    "nearby_stops_reset_starting",
                    "nearby_stops_input_starting",
                    "nearby_stops_map_starting");
            tracker.setPlanningSpace(Analytics.getSpaceId(R.string.space_id_nearby_stops_planning_map_view),
                    "nearby_stops_planning_map_view");
            srcFragment.setTracker(tracker);
        }
        {
            ActionTracker tracker = new ActionTracker(spaceId,
                    "nearby_stops_map_view",
                    "nearby_stops_reset_destination",
                    "nearby_stops_input_destination",
                    "nearby_stops_map_destination");
            tracker.setPlanningSpace(Analytics.getSpaceId(R.string.space_id_nearby_stops_planning_map_view),
                    "nearby_stops_planning_map_view");
            dstFragment.setTracker(tracker);
        }

        ThemeColors colors = new ThemeColors(this);
        View topView = findViewById(R.id.id_top);
        if (topView != null) {
            topView.setBackgroundColor(colors.getPrimaryColor());
        }

        tabLayout = (TabLayout)findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(colors.getPrimaryColor());
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager)findViewById(R.id.view_pager);
        pagerAdapter = new PlacePagesAdapter();
        // The adapter is installed while pages is still null, so the pager starts with zero pages.
        viewPager.setAdapter((PlacePagesAdapter)pagerAdapter);
        viewPager.setVisibility(View.GONE);

        progressBar = findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        emptyView = findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.hide();
        }
        lastLocation = null;
        useCurrentLocation = true;
        // Continuous tracking keeps onLocationResult firing as the device moves, and the 100-metre
        // check there limits how often data reloads.
        locationHelper = LocationHelperV2.create(this, this, "nearby")
                .setContinuous(true)
                .build();

        View separator = findViewById(R.id.separator);
        if (separator != null) {
            separator.setBackgroundColor(colors.getPrimaryColor());
        }

        configureScreen(true, true, false, false);

        getLifecycle().addObserver(locationHelper);
        setNeedsLocation(true);

        // Listens for the result key that onAddFavorite passes to the add dialog. A toast is shown
        // only when the result is non-null and true.
        FragmentResults.listen(
                getSupportFragmentManager(),
                "dialog_action_add_stop",
                this,
                (Bundle bundle) -> {
                    Boolean result = FavoriteDialogs.getAddResult(bundle);
                    if (result != null && result) {
                        View viewToBindTo = findViewById(R.id.fragment_banner);
                        UiHelper.showToast(NearbyActivity.this,
                                NearbyActivity.this.getString(R.string.favorites_toast_added), true, 0, viewToBindTo,
                                null);
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    @Override
    protected void updateEstimations() {
        // Rewrites each stored row's estimation text from its stop. Any exception stops the pass
        // silently.
        try {
            if (stopViews == null) {
                return;
            }

            for (StopRowView stopRowView : stopViews) {
                String estimation = EstimationFormatter.format(stopRowView.getStop());
                stopRowView.setEstimation(estimation);
            }
        } catch (Exception ex) {
        }
    }

    @NonNull
    @Override
    protected Screen getScreen() {
        return Screen.Nearby;
    }

    /**
     * Clearing the source returns to following the device and reloads with an address lookup; the
     * old coordinates are kept when no fix exists yet. Clearing the destination refills that
     * fragment with the last fix, unsets the destination, and so switches to NearbyRoutesTask.
     */
    @Override
    public void onPlaceCleared(PlaceViewFragment fragment) {
        if (fragment == srcFragment) {
            useCurrentLocation = true;
            if (lastLocation != null) {
                srcLongitude = lastLocation.getLongitude();
                srcLatitude = lastLocation.getLatitude();
            }
            loadNearbyData(true);
        } else if (fragment == dstFragment) {
            if (lastLocation != null) {
                dstFragment.setPlace("", "",
                        new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude()), "");
            }
            dstLongitude = Settings.NO_VALUE;
            dstLatitude = Settings.NO_VALUE;
            loadNearbyData(false);
        }
    }

    @Override
    public void onPlaceSelected(PlaceViewFragment fragment, String name, String address, LatLng location) {
        if (fragment == srcFragment) {
            useCurrentLocation = false;
            srcLongitude = location.longitude;
            srcLatitude = location.latitude;
            loadNearbyData(false);
        } else if (fragment == dstFragment) {
            dstLongitude = location.longitude;
            dstLatitude = location.latitude;
            loadNearbyData(false);
        }
    }

    @Override
    public void onCoordinatesSelected(PlaceViewFragment fragment, double longitude, double latitude) {
        if (fragment == srcFragment) {
            useCurrentLocation = false;
            srcLongitude = longitude;
            srcLatitude = latitude;
            loadNearbyData(false);
        } else {
            dstLongitude = longitude;
            dstLatitude = latitude;
            loadNearbyData(false);
        }
    }

    /**
     * Accepts a fix only if it is the first fix or lies more than 100 metres from the last one. It
     * reloads only when no destination is set and the source follows the device or is unset. For
     * example, a fix 60 metres away is ignored, and with a destination set the fix is stored
     * without reloading. Fragments that follow location get every fix, whatever the distance.
     */
    @Override
    public void onLocationResult(@Nullable Location location) {
        progressBar.setVisibility(View.GONE);

        if (location != null) {
            if (lastLocation == null || location.distanceTo(lastLocation) > 100) {
                lastLocation = location;
                if ((dstLongitude == Settings.NO_VALUE || dstLatitude == Settings.NO_VALUE) &&
                        (useCurrentLocation || srcLongitude == Settings.NO_VALUE || srcLatitude == Settings.NO_VALUE)) {
                    srcLongitude = location.getLongitude();
                    srcLatitude = location.getLatitude();
                    loadNearbyData(true);
                }
            }

            if (srcFragment.isFollowingLocation()) {
                srcFragment.updateLocation(location);
            }
            if (dstFragment.isFollowingLocation()) {
                dstFragment.updateLocation(location);
            }
        } else {
            // A null fix shows the error without the settings action.
            showLocationError(false);
        }
    }

    @Override
    public void onLocationError(@NonNull Exception exception) {
        // Only a LocationPermissionException adds the button that opens app settings.
        showLocationError(exception instanceof LocationPermissionException);
    }
}
