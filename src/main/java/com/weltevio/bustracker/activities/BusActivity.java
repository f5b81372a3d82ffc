/*
 * Shows one bus, chosen by the alias and bus id in the launching intent, on a map and in a list of
 * its route's stops. A BusTracker watches the bus while the screen is resumed and drives the
 * screen through update. When a bus enters, two background tasks fetch the route info and the
 * route shapes. Position updates move the bus marker and camera, a change re-picks the path that
 * matches the bus's direction, and an exit hides the content. The route info, the current bus and
 * the selected path are fields shared by these callbacks, the tasks and the stop adapter.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import lib.common.core.bus.client.android.app.ui.util.helper.DensityUtils;
import lib.common.core.bus.client.android.app.ui.util.helper.DrawableUtils;
import lib.common.core.bus.client.android.app.ui.util.helper.MapErrorHandler;
import lib.common.core.bus.client.android.app.ui.util.helper.ToolbarUtils;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.activities.base.BaseActivity;
import app.estimation.AppPreferences;
import com.weltevio.bustracker.data.NearbyApiClient;
import com.weltevio.bustracker.model.BusRoute;
import com.weltevio.bustracker.model.BusStatus;
import com.weltevio.bustracker.model.BusStop;
import com.weltevio.bustracker.model.RoutePath;
import com.weltevio.bustracker.shape.RouteShapes;
import com.weltevio.bustracker.tracker.BusEvent;
import app.milavia.BusTracker;
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nexti.android.bustaipei.R;

/** 公車車況 */
public class BusActivity extends BaseActivity implements Observer, OnMapReadyCallback {
    private String busId;
    private String alias;
    private BusTracker busTracker;
    private GoogleMap map;
    private ProgressBar progressBar;
    private LinearLayout containerLayout;
    private FrameLayout mapLayout;
    private TextView routeText;
    private ListView listView;
    private BusStopAdapter stopAdapter;
    private Marker busMarker;
    /**
     * Markers for the stops of the matching path, kept so the next render can go over the previous
     * set before a new list is built.
     */
    private List<Marker> stopMarkers;
    private BitmapDescriptor busIcon;
    /**
     * Latest status copied from the tracker on each update; its direction and stopId pick the
     * path, the list selection and the row that shows the bus icon.
     */
    private BusStatus currentBus;
    /**
     * Path of routeInfo whose direction matches currentBus; null until one is chosen and again
     * after the bus exits, and the adapter reports zero rows while it is null.
     */
    private RoutePath selectedRoute;
    /**
     * Written by BusInfoLoadTask on its background thread and read by updateSelectedRoute,
     * renderStopMarkers and RouteLoadTask; null until a fetch succeeds.
     */
    private BusRoute routeInfo;
    private TextView offlineText;

    /**
     * Fetches the route info for the bus's routeId in the background, retrying until it gets one,
     * then reveals the content and fills the list and the stop markers. It holds the activity only
     * through a WeakReference, so a pending task does not keep a finished screen reachable.
     */
    private static class BusInfoLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BusActivity> activityRef;

        BusInfoLoadTask(BusActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private boolean isActivityAlive(BusActivity activity) {
            return activity != null && !activity.isFinishing();
        }

        @Override
        protected Void doInBackground(Void... args) {
            BusActivity activity = activityRef.get();
            if (!isActivityAlive(activity)) {
                return null;
            }
            if (!activity.isRunning()) {
                return null;
            }
            try {
                NearbyApiClient apiClient = new NearbyApiClient();
                BusRoute routeInfo = null;
                // Loops until a route comes back or the activity stops running; each failed call
                // waits three seconds before the next try, and an interrupt only cuts that wait
                // short.
                while (routeInfo == null && activity.isRunning()) {
                    try {
                        // currentBus.routeId is read again on every try, so a bus change during
                        // retries changes which route is fetched.
                        routeInfo = apiClient.getBusRoute(activity.currentBus.routeId);
                    } catch (Exception ex) {
                        try {
                            Thread.sleep(3000L);
                        } catch (InterruptedException e1) {
                            // nop
                        }
                    }
                }
                // Only a non-null result replaces routeInfo, so a loop that ended because the
                // activity stopped keeps any earlier value.
                if (routeInfo != null) {
                    activity.routeInfo = routeInfo;
                }
            } catch (Exception e) {
                // nop
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            BusActivity activity = activityRef.get();
            if (!isActivityAlive(activity)) {
                return;
            }
            if (!activity.isRunning()) {
                return;
            }
            // Null here means no fetch succeeded, so the offline text and the progress bar stay as
            // onCreate set them.
            if (activity.routeInfo == null) {
                return;
            }
            try {
                activity.containerLayout.setVisibility(View.VISIBLE);
                activity.offlineText.setVisibility(View.GONE);
                activity.progressBar.setVisibility(View.GONE);
                // The path is chosen before the markers are drawn; both compare
                // currentBus.direction with routeInfo.paths.
                activity.updateSelectedRoute();
                activity.renderStopMarkers();
            } catch (Exception e) {
                // nop
            }
        }
    }

    /**
     * Fetches the route's shapes in the background and adds each one to the map as a polyline. It
     * reads activity.routeInfo.id when its background step runs, and any failure of the fetch is
     * swallowed.
     */
    private static class RouteLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BusActivity> activityRef;
        private List<RouteShapes.Shape> routes;

        RouteLoadTask(BusActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        private Boolean isActivityAlive(BusActivity activity) {
            if (activity == null || activity.isFinishing()) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            BusActivity activity = activityRef.get();
            if (!isActivityAlive(activity)) {
                return null;
            }

            NearbyApiClient apiClient = new NearbyApiClient();
            try {
                routes = apiClient.getRouteShapes(activity.routeInfo.id);
            } catch (Exception e) {
                // nop
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                BusActivity activity = activityRef.get();
                if (!isActivityAlive(activity)) {
                    return;
                }
                final int mapRouteWidth = DensityUtils.dpToPx(8, activity);
                final int mapRouteColor = 0xFF00FFFF;
                for (int i = 0; i < routes.size(); i++) {
                    RouteShapes.Shape route = routes.get(i);

                    PolylineOptions mapRoute = new PolylineOptions();
                    // Each shape becomes its own polyline, with its points added in list order.
                    for (LatLng latLng : route.points) {
                        mapRoute.add(latLng);
                    }
                    mapRoute
                            .e1(8.0f)
                            .f1(0.0f)
                            .e1(mapRouteWidth)
                            .P0(mapRouteColor);
                    // If the map is not ready yet, the shape is skipped and nothing keeps it for
                    // later.
                    if (activity.map != null) {
                        activity.map.addPolyline(mapRoute);
                    }
                }
            } catch (Exception e) {
                // nop
            }
        }
    }

    /**
     * Tracker callback: it copies the tracker's bus into currentBus first so every branch works on
     * the latest status, then casts the argument to BusEvent and dispatches on it. Any exception,
     * including a wrong argument type, is swallowed, so a failed step leaves the screen as it was.
     */
    @Override
    public void update(Observable observable, Object o) {
        final BusStatus bus;
        try {
            bus = busTracker.getBus();
            currentBus = bus;

            BusEvent operation = (BusEvent) o;
            switch (operation) {
                case UPDATED:
                    updateBusMarker();
                    break;
                case BUS_ENTER:
                    // Each entry starts a fresh pair of tasks, so a bus that exits and enters
                    // again fetches its route again.
                    startLoadTasks();
                    break;
                case BUS_CHANGED:
                    updateSelectedRoute();
                    break;
                case BUS_EXIT:
                    hideBus();
                    break;
            }
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * Builds the tracker from the intent extras before the layout, then hides the content and
     * shows the offline text and spinner until the route info loads. Tracking itself starts in
     * onResume, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppPreferences prefs = new AppPreferences(this);
        if (prefs.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        Intent intent = getIntent();
        alias = intent.getStringExtra("alias");
        busId = intent.getStringExtra("busId");
        busTracker = new BusTracker(alias, busId);
        // The Handler is created on the thread running onCreate, the main thread, and is given to
        // the tracker before this activity registers as its observer.
        busTracker.setHandler(new Handler());
        busTracker.addObserver(this);
        setShowBackButton(true);
        setContentView(R.layout.activity_bus);

        // Title example: busId "123" and alias "R1" give "123 (R1)".
        String title = busId + " (" + alias + ")";
        ToolbarUtils.setTitle(this, title);

        containerLayout = (LinearLayout) findViewById(R.id.layout_container);
        if (containerLayout != null) {
            containerLayout.setVisibility(View.GONE);
        }
        offlineText = (TextView) findViewById(R.id.text_offline);
        if (offlineText != null) {
            offlineText.setVisibility(View.VISIBLE);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        mapLayout = (FrameLayout) findViewById(R.id.layout_map);
        listView = (ListView) findViewById(R.id.list_view);
        routeText = (TextView) findViewById(R.id.text_route);
        routeText.setBackgroundColor(prefs.getPrimaryColor());
        stopAdapter = new BusStopAdapter();
        listView.setAdapter(stopAdapter);
        // If the map fragment is missing or of another type, a map error is shown instead;
        // onMapReady then never runs, map stays null, and every method that draws on the map
        // checks for null first.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception e) {
            MapErrorHandler.showMapError(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tracking needs location permission; without it only the spinner is hidden and the
        // offline text stays.
        if (LocationHelperV2.hasLocationPermission(this)) {
            busTracker.start();
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping here and restarting in onResume keeps tracking to the time the screen is in the
        // foreground.
        busTracker.stop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 0 is the only one handled; a grant starts tracking just as onResume
            // does.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    busTracker.start();
                } else {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Builds the bus marker icon before storing the map, so busIcon is always set by the time
     * updateBusMarker sees a non-null map and creates the marker. The location-gated call runs
     * only when permission is already held.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(@NonNull GoogleMap map) {
        IconDrawable busDrawable = new IconDrawable(this, MaterialIcons.md_directions_bus);
        busDrawable.colorRes(R.color.app_color_accent);
        busDrawable.setStyle(Paint.Style.FILL);
        busDrawable.sizeDp(24);
        busIcon = BitmapDescriptorFactory.fromBitmap(DrawableUtils.toBitmap(busDrawable));

        this.map = map;
        if (LocationHelperV2.hasLocationPermission(this)) {
            this.map.o(true);
        }
        UiSettings settings = this.map.k();
        settings.a(true);
        settings.b(false);
        settings.c(true);
        settings.e(true);
        settings.d(true);
    }

    /**
     * Re-picks the path for the bus's current direction. It redraws the stop markers if the
     * direction differs from the previous path, scrolls the list to the bus's stop and sets the
     * header text. It needs routeInfo and currentBus to be non-null.
     */
    private void updateSelectedRoute() {
        if (selectedRoute != null) {
            // The comparison runs before selectedRoute is cleared, so it checks the old path
            // against the new direction; when there was no earlier path, BusInfoLoadTask draws the
            // markers itself.
            if (selectedRoute.direction != currentBus.direction) {
                renderStopMarkers();
            }
        }
        selectedRoute = null;
        stopAdapter.notifyDataSetChanged();
        // The first path with the bus's direction wins. If none matches, selectedRoute stays null
        // and the list, already notified above, shows no rows.
        for (RoutePath route : routeInfo.paths) {
            if (route.direction == currentBus.direction) {
                selectedRoute = route;
                stopAdapter.notifyDataSetChanged();
                // Scroll example: if the bus's stopId matches the third stop, index 2 is selected;
                // with no match the list position is left unchanged.
                for (int i = 0; i < route.stops.size(); i++) {
                    BusStop stop = route.stops.get(i);
                    if (stop.id == currentBus.stopId) {
                        listView.setSelection(i);
                        break;
                    }
                }
                // The header joins the route name and getDirectionName for the path's direction
                // with " - ".
                String routeName = routeInfo.name + " - " + routeInfo.getDirectionName(route.direction);
                routeText.setText(routeName);
                return;
            }
        }
    }

    /**
     * Goes over the markers from the last call, starts a new list, and adds one numbered marker
     * for each stop of every path whose direction matches the bus. Exceptions are swallowed, so a
     * failure partway leaves only the markers added so far in the list.
     */
    private void renderStopMarkers() {
        if (map == null) {
            return;
        }
        try {
            if (stopMarkers != null) {
                for (Marker marker : stopMarkers) {
                    marker.f();
                }
            }
            stopMarkers = new ArrayList<>();
            for (int i = 0; i < routeInfo.paths.size(); i++) {
                final RoutePath route = routeInfo.paths.get(i);
                if (route.direction != currentBus.direction) {
                    continue;
                }
                IconGenerator iconGenerator = new IconGenerator(this);
                for (int j = 0; j < route.stops.size(); j++) {
                    final BusStop stop = route.stops.get(j);

                    iconGenerator.setStyle(5);
                    // Labels count from 1 to match the list rows, so stop index 0 gets "1".
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(Integer.toString(j + 1)));
                    MarkerOptions m = new MarkerOptions()
                            .icon(icon)
                            .position(new LatLng(stop.latitude, stop.longitude));
                    final Marker marker = map.addMarker(m);
                    stopMarkers.add(marker);
                }
            }
        } catch (Exception e) {
            // nop
        }
    }

    /**
     * Positions the bus marker and recenters the camera on it. A latitude or longitude of exactly
     * 0 counts as no position and hides the map area.
     */
    private void updateBusMarker() {
        if (currentBus == null || currentBus.latitude == 0 || currentBus.longitude == 0) {
            mapLayout.setVisibility(View.GONE);
            return;
        }
        mapLayout.setVisibility(View.VISIBLE);
        final LatLng latLng = new LatLng(currentBus.latitude, currentBus.longitude);
        final boolean isFirst;
        // The marker is created only once a map exists; isFirst is true only for the update that
        // creates it, and before the map is ready updates just show the map area.
        if (map == null || busMarker != null) {
            isFirst = false;
            if (busMarker != null) {
                busMarker.setPosition(latLng);
            }
        } else {
            isFirst = true;
            MarkerOptions m = new MarkerOptions()
                    .icon(busIcon)
                    .i1(currentBus.name)
                    .position(latLng);
            busMarker = map.addMarker(m);
        }
        if (map != null) {
            // The first centering uses 15, and later ones use the value read into zoomLevel from
            // the map.
            final float zoomLevel = map.i().b;
            final CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)
                    .e(isFirst ? 15 : zoomLevel)
                    .b();
            // First appearance jumps to the bus, later updates follow it
            if (isFirst) {
                map.l(CameraUpdateFactory.newCameraPosition(cameraPosition));
            } else {
                map.f(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
        if (busMarker != null) {
            busMarker.n();
        }
    }

    /**
     * AsyncTask.execute queues both tasks on a shared serial executor, so RouteLoadTask's
     * background step runs only after BusInfoLoadTask's retry loop has finished.
     */
    private void startLoadTasks() {
        // 載入公車資料
        new BusInfoLoadTask(this).execute();
        // 載入路線
        new RouteLoadTask(this).execute();
    }

    /**
     * Empties the list and swaps the content for the offline text; routeInfo and the map markers
     * are left as they are.
     */
    private void hideBus() {
        selectedRoute = null;
        stopAdapter.notifyDataSetChanged();
        containerLayout.setVisibility(View.GONE);
        offlineText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Launches this screen with the two extras that onCreate reads; the keys must match those
     * reads.
     */
    public static void start(@NonNull Context context, @NonNull String alias, @NonNull String busId) {
        Intent intent = new Intent(context, BusActivity.class);
        intent.putExtra("alias", alias);
        intent.putExtra("busId", busId);
        context.startActivity(intent);
    }

    /**
     * Rows come from selectedRoute's stops, and with no path selected the list is empty.
     */
    private class BusStopAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (selectedRoute != null) {
                return selectedRoute.stops.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            if (selectedRoute != null) {
                return selectedRoute.stops.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Ids are just row positions, so they change whenever the selected path changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(BusActivity.this, R.layout.listitem_default, null);
                ViewHolder holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.text_view);
                holder.textView.setTypeface(Typeface.MONOSPACE);
                convertView.setTag(holder);
            }
            BusStop item = selectedRoute.stops.get(position);
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // %2s right-aligns the 1-based number in two columns, and the monospace face keeps the
            // names lined up: row 0 gives " 1. Name" and row 11 gives "12. Name"; a three-digit
            // number widens the column.
            holder.textView.setText(String.format("%2s. %s", position + 1, item.name));
            // The icon goes on the row whose stop id equals the bus's stopId; the else branch
            // clears it so a recycled row drops an old icon.
            if (currentBus != null && currentBus.stopId == item.id) {
                IconDrawable busDrawable = new IconDrawable(BusActivity.this, MaterialIcons.md_directions_bus);
                busDrawable.colorRes(R.color.app_color_accent);
                busDrawable.sizeDp(24);
                holder.textView.setCompoundDrawables(null, null, busDrawable, null);
            } else {
                holder.textView.setCompoundDrawables(null, null, null, null);
            }
            return convertView;
        }

        private class ViewHolder {
            public TextView textView;
        }
    }
}
