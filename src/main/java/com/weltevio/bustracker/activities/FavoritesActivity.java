/*
 * Shows the user's favorite stops as one swipeable page per stored group, with each page a list of
 * live estimates. On every resume, refreshGroups compares the stored groups with the shown tabs
 * and starts a load when they differ. The load fills loadedGroups with GroupTab objects.
 * onLoadFinished then gives each tab a list view, swaps the tabs into groups and rebinds the pager
 * and tab strip. Each estimate is observed; when a route's tracker reports that its stops changed,
 * a LoadGroupsTask fetches that route and matches stored stops whose ids are gone to new ids by
 * stop name. The open page index is kept in preferences across pauses.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseToolbarActivity;
import com.weltevio.bustracker.data.Route;
import com.weltevio.bustracker.data.Stop;
import com.weltevio.bustracker.data.StopEstimate;
import com.weltevio.bustracker.data.Subroute;
import com.weltevio.bustracker.dialogs.DataListener;
import com.weltevio.bustracker.dialogs.RemoveGroupDialog;
import com.weltevio.bustracker.dialogs.RenameGroupDialog;
import com.weltevio.bustracker.dialogs.ReorderGroupsDialog;
import com.weltevio.bustracker.dialogs.ReorderStopsDialog;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.tracking.StopEvent;
import com.weltevio.bustracker.tracking.StopTracker;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.FavoritesStore;
import app.transit.favorites.FavoriteGroup;
import com.weltevio.bustracker.util.FavoritesStore.FavoriteStop;
import com.weltevio.bustracker.util.RouteFetcher;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.ListStyle;
import com.weltevio.bustracker.widgets.StopListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FavoritesActivity extends BaseToolbarActivity implements DataListener {

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Tabs built by the load in progress; the pager and menu see them only after onLoadFinished
     * assigns them to groups.
     */
    private List<GroupTab> loadedGroups;
    /**
     * Tabs currently shown and read directly by GroupPagerAdapter. Null until the first load
     * finishes, which makes refreshGroups start a full load and makes onLoadFinished restore the
     * saved page.
     */
    private List<GroupTab> groups;
    private ProgressBar progressBar;
    private EmptyView emptyView;
    /**
     * Holds one route-reload task per route id. Entries are only ever added, so within one
     * activity instance each route is fetched at most once however many change events arrive.
     */
    private SparseArray<LoadGroupsTask> loaders;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorites);
        setToolbarTitle(R.string.favorites_title);

        AppTheme theme = new AppTheme(this);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setBackgroundColor(theme.getBackgroundColor());
        tabLayout.setVisibility(View.GONE);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new GroupPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        // Progress starts visible because the first onResume finds groups null and starts a load.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        if (emptyView != null) {
            emptyView.setVisibility(View.GONE);
            emptyView.setContent(
                    EmptyView.Icon.Heart,
                    R.string.favorites_emtpy_title,
                    R.string.favorites_empty_summary);
        }

        loaders = new SparseArray<>();

        View separator = findViewById(R.id.separator);
        if (separator != null) {
            separator.setBackgroundColor(theme.getBackgroundColor());
        }

        setLoadOptions(true, false, true, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.trackView(
                "my_stops_view",
                true,
                Analytics.spaceId(R.string.space_id_my_stops),
                null);

        // Runs on every resume, so group edits made on other screens are picked up when the user
        // returns.
        refreshGroups();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (viewPager != null) {
            // Stored so that the next fresh instance reopens this tab through loadSavedPage.
            savePage(viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.favoites, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void trackAction(String action, String value) {
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(value)) {
            return;
        }

        // Only dialog actions are reported, with the value stored under the key "action"; an empty
        // action or value sends nothing.
        if ("dialog_action".equals(action)) {
            HashMap<String, String> data = new HashMap<>();
            data.put("action", value);
            Analytics.trackEvent(
                    "my_stops_action",
                    true,
                    Analytics.spaceId(R.string.space_id_my_stops),
                    data);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every option acts on the group of the current page, so the options do nothing until at
        // least one group is shown.
        if (groups != null && groups.size() > 0) {
            GroupTab tab = groups.get(viewPager.getCurrentItem());
            FavoriteGroup group = tab.group;
            if (id == R.id.menu_favorites_group_reorder) {
                trackOption("options", "rearrange_groupings");
                showReorderGroupsDialog();
            } else if (id == R.id.menu_favorites_group_rename) {
                trackOption("options", "rename");
                showRenameDialog(group);
            } else if (id == R.id.menu_favorites_group_remove) {
                trackOption("options", "delete");
                showRemoveDialog(group);
            } else if (id == R.id.menu_favorites_reorder) {
                trackOption("options", "rearrange_stops");
                showReorderStopsDialog(group);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    private void trackOption(String action, String value) {
        // When action is empty the event is sent with no data map.
        HashMap<String,String> data = null;
        if (!TextUtils.isEmpty(action)) {
            data = new HashMap<>();
            data.put(action, value);
        }

        Analytics.trackEvent(
                "my_stops_options",
                true,
                Analytics.spaceId(R.string.space_id_my_stops),
                data);
    }

    // Reloads only when the stored groups no longer match what is shown
    private void refreshGroups() {
        if (groups == null) {
            startLoading();
        } else {
            FavoritesStore store = new FavoritesStore(this);
            List<FavoriteGroup> loadedGroups = store.getGroups();
            // Compares the group count first, then the stop count of each group with the estimate
            // count of the tab at the same index. For example, adding a stop to the second group
            // gives 4 against 3 and reloads. Only counts are compared, so a change that keeps
            // every count equal needs onDataChanged("refresh").
            if (loadedGroups.size() == this.groups.size()) {
                for (int i = 0; i < loadedGroups.size(); i++) {
                    FavoriteGroup loadedGroup = loadedGroups.get(i);
                    GroupTab loadedTab = this.groups.get(i);
                    if (loadedGroup.stops.size() != loadedTab.estimates.size()) {
                        startLoading();
                        return;
                    }
                }
            } else {
                startLoading();
            }
        }
    }

    private int loadSavedPage() {
        SharedPreferences prefs =
                getSharedPreferences("favorites", Context.MODE_PRIVATE);
        // Returns 0 when no index has been saved yet.
        return prefs.getInt("favorites_page_index", 0);
    }

    private void savePage(int index) {
        SharedPreferences prefs =
                getSharedPreferences("favorites", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("favorites_page_index", index).apply();
    }

    @Override
    public void onDataChanged(Object source) {
        // The source "refresh" always reloads; any other source reloads only when refreshGroups
        // finds differing counts.
        if ("refresh".equals(source)) {
            startLoading();
        } else {
            refreshGroups();
        }
    }

    @Override
    protected void onLoadStarted() {
        // A new list for each load, so tabs from an earlier load are never mixed into the new set.
        loadedGroups = new ArrayList<>();
    }

    @Override
    protected void onLoadInBackground() {
        // For each stored group, builds a Stop from each favorite, with zero and 0.0 for the
        // remaining numeric arguments. It wraps the Stop in an estimate from the base class's
        // estimator and has stopObserver observe it.
        FavoritesStore store = new FavoritesStore(this);
        List<FavoriteGroup> groups = store.getGroups();

        try {
            for (FavoriteGroup group : groups) {
                List<StopEstimate> estimates = new ArrayList<>();
                List<FavoriteStop> stops = group.stops;
                store.attach(this);
                for (FavoriteStop stop : stops) {
                    Stop temp = Stop.create(
                            stop.city,
                            stop.routeId,
                            stop.routeName,
                            stop.subrouteId,
                            stop.direction,
                            stop.stopId,
                            stop.stopName,
                            0,
                            0.0,
                            0.0);
                    StopEstimate estimate = estimator.createEstimate(temp);
                    estimate.addObserver(stopObserver);
                    estimates.add(estimate);
                    // Flagged stops are not tracked here; LoadGroupsTask tracks them once the
                    // fetched route lacks their id and no name matches.
                    if (!stop.needsSync) {
                        StopTracker tracker = estimator.getTracker(stop.routeId);
                        if (tracker != null) {
                            tracker.track(stop.stopId);
                        }
                    }
                }

                GroupTab tab = new GroupTab();
                tab.title = group.name;
                tab.group = group;
                tab.estimates = estimates;
                loadedGroups.add(tab);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    private Observer stopObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // Acts only on STOP_CHANGED, and then casts the observable to StopTracker, so that
            // event must arrive from a tracker; its id keys loaders.
            StopEvent event = (StopEvent) arg;
            if (event == StopEvent.STOP_CHANGED) {
                StopTracker tracker = (StopTracker) o;
                int routeId = tracker.getId();
                LoadGroupsTask loader = loaders.get(routeId);
                // The first event for a route starts and stores its task; later events for the
                // same route id find it and do nothing.
                if (loader == null) {
                    loader = new LoadGroupsTask(tracker);
                    loader.execute();
                    loaders.put(routeId, loader);
                }
            }
        }
    };

    /**
     * Refetches one tracker's route off the main thread, then on the main thread reconciles the
     * stored favorites of that route with the fetched stop list.
     */
    private class LoadGroupsTask extends AsyncTask<Void, Void, Void> {

        private StopTracker tracker;
        private Route route;
        private List<Subroute> subroutes;
        private SparseArray<Stop> stopsById;

        public LoadGroupsTask(StopTracker tracker) {
            this.tracker = tracker;
            stopsById = new SparseArray<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset so that a failed fetch leaves subroutes null and stopsById empty, and nothing
            // is indexed.
            route = null;
            subroutes = null;

            try {
                RouteFetcher fetcher = new RouteFetcher();
                route = fetcher.fetchRoute(tracker.getId());
                subroutes = route.subroutes;
            } catch (Exception ex) {
                // Ignore
            }

            // Indexes every stop of every subroute by id. When an id appears in more than one
            // subroute, the last one stays.
            if (subroutes != null) {
                for (Subroute subroute : subroutes) {
                    List<Stop> stops = subroute.stops;
                    for (Stop stop : stops) {
                        stopsById.put(stop.id, stop);
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FavoritesStore store = null;
            try {
                List<Integer> requires = new ArrayList<>();
                SparseIntArray remaps = new SparseIntArray();
                store = new FavoritesStore(FavoritesActivity.this);

                List<FavoriteGroup> groups = store.getGroups();
                for (FavoriteGroup group : groups) {
                    List<FavoriteStop> stops = group.stops;
                    for (FavoriteStop stop : stops) {
                        // Only favorites on this route whose id is missing from the fetched route
                        // are handled. If the fetch failed, route is null, reading its id throws,
                        // and the catch below leaves everything unchanged.
                        if (stop.routeId == route.id && stopsById.get(stop.stopId) == null) {
                            boolean remapped = false;

                            // A stop that no longer exists is matched by name within its subroute
                            for (Subroute subroute : subroutes) {
                                // Only the subroute with the favorite's subrouteId is searched;
                                // the outer break ends the search after it, whether or not a name
                                // matched.
                                if (subroute.id != stop.subrouteId) {
                                    continue;
                                }

                                for (Stop curStop : subroute.stops) {
                                    if (curStop.name.equals(stop.stopName)) {
                                        remapped = true;
                                        // Example: a favorite with id 120 named X, now listed as
                                        // id 305 named X, puts 120→305 into remaps and changes the
                                        // favorite's stopId to 305.
                                        remaps.put(stop.stopId, curStop.id);
                                        stop.stopId = curStop.id;
                                        break;
                                    }
                                }
                                break;
                            }

                            // An unmatched favorite flagged needsSync has its flag cleared and its
                            // id queued for tracking. Remapped favorites keep their flag.
                            if (!remapped && stop.needsSync) {
                                stop.needsSync = false;
                                requires.add(stop.stopId);
                            }
                        }
                    }
                }
                // Tracking happens after the full scan, once for each queued id.
                for (int stopId : requires) {
                    tracker.track(stopId);
                }
                // All old-to-new mappings go to the tracker in one call, followed by save and
                // reload. This is skipped when nothing was remapped.
                if (remaps.size() > 0) {
                    tracker.remap(remaps);
                    tracker.save();
                    tracker.reload();
                }

                // Logs a fixed prefix followed by the route name each time reconciliation gets
                // this far.
                AppUtils.log("站牌異動：" + route.name);
            } catch (Exception ex) {
                // Ignore
            } finally {
                // The store is closed even when the reconciliation throws.
                if (store != null) {
                    store.close();
                }
            }
        }
    }

    @Override
    protected void onLoadFinished() {
        try {
            // The first load restores the saved page; later loads keep whichever tab is selected
            // at that moment.
            int pageIndex = groups == null
                    ? loadSavedPage()
                    : tabLayout.getSelectedTabPosition();

            for (int i = 0; i < loadedGroups.size(); i++) {
                GroupTab tab = loadedGroups.get(i);
                // Each tab gets a new list view bound to its estimates, with the tab's index
                // passed to bind.
                tab.view = new StopListView(this);
                tab.view.bind(i, ListStyle.Style.Extended, tab.estimates);
            }

            // groups is replaced before the notify so that getCount and instantiateItem read the
            // new tabs.
            groups = loadedGroups;
            pagerAdapter.notifyDataSetChanged();
            progressBar.setVisibility(View.GONE);
            emptyView.setVisibility(groups.size() > 0 ? View.GONE : View.VISIBLE);
            viewPager.setVisibility(groups.size() > 0 ? View.VISIBLE : View.GONE);
            // The tab strip shows only with two or more groups. One or two tabs are fixed; three
            // or more scroll.
            tabLayout.setVisibility(groups.size() > 1 ? View.VISIBLE : View.GONE);
            tabLayout.setTabMode(
                    groups.size() <= 2
                            ? TabLayout.MODE_FIXED
                            : TabLayout.MODE_SCROLLABLE);
            tabLayout.setupWithViewPager(viewPager);

            // Indexes past the end are clamped to the last tab; for example, a saved 4 with three
            // groups selects index 2. With no groups the clamp gives -1, getTabAt returns null,
            // and nothing is selected.
            if (pageIndex > 0) {
                if (pageIndex >= groups.size()) {
                    pageIndex = groups.size() - 1;
                }
                TabLayout.Tab tab = tabLayout.getTabAt(pageIndex);
                if (tab != null) {
                    tab.select();
                }
            }

            pagerAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            // Ignore
        }
    }

    private synchronized void showReorderGroupsDialog() {
        FragmentManager fragmentManager =
                getSupportFragmentManager();
        ReorderGroupsDialog dialog = ReorderGroupsDialog.newInstance();
        AppUtils.showDialog(dialog, fragmentManager, "fragment_dialog_group_reorder");
    }

    /**
     * The rename and remove dialogs receive only the group id, while the reorder-stops dialog
     * receives the whole group.
     */
    private synchronized void showRenameDialog(FavoriteGroup group) {
        FragmentManager fragmentManager =
                getSupportFragmentManager();
        RenameGroupDialog dialog = RenameGroupDialog.newInstance(group.id);
        AppUtils.showDialog(dialog, fragmentManager, "fragment_dialog_group_rename");
    }

    private synchronized void showRemoveDialog(FavoriteGroup group) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        RemoveGroupDialog dialog = RemoveGroupDialog.newInstance(group.id);
        AppUtils.showDialog(dialog, fragmentManager, "fragment_dialog_group_remove");
    }

    private synchronized void showReorderStopsDialog(FavoriteGroup group) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ReorderStopsDialog dialog = ReorderStopsDialog.newInstance(group);
        AppUtils.showDialog(dialog, fragmentManager, "fragment_dialog_favorites_reorder");
    }

    /**
     * Per-page data: the tab title, the stored group, its estimates, and the list view created in
     * onLoadFinished.
     */
    private class GroupTab {
        public String title;
        public FavoriteGroup group;
        public List<StopEstimate> estimates;
        public StopListView view;
    }

    private class GroupPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // The count follows groups, so it stays 0 until the first load finishes.
            return FavoritesActivity.this.groups != null
                    ? FavoritesActivity.this.groups.size()
                    : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        // Pages are always rebuilt when the data set changes
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return FavoritesActivity.this.groups != null
                    ? FavoritesActivity.this.groups.get(position).title
                    : "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the tab's prebuilt view and returns the view itself as the page key, which
            // isViewFromObject matches by identity.
            GroupTab tab = FavoritesActivity.this.groups.get(position);
            container.addView(tab.view);
            return tab.view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object obj) {
            container.removeView((View) obj);
        }
    }
}
