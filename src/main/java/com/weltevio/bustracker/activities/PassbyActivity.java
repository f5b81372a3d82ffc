/*
 * Lists the bus stops passing a place whose name and coordinates come from the launching intent,
 * each with a live estimate. A single load starts in onCreate. It uses the online search for
 * Chinese and the local route database otherwise, turns the stops into estimates, and then shows
 * them in a StopListView or an empty view. The menu sorts the list or, through
 * AddAllDialogFragment, offers to add every listed stop to a favorites group named after the
 * place.
 */
package com.weltevio.bustracker.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseToolbarActivity;
import com.weltevio.bustracker.data.Stop;
import com.weltevio.bustracker.data.StopEstimate;
import com.weltevio.bustracker.data.StopSearch;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.FavoritesStore;
import com.weltevio.bustracker.util.LanguageUtil;
import com.weltevio.bustracker.util.RouteDatabase;
import com.weltevio.bustracker.util.RouteFetcher;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.ListStyle;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PassbyActivity extends BaseToolbarActivity {

    private double lon;
    private double lat;
    private String stopName;
    private FrameLayout container;
    private EmptyView emptyView;
    private ProgressBar progressBar;
    private List<StopEstimate> stops;
    private StopListView stopsView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AppTheme(this);

        Intent intent = getIntent();
        stopName = intent.getStringExtra("name");
        // Both coordinates fall back to -1 when the extra is missing.
        lon = intent.getDoubleExtra("lon", -1);
        lat = intent.getDoubleExtra("lat", -1);

        setContentView(R.layout.activity_passby);
        setToolbarTitleText(stopName);

        container = (FrameLayout) findViewById(R.id.frame_layout);

        emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyView.setContent(
                    EmptyView.Icon.Compass,
                    R.string.passby_emtpy_title,
                    R.string.passby_emtpy_summary);
        }

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        setLoadOptions(true, true, false, false);

        // Loads once on creation; onResume only reports the view.
        startLoading();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackView(
                "passby_buses_view",
                true,
                Analytics.spaceId(R.string.space_id_pass_by),
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.passby, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_passby_sort: {
                trackEvent("passby_buses_sort", null, null);
                if (stopsView != null) {
                    stopsView.sort();
                }
            } break;
            case R.id.menu_passby_addall: {
                AddAllDialogFragment dialog = AddAllDialogFragment.newInstance(stopName);
                AppUtils.showDialog(dialog, getSupportFragmentManager(), "fragment_dialog_addall");
            } break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only dialog actions are reported, with the value under the key "action".
     */
    @Override
    protected void trackAction(String action, String value) {
        if ("dialog_action".equals(action)) {
            trackEvent("passby_buses_action", "action", value);
        }
    }

    private void trackEvent(String category, String key, String value) {
        // A category is required. A data map is sent only when a key is given, so a null key sends
        // the bare event.
        if (TextUtils.isEmpty(category)) {
            return;
        }

        HashMap<String, String> data = null;
        if (!TextUtils.isEmpty(key)) {
            data = new HashMap<>();
            data.put(key, value);
        }

        Analytics.trackEvent(
                category,
                true,
                Analytics.spaceId(R.string.space_id_pass_by),
                data);
    }

    /**
     * Does nothing before a load has produced estimates. Otherwise it stores every listed stop
     * under the given group name in one addAll call and shows a toast.
     */
    private void addAllToGroup(String group) {
        if (stops != null) {
            FavoritesStore store = new FavoritesStore(PassbyActivity.this);
            List<Stop> favorites = new ArrayList<>();
            for (StopEstimate estimate : stops) {
                favorites.add(estimate.getStop());
            }
            store.addAll(group, favorites);
            AppUtils.showToast(this, R.string.favorites_toast_added);
        }
    }

    @Override
    protected void onLoadStarted() {
        // Shows progress and hides any empty state left from an earlier load.
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    @Override
    protected void onLoadInBackground() {
        List<Stop> temp;
        if (LanguageUtil.isChinese()) {
            temp = loadStopsOnline();
        } else {
            temp = loadStopsOffline();
        }
        // stops keeps its previous value when no list was produced or no estimator exists.
        if (estimator != null && temp != null) {
            stops = estimator.createEstimates(temp);
        }
    }

    @Override
    protected void onLoadFinished() {
        try {
            progressBar.setVisibility(View.GONE);
            container.removeAllViews();

            // An empty result replaces the list with the empty view.
            if (stops.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
                container.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.GONE);
                container.setVisibility(View.VISIBLE);

                // A new list view for each load, replacing the one removed above.
                stopsView = new StopListView(this);
                stopsView.bind(
                        0,
                        ListStyle.Style.Passby,
                        stops);
                container.addView(
                        stopsView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    private List<Stop> loadStopsOffline() {
        // Searches the local database within a radius derived from the coordinates. The database
        // is closed even if the query throws.
        RouteDatabase database = RouteDatabase.getInstance();
        SQLiteDatabase db = database.open(this);
        double searchRadius = database.getSearchRadius(lon, lat);
        StopSearch search = new StopSearch();
        search.stopName = stopName;
        search.lon = lon;
        search.lat = lat;

        try {
            return database.queryStops(db, search, searchRadius);
        } finally {
            db.close();
        }
    }

    // Retries once a second until a result arrives or loading is no longer active
    private List<Stop> loadStopsOnline() {
        List<Stop> list = null;
        RouteFetcher fetcher = new RouteFetcher();

        while (list == null && isActive()) {
            try {
                List<StopSearch> search = fetcher.searchStops(stopName, lon, lat);
                // Only the first search result's stops are used. An empty search gives an empty
                // list, which ends the loop and leads to the empty view; only an exception causes
                // another try.
                if (search.size() > 0) {
                    list = search.get(0).stops;
                } else {
                    list = new ArrayList<>();
                }
            } catch (Exception e) {
                // Waits one second before retrying; an interrupt just ends the wait early.
                try { Thread.sleep(1000); } catch (InterruptedException ex) { }
            }
        }
        // Null when loading stopped before any attempt succeeded.
        return list;
    }

    /**
     * Asks whether to add every listed stop to the group named in its arguments, which it keeps so
     * the name survives recreation.
     */
    public static class AddAllDialogFragment extends DialogFragment {

        public static AddAllDialogFragment newInstance(String group) {
            AddAllDialogFragment fragment = new AddAllDialogFragment();
            Bundle args = new Bundle();
            args.putString("groupName", group);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            Bundle args = getArguments();
            final String group = args.getString("groupName");

            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(group)
                    .setMessage(R.string.estimation_dialog_add_all_message)
                    .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes records the choice, then adds the stops through the hosting
                            // activity, which must be a PassbyActivity for the cast to hold.
                            trackChoice("yes");
                            PassbyActivity activity =
                                    (PassbyActivity) getActivity();
                            activity.addAllToGroup(group);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            trackChoice("no");
                            dialog.dismiss();
                        }
                    });
            return builder.create();
        }

        /**
         * Each answer is sent under the key "add_all" with the value "yes" or "no".
         */
        private void trackChoice(String choice) {
            HashMap<String, String> data =
                    new HashMap<>();
            data.put("add_all", choice);
            Analytics.trackEvent(
                    "passby_buses_add",
                    true,
                    Analytics.spaceId(R.string.space_id_pass_by),
                    data);
        }
    }
}
