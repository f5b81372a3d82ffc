/*
 * Shows railway or high-speed rail station timetables for a date the user can change, with one
 * swipeable page per station. On create, the activity tries to get a location. loadData then
 * stamps the date and starts StationDataLoader. The loader downloads the station file when the
 * cached one is not valid, parses it into TrainHelper's shared fields and hands the stations to
 * dataCallback. That callback filters them by the intent's train type, sorts them nearest first
 * when a location is known, and fills StationPagerAdapter. Location fixes arrive through update(),
 * and nested dialogs pick a date or station or show one train's stops fetched by
 * TrainTimetableTask.
 */
package com.weltevio.bustracker.activities

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import bus.shared.tracking.i13n.params.I13nScreenId
import bus.shared.tracking.i13n.params.I13nSpaceId
import bus.shared.util.extensions.ActivityExtensions
import bus.shared.util.extensions.DialogExtensions
import bus.shared.util.extensions.DownloadExtensions
import bus.shared.util.extensions.I13nTracker
import bus.shared.util.extensions.ParserExtensions
import bus.shared.util.extensions.validatorBackwardNow
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.joanzapata.iconify.IconDrawable
import com.joanzapata.iconify.fonts.MaterialIcons
import com.weltevio.bustracker.activities.base.BaseActivity
import com.weltevio.bustracker.fragments.train.TimetableListener
import com.weltevio.bustracker.fragments.train.TrainScheduleFactory
import app.estimation.AppPreferences
import com.weltevio.bustracker.helpers.AppSettings
import app.location.LocationHelper
import com.weltevio.bustracker.helpers.TrainHelper
import app.train.TrainInfo
import app.train.TrainRegion
import app.train.TrainSchedule
import app.train.TrainStation
import app.train.TrainTimetable
import com.weltevio.bustracker.parsers.StationDataParser
import com.weltevio.bustracker.parsers.TrainInfoParser
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2
import com.quatador.mobile.client.android.abu.bus.ui.BusMangoLoader
import com.quatador.mobile.client.android.abu.bus.ui.dialog.CustomTitleView
import nexti.android.bustaipei.R
import java.io.File
import java.io.FileInputStream
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.Observable
import java.util.Observer

class RailwayActivity : BaseActivity(), Observer, TimetableListener {
    /**
     * Created only when location permission is granted. Otherwise it stays null, so the start and
     * stop update calls in onResume and onPause do nothing.
     */
    private var locationTracker: LocationHelper? = null
    /**
     * Position the stations are sorted by. It is set from the intent's coordinates or the
     * tracker's last fix, and stays null until one of those arrives.
     */
    private var location: Location? = null
    /**
     * Date whose timetables the pages show. It is null until loadData first fills it with now, and
     * afterwards changes only through the date picker or the refresh in onResume.
     */
    private var dataDate: Date? = null
    /**
     * Time of the latest loadData call, compared in onResume to decide whether the data should be
     * refetched.
     */
    private var lastFetchDate: Date? = null
    /**
     * Analytics identifiers read from the intent in onCreate. When either is null, screen tracking
     * is skipped, and a null spaceId also turns off both pickers' events.
     */
    private var spaceId: I13nSpaceId? = null
    private var screenId: I13nScreenId? = null
    /**
     * Event names for the date and station pickers; an empty name turns that picker's events off.
     */
    private var calendarEventName = ""
    private var stationEventName = ""

    private lateinit var tabs: TabLayout
    private lateinit var pager: ViewPager
    private lateinit var pageAdapter: StationPagerAdapter
    private lateinit var progress: BusMangoLoader

    /**
     * Runs on the main thread after StationDataLoader finishes. When loading failed (dataLoaded
     * false or stations null), nothing changes, so the progress loader stays visible and the tabs
     * stay hidden.
     */
    private var dataCallback: (List<TrainStation>?, Boolean) -> Unit = { stations, dataLoaded ->
        if (dataLoaded && stations != null) {
            // A missing train type extra falls back to the railway code.
            val trainType = intent?.extras?.getInt(TRAIN_TYPE) ?: TrainType.RAILWAY.code
            val filteredStations: List<TrainStation> = filterByTrainType(trainType, stations)
            // Without a location the stations keep file order; sortByDistance reorders the
            // filtered list in place.
            location?.let {
                sortByDistance(it, filteredStations)
            }
            pageAdapter.setStations(filteredStations)
            tabs.visibility = View.VISIBLE
            pager.visibility = View.VISIBLE
            progress.visibility = View.GONE
            // The tabs are rebuilt from the adapter's page titles on every successful load.
            tabs.setupWithViewPager(pager)
        }
    }

    /**
     * Background loader for the station file. It holds the activity only through a weak reference,
     * so a running task does not keep a finished activity in memory. It reports through the
     * callback, with dataLoaded telling whether parsing succeeded.
     */
    private class StationDataLoader(
        activity: RailwayActivity,
        private val callback: (stations: List<TrainStation>?, isLoaded: Boolean) -> Unit
    ) : AsyncTask<Void, Void, List<TrainStation>?>() {
        private val activityRef: WeakReference<RailwayActivity> = WeakReference(activity)
        /**
         * Set only by parseCachedFile after a parse without exception; written on the worker
         * thread and read in onPostExecute.
         */
        private var dataLoaded = false

        private fun isActivityAlive(activity: RailwayActivity?): Boolean {
            return activity != null && !activity.isFinishing
        }

        /**
         * Parses the file and publishes its version, update time, regions and stations to
         * TrainHelper's shared fields; the station picker later reads its regions from there.
         * Returns null and leaves dataLoaded false when the file is missing or parsing throws.
         */
        private fun parseCachedFile(file: File): List<TrainStation>? {
            var dataStations: List<TrainStation>? = null

            if (file.exists()) {
                try {
                    val parser = StationDataParser()
                    ParserExtensions.parseStream(parser, FileInputStream(file))
                    TrainHelper.version = parser.version
                    TrainHelper.updatedAt = parser.updatedAt
                    TrainHelper.regions = parser.regions
                    dataStations = parser.stations
                    TrainHelper.stations = dataStations
                    dataLoaded = true
                } catch (localException1: Exception) {
                }

            }
            return dataStations
        }

        /**
         * Returns null without touching the network when the task is cancelled or the activity is
         * gone or finishing.
         */
        override fun doInBackground(vararg voids: Void?): List<TrainStation>? {
            if (isCancelled) {
                return null
            } else {
                val activity = activityRef.get()
                if (!isActivityAlive(activity) || isCancelled || activity == null) {
                    return null
                } else {
                    val file = TrainHelper.getDataFile(activity)
                    // A valid cached file skips the download loop entirely and goes straight to
                    // parsing.
                    var stale = !TrainHelper.isDataFileValid(file)
                    // retry the download every second until it succeeds, the task is cancelled or
                    // the activity is finishing or destroyed
                    while (!isCancelled && stale && !activity.isFinishing && !activity.isDestroyed) {
                        try {
                            DownloadExtensions.download(
                                AppSettings.getStationDataUrl(
                                    AppSettings.isChineseLocale()
                                ), file, activity.cacheDir
                            )
                            // Reached only when download returned without throwing, which ends the
                            // loop.
                            stale = false
                        } catch (localException1: Exception) {
                            try {
                                // A failed download waits one second before the next attempt; an
                                // interrupt only ends the wait early.
                                Thread.sleep(1000)
                            } catch (localException2: InterruptedException) {
                            }

                        }

                    }
                    // Parsing runs even when the loop ended because of cancellation or a finishing
                    // activity, so whatever file exists is still parsed.
                    return parseCachedFile(file)
                }
            }
        }

        /**
         * Skips the callback for a cancelled task.
         */
        override fun onPostExecute(stations: List<TrainStation>?) {
            if (!isCancelled) {
                callback.invoke(stations, dataLoaded)
            }
        }
    }

    /**
     * Supplies one schedule fragment per station, each built with the date the adapter holds at
     * that moment.
     */
    class StationPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        private var dataDate: Date = Date()
        private var stations: List<TrainStation> = emptyList()

        /**
         * Returns the position of the first station with this id, or -1 when none matches.
         * Example: ids [A, B, B] with B give 1.
         */
        fun indexOfStation(stationId: String): Int {
            val results: List<Int> = stations
                .mapIndexed { index: Int, trainStation: TrainStation ->
                    if (stationId == trainStation.stationId) {
                        return@mapIndexed index
                    }
                    return@mapIndexed null
                }
                .filterNotNull()

            return if (results.isNotEmpty()) {
                results[0]
            } else {
                -1
            }
        }

        /**
         * Does not notify the pager. The new date reaches the pages only when setStations later
         * rebuilds them.
         */
        fun setDataDate(dataDate: Date) {
            this.dataDate = dataDate
        }

        fun setStations(stations: List<TrainStation>) {
            this.stations = stations
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return this.stations.size
        }

        /**
         * Each page fragment receives the date, station id, name and both direction values when it
         * is created.
         */
        override fun getItem(pos: Int): Fragment {
            val station = this.stations[pos]
            return TrainScheduleFactory.newInstance(
                dataDate,
                station.stationId,
                station.name,
                station.dir0,
                station.dir1
            )
        }

        override fun getPageTitle(pos: Int): CharSequence? {
            return this.stations[pos].name
        }

        /**
         * Returning POSITION_NONE makes the pager discard and recreate every page on
         * notifyDataSetChanged. A reload with a new date or station order is therefore shown
         * instead of the old fragments.
         */
        override fun getItemPosition(`object`: Any): Int {
            return POSITION_NONE
        }
    }

    /**
     * Moves the pager to the station chosen in StationPickerDialog.
     */
    private val stationPickerListener = object : StationPickerDialog.StationSelectionListener {
        override fun onStationSelected(station: TrainStation) {
            scrollToStation(station.stationId)
        }
    }

    /**
     * With permission, creates the tracker and waits up to 3 seconds for a fix; if update() has
     * not set a location by then, the data loads unsorted. Without permission, it loads
     * immediately and stations stay in file order.
     */
    private fun requestLocation() {
        if (LocationHelperV2.hasLocationPermission(this)) {
            locationTracker = LocationHelper(this, false, "railway")
            Handler().postDelayed({
                if (location == null) loadData()
            }, 3000L)
            return
        }
        loadData()
    }

    /**
     * The first call fixes dataDate to now, and later calls reuse whatever date is set. Every call
     * stamps lastFetchDate and starts a new StationDataLoader.
     */
    @Synchronized
    private fun loadData() {
        val date = dataDate ?: Date().also { dataDate = it }
        pageAdapter.setDataDate(date)
        // The toolbar title becomes the date in the default locale, with abbreviated month and
        // weekday, replacing the intent title set in onCreate.
        val formatter = SimpleDateFormat("MMM-dd EEE", Locale.getDefault())
        ActivityExtensions.setToolbarTitle(this, formatter.format(date))
        lastFetchDate = Date()
        StationDataLoader(this, dataCallback).execute()
    }

    /**
     * Called by the date picker's confirm button and by the stale-data refresh in onResume.
     */
    @Synchronized
    private fun setDateAndReload(date: Date) {
        dataDate = date
        loadData()
    }

    @Synchronized
    private fun scrollToStation(stationId: String) {
        val index = pageAdapter.indexOfStation(stationId)
        // An unknown id (index -1) leaves the current page unchanged.
        if (index > -1) {
            pager.setCurrentItem(index)
        }
    }

    /**
     * An unset date opens the picker on today. An unknown train type code falls back to railway,
     * which sets the 60-day limit.
     */
    private fun showDatePicker() {
        val date = this.dataDate ?: Date()
        val trainTypeCode = intent?.extras?.getInt(TRAIN_TYPE)
        val trainType = trainTypeCode?.let { TrainType.fromCode(it) } ?: TrainType.RAILWAY
        val dialog = DatePickerBuilder.createDatePicker(
            date,
            spaceId,
            calendarEventName,
            trainType
        )
        DialogExtensions.showFromActivity(this, dialog, "fragment_date_picker")
    }

    private fun showStationPicker() {
        val title: String = resources.getString(R.string.train_dialog_station_title)
        val trainType: Int = intent?.extras?.getInt(TRAIN_TYPE) ?: TrainType.RAILWAY.code
        // Any type other than railway gets every region expanded at once; railway uses the
        // one-group-open behaviour of onGroupExpand.
        val isAlternative = trainType != TrainType.RAILWAY.code
        val eventName = stationEventName
        val picker = StationPickerDialog.newInstance(
            title,
            trainType,
            isAlternative,
            stationPickerListener,
            spaceId,
            eventName
        )
        DialogExtensions.showWithManager(picker, supportFragmentManager, "fragment_station_picker")
    }

    /**
     * Sorts the list passed in, in place, so the caller's list order changes.
     */
    private fun sortByDistance(location: Location, stations: List<TrainStation>) {
        Collections.sort(stations, DistanceComparator(location))
    }

    /**
     * A timetable without a train id opens nothing. The date sent to the dialog is the currently
     * shown dataDate.
     */
    override fun showTimetable(stationId: String, timetable: TrainTimetable) {
        val trainId = timetable.trainId
        if (trainId != null) {
            val dateStr = TrainHelper.getDateString(dataDate)
            val dialog = TrainTimetableDialog.newInstance(dateStr, trainId)
            DialogExtensions.showWithManager(dialog, supportFragmentManager, "fragment_dialog_train")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing analytics extras leave the ids null and the names empty, which turns the
        // matching tracking off.
        intent?.let {
            screenId = it.getSerializableExtra("i13n_screen_view") as? I13nScreenId
            spaceId = it.getSerializableExtra("i13n_space_id") as? I13nSpaceId
            calendarEventName = it.getStringExtra("i13n_click_calendar") ?: ""
            stationEventName = it.getStringExtra("i13n_select_stations") ?: ""
        }

        val title = intent?.getStringExtra("title") ?: ""
        setContentView(R.layout.activity_train)
        ActivityExtensions.setToolbarTitle(this, title)

        val settings = AppPreferences(this)
        if (settings.keepScreenOn()) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }


        tabs = findViewById(R.id.tabs)
        tabs.setBackgroundColor(settings.themeColor())
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE)
        // The tabs and pager stay hidden behind the progress loader until dataCallback receives
        // stations.
        tabs.visibility = View.GONE
        pager = findViewById(R.id.view_pager)
        pageAdapter = StationPagerAdapter(supportFragmentManager)
        pager.adapter = pageAdapter

        pager.visibility = View.GONE
        progress = findViewById(R.id.bml_activity_train)
        progress.visibility = View.VISIBLE
        enableHomeAsUp(true)
        // TrainHelper is set up before any location or data request starts.
        TrainHelper.initialize(this, false)
        requestLocation()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.train, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_train_select_date -> showDatePicker()
            R.id.menu_train_select_station -> showStationPicker()
        }
        // Every selection, including the two picker items, is still passed to the base class.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Location updates stop while paused and restart in onResume.
     */
    override fun onPause() {
        super.onPause()
        locationTracker?.stopUpdates(this)
    }

    override fun onResume() {
        super.onResume()

        val screenView = screenId
        val space = spaceId
        if (space != null && screenView != null)
            I13nTracker.trackScreen(screenView, ScheduleTrackAction(space))

        val intent = intent
        if (intent != null) {
            // -1.0 is the default that openTrain and openHighSpeedRail pass when the caller has no
            // coordinates. The given point is used only when both values differ from it.
            val lat = intent.getDoubleExtra("latitude", -1.0)
            val lon = intent.getDoubleExtra("longitude", -1.0)
            if (lat != -1.0 && lon != -1.0) {
                location = Location("busStopLocation").apply {
                    latitude = lat
                    longitude = lon
                }
                // With fixed coordinates the data reloads on every resume and the tracker is not
                // started.
                loadData()
            } else {
                locationTracker?.startUpdates(this)
            }
        } else {
            locationTracker?.startUpdates(this)
        }
        // reload with the current date when more than 10 minutes have passed since the last fetch
        val currentDate = Date()
        // When lastFetchDate is null, elapsedTime is measured from 0, but the check below then
        // fails anyway.
        val elapsedTime = currentDate.time - (lastFetchDate?.time ?: 0)
        // Example: last fetch at 12:00 and resume at 12:11 gives 660000 ms, above 600000 ms, so
        // dataDate resets to now and the data reloads. A date the user picked earlier is replaced.
        if (location != null && lastFetchDate != null && elapsedTime > 10 * 60 * 1000) {
            setDateAndReload(currentDate)
        }
    }

    /**
     * Observer callback for location changes. The first fix (location null, diff 0) always
     * reloads. Later fixes reload only when the tracker's last location is more than 1000 m from
     * the stored one: 1200 m reloads and re-sorts, 800 m does nothing.
     */
    override fun update(o: Observable?, obj: Any?) {
        locationTracker?.let {
            val currentLocation = location
            val diff = if (currentLocation == null) {
                0f
            } else {
                val lastLocation = it.lastLocation()
                lastLocation.distanceTo(currentLocation)
            }
            if (location == null || diff > 1000) {
                location = it.lastLocation()
                loadData()
            }
        }
    }

    /**
     * Builds a Material date picker bounded by the train type's maxDays and routes the chosen date
     * back to RailwayActivity.
     */
    class DatePickerBuilder(
        private val spaceId: I13nSpaceId?,
        private val eventName: String,
        private val trainType: TrainType
    ) {
        /**
         * Events are sent only when both a space id and a non-empty event name are set.
         */
        private fun sendEvent(action: String, label: String) {
            val spaceId = this.spaceId
            if (spaceId != null && !TextUtils.isEmpty(eventName)) {
                I13nTracker.trackEvent(
                    eventName,
                    DatePickerTrackAction(
                        spaceId,
                        action,
                        label
                    )
                )
            }
        }

        fun buildDatePicker(date: Date): MaterialDatePicker<*> {
            val maximumDate = Calendar.getInstance()
            // The last selectable day is today plus maxDays - 1 days. Railway (60) allows today
            // through 59 days ahead, and high-speed (28) through 27 days ahead.
            maximumDate.add(Calendar.DATE, trainType.maxDays - 1)
            val constraintsBuilder = CalendarConstraints.Builder()
            // The range starts at today in UTC milliseconds, the form the Material picker works
            // in.
            constraintsBuilder.setStart(MaterialDatePicker.todayInUtcMilliseconds())
            constraintsBuilder.setEnd(maximumDate.timeInMillis)
            constraintsBuilder.setValidator(maximumDate.validatorBackwardNow())
            // The initial selection is the current dataDate in milliseconds.
            val picker = MaterialDatePicker.Builder
                .datePicker()
                .setTitleText("")
                .setSelection(date.time)
                .setCalendarConstraints(constraintsBuilder.build())
                .build()
            picker.addOnPositiveButtonClickListener(object : MaterialPickerOnPositiveButtonClickListener<Long> {
                override fun onPositiveButtonClick(selection: Long) {
                    sendEvent("select_date", "done")
                    val calendar = Calendar.getInstance()
                    // The selected milliseconds become a Date through a local Calendar. The reload
                    // happens only when the picker is still attached to a RailwayActivity.
                    calendar.timeInMillis = selection
                    (picker.activity as? RailwayActivity)?.setDateAndReload(
                        calendar.time
                    )
                }
            })
            picker.addOnNegativeButtonClickListener(View.OnClickListener {
                sendEvent("select_date", "cancel")
            })
            return picker
        }

        companion object {
            fun createDatePicker(
                date: Date,
                spaceId: I13nSpaceId?,
                eventName: String,
                trainType: TrainType
            ): DialogFragment {
                return DatePickerBuilder(spaceId, eventName, trainType).buildDatePicker(date)
            }
        }
    }

    /**
     * Lists stations grouped by region from TrainHelper.regions, filtered to the train type, and
     * reports a tapped station through StationSelectionListener.
     */
    class StationPickerDialog : DialogFragment(),
        ExpandableListView.OnGroupExpandListener, ExpandableListView.OnChildClickListener {
        private lateinit var listView: ExpandableListView
        private var listener: StationSelectionListener? = null
        /**
         * Position of the currently open group, or -1 when none is open; only maintained when the
         * list does not auto-expand.
         */
        private var expandedGroup = -1
        private lateinit var regions: List<TrainRegion>
        private var spaceId: I13nSpaceId? = null
        private var eventName = ""

        companion object {
            /**
             * Keys of the arguments bundle written by newInstance and read back in onCreateDialog.
             */
            fun getTrainTypeKey() = "filter_regions"
            fun getEventNameKey() = "i13n_event_name"
            fun getSpaceIdKey() = "i13n_space_id"
            fun getExpandListKey() = "is_expand_list"
            fun getTitleKey() = "title"

            fun newInstance(
                title: String,
                trainType: Int,
                isExpandList: Boolean,
                listener: StationSelectionListener,
                spaceId: I13nSpaceId?,
                eventName: String
            ): StationPickerDialog {
                val dialog = StationPickerDialog()
                // The listener is kept in a field, while every other setting goes through the
                // arguments bundle.
                dialog.listener = listener
                val args = Bundle()
                args.putString(getTitleKey(), title)
                args.putInt(getTrainTypeKey(), trainType)
                args.putBoolean(getExpandListKey(), isExpandList)
                // A null spaceId is simply left out, reads back as null, and turns events off.
                if (spaceId != null) {
                    args.putSerializable(getSpaceIdKey(), spaceId)
                }
                args.putString(getEventNameKey(), eventName)
                dialog.arguments = args
                return dialog
            }
        }

        private fun sendEvent(action: String, label: String) {
            spaceId?.let {
                if (eventName.isNotEmpty()) {
                    I13nTracker.trackEvent(
                        eventName,
                        StationPickerTrackAction(
                            it,
                            action,
                            label
                        )
                    )
                }
            }
        }

        override fun onChildClick(
            parent: ExpandableListView?,
            v: View?,
            groupPosition: Int,
            childPosition: Int,
            id: Long
        ): Boolean {
            // A tap reports the station and dismisses the dialog; with no listener set, it only
            // dismisses.
            listener?.let {
                val station = regions[groupPosition].stationList[childPosition]
                it.onStationSelected(station)
            }
            dialog?.dismiss()
            return false
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments
            val title = args?.getString(getTitleKey()) ?: ""
            val regionType = args?.getInt(getTrainTypeKey()) ?: TrainType.RAILWAY.code
            val isExpandList = args?.getBoolean(getExpandListKey()) ?: false
            val inflater = LayoutInflater.from(requireContext())
            @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_train_stations, null)
            // Null regions in TrainHelper give an empty list, so the dialog shows no groups.
            val dataStations = TrainHelper.regions ?: emptyList()
            regions = filterByTrainType(regionType, dataStations)
            listView = view.findViewById(R.id.list_view)
            listView.setAdapter(RegionStationAdapter(requireContext(), regions, isExpandList))
            listView.setOnChildClickListener(this)
            // Expand tracking is attached only in the one-group-open mode; in auto-expand mode,
            // every group opens as it is drawn.
            if (!isExpandList) listView.setOnGroupExpandListener(this)
            spaceId = args?.getSerializable(getSpaceIdKey()) as? I13nSpaceId
            eventName = args?.getString(getEventNameKey()) ?: ""
            return MaterialAlertDialogBuilder(requireContext())
                .setCustomTitle(CustomTitleView.create(requireContext(), title)).setView(view)
                .setPositiveButton(R.string.dialog_submit) { dialog, _ ->
                    sendEvent("select_station", "done")
                    dialog.dismiss()
                }
                .create()
        }

        /**
         * Collapses the previously open group when a different one opens, so at most one group
         * stays open. Example: with group 2 open, opening 4 collapses 2 and sets expandedGroup to
         * 4.
         */
        override fun onGroupExpand(groupPosition: Int) {
            val expandedGroup = this.expandedGroup
            if (expandedGroup != -1 && expandedGroup != groupPosition) {
                listView.collapseGroup(this.expandedGroup)
            }
            this.expandedGroup = groupPosition
        }

        interface StationSelectionListener {
            fun onStationSelected(station: TrainStation)
        }
    }

    /**
     * Two-level adapter where regions are groups and their stations are children, each child
     * showing a star whose size and colour depend on the station rating.
     */
    class RegionStationAdapter(
        context: Context,
        private val regions: List<TrainRegion>,
        private val autoExpand: Boolean
    ) : BaseExpandableListAdapter() {
        /**
         * Each icon drawable is created once and shared by every row that shows it.
         */
        private val highRatingIcon: IconDrawable =
            IconDrawable(context, MaterialIcons.md_star)
        private val midRatingIcon: IconDrawable =
            IconDrawable(context, MaterialIcons.md_star)

        init {
            highRatingIcon.color(
                ContextCompat.getColor(
                    context,
                    R.color.app_color_accent
                )
            )
            highRatingIcon.sizeDp(16)

            midRatingIcon.color(
                ContextCompat.getColor(
                    context,
                    R.color.app_color_primary
                )
            )
            midRatingIcon.sizeDp(12)
        }

        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return regions[groupPosition].stationList[childPosition]
        }

        /**
         * The child id packs group and child together: group 2, child 5 gives 20005. Ids stay
         * distinct only while a region has fewer than 10000 stations.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return (groupPosition * 10000 + childPosition).toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.listitem_station, null)
            val region = regions[groupPosition]
            val station = region.stationList[childPosition]
            view.findViewById<TextView>(R.id.text_view).text = station.name
            val imageView = view.findViewById<ImageView>(R.id.image_view)
            val rating = station.rating
            // A rating of 5 or more gets the 16 dp accent star, and at least 3 but below 5 gets
            // the 12 dp primary star. Anything lower gets no icon, which clears an icon left in a
            // reused row.
            if (rating >= 5) {
                imageView.setImageDrawable(highRatingIcon)
            } else if (rating >= 3) {
                imageView.setImageDrawable(midRatingIcon)
            } else {
                imageView.setImageDrawable(null)
            }
            return view
        }

        override fun getChildrenCount(groupPosition: Int): Int {
            return regions[groupPosition].stationList.size
        }

        override fun getGroup(groupPosition: Int): Any {
            return regions[groupPosition]
        }

        override fun getGroupCount(): Int {
            return regions.size
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.listitem_region, null)
            // In auto-expand mode each group is expanded every time its row is bound.
            if (autoExpand) {
                (parent as? ExpandableListView)?.expandGroup(groupPosition)
            }
            val region = regions[groupPosition]
            view.findViewById<TextView>(R.id.text_view).text =
                region.name
            return view
        }

        override fun hasStableIds(): Boolean {
            return false
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }
    }

    /**
     * Shows one train's stops for the given train id. The fetch starts when the dialog is created
     * and is cancelled when the dialog is dismissed.
     */
    class TrainTimetableDialog : DialogFragment() {
        private lateinit var task: TrainTimetableTask
        private lateinit var listView: ListView
        private lateinit var progressBar: ProgressBar
        private lateinit var nameText: TextView
        private lateinit var remarkText: TextView
        private var adapter: TrainScheduleAdapter? = null

        /**
         * Fills the name, remark and stop list once loading succeeds. On failure the progress bar
         * keeps showing and the list stays empty.
         */
        private val callback: (TrainInfo?, Boolean) -> Unit = { trainInfo, dataLoaded ->
            if (dataLoaded && trainInfo != null) {
                adapter = TrainScheduleAdapter(
                    trainInfo
                )
                nameText.text = trainInfo.name()
                remarkText.text = trainInfo.remark
                progressBar.visibility = View.GONE
                listView.adapter = adapter
            }
        }

        companion object {
            fun getDateKey() = "date"
            fun getTrainIdKey() = "trainId"

            fun newInstance(date: String, trainId: String): TrainTimetableDialog {
                val dialog = TrainTimetableDialog()
                val args = Bundle()
                args.putString(getDateKey(), date)
                args.putString(getTrainIdKey(), trainId)
                dialog.arguments = args
                return dialog
            }
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val args = arguments
            // A missing train id becomes an empty string in the timetable URL.
            val trainId = args?.getString(getTrainIdKey()) ?: ""
            val inflater = LayoutInflater.from(context)
            @SuppressLint("InflateParams") val view = inflater.inflate(R.layout.dialog_train_timetable, null)
            listView = view.findViewById(R.id.list_view)
            progressBar = view.findViewById(R.id.progress_bar)
            nameText = view.findViewById(R.id.text_name)
            remarkText = view.findViewById(R.id.text_remark)
            val settings = AppPreferences(requireActivity())
            nameText.setBackgroundColor(settings.themeColor())
            val url = AppSettings.getTrainTimetableUrl(AppSettings.isChineseLocale(), trainId)
            task = TrainTimetableTask(callback)
            task.execute(url)
            return MaterialAlertDialogBuilder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.dialog_submit, DismissClickListener)
                .setOnDismissListener {
                    task.cancel(true)
                }
                .create()
        }

        override fun onDismiss(dialog: DialogInterface) {
            super.onDismiss(dialog)
            // Cancels again here; cancelling an AsyncTask that has already been cancelled or has
            // finished has no effect.
            task.cancel(true)
        }
    }

    /**
     * One row per stop in the train's schedule, showing the station name and the formatted arrival
     * and departure times.
     */
    class TrainScheduleAdapter(private val trainInfo: TrainInfo) : BaseAdapter() {
        override fun getItem(position: Int): Any {
            return trainInfo.schedules[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return trainInfo.schedules.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(parent?.context)
                .inflate(R.layout.listitem_schedule, null)
            val schedule = getItem(position) as TrainSchedule
            view.findViewById<TextView>(R.id.text_stationame).text = schedule.name
            view.findViewById<TextView>(R.id.text_arrtime).text =
                TrainHelper.formatTime(schedule.arrTime)
            view.findViewById<TextView>(R.id.text_deptime).text =
                TrainHelper.formatTime(schedule.depTime)
            return view
        }
    }

    /**
     * Fetches and parses the timetable from the URL in params[0]. Any exception leaves dataLoaded
     * false and yields null.
     */
    class TrainTimetableTask(
        private val callback: (info: TrainInfo?, dataLoaded: Boolean) -> Unit
    ) : AsyncTask<String, Void, TrainInfo>() {
        private var dataLoaded = false
        override fun doInBackground(vararg params: String?): TrainInfo? {
            val parser = TrainInfoParser()
            try {
                val url = params[0]
                ParserExtensions.parseUrl(parser, url)
                dataLoaded = true
            } catch (localException1: Exception) {
            }
            return if (dataLoaded) parser.trainInfo else null
        }

        override fun onPostExecute(trainInfo: TrainInfo?) {
            super.onPostExecute(trainInfo)
            // Runs only for tasks that were not cancelled, and passes null with false on failure.
            callback.invoke(trainInfo, dataLoaded)
        }
    }

    /**
     * code is the value stored in the intent extra; maxDays is how many days, today included, the
     * date picker allows.
     */
    enum class TrainType(val code: Int, val maxDays: Int) {
        RAILWAY(1, 60),
        HIGHSPEED(2, 28);

        companion object {
            /**
             * fromCode returns null for any code other than 1 and 2.
             */
            private val codeMap = values().associateBy { it.code }

            fun fromCode(code: Int): TrainType? = codeMap[code]
        }
    }

    companion object {
        /**
         * Starts the activity for regular railway with its analytics ids and event names. Leaving
         * the coordinates at -1.0 makes the activity rely on the location tracker instead.
         */
        @JvmStatic
        fun openTrain(
            context: Context,
            longitude: Double = -1.0,
            latitude: Double = -1.0
        ) {
            val title = context.resources.getString(R.string.train_title)
            val intent = Intent(context, RailwayActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra(TRAIN_TYPE, TrainType.RAILWAY.code)
            intent.putExtra("longitude", longitude)
            intent.putExtra("latitude", latitude)
            intent.putExtra("i13n_screen_view", I13nScreenId.TrainSchedule)
            intent.putExtra("i13n_space_id", I13nSpaceId.TrainSchedule)
            intent.putExtra("i13n_click_calendar", "train_schedule_calendar")
            intent.putExtra("i13n_select_stations", "train_schedule_station")
            context.startActivity(intent)
        }

        /**
         * Same as openTrain but for high-speed rail, with its own title, type code and analytics
         * names.
         */
        @JvmStatic
        fun openHighSpeedRail(
            context: Context,
            longitude: Double = -1.0,
            latitude: Double = -1.0
        ) {
            val title = context.resources.getString(R.string.high_speed_rail_title)
            val intent = Intent(context, RailwayActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra(TRAIN_TYPE, TrainType.HIGHSPEED.code)
            intent.putExtra("longitude", longitude)
            intent.putExtra("latitude", latitude)
            intent.putExtra("i13n_screen_view", I13nScreenId.HSRSchedule)
            intent.putExtra("i13n_space_id", I13nSpaceId.HighSpeedRailSchedule)
            intent.putExtra("i13n_click_calendar", "highspeedrail_schedule_calendar")
            intent.putExtra("i13n_select_stations", "highspeedrail_schedule_station")
            context.startActivity(intent)
        }

        /**
         * Intent extra key holding a TrainType code.
         */
        private const val TRAIN_TYPE = "train_type"

        // Railway keeps entries whose name lacks the high-speed keyword; high-speed keeps only those with it
        private fun <K> filterByTrainType(trainType: Int, data: List<K>): List<K> {
            // Works for both TrainStation and TrainRegion lists. Other element types, and train
            // type codes other than 1 and 2, are kept unchanged.
            val stations = mutableListOf<K>()
            // The keyword depends on AppSettings.isChineseLocale, the same check StationDataLoader
            // uses to choose the download URL, so names and keyword share a language.
            val highSpeedKeyword = if (AppSettings.isChineseLocale()) "高鐵" else "HSR"
            for (e in data) {
                var addable = true
                if (trainType == TrainType.RAILWAY.code) {
                    when (e) {
                        is TrainStation -> {
                            addable = !e.name.contains(highSpeedKeyword)
                        }
                        is TrainRegion -> {
                            addable = !e.name.contains(highSpeedKeyword)
                        }
                    }
                } else if (trainType == TrainType.HIGHSPEED.code) {
                    when (e) {
                        is TrainStation -> {
                            addable = e.name.contains(highSpeedKeyword)
                        }
                        is TrainRegion -> {
                            addable = e.name.contains(highSpeedKeyword)
                        }
                    }
                }

                if (addable) stations.add(e)
            }
            return stations
        }
    }
}
