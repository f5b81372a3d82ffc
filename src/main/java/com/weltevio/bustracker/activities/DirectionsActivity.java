/*
 * Lets the user plan a public-transport trip between two places and shows the alternatives
 * returned by the Google Directions API. A tap on the submit button starts GeocodeTask, which
 * reads both place fragments on the UI thread, turns any unresolved place into a "lat,lng" string
 * with the platform Geocoder in the background, and then calls requestDirections or
 * showGeocodingError. requestDirections sends an asynchronous transit request. On the UI thread it
 * then either renders each route as a card with its steps, share text and map data, or maps the
 * failure to a message or to an offer to open the Maps app. The chosen date and time live in the
 * shared calendar field, which the picker fragments edit; OptionsDialog edits the transport-mode
 * and routing options, and onPause stores them in the "directions" preferences.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.maps.DirectionsApi;
import com.google.maps.DirectionsApiRequest;
import com.google.maps.GeoApiContext;
import com.google.maps.PendingResult;
import com.google.maps.errors.InvalidRequestException;
import com.google.maps.errors.MaxElementsExceededException;
import com.google.maps.errors.NotFoundException;
import com.google.maps.errors.OverDailyLimitException;
import com.google.maps.errors.OverQueryLimitException;
import com.google.maps.errors.RequestDeniedException;
import com.google.maps.errors.ZeroResultsException;
import com.google.maps.model.DirectionsLeg;
import com.google.maps.model.DirectionsResult;
import com.google.maps.model.DirectionsRoute;
import com.google.maps.model.DirectionsStep;
import com.google.maps.model.TransitMode;
import com.google.maps.model.TransitRoutingPreference;
import com.google.maps.model.TravelMode;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.dialogs.MessageDialog;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.drawables.StepIconDrawable;
import com.weltevio.bustracker.common.AppTheme;
import com.weltevio.bustracker.common.LanguageUtil;
import com.weltevio.bustracker.common.LocationProvider;
import com.weltevio.bustracker.common.RouteDatabase;
import com.weltevio.bustracker.common.RouteLabelFormatter;
import com.weltevio.bustracker.fragments.PlaceFragment;
import com.weltevio.bustracker.fragments.PlaceFragmentConfig;
import com.weltevio.bustracker.models.Route;
import com.weltevio.bustracker.models.RouteMapItem;
import com.weltevio.bustracker.helpers.AppUtils;
import com.weltevio.bustracker.helpers.Analytics;
import com.weltevio.bustracker.widgets.EmptyView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class DirectionsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both formatters are static and shared with the picker fragments, which relabel the date and
     * time buttons with them after a selection. The month abbreviation in "yyyy-MMM-dd" follows
     * the device locale, while "HH:mm" is a 24-hour clock.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MMM-dd", Locale.getDefault());
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    /**
     * Built once in onCreate and shut down in onDestroy; every directions request sent from this
     * screen goes through this one context.
     */
    private GeoApiContext geoApiContext;
    private LinearLayout resultLayout;
    private ProgressBar progressBar;
    private EmptyView emptyView;
    private TextView shareButton;
    private PlaceFragment sourceFragment;
    private PlaceFragment destinationFragment;
    private TextView dateButton;
    private TextView timeButton;
    /**
     * Departure date and time for the next search. It starts at the moment the screen was created,
     * is changed in place by DatePickerFragment and TimePickerFragment, and is read by
     * requestDirections as the departure time.
     */
    private Calendar calendar;

    /**
     * Transport-mode switches and the routing choice. They are loaded from the "directions"
     * preferences in onCreate, changed live by OptionsDialog, turned into request options by
     * getTransitModes and getRoutingPreference, and written back in onPause.
     */
    private boolean busEnabled;
    private boolean metroEnabled;
    private boolean trainEnabled;
    /**
     * 0 means no routing preference, 1 fewer transfers and 2 less walking, matching both
     * getRoutingPreference and the radio buttons in OptionsDialog.
     */
    private int routeType;

    /**
     * Text handed to the share intent; buildShareText sets it each time showRoutes renders at
     * least one route.
     */
    private String shareText;
    /**
     * Twenty step markers for the share text, read only through circledNumber, which accepts
     * indexes 0 to 19 and returns a full-width space for anything else.
     */
    private String[] circledNumbers = new String[]{
            "\u2460", "\u2461", "\u2462", "\u2463", "\u2464",
            "\u2465", "\u2466", "\u2467", "\u2468", "\u2469",
            "\u246A", "\u246B", "\u246C", "\u246D", "\u246E",
            "\u246F", "\u2470", "\u2471", "\u2472", "\u2473"};

    private LocationProvider locationProvider;
    /**
     * The most recent search. onClick will not start another while this one is still running, and
     * the directions callbacks compare their own task with this field to drop answers that belong
     * to an older search.
     */
    private DirectionsActivity.GeocodeTask routeTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_directions);
        setToolbarTitle(R.string.directions_title);

        calendar = Calendar.getInstance();
        locationProvider = new LocationProvider(this, false);
        // The server key comes from resources; the context uses ten-second connect and read
        // timeouts and allows at most one query per second across all requests sent through it.
        geoApiContext = new GeoApiContext.Builder()
                .apiKey(getString(R.string.google_api_server_key))
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .queryRateLimit(1)
                .build();

        // Result layout
        resultLayout = (LinearLayout) findViewById(R.id.result);
        // Before the first search the result list and progress bar are hidden and only the
        // empty-state view shows.
        if (resultLayout != null) {
            resultLayout.setVisibility(View.GONE);
        }

        // ProgressBar
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        // Empty view
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setContent(EmptyView.Type.Directions,
                    R.string.directions_emtpy_title,
                    R.string.directions_emtpy_summary);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Source fragment
        sourceFragment = (PlaceFragment) fragmentManager.findFragmentById(R.id.fragment_src);
        // Both place fragments come from the layout and are used without null checks. Each gets a
        // distinct preference key, and both later load from and save to the same "directions"
        // preferences file.
        sourceFragment.setPreferenceKey("src");
        sourceFragment.setLabel(R.string.directions_text_departure);
        sourceFragment.setMyLocationText(R.string.directions_text_mylocation);

        // Destination fragment
        destinationFragment = (PlaceFragment) fragmentManager.findFragmentById(R.id.fragment_dst);
        destinationFragment.setPreferenceKey("dst");
        destinationFragment.setLabel(R.string.directions_text_destination);
        destinationFragment.setMyLocationText(R.string.directions_text_mylocation);

        // Tracking for place fragment
        PlaceFragmentConfig srcConfig = new PlaceFragmentConfig(
                Analytics.getSpaceId(R.string.space_id_route_planning),
                "route_planning_view",
                "route_planning_reset_starting",
                "route_planning_input_starting",
                "route_planning_map_starting");
        // The two tracking configs differ only in their reset, input and map event names; they
        // share the page-view event and the map tracking settings.
        srcConfig.setMapTracking(Analytics.getSpaceId(R.string.space_id_route_planning_map),
                "route_planning_map_view");
        sourceFragment.setTrackingConfig(srcConfig);

        PlaceFragmentConfig dstConfig = new PlaceFragmentConfig(
                Analytics.getSpaceId(R.string.space_id_route_planning),
                "route_planning_view",
                "route_planning_reset_destination",
                "route_planning_input_destination",
                "route_planning_map_destination");
        dstConfig.setMapTracking(Analytics.getSpaceId(R.string.space_id_route_planning_map),
                "route_planning_map_view");
        destinationFragment.setTrackingConfig(dstConfig);

        // Preference
        SharedPreferences preferences = getSharedPreferences("directions", MODE_PRIVATE);
        // When nothing has been saved yet, every transport mode defaults to enabled and routeType
        // to 0, which means no routing preference.
        busEnabled = preferences.getBoolean("transit_bus", true);
        metroEnabled = preferences.getBoolean("transit_metro", true);
        trainEnabled = preferences.getBoolean("transit_train", true);
        routeType = preferences.getInt("routes_type", 0);

        // Restores the places that requestDirections saved on the previous search into the same
        // preferences file.
        sourceFragment.loadPlace(preferences);
        destinationFragment.loadPlace(preferences);

        AppTheme appTheme = new AppTheme(this);

        // The top and middle bars take the theme's primary colour; each view is optional in the
        // layout, hence the null checks.
        View topView = findViewById(R.id.id_top);
        if (topView != null) {
            topView.setBackgroundColor(appTheme.getPrimaryColor());
        }

        View middleView = findViewById(R.id.id_middle);
        if (middleView != null) {
            middleView.setBackgroundColor(appTheme.getPrimaryColor());
        }

        // Switch button
        ImageButton switchButton = (ImageButton) findViewById(R.id.image_switch);
        // Swapping only exchanges the two places between the fragments and logs the event; it does
        // not start a new search.
        if (switchButton != null) {
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Analytics.trackEvent("route_planning_swap", true,
                            Analytics.getSpaceId(R.string.space_id_route_planning), null);
                    PlaceFragment.swapPlaces(sourceFragment, destinationFragment);
                }
            });
        }

        // Submit button
        ImageButton submitButton = (ImageButton) findViewById(R.id.image_submit);
        // The submit button is handled by this activity's own onClick, which starts the geocoding
        // and directions flow.
        if (submitButton != null) {
            submitButton.setOnClickListener(this);
        }

        // Date button
        dateButton = (TextView) findViewById(R.id.button_date);
        // dateButton and timeButton are used without null checks here and again in the picker
        // fragments' fallback path, so the layout must provide both.
        dateButton.setText(dateFormat.format(calendar.getTime()));
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker receives the live calendar and button, so a chosen date is written
                // straight into the calendar that the next search reads.
                DialogFragment newFragment = DatePickerFragment.newInstance(calendar, dateButton);
                AppUtils.showDialog(newFragment, getSupportFragmentManager(), "fragment_date_picker");
            }
        });

        // Time button
        timeButton = (TextView) findViewById(R.id.button_time);
        timeButton.setText(timeFormat.format(calendar.getTime()));
        timeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // As with the date picker, the chosen time is written into the shared calendar and
                // shown on timeButton.
                DialogFragment newFragment = TimePickerFragment.newInstance(calendar, timeButton);
                AppUtils.showDialog(newFragment, getSupportFragmentManager(), "fragment_time_picker");
            }
        });

        // Options button
        TextView optionsButton = (TextView) findViewById(R.id.button_options);
        if (optionsButton != null) {
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // OptionsDialog takes no arguments; it reads and writes this activity's option
                    // fields directly through getActivity.
                    DialogFragment newFragment = OptionsDialog.newInstance();
                    AppUtils.showDialog(newFragment, getSupportFragmentManager(), "fragment_options_selector");
                }
            });
        }

        // Share
        shareButton = (TextView) findViewById(R.id.button_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String shareTitle = getString(R.string.directions_dialog_share_title);
                String appText;
                // Only the share subject depends on the device language; the body is the shareText
                // last built by buildShareText.
                if (LanguageUtil.isChinese()) {
                    appText = String.format("「%s」路線規劃", getString(R.string.app_name));
                } else {
                    appText = String.format("%s - Directions", getString(R.string.app_name));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, appText);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                // A chooser lets the user pick the receiving app each time instead of a remembered
                // default.
                Intent activityIntent = Intent.createChooser(sendIntent, shareTitle);
                startActivity(activityIntent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Analytics.trackPageView("route_planning_view", true,
                Analytics.getSpaceId(R.string.space_id_route_planning), null);
        // Location updates run only while the screen is in the foreground; GeocodeTask and
        // openInMapsApp read the last known location from this provider.
        locationProvider.start(null);
    }

    /**
     * The options are persisted here rather than when OptionsDialog is confirmed, so changes made
     * in that dialog are kept even if it is dismissed without pressing OK.
     */
    @Override
    protected void onPause() {
        // Save preference
        getSharedPreferences("directions", MODE_PRIVATE)
                .edit()
                .putBoolean("transit_bus", busEnabled)
                .putBoolean("transit_metro", metroEnabled)
                .putBoolean("transit_train", trainEnabled)
                .putInt("routes_type", routeType)
                .apply();

        locationProvider.stop(null);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the shared client once the screen is destroyed.
        geoApiContext.shutdown();
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        Analytics.trackEvent("route_planning_search", true,
                Analytics.getSpaceId(R.string.space_id_route_planning), null);
        // Example: a second tap while geocoding runs is ignored. A tap after the task has
        // finished, even while its directions request is still pending, starts a new task, and the
        // older response is then dropped by the task check in requestDirections.
        if (routeTask == null || routeTask.getStatus() == AsyncTask.Status.FINISHED) {
            routeTask = new DirectionsActivity.GeocodeTask(this);
            routeTask.execute();
        }
    }

    /**
     * Resolves the two places off the UI thread, holding the activity only through a weak
     * reference so the task does not keep it alive; each step re-reads the reference and does
     * nothing when the activity is gone or finishing. The outcome fields are written in
     * onPreExecute and doInBackground and read in onPostExecute, an order AsyncTask enforces.
     */
    private static class GeocodeTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<DirectionsActivity> activityRef;
        private String startAddress;
        private String endAddress;
        private boolean succeeded;
        private int errorMessageId;
        private String failedInput;

        protected GeocodeTask(DirectionsActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * True only for a non-null activity that is not finishing; every step of the task checks
         * this before touching the activity.
         */
        private Boolean isActivityAlive(DirectionsActivity activity) {
            if (activity != null && !activity.isFinishing()) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            // The location queries for both places are built here on the UI thread from the
            // fragments and the last known location, before any background work starts.
            DirectionsActivity activity = this.activityRef.get();
            if (isActivityAlive(activity)) {
                Location currentLocation = activity.locationProvider.getLastLocation();
                this.startAddress = activity.sourceFragment.toLocationQuery(currentLocation);
                this.endAddress = activity.destinationFragment.toLocationQuery(currentLocation);

                // Resets the outcome for this run. An errorMessageId of -1 is below the check in
                // showGeocodingError, which then falls back to the generic geocoding message.
                this.succeeded = true;
                this.errorMessageId = -1;
                this.failedInput = null;
            }
        }

        @Override
        protected Void doInBackground(Void... args) {
            DirectionsActivity activity = this.activityRef.get();

            try {
                // Only places the fragment reports as unknown are geocoded; a known place keeps
                // the query built in onPreExecute.
                if (isActivityAlive(activity)) {
                    // Resolve start location
                    if (activity.sourceFragment.isUnknownPlace()) {
                        String latlng = this.geocode(this.startAddress);
                        // On a miss the task is marked failed and the query is kept as
                        // failedInput, while the address itself becomes null. The end place is
                        // still tried, so when both miss, failedInput names the end query.
                        if (latlng == null) {
                            this.succeeded = false;
                            this.errorMessageId = R.string.directions_dialog_geocoding_unkown_message;
                            this.failedInput = this.startAddress;
                        }
                        this.startAddress = latlng;
                    }

                    // Resolve end location
                    if (activity.destinationFragment.isUnknownPlace()) {
                        String latlng = this.geocode(this.endAddress);
                        if (latlng == null) {
                            this.succeeded = false;
                            this.errorMessageId = R.string.directions_dialog_geocoding_unkown_message;
                            this.failedInput = this.endAddress;
                        }
                        this.endAddress = latlng;
                    }
                }
            } catch (IOException ex) {
                this.succeeded = false;
                this.errorMessageId = R.string.directions_dialog_geocoding_error_message;
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            deliverResult(result);
        }

        /**
         * On success both resolved strings go to requestDirections together with this task, so the
         * later response can be matched against routeTask; on failure the error dialog is shown
         * instead.
         */
        protected void deliverResult(Void result) {
            DirectionsActivity activity = this.activityRef.get();
            if (isActivityAlive(activity)) {
                if (this.succeeded) {
                    activity.requestDirections(this, this.startAddress, this.endAddress);
                } else {
                    activity.showGeocodingError(this.errorMessageId, this.failedInput);
                }
            }
        }

        /**
         * This returns "lat,lng" for the first of up to 10 matches, each value formatted with %f
         * (six fraction digits) in the US locale. It returns null when the activity is gone
         * or nothing matches.
         */
        private String geocode(String location) throws IOException {
            // Runs on the background thread; the activity is used only as the Geocoder's context.
            DirectionsActivity activity = this.activityRef.get();
            if (isActivityAlive(activity)) {
                Geocoder geocoder = new Geocoder(activity);
                // Up to 10 matches are requested, but only the first one is used.
                List<Address> addresses = geocoder.getFromLocationName(location, 10);
                if (addresses.size() > 0) {
                    // Use first address
                    Address address = addresses.get(0);
                    // Locale.US forces a dot as the decimal separator, so a device locale that
                    // uses commas cannot break the "lat,lng" form; for example 25.033 and 121.5654
                    // become "25.033000,121.565400".
                    return String.format(Locale.US, "%f,%f", address.getLatitude(), address.getLongitude());
                }
            }
            return null;
        }
    }

    /**
     * Opens a transit route in the Maps app using the fragments' coordinates. A place whose
     * coordinates fail isValidLocation is replaced by the last known location when one exists, and
     * is otherwise sent as it is.
     */
    private void openInMapsApp() {
        Location currentLocation = locationProvider.getLastLocation();
        double sx = this.sourceFragment.getLongitude();
        double sy = this.sourceFragment.getLatitude();
        double dx = this.destinationFragment.getLongitude();
        double dy = this.destinationFragment.getLatitude();

        if (currentLocation != null) {
            if (!this.isValidLocation(sx, sy)) {
                sx = currentLocation.getLongitude();
                sy = currentLocation.getLatitude();
            }

            if (!this.isValidLocation(dx, dy)) {
                dx = currentLocation.getLongitude();
                dy = currentLocation.getLatitude();
            }
        }

        // The fragments give longitude as x and latitude as y, so the URL receives sy,sx and dy,dx
        // to put latitude first; Locale.US keeps dots as decimal separators.
        Uri uri = Uri.parse(String.format(Locale.US,
                "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f&mode=transit", sy, sx, dy, dx));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The Maps app is preferred. If nothing resolves the package-bound intent, a plain
        // ACTION_VIEW intent lets whatever app handles the URL open it instead.
        intent.setPackage("com.google.android.apps.maps");
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        startActivity(intent);
    }

    /**
     * Attached only to transit steps whose line matched exactly one local route; a tap looks up
     * the routes named like the line and opens RouteActivity at the step's departure stop.
     */
    private class StepClickListener implements View.OnClickListener {

        private String routeShortName;
        private String stopName;

        public StepClickListener(String routeShortName, String stopName) {
            this.routeShortName = routeShortName;
            this.stopName = stopName;
        }

        @Override
        public void onClick(View view) {
            RouteDatabase database = RouteDatabase.getInstance();
            // The database is opened for each tap and closed in finally; the route list and its
            // labels are built before closing, so the dialog can still use them afterwards.
            SQLiteDatabase sqlite = database.open(DirectionsActivity.this);
            try {
                final List<Route> routes = database.findRoutesByName(sqlite, this.routeShortName);
                final CharSequence[] routeList = new CharSequence[routes.size()];
                for (int i = 0; i < routes.size(); i++) {
                    // Each label pairs the formatted route type with the shared short name, since
                    // all matches carry the same name and differ in type.
                    routeList[i] = String.format("[%s] %s",
                            RouteLabelFormatter.format(routes.get(i).type), routeShortName);
                }

                // More than one match shows a chooser, exactly one opens directly, and no match
                // leaves the tap without effect.
                if (routes.size() > 1) {
                    // Show dialog to select route
                    new AlertDialog.Builder(DirectionsActivity.this)
                            .setTitle(routeShortName)
                            .setItems(routeList, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    openRoute(routes.get(which));
                                    dialogInterface.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                } else if (routes.size() == 1) {
                    // Open RouteActivity
                    openRoute(routes.get(0));
                }

            } finally {
                sqlite.close();
            }
        }

        /**
         * Passes the route key, route name and stop name as extras, then slides the new screen up
         * from the bottom while this one holds in place.
         */
        private void openRoute(Route route) {
            Intent intent = new Intent(DirectionsActivity.this, RouteActivity.class);
            intent.putExtra("routeKey", route.routeKey);
            intent.putExtra("routeName", route.routeName);
            intent.putExtra("stopName", this.stopName);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_bottom_in, R.anim.hold);
        }
    }

    /**
     * Builds the on-screen text for a transit step. Example in English with numStops 5: "Take 307
     * (<duration> , 5 stops)" followed by "A > B" on a second line. With zero stops the stop part
     * is dropped, giving "Take 307 (<duration>)".
     */
    private String describeTransit(DirectionsStep step) {
        String stopString = (step.transitDetails.numStops > 0) ?
                (" , " + step.transitDetails.numStops + (LanguageUtil.isChinese() ? " 站" : " stops")) : "";
        if (LanguageUtil.isChinese()) {
            return String.format("搭乘 %s (%s%s)\n%s > %s",
                    step.transitDetails.line.shortName, step.duration.toString(), stopString,
                    step.transitDetails.departureStop.name, step.transitDetails.arrivalStop.name);
        } else {
            return String.format("Take %s (%s%s)\n%s > %s",
                    step.transitDetails.line.shortName, step.duration.toString(), stopString,
                    step.transitDetails.departureStop.name, step.transitDetails.arrivalStop.name);
        }
    }

    /**
     * Collects the enabled modes in the order bus, subway, train; with all three switched off it
     * returns an empty array.
     */
    private TransitMode[] getTransitModes() {
        List<TransitMode> transitModeList = new ArrayList<>();
        if (busEnabled) {
            transitModeList.add(TransitMode.BUS);
        }
        if (metroEnabled) {
            transitModeList.add(TransitMode.SUBWAY);
        }
        if (trainEnabled) {
            transitModeList.add(TransitMode.TRAIN);
        }

        TransitMode[] modes = new TransitMode[transitModeList.size()];
        for (int i = 0; i < transitModeList.size(); i++) {
            modes[i] = transitModeList.get(i);
        }
        return modes;
    }

    /**
     * Returns null for routeType 0 or any value other than 1 and 2, and requestDirections then
     * leaves the routing preference unset.
     */
    private TransitRoutingPreference getRoutingPreference() {
        if (this.routeType == 1) {
            return TransitRoutingPreference.FEWER_TRANSFERS;
        } else if (this.routeType == 2) {
            return TransitRoutingPreference.LESS_WALKING;
        } else {
            return null;
        }
    }

    /**
     * Opens and closes the route database on every call. createStepView calls it once per transit
     * step on the UI thread, and only an exact count of one returns true.
     */
    private boolean isSingleRouteStop(String shortName) {
        final RouteDatabase database = RouteDatabase.getInstance();
        final SQLiteDatabase sqlite = database.open(this);
        try {
            return database.findRoutesByName(sqlite, shortName).size() == 1;
        } finally {
            sqlite.close();
        }
    }

    /**
     * Builds each route card on its own; a route whose view throws is skipped and left out of the
     * share text, so one malformed route does not hide the rest.
     */
    private void showRoutes(DirectionsRoute[] routes) {
        LayoutInflater inflater = LayoutInflater.from(this);
        List<DirectionsRoute> displayedRoutes = new ArrayList<>();
        for (DirectionsRoute routeInfo : routes) {
            try {
                View routeView = createRouteView(inflater, resultLayout, routeInfo);
                resultLayout.addView(routeView);
                displayedRoutes.add(routeInfo);
            } catch (Exception ex) {
            }
        }

        // With at least one card rendered, the results and a bouncing share button replace the
        // empty view. Otherwise the empty view returns and the zero-result dialog is shown.
        if (displayedRoutes.size() > 0) {
            buildShareText(displayedRoutes);
            resultLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            shareButton.setVisibility(View.VISIBLE);
            Animation animBounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
            shareButton.startAnimation(animBounce);
        } else {
            resultLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.GONE);

            // Committing a dialog fragment after the activity has saved its state throws; any
            // failure in showing this dialog is ignored.
            try {
                MessageDialog dialog = MessageDialog.newInstance(
                        getString(R.string.directions_dialog_error_title),
                        getString(R.string.directions_dialog_error_zero_result));
                dialog.show(getSupportFragmentManager(), "fragment_message_dialog");
            } catch (Exception ex) {

            }
        }

        // The progress bar is hidden in both branches, ending the search started by
        // requestDirections.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Only legs[0] is read, and the request carries no waypoints.
     */
    private View createRouteView(LayoutInflater inflater, ViewGroup parent, DirectionsRoute route) {
        View routeView = inflater.inflate(R.layout.directions_route, parent, false);

        DirectionsLeg leg = route.legs[0];

        // Set time and duration
        TextView title = (TextView) routeView.findViewById(R.id.text_title);
        String format = "HH:mm";
        // The departure time falls back to the current time, and a missing arrival time copies the
        // departure time. Example: with neither time present at 14:05, the title reads "14:05 -
        // 14:05 (<duration>)".
        String departureTime = (new DateTime()).toString(format);
        if (leg.departureTime != null) {
            departureTime = leg.departureTime.toString(format);
        }
        String arrivalTime = departureTime;
        if (leg.arrivalTime != null) {
            arrivalTime = leg.arrivalTime.toString(format);
        }
        String titleText = String.format("%s - %s (%s)",
                departureTime, arrivalTime, leg.duration.toString());
        title.setText(titleText);

        // Add direction steps
        LinearLayout stepsLayout = (LinearLayout) routeView.findViewById(R.id.layout_steps_list);
        LinearLayout.LayoutParams stepLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        View endpointView;

        // Add start address
        endpointView = createEndpointView(inflater, stepsLayout, leg.startAddress);
        stepsLayout.addView(endpointView, stepLayoutParams);

        for (int i = 0; i < leg.steps.length; i++) {
            DirectionsStep step = leg.steps[i];
            View stepView = createStepView(inflater, stepsLayout, step);
            stepsLayout.addView(stepView, stepLayoutParams);
        }

        endpointView = createEndpointView(inflater, stepsLayout, leg.endAddress);
        stepsLayout.addView(endpointView, stepLayoutParams);

        // Set copyrights
        TextView copyrights = (TextView) routeView.findViewById(R.id.text_copyrights);
        copyrights.setText(route.copyrights);

        // Icon
        IconDrawable mapIcon = new IconDrawable(this, MaterialIcons.md_directions);
        mapIcon.colorRes(R.color.app_color_accent);
        mapIcon.sizeDp(28);

        // Map
        final ArrayList<RouteMapItem> routeElements = this.buildRouteElements(route);
        final ImageButton mapButton = (ImageButton) routeView.findViewById(R.id.text_map);
        mapButton.setImageDrawable(mapIcon);
        mapButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DirectionsActivity.this, DirectionsMapActivity.class);
                intent.putParcelableArrayListExtra("elements", routeElements);
                startActivity(intent);
            }
        });

        return routeView;
    }

    private View createStepView(LayoutInflater inflater, ViewGroup parent, DirectionsStep step) {
        // Each step row gets a purple stroked header drawable, a text line with the step's
        // description and a mode icon.
        View stepView = inflater.inflate(R.layout.directions_step, parent, false);

        // Step header background
        StepIconDrawable drawable = new StepIconDrawable(this);
        drawable.setColorRes(R.color.purple).setStrokeWidth(2.0f);
        ImageView header = (ImageView) stepView.findViewById(R.id.image_header);
        header.setImageDrawable(drawable);

        String text = null;
        IconDrawable icon = null;

        // Non-transit modes show the instruction with its duration; htmlInstructions is passed to
        // setText as a plain string.
        switch (step.travelMode) {
            case DRIVING: {
                text = String.format("%s (%s)", step.htmlInstructions, step.duration.toString());
                icon = new IconDrawable(this, IoniconsIcons.ion_android_car).colorRes(R.color.dark_blue_grey);
                break;
            }
            case WALKING: {
                text = String.format("%s (%s)",
                        step.htmlInstructions, step.duration.toString());
                icon = new IconDrawable(this, IoniconsIcons.ion_android_walk).colorRes(R.color.dark_blue_grey);
                break;
            }
            case BICYCLING: {
                text = String.format("%s (%s)",
                        step.htmlInstructions, step.duration.toString());
                icon = new IconDrawable(this, IoniconsIcons.ion_android_bicycle).colorRes(R.color.dark_blue_grey);
                break;
            }
            case TRANSIT: {
                text = describeTransit(step);
                // Vehicle types map to train, subway, bus or car icons, and ferry and cable types
                // also use the train icon. A type not listed leaves icon null, so the transit
                // image keeps what the layout gives it.
                switch (step.transitDetails.line.vehicle.type) {
                    case RAIL: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case METRO_RAIL: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_subway);
                        break;
                    }
                    case SUBWAY: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_subway);
                        break;
                    }
                    case TRAM: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case MONORAIL: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case HEAVY_RAIL: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case COMMUTER_TRAIN: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case HIGH_SPEED_TRAIN: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case BUS: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_bus);
                        break;
                    }
                    case INTERCITY_BUS: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_bus);
                        break;
                    }
                    case TROLLEYBUS: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_bus);
                        break;
                    }
                    case SHARE_TAXI: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_car);
                        break;
                    }
                    case FERRY: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case CABLE_CAR: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case GONDOLA_LIFT: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                    case FUNICULAR: {
                        icon = new IconDrawable(this, IoniconsIcons.ion_android_train);
                        break;
                    }
                }
                // Only a mapped vehicle icon gets tinted; a null icon is skipped here and again
                // below.
                if (icon != null) {
                    icon.colorRes(R.color.dark_blue_grey);
                }
                break;
            }
            case UNKNOWN: {
                text = String.format("%s (%s)",
                        step.htmlInstructions, step.duration.toString());
                icon = new IconDrawable(this, IoniconsIcons.ion_android_arrow_dropright_circle).colorRes(R.color.dark_blue_grey);
                break;
            }
        }

        // text stays null only when the travel mode matched none of the cases above.
        if (text != null) {
            TextView content = (TextView) stepView.findViewById(R.id.text_content);
            content.setText(text);
        }

        if (icon != null) {
            ImageView image = (ImageView) stepView.findViewById(R.id.image_transit);
            icon.sizeDp(24);
            image.setImageDrawable(icon);
        }

        // The step becomes tappable only when its line's short name matches exactly one route in
        // the local database. It then shows an exit icon, gets the selected background, and opens
        // that route at the departure stop.
        if (step.travelMode == TravelMode.TRANSIT &&
                step.transitDetails.line != null &&
                isSingleRouteStop(step.transitDetails.line.shortName)) {
            IconDrawable infoIcon = new IconDrawable(this, IoniconsIcons.ion_android_exit);
            infoIcon.colorRes(R.color.app_color_accent).sizeDp(24);
            ImageView info = (ImageView) stepView.findViewById(R.id.image_info);
            info.setImageDrawable(infoIcon);
            info.setVisibility(View.VISIBLE);

            View contentView = stepView.findViewById(R.id.layout_content);
            contentView.setBackgroundResource(R.drawable.listitem_selected);
            contentView.setOnClickListener(new StepClickListener(
                    step.transitDetails.line.shortName,
                    step.transitDetails.departureStop.name));
        }

        return stepView;
    }

    /**
     * Builds a start or end row: a purple 24 dp pin icon beside the given address string.
     */
    private View createEndpointView(LayoutInflater inflater, ViewGroup parent, String location) {
        View endpointView = inflater.inflate(R.layout.directions_end, parent, false);

        IconDrawable pinIcon = new IconDrawable(this, IoniconsIcons.ion_android_pin);
        pinIcon.colorRes(R.color.purple).sizeDp(24);
        ImageView markImage = (ImageView) endpointView.findViewById(R.id.image_transit);
        markImage.setImageDrawable(pinIcon);

        TextView content = (TextView) endpointView.findViewById(R.id.text_content);
        content.setText(location);

        return endpointView;
    }

    /**
     * The share text uses fixed Chinese labels whatever the device language; only the stop-count
     * unit follows the language. It is cleared first, so an empty list leaves shareText null.
     */
    private void buildShareText(List<DirectionsRoute> routes) {
        shareText = null;
        if (routes.size() == 0) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();

        // An empty or missing place name is replaced by the fixed label from orMyLocation in both
        // the header and each route.
        final String startAddress = orMyLocation(this.sourceFragment.getPlaceName());
        final String endAddress = orMyLocation(this.destinationFragment.getPlaceName());

        stringBuilder.append("====================\n");
        stringBuilder.append(getString(R.string.app_name));
        stringBuilder.append(" 路線規劃\n");
        stringBuilder.append("起點: ");
        stringBuilder.append(startAddress);
        stringBuilder.append("\n");
        stringBuilder.append("終點: ");
        stringBuilder.append(endAddress);
        stringBuilder.append("\n");
        stringBuilder.append("by Google Directions API\n");
        stringBuilder.append("====================\n");

        for (int j = 0; j < routes.size(); j++) {
            DirectionsRoute route = routes.get(j);
            DirectionsLeg leg = route.legs[0];
            // Unlike the card title, missing times stay empty here, giving a title such as " -
            // (<duration>)".
            String departureTime = "";
            String arrivalTime = "";
            if (leg.departureTime != null) {
                departureTime = leg.departureTime.toString("HH:mm");
            }
            if (leg.arrivalTime != null) {
                arrivalTime = leg.arrivalTime.toString("HH:mm");
            }
            String travelTime = leg.duration.toString();
            String titleText = String.format("%s - %s (%s)", departureTime, arrivalTime, travelTime);

            stringBuilder.append("\n====================\n");
            // Routes are numbered from 1 in the order they were displayed.
            stringBuilder.append("*** 方案 ");
            stringBuilder.append(j + 1);
            stringBuilder.append("\n");
            stringBuilder.append(titleText);
            stringBuilder.append("\n\n");
            stringBuilder.append(circledNumber(0));
            stringBuilder.append(" 起點: ");
            stringBuilder.append(startAddress);
            stringBuilder.append("\n");

            int stepNum = 1;
            for (int i = 0; i < leg.steps.length; i++) {
                DirectionsStep step = leg.steps[i];
                String stepText = null;
                switch (step.travelMode) {
                    case DRIVING: {
                        stepText = String.format(" %s (%s)", step.htmlInstructions, step.duration.toString());
                        break;
                    }
                    case WALKING: {
                        stepText = String.format(" %s (%s)",
                                step.htmlInstructions, step.duration.toString());
                        break;
                    }
                    case BICYCLING: {
                        stepText = String.format(" %s (%s)",
                                step.htmlInstructions, step.duration.toString());
                        break;
                    }
                    case TRANSIT: {
                        String stopString = (step.transitDetails.numStops > 0) ?
                                (" , " + step.transitDetails.numStops + (LanguageUtil.isChinese() ? " 站" : " stops")) : "";
                        // The second line, with the departure and arrival stops, begins with a
                        // full-width space as an indent.
                        stepText = String.format(" 搭乘 %s (%s%s)\n　 %s > %s",
                                step.transitDetails.line.shortName, step.duration.toString(), stopString,
                                step.transitDetails.departureStop.name, step.transitDetails.arrivalStop.name);
                        break;
                    }
                    case UNKNOWN: {
                        stepText = String.format("● %s (%s)",
                                step.htmlInstructions, step.duration.toString());
                        break;
                    }
                }
                if (stepText != null) {
                    stringBuilder.append(circledNumber(stepNum));
                    stringBuilder.append(stepText);
                    stringBuilder.append("\n");
                    stepNum++;
                }
            }

            // Add end address
            stringBuilder.append(circledNumber(stepNum));
            stringBuilder.append(" 終點: ");
            stringBuilder.append(endAddress);
            stringBuilder.append("\n");

            // End route text
            stringBuilder.append("====================\n");
        }
        shareText = stringBuilder.toString();
    }

    /**
     * Turns one route into the list the map screen draws. Example: two steps give start marker,
     * step-1 line, intermediate marker, step-2 line and end marker, five items in all; a leg with
     * no steps gives an empty list.
     */
    private ArrayList<RouteMapItem> buildRouteElements(DirectionsRoute route) {
        ArrayList<RouteMapItem> items = new ArrayList<>();
        DirectionsLeg leg = route.legs[0];
        for (int i = 0; i < leg.steps.length; i++) {
            DirectionsStep step = leg.steps[i];
            // The start marker sits at the first step's start location. It is created with 0 as
            // the second argument and longitude before latitude.
            if (i == 0) {
                RouteMapItem startItem = new RouteMapItem(
                        (LanguageUtil.isChinese() ? "起點：" : "Depa:") + orMyLocation(this.sourceFragment.getPlaceName()), 0,
                        step.startLocation.lng, step.startLocation.lat);
                items.add(startItem);
            }

            int colorRes;
            // By default each line is labelled with its instruction and duration; transit steps
            // replace this with the line name and arrival stop.
            String description = String.format("%s (%s)",
                    step.htmlInstructions, step.duration.toString());

            switch (step.travelMode) {
                case DRIVING: {
                    colorRes = R.color.dark_gray;
                    break;
                }
                case WALKING: {
                    colorRes = R.color.green;
                    break;
                }
                case BICYCLING: {
                    colorRes = R.color.brown;
                    break;
                }
                case TRANSIT: {
                    colorRes = R.color.light_blue;
                    description = String.format((LanguageUtil.isChinese() ? "搭乘 %s \n往 %s" : "Take %s \nto %s"),
                            step.transitDetails.line.shortName,
                            step.transitDetails.arrivalStop.name);
                    break;
                }
                case UNKNOWN: {
                    colorRes = R.color.dark_gray;
                    break;
                }
                // Any travel mode not listed above is drawn in light grey.
                default: {
                    colorRes = R.color.light_gray;
                    break;
                }
            }

            // Each step is drawn from its encoded polyline in the colour resolved for its mode.
            RouteMapItem mapItem = new RouteMapItem(description,
                    this.resolveColor(colorRes),
                    step.polyline.getEncodedPath());

            items.add(mapItem);

            // The last step ends in the destination marker, created with 1 as the second argument;
            // every other step ends in an unlabelled marker, created with 2, so each change point
            // shows on the map.
            if (i == leg.steps.length - 1) {
                RouteMapItem endItem = new RouteMapItem(
                        (LanguageUtil.isChinese() ? "終點：" : "Dest:") + orMyLocation(this.destinationFragment.getPlaceName()), 1,
                        step.endLocation.lng, step.endLocation.lat);
                items.add(endItem);
            } else {
                RouteMapItem mapStepItem = new RouteMapItem("", 2,
                        step.endLocation.lng, step.endLocation.lat);
                items.add(mapStepItem);
            }
        }
        return items;
    }

    /**
     * Returns the marker for index num, or a full-width space for a negative index or one of 20 or
     * above.
     */
    private String circledNumber(int num) {
        if (num >= 0 && num < this.circledNumbers.length) {
            return this.circledNumbers[num];
        } else {
            return "　"; // \u3000
        }
    }

    /**
     * Null or empty names become a fixed Chinese label; any other name is returned unchanged.
     */
    private String orMyLocation(String location) {
        return (location == null || location.length() == 0) ? "我的位置" : location;
    }

    /**
     * A messageId of zero or below selects the generic geocoding message. A non-null failed
     * address is appended on a new line in parentheses, for example "<message>" followed by "(Main
     * Station)".
     */
    private void showGeocodingError(int messageId, String failedAddress) {
        String errorMessage = getString((messageId <= 0) ?
                R.string.directions_dialog_geocoding_error_message : messageId);
        if (failedAddress != null) {
            errorMessage = String.format("%s\n(%s)", errorMessage, failedAddress);
        }

        try {
            MessageDialog dialog = MessageDialog.newInstance(
                    getString(R.string.directions_dialog_geocoding_title),
                    errorMessage);
            dialog.show(getSupportFragmentManager(), "fragment_message_dialog");
        } catch (Exception ex) {

        }
    }

    /**
     * Called on the UI thread from GeocodeTask.deliverResult with the resolved origin and
     * destination; task identifies the search that this request answers.
     */
    private void requestDirections(final DirectionsActivity.GeocodeTask task, String origin, String destination) {
        DirectionsApiRequest request = DirectionsApi.getDirections(geoApiContext, origin, destination);
        // Transit only, limited to the enabled modes, biased to region "tw", in the device's
        // language, departing at the calendar's date and time, with alternative routes allowed.
        request.mode(TravelMode.TRANSIT)
                .transitMode(this.getTransitModes())
                .region("tw")
                .language((LanguageUtil.isChinese() ? "zh-TW" : "en-US"))
                .departureTime(new DateTime(calendar.getTime()))
                .alternatives(true);

        TransitRoutingPreference routingPreference = getRoutingPreference();
        if (routingPreference != null) {
            request.transitRoutingPreference(routingPreference);
        }

        // A one-element array serves as a mutable holder that the anonymous callback can write.
        final DirectionsResult[] result = new DirectionsResult[1];

        // In this client library, setCallback sends the request asynchronously and calls back on
        // another thread, so both handlers post their work to the UI thread.
        request.setCallback(new PendingResult.Callback<DirectionsResult>() {
            @Override
            public void onResult(DirectionsResult directionsResult) {
                result[0] = directionsResult;
                this.handleResult(result[0]);
            }

            public void handleResult(final DirectionsResult r0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A response for any task other than the current routeTask is dropped, so
                        // a slow answer to an earlier search cannot replace a newer one.
                        if (task != DirectionsActivity.this.routeTask) {
                            return;
                        }
                        showRoutes(r0.routes);
                        invalidateOptionsMenu();
                    }
                });

            }

            @Override
            public void onFailure(final Throwable throwable) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task != DirectionsActivity.this.routeTask) {
                            return;
                        }

                        // Each known error type selects its own message, and any other throwable
                        // keeps the unknown-error message. Both quota errors instead offer to open
                        // the Maps app.
                        boolean openInMaps = false;
                        int errorMessageId = R.string.directions_dialog_error_unkown_error;
                        if (throwable instanceof IOException) {
                            errorMessageId = R.string.directions_dialog_error_network_error;
                        } else if (throwable instanceof InvalidRequestException) {
                            errorMessageId = R.string.directions_dialog_error_invalid_request;
                        } else if (throwable instanceof MaxElementsExceededException) {
                            errorMessageId = R.string.directions_dialog_error_max_waypoints_exceed;
                        } else if (throwable instanceof NotFoundException) {
                            errorMessageId = R.string.directions_dialog_error_not_found;
                        } else if (throwable instanceof OverDailyLimitException) {
                            errorMessageId = R.string.directions_dialog_error_over_query_limit;
                            openInMaps = true;
                        } else if (throwable instanceof OverQueryLimitException) {
                            errorMessageId = R.string.directions_dialog_error_over_query_limit;
                            openInMaps = true;
                        } else if (throwable instanceof RequestDeniedException) {
                            errorMessageId = R.string.directions_dialog_error_request_denied;
                        } else if (throwable instanceof ZeroResultsException) {
                            errorMessageId = R.string.directions_dialog_error_zero_result;
                        }

                        try {
                            if (!openInMaps) {
                                MessageDialog dialog = MessageDialog.newInstance(
                                        getString(R.string.directions_dialog_error_title),
                                        getString(errorMessageId));
                                dialog.show(getSupportFragmentManager(), "fragment_message_dialog");
                            } else {
                                DialogFragment newFragment = OpenMapsDialog.newInstance();
                                AppUtils.showDialog(newFragment, getSupportFragmentManager(), "fragment_openmap_dialog");
                            }
                        } catch (Exception ex) {

                        }
                        // The progress bar is hidden even when showing the dialog failed.
                        progressBar.setVisibility(View.GONE);
                    }
                });
            }
        });

        // These steps run right after the request is sent. Callback work is posted to this same UI
        // thread and cannot run before this method returns, so the old cards are always cleared
        // before new ones are added. The places are saved here for the next visit.
        SharedPreferences sharedPreferences = getSharedPreferences("directions", MODE_PRIVATE);
        this.sourceFragment.savePlace(sharedPreferences);
        this.destinationFragment.savePlace(sharedPreferences);
        resultLayout.removeAllViews();
        progressBar.setVisibility(View.VISIBLE);
        shareButton.setVisibility(View.GONE);
    }

    /**
     * Date picker for the departure date. It writes the chosen day into the shared calendar and
     * relabels the date button, keeping the time of day already set.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        private Calendar calendar;
        private TextView dateView;

        /**
         * The fields are set directly rather than through arguments, so they are null after the
         * system recreates the fragment; onDateSet then fetches them from the activity.
         */
        public static DirectionsActivity.DatePickerFragment newInstance(Calendar calendar, TextView dateView) {
            DirectionsActivity.DatePickerFragment fragment = new DirectionsActivity.DatePickerFragment();
            fragment.calendar = calendar;
            fragment.dateView = dateView;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The picker always opens on today's date rather than the date already chosen, and
            // only days from now up to six months ahead can be picked.
            Calendar minDateCal = Calendar.getInstance();
            Calendar maxDateCal = Calendar.getInstance();
            maxDateCal.add(Calendar.MONTH, 6);
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            datePickerDialog.getDatePicker().setMinDate(minDateCal.getTimeInMillis());
            datePickerDialog.getDatePicker().setMaxDate(maxDateCal.getTimeInMillis());
            // Replacing the negative button lets a cancellation be logged; the date stays
            // unchanged.
            datePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    logDateSelection("cancel");
                }
            });
            return datePickerDialog;
        }

        private void logDateSelection(String dateSelection) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("date", dateSelection);
            Analytics.trackEvent("route_planning_date", true,
                    Analytics.getSpaceId(R.string.space_id_route_planning), eventMap);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            logDateSelection("save");
            // Falls back to the activity's calendar and button when the fragment was recreated
            // without them.
            if (calendar == null) {
                DirectionsActivity activity = (DirectionsActivity) getActivity();
                calendar = activity.calendar;
                dateView = activity.dateButton;
            }
            // Only year, month and day change; the hour and minute already in the calendar are
            // kept.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            dateView.setText(dateFormat.format(calendar.getTime()));
        }
    }

    /**
     * Time picker for the departure time, mirroring DatePickerFragment: it writes hour and minute
     * into the shared calendar and relabels the time button.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

        private Calendar calendar;
        private TextView timeView;

        public static TimePickerFragment newInstance(Calendar calendar, TextView timeView) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.calendar = calendar;
            fragment.timeView = timeView;
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar c = Calendar.getInstance();
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);

            // A 24-hour picker that opens at the current time rather than the time already chosen.
            TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), this, hour, minute, true);
            timePickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    logTimeSelection("cancel");
                }
            });
            return timePickerDialog;
        }

        private void logTimeSelection(String timeSelection) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("time", timeSelection);
            Analytics.trackEvent("route_planning_time", true,
                    Analytics.getSpaceId(R.string.space_id_route_planning), eventMap);
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            logTimeSelection("save");
            // Same recreation fallback as in DatePickerFragment.
            if (calendar == null) {
                DirectionsActivity activity = (DirectionsActivity) getActivity();
                calendar = activity.calendar;
                timeView = activity.timeButton;
            }
            // Only hour and minute change; the date and the seconds already in the calendar are
            // kept.
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minute);
            timeView.setText(timeFormat.format(calendar.getTime()));
        }
    }

    /**
     * Options dialog for transport modes and routing choice, editing the hosting activity's fields
     * in place.
     */
    public static class OptionsDialog extends DialogFragment {

        public static OptionsDialog newInstance() {
            return new OptionsDialog();
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final DirectionsActivity activity = (DirectionsActivity) getActivity();
            LayoutInflater inflater = LayoutInflater.from(activity);
            View dialogView = inflater.inflate(R.layout.dialog_directions_options, null);

            CheckBox busCheckbox = (CheckBox) dialogView.findViewById(R.id.checkbox_bus);
            // Each checkbox writes its field as soon as it is tapped. OK only logs an event and
            // there is no cancel button, so every change takes effect immediately and is persisted
            // in onPause.
            busCheckbox.setChecked(activity.busEnabled);
            busCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.busEnabled = isChecked;
                }
            });

            CheckBox metroCheckbox = (CheckBox) dialogView.findViewById(R.id.checkbox_metro);
            metroCheckbox.setChecked(activity.metroEnabled);
            metroCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.metroEnabled = isChecked;
                }
            });

            CheckBox trainCheckbox = (CheckBox) dialogView.findViewById(R.id.checkbox_train);
            trainCheckbox.setChecked(activity.trainEnabled);
            trainCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    activity.trainEnabled = isChecked;
                }
            });

            RadioGroup radioGroup = (RadioGroup) dialogView.findViewById(R.id.radio_routes);
            // A routeType other than 0, 1 or 2 leaves no radio button checked.
            if (activity.routeType == 0) {
                radioGroup.check(R.id.radio_best);
            } else if (activity.routeType == 1) {
                radioGroup.check(R.id.radio_fewer_transfer);
            } else if (activity.routeType == 2) {
                radioGroup.check(R.id.radio_less_walking);
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // An unrecognised checkedId leaves routeType unchanged.
                    if (checkedId == R.id.radio_best) {
                        activity.routeType = 0;
                    } else if (checkedId == R.id.radio_fewer_transfer) {
                        activity.routeType = 1;
                    } else if (checkedId == R.id.radio_less_walking) {
                        activity.routeType = 2;
                    }
                }
            });

            return new AlertDialog.Builder(activity)
                    .setTitle(R.string.directions_dialog_options_title)
                    .setView(dialogView)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            savePreference("save");
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
        }

        /**
         * Despite its name, this only logs an analytics event; the values were already stored in
         * the activity by the listeners.
         */
        private void savePreference(String textSelection) {
            HashMap<String, String> eventMap = new HashMap<>();
            eventMap.put("preference", textSelection);
            Analytics.trackEvent("route_planning_preference", true,
                    Analytics.getSpaceId(R.string.space_id_route_planning), eventMap);
        }
    }

    /**
     * Offered after a quota error from the Directions API; Yes dismisses the dialog and calls
     * openInMapsApp on the hosting activity, and No only dismisses it.
     */
    public static class OpenMapsDialog extends DialogFragment {

        public static OpenMapsDialog newInstance() {
            return new OpenMapsDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getContext())
                    .setTitle(R.string.directions_dialog_openmap_title)
                    .setMessage(R.string.directions_dialog_openmap_message)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            ((DirectionsActivity) getActivity()).openInMapsApp();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create();
        }
    }
}
