/*
 * Shows one subroute of a bus route at a time on a map, with a clickable label for switching
 * subroutes. Once the map is ready, StopMarkerLoader fetches the route while isRunning() holds and
 * prepares marker options per subroute id. onStopsLoaded then shows the selected subroute and
 * starts RoutePolylineLoader, which fetches the route's shapes and draws them as polylines.
 * showSelectedRoute swaps the markers on the map and, on its first call only, frames the subroute
 * or centres on the stop passed in the intent.
 */
package com.weltevio.bustracker.activities;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.util.StateSet;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.ui.IconGenerator;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.core.AppTheme;
import com.weltevio.bustracker.core.RouteFetcher;
import com.weltevio.bustracker.models.Subroute;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.Stop;
import com.weltevio.bustracker.parsers.RouteShapeParser;
import com.weltevio.bustracker.utils.Analytics;
import com.weltevio.bustracker.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 公車路線地圖, 將資料以群組方式顯示
 *
 */
public class RouteMapActivity extends BaseActivity
        implements View.OnClickListener, OnMapReadyCallback {

    private GoogleMap map;
    private TextView stopLabel;
    private Route route; // 路線資訊
    private Stop stop; // 指定站牌 (有傳入時才指定)
    /**
     * Markers currently on the map, all removed before another subroute is shown.
     */
    private List<Marker> markers; // 已使用的站牌標記
    /**
     * Built once in the background and keyed by subroute id; showing a subroute only adds that
     * id's list to the map.
     */
    private SparseArray<List<MarkerOptions>> routeMarkers; // 所有路線的站牌標記
    /**
     * Cleared on the first showSelectedRoute call, so the camera is moved only once.
     */
    private boolean firstLoad;
    /**
     * Coordinates of the passed stop, found while the markers are built.
     */
    private double stopLng;
    private double stopLat;
    /**
     * -1 means none chosen, and showSelectedRoute then picks the first subroute. selectedIndex is
     * the passed stop's position in its subroute, and so also its marker's index.
     */
    private int selectedRouteId;
    private int selectedIndex;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_routemap);

        stopLabel = (TextView) findViewById(R.id.text_view);
        if (stopLabel != null) {
            stopLabel.setOnClickListener(this);
        }

        // 初始化
        selectedRouteId = -1;
        selectedIndex = -1;
        firstLoad = true;

        // 設定互動元件
        try {
            SupportMapFragment mapFragment =
                    (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
            // The map arrives later through onMapReady; a missing fragment or a failing lookup
            // goes to handleMapError instead.
            mapFragment.getMapAsync((OnMapReadyCallback) this);
        } catch (Exception e) {
            handleMapError();
        }

        // 修改顏色
        AppTheme appTheme = new AppTheme(this);
        // StateListDrawable uses the first state that matches, so the pressed accent colour must
        // be added before the WILD_CARD fallback.
        StateListDrawable stateDrawable = new StateListDrawable();

        stateDrawable.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(getColorCompat(R.color.app_color_accent)));
        stateDrawable.addState(StateSet.WILD_CARD,
                new ColorDrawable(appTheme.getSecondaryColor()));

        AppUtils.setBackground(stopLabel, stateDrawable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.logView("route_stop_map_view", true, Analytics.getSpaceId(R.string.space_id_route_stop_map), null);
    }

    @Override
    public void onClick(View view) {
        // Clicks before the route has loaded are ignored.
        if (route == null) {
            return;
        }

        // 選擇路線
        CharSequence[] choices = new CharSequence[this.route.subroutes.size()];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = route.subroutes.get(i).name;
        }
        new AlertDialog.Builder(this).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The id, not the index, is stored because routeMarkers is keyed by subroute id.
                selectedRouteId = route.subroutes.get(which).id;
                showSelectedRoute();
            }
        }).b().show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (AppUtils.hasLocationPermission(this)) {
            map.a(true);
        }
        map.setInfoWindowAdapter(new StopInfoWindowAdapter());

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.b(true);
        uiSettings.c(false);
        uiSettings.e(false);
        uiSettings.d(true);
        uiSettings.a(true);

        // Loading starts only once the map exists, because onStopsLoaded adds markers to it.
        new StopMarkerLoader().execute();
    }

    /**
     * 讀取站牌資料
     */
    protected class StopMarkerLoader extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // The label stays hidden until the route has loaded.
            stopLabel.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return loadStopMarkers(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            onStopsLoaded(result);
        }

        protected Void loadStopMarkers(Void... voids) {
            // 搜尋或傳入的站資訊
            int shownRouteKey = getIntent().getIntExtra("routeKey", -1);
            if (shownRouteKey > 0) {
                stop = null;
            } else {
                stop = getIntent().getParcelableExtra("stop");
                shownRouteKey = stop.routeKey;
            }

            RouteFetcher fetcher = new RouteFetcher();

            // 填入資料
            while (route == null && isRunning()) {
                try {
                    route = fetcher.fetchRoute(shownRouteKey);
                } catch (Exception e) {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e2) {
                        // Do nothing
                    }
                }
            }

            // 設定路線
            if (route != null) {
                routeMarkers = new SparseArray<>();
                IconGenerator iconGen = new IconGenerator(RouteMapActivity.this);

                for (int i = 0; i < route.subroutes.size(); i++) {
                    Subroute subroute = RouteMapActivity.this.route.subroutes.get(i);

                    // 設定對應的站牌
                    int subrouteId = subroute.id;
                    List<MarkerOptions> newMarkers = new ArrayList<>();
                    // Each subroute id gets a list, even when it has no stops, so
                    // showSelectedRoute finds one for any subroute.
                    routeMarkers.put(subrouteId, newMarkers);

                    for (int j = 0; j < subroute.stops.size(); j++) {
                        Stop s = subroute.stops.get(j);

                        // 建立標記, 指定站牌使用不同的圖示樣式
                        if (stop != null && stop.stopId == s.stopId) {
                            stopLng = s.longitude;
                            stopLat = s.latitude;
                            selectedRouteId = s.subrouteId;
                            selectedIndex = j;
                            iconGen.setStyle(6);
                        } else {
                            iconGen.setStyle(5);
                        }

                        // The title holds the subroute and stop names on two lines. The icon text
                        // is the 1-based position plus the name, e.g. index 2 gives "3 " followed
                        // by the stop name.
                        String markerTitle = String.format("%s\n%s", subroute.name, s.name);
                        Bitmap bitmap = iconGen.makeIcon(Integer.toString(j + 1) + " " + s.name);
                        BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(bitmap);

                        MarkerOptions newMarker = new MarkerOptions()
                                .icon(icon)
                                .b(markerTitle)
                                .position(new LatLng(s.latitude, s.longitude));

                        newMarkers.add(newMarker);
                    }
                }
            }
            return null;
        }

        protected void onStopsLoaded(Void result) {
            try {
                stopLabel.setVisibility(View.VISIBLE);

                // If the fetch loop ended without a route, this access throws and the catch leaves
                // the map without markers or polylines.
                RouteMapActivity.this.setToolbarSubtitle(route.description);
                showSelectedRoute();

                // 啟動路線載入
                RoutePolylineLoader polylineLoader = new RoutePolylineLoader();
                polylineLoader.execute();
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * 讀取街道資料
     */
    protected class RoutePolylineLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null when the fetch fails; drawPolylines then throws, and its catch draws nothing.
         */
        private List<RouteShapeParser.Shape> polylines;

        @Override
        protected Void doInBackground(Void... voids) {
            return loadPolylines(voids);
        }

        @Override
        protected void onPostExecute(Void result) {
            drawPolylines(result);
        }

        protected Void loadPolylines(Void... voids) {
            RouteFetcher fetcher = new RouteFetcher();

            try {
                polylines = fetcher.fetchShapes(route.key);
            } catch (Exception e) {
                // Do nothing
            }
            return null;
        }

        protected void drawPolylines(Void result) {
            // 填入資料
            try {
                // The stroke width is 8 dp converted to pixels for this screen.
                int strokeWidth = AppUtils.dpToPx(getResources(), 8);
                for (int i = 0; i < polylines.size(); i++) {
                    RouteShapeParser.Shape polyline = polylines.get(i);
                    PolylineOptions options = new PolylineOptions();
                    for (LatLng coord : polyline.points) {
                        options.add(coord);
                    }
                    options.a(8.0F).b(0.0F).a((float) strokeWidth).a(0xFF00FFFF);
                    map.addPolyline(options);
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }

    /**
     * 設定訊息視窗
     */
    private class StopInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null here keeps the map's default window frame and fills it with
            // getInfoContents.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView textView = new TextView(RouteMapActivity.this);
            textView.setTextAppearance(RouteMapActivity.this, R.style.Marker_Snippet);
            textView.setText(marker.d());
            return textView;
        }
    }

    /**
     * 顯示指定路線
     */
    private void showSelectedRoute() {
        // With no subroute chosen, the first one is used, so at least one subroute is expected.
        if (selectedRouteId < 0) {
            selectedRouteId = route.subroutes.get(0).id;
        }
        for (Subroute subroute : route.subroutes) {
            if (subroute.id == selectedRouteId) {
                stopLabel.setText(subroute.name);
            }
        }

        // Clear previous markers
        if (markers != null) {
            for (Marker m : markers) {
                m.a();
            }
        }
        markers = new ArrayList<>();

        // The list follows the stop order, so selectedIndex also indexes into markers.
        List<MarkerOptions> newMarkers = routeMarkers.get(selectedRouteId);
        for (MarkerOptions m : newMarkers) {
            markers.add(map.addMarker(m));
        }

        // 第一次載入時會直接全路線畫面, 並且如果有指定站牌, 則顯示特定站牌
        if (firstLoad) {
            firstLoad = false;

            // With no passed stop, the camera fits only the markers with longitude 120 to 122 and
            // latitude 21 to 26, with 36 pixels of padding. If none qualify, the camera is left as
            // it is.
            if (stop == null) {
                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                boolean hasBounds = false;
                for (MarkerOptions m : newMarkers) {

                    double lng = m.getPosition().longitude;
                    double lat = m.getPosition().latitude;

                    if (lng >= 120 && lng <= 122 && lat >= 21 && lat <= 26) {
                        boundsBuilder.include(m.getPosition());
                        hasBounds = true;
                    }
                }
                if (hasBounds) {
                    LatLngBounds bounds = boundsBuilder.build();
                    map.a(CameraUpdateFactory.newLatLngBounds(bounds, 36));
                }

            } else if (stop.subrouteId == selectedRouteId) {
                CameraPosition pos = new CameraPosition.Builder()
                        .target(new LatLng(stopLat, stopLng))
                        .a((float) 18.0).build();
                map.a(CameraUpdateFactory.newCameraPosition(pos));

                // Open popup window on specific stop
                if (selectedIndex >= 0 && selectedIndex < markers.size()) {
                    markers.get(selectedIndex).e();
                }
            }
        }
    }
}
