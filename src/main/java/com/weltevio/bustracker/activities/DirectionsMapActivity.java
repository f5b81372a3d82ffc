/*
 * Shows the route elements passed in the intent on a Google map and lists the labelled ones beside
 * it. onCreate asks for the map asynchronously, reads the "elements" extra and copies the items
 * whose label is not "" into namedElements, which backs ElementAdapter. onMapReady stores the map,
 * adds every element to it and fits the camera to the bounds of all of them. If that fails, it
 * falls back to the first named element. Tapping a row moves the camera to that element and
 * highlights the row, but only after the map is ready.
 */
package com.weltevio.bustracker.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.RouteMapItem;
import com.weltevio.bustracker.helper.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class DirectionsMapActivity
    extends BaseActivity
    implements OnMapReadyCallback {

    /**
     * Every element from the intent; all of them are drawn on the map, labelled or not.
     */
    private ArrayList<RouteMapItem> elements;

    /**
     * List row i shows namedElements.get(i), numbered i + 1.
     */
    private ArrayList<RouteMapItem> namedElements;

    private GoogleMap map;

    @Override
    public void onCreate (Bundle savedInstanceState) {

        super.onCreate (savedInstanceState) ;
        setContentView(AppResources.Layout.activity_directionsmap);
        setTitleRes(AppResources.Strings.directionsmap_title);

        // If the map fragment is missing or has the wrong type, the exception is caught and
        // showMapError runs.
        try {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_map);
            mapFragment.getMapAsync(this);
        } catch (Exception err) {
            showMapError () ;
        }

        RouteMapItem.setup(this);
        // The intent must carry the "elements" extra; without it the list is null and the loop
        // below throws.
        elements = getIntent().getParcelableArrayListExtra("elements");
        namedElements = new ArrayList<RouteMapItem>();
        // Only an exact "" is skipped, so an item with a null label is still listed.
        for (RouteMapItem item : elements)
            if (!"".equals(item.label))
                namedElements.add(item);

        ElementAdapter adapter = new ElementAdapter();
        ListView listView = (ListView) findViewById(AppResources.Ids.list_view);
        // The null check lets the layout leave out the list; the map still shows every element.
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(adapter);
        }

    }

    @Override
    public void onMapReady (GoogleMap map) {

        this.map = map;

        // This call is made only when AppUtils.isLocationAllowed returns true.
        if ( AppUtils.isLocationAllowed(this) )
            this.map.a(true);

        UiSettings settings = this.map.getUiSettings();
        settings.b(true);
        settings.c(true);
        settings.e(false);
        settings.d(true);
        settings.a(true);

        for ( RouteMapItem item : elements )
            item.addToMap(this.map);

        // Any exception while computing the bounds or moving the camera falls through to the
        // fallback. The 36 is the padding in pixels around the bounds.
        try {
            LatLngBounds bounds = RouteMapItem.getBounds(elements);
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 36);
            this.map.a(cu);
        } catch (Exception err) {
            // The fallback moves the camera only when there is a named element and the first one
            // is type 0; otherwise the camera stays where it was.
            if ( namedElements.size() > 0 ) {
                RouteMapItem item = namedElements.get(0);
                if (item.type == 0) {
                    CameraPosition position = new CameraPosition.Builder()
                        .target(new LatLng(item.latitude, item.longitude))
                        .a(16f)
                        .build();
                    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(position);
                    this.map.a(cu);
                }
            }
        }

    }

    private class ElementAdapter
        extends BaseAdapter
        implements AdapterView.OnItemClickListener {

        /**
         * Compared by reference in getView, so only the exact tapped instance gets the selected
         * background.
         */
        private RouteMapItem selectedElement = null;

        @Override
        public int getCount() {
            if ( namedElements != null )
                return namedElements.size();
            return 0;
        }

        @Override
        public Object getItem (int position) {
            if ( namedElements != null )
                return namedElements.get(position);
            return null;
        }

        @Override
        public long getItemId (int position) {
            return position;
        }

        @Override
        public View getView (int position, View view, ViewGroup parent) {

            // A new row is inflated only when there is no recycled view; the holder stored in the
            // tag saves the findViewById calls on reuse.
            if ( view == null ) {
                view = View.inflate(DirectionsMapActivity.this, AppResources.Layout.listitem_number, null);
                ViewHolder holder =  new ViewHolder();
                holder.numberText = (TextView) view.findViewById(AppResources.Ids.text_number);
                holder.labelText = (TextView) view.findViewById(AppResources.Ids.text_view);
                view.setTag(holder);
            }

            RouteMapItem item = (RouteMapItem) namedElements.get(position);
            ViewHolder holder = (ViewHolder) view.getTag();
            // For example, position 0 shows "1.".
            holder.numberText.setText(String.format(Locale.getDefault(), "%d%s", position + 1, "."));
            holder.labelText.setText(item.label);

            // Both branches set a background, so a recycled row never keeps the highlight from its
            // last use.
            if (selectedElement == item)
                view.setBackgroundResource(AppResources.Drawables.listitem_selected);
            else
                view.setBackgroundResource(AppResources.Drawables.listitem_default);

            return view;

        }

        @Override
        public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {

            RouteMapItem item = (RouteMapItem) namedElements.get(position);

            // Returns before the selection is updated, so a tap before the map is ready neither
            // moves the camera nor highlights the row.
            if (map == null)
                return;

            // type 0 elements are centered on their position, others are framed by their bounds
            if (item.type == 0) {
                CameraPosition cp = new CameraPosition.Builder()
                    .target(new LatLng(item.latitude, item.longitude))
                    .a(16f)
                    .build();
                CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cp);
                map.b(cu);
            } else {
                LatLngBounds bounds = RouteMapItem.getBounds(item);
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 36);
                map.b(cu);
            }

            selectedElement = item;

            // Redraws the rows so the old selection loses its highlight and the tapped row gains
            // it.
            notifyDataSetChanged();

        }

        private class ViewHolder {

            public TextView numberText;

            public TextView labelText;

        }

    }

}
