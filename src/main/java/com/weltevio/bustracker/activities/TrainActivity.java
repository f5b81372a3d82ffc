/*
 * Shows a train schedule screen with one scrollable tab per station, each tab a TrainFragment for
 * the chosen date, plus three dialogs for picking a date, picking a station and viewing one
 * train's stops. onCreate hides the tabs behind a progress bar, then calls loadTrains either when
 * the first location fix arrives or after a three-second fallback (or at once when offline).
 * loadTrains starts TrainDataLoadTask, which downloads the train data file if the cache is not
 * valid, parses it into TrainCache's static fields, sorts stations by distance and then swaps the
 * new list into the pager on the UI thread. The date dialog feeds setSelectedDate, which reloads,
 * and the station dialog reads TrainCache.regions and jumps the pager through selectTabByName. The
 * activity's selectedDate, trains and TrainCache fields are the state the dialogs, pager and task
 * share.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.MaterialIcons;
import com.weltevio.bustracker.AppResources;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.quatador.mobile.client.android.abu.bus.model.Region;
import app.settings.StationCodes.Station;
import com.weltevio.bustracker.data.Timetable;
import com.weltevio.bustracker.data.TimetableEntry;
import com.weltevio.bustracker.data.TrainItem;
import com.weltevio.bustracker.fragments.TrainFragment;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.helper.ApiClient;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.model.TimetableResult;
import com.weltevio.bustracker.model.TrainDataResult;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.LanguageUtil;
import com.weltevio.bustracker.util.LocationProvider;
import com.weltevio.bustracker.util.TrainCache;

import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Observes the LocationProvider for position changes and receives train taps from TrainFragment;
 * both paths either reload the station list or open a dialog.
 */
public class TrainActivity extends BaseActivity
        implements TrainFragment.OnTrainSelectedListener, Observer {
    private TabLayout tabLayout;
    /**
     * Backs the pager adapter; starts empty so the pager has zero pages, and is replaced as a
     * whole by TrainDataLoadTask on the UI thread.
     */
    private List<Station> trains;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private TrainPagerAdapter pagerAdapter;
    /**
     * Null until a fix is recorded by update or by the load task; the three-second fallback and
     * the onResume reload both test it.
     */
    private Location lastLocation;
    /**
     * Stamped on every loadTrains call so onResume can tell how old the shown data is.
     */
    private Date lastLoadTime;
    /**
     * Created only when online; when null the observer hooks, the distance sort and the
     * location-driven reloads are all skipped.
     */
    private LocationProvider locationProvider;
    /**
     * Null until the first loadTrains, which defaults it to now; read by the pager adapter, the
     * date picker and onTrainSelected.
     */
    private Date selectedDate;

    /**
     * Tabs and pager stay hidden and the progress bar visible until a load task succeeds and
     * reveals them.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_train);
        setToolbarTitle(AppResources.Strings.train_title);
        AppTheme theme = new AppTheme(this);
        if (theme.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        tabLayout = findViewById(AppResources.Ids.tabs);
        tabLayout.setBackgroundColor(theme.getPrimaryColor());
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setVisibility(View.GONE);
        trains = new ArrayList<>();
        viewPager = findViewById(AppResources.Ids.view_pager);
        pagerAdapter = new TrainPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.setVisibility(View.GONE);
        progressBar = findViewById(AppResources.Ids.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        TrainCache.refresh(this, false);
        // Online, loading is driven by update; a fix that arrives after the fallback still causes
        // a second load because lastLocation is still null at that point.
        if (AppUtils.isOnline(this)) {
            locationProvider = new LocationProvider(this, false);
            // Load without a location if none has arrived after three seconds.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lastLocation == null) loadTrains();
                }
            }, 3000L);
        } else {
            // Offline there is no location provider, so the list loads once without a distance
            // sort.
            loadTrains();
        }
    }

    protected void onResume() {
        // The observer is added here and removed in onPause, so location updates only reach this
        // activity while it is in the foreground.
        super.onResume();
        Analytics.logView("train_schedule_view", true,
                Analytics.getSpaceId(AppResources.Strings.space_id_train_schedule), null);
        if (locationProvider != null) {
            locationProvider.addObserver(this);
        }
        Date now = new Date();
        // Reload when the last load is more than ten minutes old.
        if (lastLocation != null && lastLoadTime != null && now.getTime() - lastLoadTime.getTime() >
                600000L) {
            // Resetting to now also moves the date back to today; for example data loaded 11
            // minutes ago (660000 ms) triggers a reload. Offline sessions never reach this, since
            // lastLocation is only set when a provider exists.
            setSelectedDate(now);
        }
    }

    protected void onPause() {
        super.onPause();
        if (locationProvider != null) {
            locationProvider.removeObserver(this);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.Menus.train, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each menu item shows a dialog under a fixed tag; the results come back through
     * setSelectedDate or selectTabByName.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == AppResources.Ids.menu_train_select_date) {
            DatePickerFragment dpf = DatePickerFragment.newInstance();
            AppUtils.showDialog(dpf, getSupportFragmentManager(), "fragment_date_pikcer");
        } else if (id == AppResources.Ids.menu_train_select_station) {
            StationPickerDialog spd = StationPickerDialog.newInstance();
            AppUtils.showDialog(spd, getSupportFragmentManager(), "fragment_station_picker");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs when the provider notifies; reloads on the first fix or when the device has moved more
     * than 1000 m from the last recorded fix, so a move of 800 m keeps the list and 1500 m reloads
     * it.
     */
    public void update(Observable observable, Object data) {
        if (locationProvider != null) {
            Location location = locationProvider.getLocation();
            // The null check comes first so distanceTo is never given a null lastLocation.
            if (lastLocation == null || location.distanceTo(lastLocation) > 1000f) {
                lastLocation = location;
                loadTrains();
            }
        }
    }

    @Override
    public void onTrainSelected(String name, TrainItem train) {
        TrainTimetableDialog ttd =
                TrainTimetableDialog.newInstance(TrainCache.formatDate(selectedDate), train.id);
        AppUtils.showDialog(ttd, getSupportFragmentManager(), "fragment_dialog_train");
    }

    /**
     * Every call starts a fresh task without cancelling earlier ones, so when loads overlap the
     * task that finishes last decides the list shown.
     */
    private synchronized void loadTrains() {
        if (selectedDate == null) selectedDate = new Date();
        // The subtitle shows abbreviated month, day of month and abbreviated weekday in the device
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM-dd EEE", Locale.getDefault());
        String text = sdf.format(selectedDate);
        setToolbarSubtitle(text);
        lastLoadTime = new Date();
        TrainDataLoadTask loadTask = new TrainDataLoadTask(this);
        loadTask.execute();
    }

    /**
     * Used by the date picker and by the stale-data reload in onResume; each call reloads the
     * whole list for the new date.
     */
    private synchronized void setSelectedDate(Date date) {
        selectedDate = date;
        loadTrains();
    }

    /**
     * Compares the argument against each station's id and moves to the first match; if nothing
     * matches, the current page stays.
     */
    private synchronized void selectTabByName(String name) {
        for (int i = 0; i < trains.size(); i++) {
            Station station = trains.get(i);
            if (station.id.equals(name)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    /**
     * Builds pages from the activity's current trains list and selectedDate at the moment each
     * fragment is created.
     */
    private class TrainPagerAdapter extends FragmentStatePagerAdapter {
        public TrainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Station station = trains.get(position);
            return TrainFragment.newInstance(selectedDate, station.id, station.name,
                    station.startTime, station.endTime);
        }

        @Override
        public int getCount() {
            return trains.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop every page and rebuild it,
            // so a new date or a re-sorted list reaches all tabs.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return trains.get(position).name;
        }
    }

    /**
     * Static with a weak reference so a running download does not keep a finished activity in
     * memory; loaded and stations carry the result from the background thread to onPostExecute.
     */
    private static class TrainDataLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<TrainActivity> activityRef;
        private boolean loaded = false;
        private List<Station> stations;

        TrainDataLoadTask(TrainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * A cleared reference or a finishing activity both count as gone, and every later step is
         * skipped.
         */
        private boolean isActivityAlive(TrainActivity activity) {
            return activity != null && !activity.isFinishing();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if (isCancelled()) return null;
            final TrainActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                File cacheFile = TrainCache.getCacheFile(activity);
                // Only a cache file that TrainCache reports as invalid causes a download attempt.
                boolean requireDownload = !TrainCache.isValid(cacheFile);
                // The loop ends after a successful download, when the task is cancelled or when
                // the device is offline; each failure waits one second before retrying.
                while (!isCancelled() && requireDownload && AppUtils.isOnline(activity)) {
                    try {
                        ApiClient.download(activity,
                                LanguageUtil.trainsUrl(LanguageUtil.use24Hour()),
                                cacheFile);
                        requireDownload = false;
                    } catch (Exception e) {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                        }
                    }
                }
                // Parsing runs whenever a file exists, so an older cache file is still used when
                // the download failed or the device is offline.
                if (cacheFile.exists()) {
                    try {
                        TrainDataResult tdr = new TrainDataResult();
                        ApiClient.parse(tdr, new FileInputStream(cacheFile));
                        // Results are published to TrainCache's static fields, which the station
                        // picker and other code read later.
                        TrainCache.trains = tdr.trains;
                        TrainCache.updatedAt = tdr.updatedAt;
                        TrainCache.regions = tdr.regions;
                        TrainCache.stations = tdr.stations;
                        // stations is the same list object as TrainCache.stations, so the distance
                        // sort reorders the shared list too.
                        stations = TrainCache.stations;
                        if (activity.locationProvider != null) {
                            // The activity's fields are read and written here from the background
                            // thread.
                            activity.lastLocation = activity.locationProvider.getLocation();
                            sortStationsByDistance(activity.lastLocation);
                        }
                        loaded = true;
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isCancelled()) return;
            try {
                if (loaded) {
                    TrainActivity activity = activityRef.get();
                    if (isActivityAlive(activity)) {
                        activity.trains = stations;
                        activity.pagerAdapter.notifyDataSetChanged();
                        activity.tabLayout.setVisibility(View.VISIBLE);
                        activity.viewPager.setVisibility(View.VISIBLE);
                        activity.progressBar.setVisibility(View.GONE);
                        // setupWithViewPager rebuilds the tabs from getPageTitle, so the tab names
                        // follow the new station order.
                        activity.tabLayout.setupWithViewPager(activity.viewPager);
                    }
                }
            } catch (Exception e) {
            }
        }

        /**
         * Sorts nearest first. The comparator compares the exact distances in metres, so a
         * station at 1200.7 m comes after one at 450.2 m.
         */
        private void sortStationsByDistance(final Location location) {
            // With no stations or no location the parsed order is kept.
            if (stations == null || location == null) return;
            Collections.sort(stations,
                    new Comparator() {
                        public int compare(Object o1, Object o2) {
                            return compareByDistance((Station) o1, (Station) o2);
                        }

                        // Builds two Location objects from the stations' coordinates on every
                        // comparison, so distances are recomputed each time rather than cached.
                        int compareByDistance(Station s1, Station s2) {
                            Location l1 = new Location("");
                            l1.setLongitude(s1.longitude);
                            l1.setLatitude(s1.latitude);
                            Location l2 = new Location("");
                            l2.setLongitude(s2.longitude);
                            l2.setLatitude(s2.latitude);
                            return Float.compare(l1.distanceTo(location), l2.distanceTo(location));
                        }
                    });
        }
    }

    /**
     * Fetches and lists one train's stops with their arrival and departure times; the fetch starts
     * when the dialog is built and is cancelled when it is dismissed.
     */
    public static class TrainTimetableDialog extends DialogFragment {
        private String trainId;
        private ListView listView;
        private Timetable timetable;
        private ProgressBar progressBar;
        private TimetableLoadTask timetableTask;
        private TextView nameText;
        private TextView remarkText;
        private boolean use24Hour;

        public static TrainTimetableDialog newInstance(String selectedDate, String trainId) {
            TrainTimetableDialog ttd = new TrainTimetableDialog();
            Bundle args = new Bundle();
            args.putString("date", selectedDate);
            args.putString("trainId", trainId);
            ttd.setArguments(args);
            return ttd;
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            String trainId = getArguments().getString("trainId");
            // Read once so the timetable URL uses the clock setting current at creation time.
            use24Hour = LanguageUtil.use24Hour();
            this.trainId = trainId;
            LayoutInflater li = LayoutInflater.from(activity);
            View view = li.inflate(AppResources.Layout.dialog_train_timetable, null);
            listView = view.findViewById(AppResources.Ids.list_view);
            progressBar = view.findViewById(AppResources.Ids.progress_bar);
            nameText = view.findViewById(AppResources.Ids.text_name);
            remarkText = view.findViewById(AppResources.Ids.text_remark);
            AppTheme theme = new AppTheme(getActivity());
            nameText.setBackgroundColor(theme.getPrimaryColor());
            // The task writes into this fragment's fields, so it is started only after the views
            // it fills have been found.
            timetableTask = new TimetableLoadTask();
            timetableTask.execute();
            return new AlertDialog.Builder(activity)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.dialog_submit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // The check guards against dismissal before a task was assigned;
                            // cancel(true) also interrupts a fetch still in progress.
                            if (timetableTask != null) {
                                timetableTask.cancel(true);
                            }
                        }
                    })
                    .create();
        }

        /**
         * A non-static inner class, so it reads and writes the dialog's trainId, timetable and
         * views directly.
         */
        private class TimetableLoadTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... voids) {
                return loadTimetable(voids);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                showTimetable(aVoid);
            }

            /**
             * A failed fetch is swallowed and timetable stays null, so showTimetable returns early
             * and the progress bar keeps spinning.
             */
            protected Void loadTimetable(Void... voids) {
                TimetableResult result = new TimetableResult();
                try {
                    ApiClient.fetch(result, LanguageUtil.timetableUrl(use24Hour, trainId));
                    timetable = result.timetable;
                } catch (Exception e) {
                }
                return null;
            }

            protected void showTimetable(Void result) {
                if (timetable == null || isCancelled()) return;
                nameText.setText(timetable.getTitle());
                remarkText.setText(timetable.remark);
                progressBar.setVisibility(View.GONE);
                TimetableAdapter adapter = new TimetableAdapter();
                listView.setAdapter(adapter);
            }
        }

        /**
         * Reports zero rows while timetable is null, so the list stays empty until a fetch
         * succeeds.
         */
        private class TimetableAdapter extends BaseAdapter {
            public int getCount() {
                return timetable != null ? timetable.entries.size() : 0;
            }

            public Object getItem(int position) {
                return timetable.entries.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            @SuppressLint("InflateParams")
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled row when the list offers one and inflates a schedule row
                // only otherwise.
                View view = convertView;
                if (view == null) {
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    view = li.inflate(AppResources.Layout.listitem_schedule, null);
                }
                TimetableEntry entry = timetable.entries.get(position);
                TextView stationText = view.findViewById(AppResources.Ids.text_stationame);
                stationText.setText(entry.stationName);
                TextView arrTimeText = view.findViewById(AppResources.Ids.text_arrtime);
                // Both times go through TrainCache.formatTime, so rows use the same time format as
                // the rest of the schedule.
                arrTimeText.setText(TrainCache.formatTime(entry.arrivalTime));
                TextView depTimeText = view.findViewById(AppResources.Ids.text_deptime);
                depTimeText.setText(TrainCache.formatTime(entry.departureTime));
                return view;
            }
        }
    }

    /**
     * Lists TrainCache.regions as expandable groups with their stations as children; only one
     * group stays open, and choosing a station jumps the activity's pager to that station's tab.
     */
    public static class StationPickerDialog extends DialogFragment
            implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupExpandListener {
        private ExpandableListView listView;
        private List<Region> regions;
        private int expandedGroup = -1;
        private IconDrawable primaryStarIcon;
        private IconDrawable accentStarIcon;

        public static StationPickerDialog newInstance() {
            StationPickerDialog spd = new StationPickerDialog();
            Bundle args = new Bundle();
            spd.setArguments(args);
            return spd;
        }

        @Override
        @SuppressLint("InflateParams")
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            FragmentActivity activity = getActivity();
            LayoutInflater li = LayoutInflater.from(activity);
            View view = li.inflate(AppResources.Layout.dialog_train_stations, null);
            listView = view.findViewById(AppResources.Ids.list_view);
            // Two star icons are built once per dialog and shared by every row: a 16 dp accent
            // star and a 12 dp primary star.
            accentStarIcon = new IconDrawable(activity, MaterialIcons.md_star);
            accentStarIcon.color(ContextCompat.getColor(activity, AppResources.Colors.app_color_accent));
            accentStarIcon.sizeDp(16);
            primaryStarIcon = new IconDrawable(getActivity(), MaterialIcons.md_star);
            primaryStarIcon.color(ContextCompat.getColor(activity, AppResources.Colors.app_color_primary));
            primaryStarIcon.sizeDp(12);
            regions = TrainCache.regions;
            // When no data has been loaded yet, regions is null and no adapter is set, so the list
            // shows nothing.
            if (regions != null) {
                listView.setAdapter(new StationExpandableAdapter());
                listView.setOnChildClickListener(this);
                listView.setOnGroupExpandListener(this);
            }
            return new AlertDialog.Builder(activity)
                    .setTitle(AppResources.Strings.train_dialog_station_title)
                    .setView(view)
                    .setPositiveButton(AppResources.Strings.dialog_submit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    logSelection("select_station", "done");
                                    dialog.dismiss();
                                }
                            })
                    .create();
        }

        /**
         * An empty key sends null metadata; otherwise the single key and value pair is logged.
         */
        private void logSelection(String key, String val) {
            HashMap<String, String> metaData = null;
            if (!TextUtils.isEmpty(key)) {
                metaData = new HashMap<>();
                metaData.put(key, val);
            }
            Analytics.logSelection("train_schedule_station", true,
                    Analytics.getSpaceId(AppResources.Strings.space_id_train_schedule),
                    metaData);
        }

        /**
         * Collapses the previously open group before recording the new one; for example with group
         * 2 open, expanding group 5 collapses 2 and stores 5. A value of -1 means no group is
         * open.
         */
        public void onGroupExpand(int groupPosition) {
            if (expandedGroup != -1 && expandedGroup != groupPosition) {
                listView.collapseGroup(expandedGroup);
            }
            expandedGroup = groupPosition;
        }

        /**
         * Uses the region and station order of TrainCache.regions, which need not match the
         * distance-sorted tab order; selectTabByName finds the tab by id instead.
         */
        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                    int childPosition, long id) {
            Region region = regions.get(groupPosition);
            Station station = region.stations.get(childPosition);
            ((TrainActivity) getActivity()).selectTabByName(station.id);
            getDialog().dismiss();
            return false;
        }

        private class StationExpandableAdapter extends BaseExpandableListAdapter {
            public int getGroupCount() {
                return regions.size();
            }

            public int getChildrenCount(int groupPosition) {
                Region region = regions.get(groupPosition);
                return region.stations.size();
            }

            public Object getGroup(int groupPosition) {
                return regions.get(groupPosition);
            }

            public Object getChild(int groupPosition, int childPosition) {
                Region region = regions.get(groupPosition);
                return region.stations.get(childPosition);
            }

            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            public long getChildId(int groupPosition, int childPosition) {
                // Combines both positions into one id; for example group 3, child 12 gives 30012,
                // which stays distinct while each group holds fewer than 10000 stations.
                return groupPosition * 10000 + childPosition;
            }

            public boolean hasStableIds() {
                return false;
            }

            @SuppressLint("InflateParams")
            public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    view = li.inflate(AppResources.Layout.listitem_region, null);
                }
                Region region = regions.get(groupPosition);
                TextView textView = view.findViewById(AppResources.Ids.text_view);
                textView.setText(region.name);
                return view;
            }

            @SuppressLint("InflateParams")
            public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                     View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    LayoutInflater li = LayoutInflater.from(getActivity());
                    view = li.inflate(AppResources.Layout.listitem_station, null);
                }
                Region region = regions.get(groupPosition);
                Station station = region.stations.get(childPosition);
                TextView textView = view.findViewById(AppResources.Ids.text_view);
                textView.setText(station.name);
                ImageView imageView = view.findViewById(AppResources.Ids.image_view);
                // Popularity 5 or more shows the accent star, 3 or 4 the primary star; for example
                // 4 shows the primary star and 2 none.
                if (station.popularity >= 5) {
                    imageView.setImageDrawable(accentStarIcon);
                } else if (station.popularity >= 3) {
                    imageView.setImageDrawable(primaryStarIcon);
                } else {
                    // Clearing the image matters because a recycled row may still show a star from
                    // an earlier station.
                    imageView.setImageDrawable(null);
                }
                return view;
            }

            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }
        }
    }

    /**
     * Offers dates from the current moment up to 21 days ahead, starting at the activity's
     * selected date, and sends the picked date back to the activity.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {
        public static DatePickerFragment newInstance() {
            return new DatePickerFragment();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar minDate = Calendar.getInstance();
            final Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.DATE, 21);

            Calendar calendar = Calendar.getInstance();
            // The cast requires the host to be TrainActivity; with no date yet the picker opens on
            // today.
            Date date = ((TrainActivity) getActivity()).selectedDate;
            if (date != null) calendar.setTime(date);

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dpd = new DatePickerDialog(getActivity(), this, year, month, day);
            dpd.getDatePicker().setMinDate(minDate.getTimeInMillis());
            dpd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
            // Replaces the default negative button so a cancel is logged before dismissing.
            dpd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(AppResources.Strings.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            logSelection("select_date", "cancel");
                            dialog.dismiss();
                        }
                    });
            return dpd;
        }

        private void logSelection(String key, String val) {
            HashMap<String, String> metaData = null;
            if (!TextUtils.isEmpty(key)) {
                metaData = new HashMap<>();
                metaData.put(key, val);
            }
            Analytics.logSelection("train_schedule_calendar", true,
                    Analytics.getSpaceId(AppResources.Strings.space_id_train_schedule),
                    metaData);
        }

        /**
         * The calendar starts from the current moment and only year, month and day are replaced,
         * so the chosen date keeps the current time of day; the month is zero-based as DatePicker
         * reports it.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            logSelection("select_date", "done");
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            ((TrainActivity) getActivity()).setSelectedDate(calendar.getTime());
        }
    }
}
