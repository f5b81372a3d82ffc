/*
 * Screen that downloads a list of travel regions in the background and shows one pager page and
 * one tab per region, each page built by TripRegionFragment. Every resume logs a view and starts a
 * TripLoadTask unless one is already running. When the task finishes, it stores the regions in
 * routes, reveals the hidden pager and tabs, and relinks them. Tab selections are turned into
 * fixed region codes for analytics, and route actions raised by the region pages come back through
 * the listener methods, which open RouteActivity or a view intent.
 */
package com.weltevio.bustracker.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.i;
import android.support.v4.app.n;
import android.support.v4.app.s;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.responses.TripResponse;
import com.weltevio.bustracker.settings.AppTheme;
import com.weltevio.bustracker.settings.LanguageUtil;
import com.weltevio.bustracker.fragments.TripRegionFragment;
import app.model.TripRegion;
import com.weltevio.bustracker.models.TripRoute;
import com.weltevio.bustracker.utils.Analytics;
import com.weltevio.bustracker.utils.AppUtils;
import com.weltevio.bustracker.utils.TripApi;

import java.util.HashMap;
import java.util.List;

/**
 * Shows Taiwan travel data.
 */
public class TripActivity extends BaseActivity implements TripRegionFragment.TripRegionListener {
    private TripPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * Read once from AppTheme at creation; it picks the language passed to the trip fetch.
     */
    private boolean isOverseas;

    private ProgressBar progressBar;
    /**
     * Non-null only while a load is running; loadTripData checks it so a second task is not
     * started, and onPostExecute clears it.
     */
    private TripLoadTask loadTask;

    /**
     * Stays null until the first successful load; the adapter treats null as zero pages with empty
     * titles.
     */
    private List<TripRegion> routes;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_trip);

        setTitleResource(R.string.trip_title);

        AppTheme theme = new AppTheme(this);
        isOverseas = theme.isOverseas();

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(theme.getThemeColor());
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tabs and pager stay hidden and the progress bar stays visible until onPostExecute has
        // data to show.
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new TripPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);

        // If a tab is selected, add analytics.
        setupTabSelection();

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        View separator = findViewById(R.id.separator);
        if (separator != null) {
            separator.setBackgroundColor(theme.getThemeColor());
        }
    }

    /**
     * Maps a tab title in either its localized or English form to one analytics code, so "West"
     * and "Central" both give "CENTRAL". Names that match no case are returned unchanged, and a
     * null name would throw inside the switch.
     */
    private String toRegionCode(String regionName) {
        switch (regionName) {
            case "\u4e2d\u90e8":
            case "Central":
            case "West":
                return "CENTRAL";
            case "\u5357\u90e8":
            case "South":
                return "SOUTHERN";
            case "\u6771\u90e8":
            case "East":
                return "EASTERN";
            case "\u5317\u90e8":
            case "North":
                return "NORTHERN";
            case "\u96e2\u5cf6":
            case "Island":
                return "OFF_ISLAND";
            default:
                return regionName;
        }
    }

    private void setupTabSelection() {
        tabLayout.a(new TabLayout.b_2() {
            @Override
            public void a(TabLayout.e tab) {
                String tabName = tab.d().toString();
                String region = toRegionCode(tabName);
                HashMap<String, String> params = new HashMap<>();
                params.put("region", region);

                // The region is sent under the key "region", so the same region gives the same
                // value whichever language its tab is shown in.
                Analytics.trackEvent("taiwan_travel_region", true, Analytics.getSpaceId(R.string.space_id_taiwan_travel), params);
            }

            @Override
            public void b(TabLayout.e tab) {
            }

            @Override
            public void c(TabLayout.e tab) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackView("taiwan_travel_view", true, Analytics.getSpaceId(R.string.space_id_taiwan_travel), null);

        // Runs on every resume, and loadTask is cleared after each finished load, so coming back
        // to the screen fetches the data again.
        loadTripData();
    }

    @Override
    public void openRouteDetail(TripRoute route) {
        Intent intent = new Intent(TripActivity.this, RouteActivity.class);
        // RouteActivity receives the "outside" flag set to true plus the route's key and name as
        // extras.
        intent.putExtra("outside", true);
        intent.putExtra("routeKey", route.key);
        intent.putExtra("routeName", route.name);
        startActivity(intent);
    }

    @Override
    public void openPrimaryUrl(TripRoute route) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route.primaryUrl));
        startActivity(intent);
    }

    @Override
    public void openSecondaryUrl(TripRoute route) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route.secondaryUrl));
        startActivity(intent);
    }

    @Override
    public void openTertiaryUrl(TripRoute route) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(route.tertiaryUrl));
        startActivity(intent);
    }

    /**
     * The synchronized method and the null check together allow at most one running TripLoadTask;
     * isAlive stops a task from starting once the activity is going away.
     */
    private synchronized void loadTripData() {
        if (loadTask == null && isAlive()) {
            loadTask = new TripLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Page count and titles both follow routes, and each page is built fresh from the region at
     * the same index.
     */
    private class TripPagerAdapter extends s {
        public TripPagerAdapter(n fm) {
            super(fm);
        }

        @Override
        public i a(int position) {
            return TripRegionFragment.newInstance(routes.get(position));
        }

        @Override
        public int b() {
            return (routes == null) ? 0 : routes.size();
        }

        @Override
        public CharSequence b(int position) {
            // These region names become the tab labels after setupWithViewPager, and toRegionCode
            // later maps them for analytics.
            return (routes == null) ? "" : routes.get(position).name;
        }

        @Override
        public int a(Object object) {
            // Position none: pages are recreated whenever the data changes.
            return -2;
        }
    }

    /**
     * Fetches on a background thread and applies the result to the views in onPostExecute.
     */
    private class TripLoadTask extends AsyncTask<Void, Void, Void> {
        private TripResponse tripResponse = null;
        private boolean loaded = false;

        @Override
        protected Void doInBackground(Void... params) {
            // After any exception, the fetch is retried at once with a fresh TripResponse. This
            // continues until one call completes or the activity is no longer alive, in which case
            // loaded stays false and no views change.
            while (!loaded && isAlive()) {
                try {
                    tripResponse = new TripResponse();
                    TripApi.fetchTrips(tripResponse, LanguageUtil.getLanguage(isOverseas));

                    loaded = true;
                } catch (Exception e) {
                    // No-op
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAlive()) {
                return;
            }

            try {
                // Cleared before any view work, so a later resume can start a new load even if
                // updating the views throws.
                loadTask = null;

                if (loaded) {
                    progressBar.setVisibility(View.GONE);

                    viewPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    // routes is assigned before pagerAdapter.c() and before the tabs are linked,
                    // so both read the new region list.
                    routes = tripResponse.regions;
                    pagerAdapter.c();
                    tabLayout.setupWithViewPager(viewPager);

                    AppUtils.log("Taiwan trip data downloaded.");
                }
            } catch (Exception e) {
                // No-op
            }
        }
    }
}
