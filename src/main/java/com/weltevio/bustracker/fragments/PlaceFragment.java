/*
 * Input fragment for one trip endpoint, made of a tappable text field, a clear button and a map
 * button. Tapping the field starts an autocomplete screen with request code 100, and the map
 * button starts a place picker with 101. Their results fill placeId, placeName, latLng and the
 * shown text, and raise a pending flag that w() turns into a listener call. The host gives a
 * preference key prefix for savePlace and restorePlace and tracking hooks through
 * PlaceFragmentConfig. It reads the choice back through toLocationQuery or the coordinate getters,
 * and all of these treat empty text as no place.
 */
package com.weltevio.bustracker.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.common.k;
import com.google.android.gms.common.l;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.utils.AppUtils;

import java.util.Locale;

public class PlaceFragment extends i implements View.OnClickListener {

    /**
     * Empty means no specific place. The value "UNKNOWN_PLACE" makes toLocationQuery send the
     * shown text instead of an id.
     */
    private String placeId = "";
    private LatLng latLng;
    private LatLngBounds bounds;

    private String placeName = "";
    /**
     * While this is null, savePlace and restorePlace do nothing.
     */
    private String prefix;

    private PlaceListener listener;

    /**
     * Set when a result arrives and cleared in w() once the listener has been told. With no
     * listener, a flag stays set until a later w() finds one.
     */
    private boolean pendingCoordinates = false;
    private boolean pendingPlace = false;

    private TextView headerView;
    private TextView placeView;

    private PlaceFragmentConfig placeHost;

    /**
     * Swaps the shown text, id, coordinates and bounds between the two fragments; placeName and
     * the pending flags are not swapped. Both fragments need their views created, since placeView
     * is read directly.
     */
    public static void swapPlaces(PlaceFragment placeFragment1, PlaceFragment placeFragment2) {
        String tmpText = placeFragment1.placeView.getText().toString();
        String tmpPlaceId = placeFragment1.placeId;
        LatLng tmpLatLng = placeFragment1.latLng;
        LatLngBounds tmpLatLngbounds = placeFragment1.bounds;

        placeFragment1.placeView.setText(placeFragment2.placeView.getText().toString());
        placeFragment1.placeId = placeFragment2.placeId;
        placeFragment1.latLng = placeFragment2.latLng;
        placeFragment1.bounds = placeFragment2.bounds;

        placeFragment2.placeView.setText(tmpText);
        placeFragment2.placeId = tmpPlaceId;
        placeFragment2.latLng = tmpLatLng;
        placeFragment2.bounds = tmpLatLngbounds;
    }

    public void setListener(PlaceFragmentConfig placeHost) {
        this.placeHost = placeHost;
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_place, container, false);

        view.setOnClickListener(this);

        headerView = (TextView) view.findViewById(R.id.text_header);
        placeView = (TextView) view.findViewById(R.id.text_place);

        ImageButton clearButton = (ImageButton) view.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (placeHost != null) {
                    placeHost.trackAction(placeHost.getClearAction());
                }

                // latLng and bounds are kept, but the coordinate getters return UNSET_COORDINATE
                // once the text is empty, so a cleared place yields no coordinates.
                setPlaceText("");
                placeId = "";

                if (listener != null) {
                    listener.onPlaceCleared(PlaceFragment.this);
                }
            }
        });

        IconDrawable iconDrawable = new IconDrawable(l(), IoniconsIcons.ion_ios_close);
        iconDrawable.colorRes(R.color.app_color_accent);
        iconDrawable.sizeDp(28);
        clearButton.setImageDrawable(iconDrawable);

        ImageButton mapButton = (ImageButton) view.findViewById(R.id.button_map);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (placeHost != null) {
                    placeHost.trackAction(placeHost.getMapAction());
                }

                com.google.android.gms.location.places.a.b_2.a_2 intentBuilder =
                        new com.google.android.gms.location.places.a.b_2.a_2();
                // The picker is given a search area only when a previous place exists and still
                // has text.
                if (bounds != null && getPlaceText().length() > 0) {
                    intentBuilder.a(bounds);
                }

                try {
                    Intent intent = intentBuilder.a(n());
                    startActivityForResult(intent, 101);

                    if (placeHost != null) {
                        // Tracked only when the launch succeeded, because any exception thrown
                        // above skips this step.
                        placeHost.trackEvent(placeHost.getCategory(), placeHost.getLabel());
                    }
                } catch (Exception e) {
                    // No-op.
                }
            }
        });

        IconDrawable navDrawable = new IconDrawable(l(), IoniconsIcons.ion_ios_navigate);
        navDrawable.colorRes(R.color.app_color_accent);
        navDrawable.sizeDp(28);
        mapButton.setImageDrawable(navDrawable);

        return view;
    }

    @Override
    public void w() {
        super.w();

        // Listener calls for a new result are made here rather than in the result handler.
        if (pendingCoordinates && listener != null) {
            pendingCoordinates = false;
            listener.onCoordinatesPicked(this, getLongitude(), getLatitude());
        }

        if (pendingPlace && listener != null) {
            pendingPlace = false;
            listener.onPlacePicked(this, placeId, placeName, latLng);
        }
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results leave all current place state unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        final int PLACE_AUTOCOMPLETE_REQUEST_CODE = 100;
        final int PLACE_PICKER_REQUEST_CODE = 101;

        // This branch keeps whatever bounds were set before; only the picker branch replaces them.
        if (requestCode == PLACE_AUTOCOMPLETE_REQUEST_CODE) {
            // User selected a place name.
            com.google.android.gms.location.places.a_2 place =
                    com.google.android.gms.location.places.a.a_2.a(l(), data);
            String address = place.b().toString();

            placeId = place.a();
            placeName = place.b().toString();
            latLng = place.c();

            pendingPlace = true;

            placeView.setText(address);
        } else if (requestCode == PLACE_PICKER_REQUEST_CODE) {
            // User selected a location. Ignore any place ID assigned.
            com.google.android.gms.location.places.a_2 place =
                    com.google.android.gms.location.places.a.b_2.a(l(), data);
            // The id is cleared so that toLocationQuery falls back to this point's coordinates.
            placeId = "";
            placeName = place.b().toString();
            bounds = com.google.android.gms.location.places.a.b_2.a(data);
            latLng = place.c();

            pendingCoordinates = true;

            placeView.setText(place.b());
        }
    }

    /**
     * Opens the place autocomplete screen.
     *
     * @param view View being clicked.
     */
    @Override
    public void onClick(View view) {
        if (placeHost != null) {
            placeHost.trackAction(placeHost.getClickAction());
        }

        try {
            com.google.android.gms.location.places.a.a_2.a_3 intentBuilder =
                    new com.google.android.gms.location.places.a.a_2.a_3(1);
            Intent intent = intentBuilder.a(n());
            startActivityForResult(intent, 100);
        } catch (l | k e) {
            // No-op.
        }
    }

    /**
     * Restores the saved place from the given preferences.
     */
    public void restorePlace(SharedPreferences preferences) {
        if (prefix != null) {
            String placeText = preferences.getString(prefix + "_place_text", "");
            String placeId = preferences.getString(prefix + "_place_placeid", "");

            // Half-width in degrees of the box built around a restored point. For lat 25.0 and lon
            // 121.5 the box runs from (24.997, 121.497) to (25.003, 121.503).
            final double DEFAULT_DELTA = 0.003;

            // Coordinates are stored as floats, so they come back with float precision, not the
            // double values that were picked.
            double lon = preferences.getFloat(prefix + "_place_lon", (float) AppUtils.UNSET_COORDINATE);
            double lat = preferences.getFloat(prefix + "_place_lat", (float) AppUtils.UNSET_COORDINATE);

            setPlaceText(placeText);
            this.placeId = placeId;

            // If either coordinate is missing, both latLng and bounds are reset. The text and id
            // are still restored.
            if (lon != AppUtils.UNSET_COORDINATE && lat != AppUtils.UNSET_COORDINATE) {
                this.latLng = new LatLng(lat, lon);
                this.bounds = new LatLngBounds(new LatLng(lat - DEFAULT_DELTA, lon - DEFAULT_DELTA),
                        new LatLng(lat + DEFAULT_DELTA, lon + DEFAULT_DELTA));
            } else {
                this.latLng = null;
                this.bounds = null;
            }
        }
    }

    public void savePlace(SharedPreferences preferences) {
        if (prefix != null) {
            // Coordinates are written through the getters, so an empty place stores
            // UNSET_COORDINATE. restorePlace then turns that back into a null latLng.
            String placeText = getPlaceText();
            preferences.edit()
                    .putString(prefix + "_place_text", placeText)
                    .putString(prefix + "_place_placeid", placeId)
                    .putFloat(prefix + "_place_lon", (float) getLongitude())
                    .putFloat(prefix + "_place_lat", (float) getLatitude())
                    .apply();
        }
    }

    public void setPlaceListener(PlaceListener listener) {
        this.listener = listener;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    /**
     * headerView and placeView are set only when the view is created, so these setters must not be
     * called before that.
     */
    public void setHeaderText(int resId) {
        headerView.setText(resId);
    }

    public void setPlaceHint(int resId) {
        placeView.setHint(resId);
    }

    public void setPlaceText(String text) {
        placeView.setText(text);
    }

    /**
     * Builds a query string in this order: place id, unless it is "UNKNOWN_PLACE", in which case
     * the shown text is used; then this fragment's own coordinates; then the device location; and
     * finally "0,0".
     */
    public String toLocationQuery(Location deviceLocation) {
        double lon = getLongitude();
        double lat = getLatitude();

        if (placeId != null && placeId.length() > 0) {
            if (placeId.equals("UNKNOWN_PLACE")) {
                return placeView.getText().toString();
            } else {
                return "place_id:" + placeId;
            }
        } else if (lon != AppUtils.UNSET_COORDINATE && lat != AppUtils.UNSET_COORDINATE) {
            // Locale.US keeps a dot as the decimal mark, and %f gives six decimals, so lat 25.033
            // and lon 121.565 become "25.033000,121.565000" with latitude first.
            return String.format(Locale.US, "%f,%f", lat, lon);
        } else if (deviceLocation != null) {
            return String.format(
                    Locale.US,
                    "%f,%f",
                    deviceLocation.getLatitude(),
                    deviceLocation.getLongitude());
        } else {
            return "0,0";
        }
    }

    public boolean isUnknownPlace() {
        return (placeId != null) && placeId.equals("UNKNOWN_PLACE");
    }

    public String getPlaceText() {
        return placeView.getText().toString().trim();
    }

    public double getLongitude() {
        // Empty text overrides any stored point, so a cleared field always reports
        // UNSET_COORDINATE.
        if (getPlaceText().length() == 0) {
            return AppUtils.UNSET_COORDINATE;
        }

        final double MAX_LON = 180.0;
        final double MIN_LON = -180.0;

        // A value outside -180 to 180 is reported as UNSET_COORDINATE, not passed on.
        if (latLng != null && latLng.b <= MAX_LON && latLng.b >= MIN_LON) {
            return latLng.b;
        }

        return AppUtils.UNSET_COORDINATE;
    }

    public double getLatitude() {
        if (getPlaceText().length() == 0) {
            return AppUtils.UNSET_COORDINATE;
        }

        final double MAX_LAT = 90.0;
        final double MIN_LAT = -90.0;

        // The same rule applies here with the range -90 to 90.
        if (latLng != null && latLng.a <= MAX_LAT && latLng.a >= MIN_LAT) {
            return latLng.a;
        }

        return AppUtils.UNSET_COORDINATE;
    }

    /**
     * onPlacePicked follows an autocomplete result, onCoordinatesPicked follows a picker result,
     * and onPlaceCleared follows the clear button. Note that onCoordinatesPicked takes longitude
     * before latitude.
     */
    public interface PlaceListener {
        void onPlaceCleared(PlaceFragment fragment);

        void onCoordinatesPicked(PlaceFragment fragment, double lon, double lat);

        void onPlacePicked(PlaceFragment fragment, String placeId, String placeName, LatLng latLng);
    }
}
