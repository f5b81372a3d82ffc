/*
 * Shows bike-sharing stations on a Google Map and in a list, side by side in a split pane, and
 * refreshes them by polling. Once the map is ready, loadStations runs FetchTask. FetchTask fills
 * stationsById through StationStore and then starts IconTask, which renders count icons into
 * IconCache; refreshMarkers then draws the markers. After each run FetchTask queues
 * RefreshRunnable again: 30 s after a download, 3 s otherwise. Location fixes reach update() as an
 * Observer and re-sort the list by distance. Picking a station on the map or in the list swaps its
 * marker for a labelled bubble, and the options dialog changes and saves the map type and the
 * marker layer.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.busapp.mobile.client.android.app.bus.common.util.helpers.ActivityHelper;
import com.busapp.mobile.client.android.app.bus.common.util.helpers.Analytics;
import com.busapp.mobile.client.android.app.bus.common.util.helpers.DialogHelper;
import com.busapp.mobile.client.android.app.bus.common.util.helpers.FragmentHelper;
import com.busapp.mobile.client.android.app.bus.common.util.helpers.Ints;
import com.busapp.mobile.client.android.app.bus.common.util.helpers.StationLoader;
import com.busapp.mobile.client.android.app.bus.common.tracking.events.model.EventBuilder;
import com.busapp.mobile.client.android.app.bus.common.tracking.events.model.EventType;
import app.analytics2.Screen;
import search2.SearchFragment.ScreenTracker;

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
import com.google.maps.android.ui.IconGenerator;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.StationStore;
import app.estimation.AppPreferences;
import com.weltevio.bustracker.util.AppSettings;
import com.weltevio.bustracker.util.LocationHelper;
import app.settings.StationCodes.Station;
import com.weltevio.bustracker.widgets.SplitPaneLayout;
import com.quatador.mobile.client.android.abu.bus.core.location.LocationHelperV2;
import com.quatador.mobile.client.android.abu.bus.ui.dialog.BaseDialog;
import com.yahoo.mobile.client.share.logging.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nexti.android.bustaipei.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements Observer to receive location fixes from LocationHelper, and OnMapReadyCallback so
 * that loading starts only once the map exists.
 */
public class BikeActivity extends BaseActivity implements Observer, OnMapReadyCallback {
	private static final String TAG = BikeActivity.class.getCanonicalName();
	/**
	 * Created with no Looper, so it posts to the looper of the thread that initializes the class;
	 * all instances share it, so each one removes only its own refreshRunnable.
	 */
	private static final Handler MAIN_HANDLER = new Handler();
	private IconTask iconTask;
	private Location userLocation;
	/**
	 * layerMode 0 draws bike (occupied) counts and any other value draws vacancy counts; mapType
	 * 0, 1 and 2 select normal, hybrid and satellite. Both are read from AppPreferences in
	 * onCreate.
	 */
	private int layerMode = 0, mapType = 0;
	/**
	 * Display order of stations, sorted by distance once a location is known; it stays null until
	 * the first successful download assigns a CopyOnWriteArrayList.
	 */
	private List<Station> stations;
	private ListView stationList;
	/**
	 * Keyed by station id and filled through stationStore; each marker title holds this id as a
	 * string, so a marker click maps back to its Station here.
	 */
	private SparseArray<Station> stationsById;
	private StationStore stationStore;
	/**
	 * One shared instance, so removeCallbacks can cancel a queued poll before another is posted.
	 */
	private final RefreshRunnable refreshRunnable = new RefreshRunnable(this);
	private StationAdapter stationAdapter;
	private Station selectedStation;
	private ProgressBar progressBar;
	private Marker selectedMarker;
	private SplitPaneLayout splitPane;
	private GoogleMap map;
	private BitmapDescriptor closedIcon;
	private IconCache iconCache;
	private FetchTask fetchTask;
	private LocationHelper locationTracker;
	/**
	 * Set by onRequestPermissionsResult and run once, then cleared, at the end of the next
	 * onResume.
	 */
	private Runnable pendingLoad;
	private boolean waitingForPermission = false;

	public static void start(Context context) {
		context.startActivity(new Intent(context, BikeActivity.class));
	}

	/**
	 * onResume uses these extras as a fixed user location instead of asking for location updates,
	 * but only when neither equals -1, the default it reads them with.
	 */
	public static void startWithLocation(Context context, double longitude, double latitude) {
		Intent i = new Intent(context, BikeActivity.class);
		i.putExtra("key_longitude", longitude);
		i.putExtra("key_latitude", latitude);
		context.startActivity(i);
	}

	/**
	 * Starts a fetch only when none is running; fetchTask stays non-null until its onPostExecute,
	 * and that task queues the next poll itself. When offline, it removes any queued poll before
	 * posting a new one 3 s out, so at most one is pending.
	 */
	private synchronized void loadStations() {
		if (fetchTask == null && isNetworkAvailable()) {
			// FetchTask starts a fresh IconTask, so any rendering still running from an earlier
			// fetch is dropped.
			if (iconTask != null) {
				iconTask.cancel(true);
			}
			fetchTask = new FetchTask();
			fetchTask.execute();
		} else if (fetchTask == null) {
			MAIN_HANDLER.removeCallbacks(refreshRunnable);
			MAIN_HANDLER.postDelayed(refreshRunnable, 3000);
		}
	}

	/**
	 * Does nothing until both the station list and a user location exist; runs after each download
	 * and after each location fix.
	 */
	private synchronized void sortStationsByDistance() {
		if (stations == null || userLocation == null) {
			return;
		}
		for (Station station : stations) {
			// distanceTo returns metres as a float; the cast truncates it, so a station 0.9 m away
			// gets distance 0, which the list shows as blank.
			Location location = new Location("");
			location.setLongitude(station.longitude);
			location.setLatitude(station.latitude);
			station.distance = (int) location.distanceTo(userLocation);
		}
		// Sorts a separate array-backed copy and writes it back into the same list object, so the
		// adapter and later calls keep using one list.
		List sortedList = Arrays.asList(stations.toArray());
		Collections.sort(sortedList, new Comparator<Station>() {
			@Override
			public int compare(Station left, Station right) {
				// Ascending by distance, for example 120 before 450 because 120 - 450 is negative.
				return (left.distance - right.distance);
			}
		});
		stations.clear();
		stations.addAll(sortedList);
		stationAdapter.notifyDataSetChanged();
	}

	/**
	 * The first call for a station creates its marker; later calls only swap the icon and title,
	 * so repeated refreshes reuse the same markers.
	 */
	private void refreshMarkers() {
		if (stations == null) {
			// An empty list just draws no markers, and later null checks on stations pass after
			// this.
			stations = new CopyOnWriteArrayList<Station>();
		}
		for (int i = 0; i < stations.size(); i++) {
			Station station = stations.get(i);
			String id = Integer.toString(station.id);
			if (station.inService) {
				// Chooses the icon for the current layer from the cache, whose keys depend only on
				// the count.
				BitmapDescriptor icon = iconCache.getBikeIcon(station);
				if (layerMode != 0) {
					icon = iconCache.getVacancyIcon(station);
				}
				// The icon is null while IconTask has not yet rendered this count; the station is
				// skipped now and drawn when IconTask's onPostExecute calls this method again.
				if (icon != null) {
					if (station.marker == null) {
						MarkerOptions markerOptions = new MarkerOptions().icon(icon)
								.position(new LatLng(station.latitude, station.longitude)).title(id);
						station.marker = map.addMarker(markerOptions);
					} else {
						station.marker.setIcon(icon);
						station.marker.setTitle(id);
					}
				}
			} else {
				// Stations out of service use the shared closedIcon built in onMapReady, so they
				// never wait on IconCache.
				if (station.marker == null) {
					MarkerOptions markerOptions = new MarkerOptions().icon(closedIcon)
							.position(new LatLng(station.latitude, station.longitude)).title(id);
					station.marker = map.addMarker(markerOptions);
				} else {
					station.marker.setIcon(closedIcon);
					station.marker.setTitle(id);
				}
			}
		}
	}

	/**
	 * Shows the previous station's marker again and removes the old bubble, then hides the new
	 * station's marker so the bubble stands in for it. The text for a station with 5 bikes and 3
	 * spaces reads name, then the vehicle label with 5, then the vacancy label with 3, one per
	 * line.
	 */
	private void selectStation(Station station) {
		if (selectedStation != null && selectedStation.marker != null) {
			selectedStation.marker.setVisible(true);
		}
		if (selectedMarker != null) {
			selectedMarker.remove();
		}
		String message = String.format(Locale.getDefault(), "%s\n%s: %d\n%s: %d",
			station.name,
			getString(R.string.bike_station_vehicle_text), station.occupied,
			getString(R.string.bike_station_vacancy_text), station.vacancy);
		IconGenerator mapIconMaker = new IconGenerator(this);
		mapIconMaker.setStyle(IconGenerator.STYLE_BLUE);
		// For a station out of service the bubble turns dark gray and shows only the name plus a
		// not-in-service line, in Chinese or English according to AppSettings.isChinese().
		if (station.inService == false) {
			mapIconMaker.setColor(getColorCompat(R.color.dark_gray));
			message = AppSettings.isChinese()? String.format("%s\n暫停營運", station.name) : String.format("%s\nNot in service", station.name);
		}
		BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mapIconMaker.makeIcon(message));
		MarkerOptions markerOptions = new MarkerOptions().icon(icon)
				.position(new LatLng(station.latitude, station.longitude));
		selectedMarker = map.addMarker(markerOptions);
		selectedStation = station;
		if (station.marker != null) {
			station.marker.setVisible(false);
		}
	}

	/**
	 * Does nothing before onMapReady; with no fix yet it uses LocationHelper's default location,
	 * always at zoom 16.
	 */
	private void centerOnUser() {
		LatLng userLatLng = null;
		if (map == null) {
			return;
		}
		if (userLocation != null) {
			userLatLng = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
		} else {
			userLatLng = LocationHelper.getDefaultLocation();
		}
		CameraPosition currentPlace = new CameraPosition.Builder().target(userLatLng).zoom(16).build();
		map.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
	}

	/**
	 * iconCache must exist before loadStations runs, because FetchTask hands iconCache to
	 * IconTask; closedIcon is rendered once here and reused for every closed station.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onMapReady(@NonNull GoogleMap googleMap) {
		String message = AppSettings.isChinese() ? "暫停營業" : "Closed";
		IconGenerator mapIconMaker = new IconGenerator(this);
		mapIconMaker.setStyle(IconGenerator.STYLE_BLUE);
		mapIconMaker.setColor(getColorCompat(R.color.dark_gray));
		closedIcon = BitmapDescriptorFactory.fromBitmap(mapIconMaker.makeIcon(message));
		iconCache = new IconCache();
		map = googleMap;

		// show user location
		if (LocationHelperV2.hasLocationPermission(this)) {
			map.setMyLocationEnabled(true);
		}
		// Applies the saved mapType; any value other than 1 or 2 falls back to the normal map.
		if (mapType == 1) {
			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		} else if (mapType == 2) {
			map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
		} else {
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
		// This is the only place that starts the first fetch, so nothing loads until the map is
		// ready.
		loadStations();

		UiSettings uiSettings = map.getUiSettings();
		uiSettings.a(true);
		uiSettings.b(true);
		uiSettings.c(true);
		uiSettings.e(true);
		uiSettings.d(true);

		// The selection bubble has no title, so a click on it gives -1, finds no station and
		// selects nothing.
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(@NonNull Marker marker) {
				int stationId = Ints.parseIntOr(marker.getTitle(), -1);
				Station station = stationsById.get(stationId);
				if (station != null) {
					selectStation(station);
					stationAdapter.notifyDataSetChanged();
					// Posted so that the list scrolls after it has re-bound its rows following
					// notifyDataSetChanged.
					stationList.post(new Runnable() {
						@Override
						public void run() {
							stationList.setSelection(stations.indexOf(station));
						}
					});
				}
				// Returning false lets the map still run its default marker-click behaviour.
				return false;
			}
		});

		// Clears only what is drawn on the map; selectedStation stays set, so the list row keeps
		// its highlight until another station is picked.
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng position) {
				if (selectedStation != null && selectedStation.marker != null) {
					selectedStation.marker.setVisible(true);
				}
				if (selectedMarker != null) {
					selectedMarker.remove();
					selectedMarker = null;
				}
			}
		});
		centerOnUser();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike);
		ActivityHelper.setTitle(this, R.string.bike_title);

		// The splitter stays locked until the first successful download unlocks it in
		// FetchTask.onPostExecute.
		splitPane = (SplitPaneLayout) findViewById(R.id.split_pane_layout);
		splitPane.setSplitterMovable(false);

		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}

		stationList = (ListView) findViewById(R.id.list_view);
		stationAdapter = new StationAdapter();
		stationList.setAdapter(stationAdapter);
		stationList.setOnItemClickListener(stationAdapter);

		stationsById = new SparseArray<Station>();
		// StationStore wraps the same SparseArray the activity reads, so what StationLoader stores
		// through it appears in stationsById.
		stationStore = new StationStore(stationsById);

		AppPreferences appPreferences = new AppPreferences(this);
		layerMode = appPreferences.getLayerMode();
		mapType = appPreferences.getMapType();

		float splitterPosition = appPreferences.getSplitterPosition();
		splitPane.setSplitterPositionPercent(splitterPosition);

		// background color
		View view = findViewById(R.id.relative_layout);
		if (view != null) {
			view.setBackgroundColor(appPreferences.getBackgroundColor());
		}

		// getMapAsync later calls onMapReady; if the fragment lookup or cast fails, an error is
		// shown and no map or loading follows.
		try {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.fragment_map);
			mapFragment.getMapAsync(this);
		} catch (Exception e) {
			FragmentHelper.showError(this);
		}

		setHomeAsUpEnabled(true);
		// The key matches the one given to BikeOptionsDialog.newInstance; a result logs a
		// display-settings analytics event, since the dialog's radio listeners have already
		// applied the changes.
		DialogHelper.registerDialog(getSupportFragmentManager(), "dialog_action_options",
				this, new Function1<Bundle, Unit>() {
					@Override
					public Unit invoke(Bundle data) {
						Analytics.trackEvent("bike_sharing_display", new Function1<EventBuilder, Unit>() {
							@Override
							public Unit invoke(EventBuilder event) {
								event.setScreen(Screen.BikeSharing);
								HashMap<String, String> params = new HashMap<>();
								params.put("set_display", "done");
								event.setParams(params);
								return Unit.INSTANCE;
							}
						});
						return Unit.INSTANCE;
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.bike, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the queued poll is removed; a FetchTask or IconTask already running still finishes.
		if (MAIN_HANDLER != null) {
			MAIN_HANDLER.removeCallbacks(refreshRunnable);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Opens the map type and layer dialog; the action key ties its result to the registration
		// made in onCreate.
		if (menuItem.getItemId() == R.id.menu_bike_toggle_layer) {
			BikeOptionsDialog dialogFragment = BikeOptionsDialog.newInstance("dialog_action_options");
			FragmentHelper.showDialog(this, dialogFragment, "fragment_dialog_options");
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void onPause() {
		// locationTracker is expected to exist here because onResume creates it; it is nulled so
		// the next onResume builds a new one.
		locationTracker.stop(this);
		locationTracker = null;
		AppPreferences appPreferences = new AppPreferences(this);
		appPreferences.setSplitterPosition(splitPane.getSplitterPositionPercent());
		if (iconCache != null) {
			// Cleared under the cache's own monitor, which its synchronized getters also use; the
			// next fetch's IconTask renders the icons again.
			synchronized (iconCache) {
				iconCache.clear();
			}
		}
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A result of 0 is PackageManager.PERMISSION_GRANTED. Location tracking starts only when
		// onResume found the permission missing; after a denial the progress bar is hidden.
		if (requestCode == 0) {
			if (grantResults.length > 0 && grantResults[0] == 0) {
				// granted
				if (waitingForPermission) {
					if (locationTracker == null) {
						locationTracker = new LocationHelper(this, false, "bike");
					}
					locationTracker.requestLocation(this);
				}
			} else {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
			// In both cases a station load is queued for the end of the next onResume instead of
			// starting here.
			pendingLoad = new Runnable() {
				@Override
				public void run() {
					loadStations();
				}
			};
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.trackPage(EventType.BikeSharing, new Function1<ScreenTracker, Unit>() {
			@Override
			public Unit invoke(ScreenTracker screenTracker) {
				screenTracker.track(Screen.BikeSharing);
				return Unit.INSTANCE;
			}
		});

		if (locationTracker == null) {
			locationTracker = new LocationHelper(this, false, "bike");
		}
		// Bus-stop coordinates from the intent take the place of live location, and no location
		// request is made.
		if ((getIntent() != null)
				&& (getIntent().getDoubleExtra("key_longitude", -1) != -1
				&& getIntent().getDoubleExtra("key_latitude", -1) != -1)) {
			double longitude = getIntent().getDoubleExtra("key_longitude", -1);
			double latitude = getIntent().getDoubleExtra("key_latitude", -1);
			userLocation = new Location("busStopLocation");
			userLocation.setLongitude(longitude);
			userLocation.setLatitude(latitude);
		} else {
			if (LocationHelperV2.hasLocationPermission(this)) {
				locationTracker.requestLocation(this);
			} else {
				waitingForPermission = true;
			}
		}
		// Runs at most once per permission result, because it is cleared right after.
		if (pendingLoad != null) {
			pendingLoad.run();
			pendingLoad = null;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only the first fix recentres the camera; later fixes just update the location and
		// re-sort, so the map does not jump with every update.
		if(userLocation == null) {
			userLocation = (Location) data;
			// move my location to center
			centerOnUser();
		}
		userLocation = (Location) data;
		sortStationsByDistance();
	}

	/**
	 * Holds the activity weakly so that a poll queued on the static handler does not keep a closed
	 * activity, and skips loading once it is finishing.
	 */
	private static class RefreshRunnable implements Runnable {
		private WeakReference<BikeActivity> activityRef;

		protected RefreshRunnable(BikeActivity activity) {
			activityRef = new WeakReference<BikeActivity>(activity);
		}

		private boolean isAlive(BikeActivity activity) {
			return (activity != null) && !activity.isFinishing();
		}

		@Override
		public void run() {
			BikeActivity activity = activityRef.get();
			if (isAlive(activity)) {
				activity.loadStations();
			}
		}
	}

	/**
	 * A static class holding weak references, so it keeps neither the activity nor the cache
	 * alive. It copies the given list so that FetchTask replacing stations does not change what it
	 * iterates.
	 */
	private static class IconTask extends AsyncTask<Void, Void, Void> {
		private WeakReference<IconCache> iconCacheRef;
		private WeakReference<BikeActivity> activityRef;
		private List<Station> stations = new ArrayList<>();

		IconTask(List<Station> stationList, IconCache iconCache, BikeActivity activity) {
			this.stations.addAll(stationList);
			this.iconCacheRef = new WeakReference<IconCache>(iconCache);
			this.activityRef = new WeakReference<BikeActivity>(activity);
		}

		@Override
		protected Void doInBackground(Void... params) {
			BikeActivity activity = activityRef.get();
			IconCache iconCache = iconCacheRef.get();
			// Renders nothing if the cache or activity is gone or finishing; onPostExecute makes
			// the same check before redrawing.
			if ((stations != null) && (iconCache != null) && (activity != null) && !activity.isFinishing()) {
				IconGenerator mapIconMaker = new IconGenerator(activity);
				for (int i = 0; i < stations.size(); i++) {
					Station station = stations.get(i);
					// Both layers are filled in advance so that switching layerMode can draw icons
					// from the cache; a count that is already cached is not rendered again.
					if (iconCache.getVacancyIcon(station) == null) {
						iconCache.createVacancyIcon(station, mapIconMaker);
					}
					if (iconCache.getBikeIcon(station) == null) {
						iconCache.createBikeIcon(station, mapIconMaker);
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			BikeActivity activity = activityRef.get();
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.refreshMarkers();
		}
	}

	/**
	 * Icons are cached per count, not per station, so every station with, say, 7 spaces shares one
	 * bitmap. Keys are "1_7" for vacancy and "0_7" for bikes, so the same number in the two layers
	 * gets two different keys.
	 */
	private static class IconCache extends ArrayMap<String, BitmapDescriptor> {
		private String vacancyKey(Station station) {
			return String.format("%d_%d", 1, station.vacancy);
		}

		private String bikeKey(Station station) {
			return String.format("%d_%d", 0, station.occupied);
		}

		synchronized BitmapDescriptor getVacancyIcon(Station station) {
			String key = vacancyKey(station);
			BitmapDescriptor icon = get(key);
			return icon;
		}

		synchronized BitmapDescriptor getBikeIcon(Station station) {
			String key = bikeKey(station);
			BitmapDescriptor icon = get(key);
			return icon;
		}

		/**
		 * Rendering happens outside the lock and only the insert is synchronized; the result is
		 * the value put replaced, as Map.put returns.
		 */
		BitmapDescriptor createVacancyIcon(Station station, IconGenerator mapIconMaker) {
			// Purple for spaces and green for bikes, the same colours as the list's circle_purple
			// and circle_green counters.
			mapIconMaker.setStyle(IconGenerator.STYLE_PURPLE);
			String iconText = Integer.toString(station.vacancy);
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mapIconMaker.makeIcon(iconText));
			String key = vacancyKey(station);
			synchronized (this) {
				return put(key, icon);
			}
		}

		BitmapDescriptor createBikeIcon(Station station, IconGenerator mapIconMaker) {
			mapIconMaker.setStyle(IconGenerator.STYLE_GREEN);
			String iconText = Integer.toString(station.occupied);
			BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(mapIconMaker.makeIcon(iconText));
			String key = bikeKey(station);
			synchronized (this) {
				return put(key, icon);
			}
		}
	}

	/**
	 * An inner class, so it reads and writes the activity's fields directly. doInBackground runs
	 * off the main thread, and onPostExecute applies results on it.
	 */
	private class FetchTask extends AsyncTask<Void, Void, Void> {
		private boolean downloaded = false;
		private List<Station> loadedStations;

		@Override
		protected Void doInBackground(Void... params) {
			if (!isNetworkAvailable()) {
				return null;
			}

			try {
				StationLoader.load(stationStore, AppSettings.getStationUrl());
				// A new list is built only on the first load, while stations is still null; later
				// loads keep the existing list object.
				if (stations == null) {
					loadedStations = new CopyOnWriteArrayList<Station>();
					for (int i = 0; i < stationsById.size(); i++) {
						loadedStations.add(stationsById.valueAt(i));
					}
				}
				downloaded = true;
			} catch (Exception e) {
			}
			if (iconTask != null) {
				iconTask.cancel(true);
			}
			// Icons are rendered for the new list on the first load and for the current list after
			// that.
			List<Station> iconStations = (loadedStations != null) ? loadedStations : stations;
			if (iconStations != null) {
				iconTask = new IconTask(iconStations, iconCache, BikeActivity.this);
				iconTask.execute();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When offline, it frees fetchTask so that the queued retry can start a new fetch.
			if (!isNetworkAvailable()) {
				fetchTask = null;
				MAIN_HANDLER.postDelayed(refreshRunnable, 3000);
				return;
			}
			try {
				// Cleared first so that the next loadStations can start, even if a later step
				// throws.
				fetchTask = null;
				if (downloaded) {
					if (loadedStations != null) {
						stations = loadedStations;
						stationAdapter.notifyDataSetChanged();
					}
					refreshMarkers();
					splitPane.setSplitterMovable(true);
					progressBar.setVisibility(View.GONE);
					sortStationsByDistance();
					Log.info(TAG, "Ubike data downloaded.");
				}
				// Polls again 30 s after a successful download and 3 s after a failure; the catch
				// keeps polling alive if any step above throws.
				MAIN_HANDLER.postDelayed(refreshRunnable, downloaded ? 30000 : 3000);
			} catch (Exception e) {
				MAIN_HANDLER.postDelayed(refreshRunnable, downloaded ? 30000 : 3000);
			}
		}
	}

	/**
	 * Its result is routed by the action key kept in its arguments, which must match the key
	 * registered in the activity's onCreate.
	 */
	public static class BikeOptionsDialog extends BaseDialog {
		public static BikeOptionsDialog newInstance(String actionKey) {
			Bundle bundle = new Bundle();
			bundle.putString("key.for.action", actionKey);
			BikeOptionsDialog fragment = new BikeOptionsDialog();
			fragment.setArguments(bundle);
			return fragment;
		}

		@Nullable
		@Override
		public String getActionKey() {
			if (getArguments() == null) {
				return null;
			}
			return getArguments().getString("key.for.action");
		}

		@Nullable
		@Override
		public String getPositiveText() {
			Context context = getContext();
			if (context == null) {
				return null;
			}
			return context.getString(R.string.dialog_submit);
		}

		@Nullable
		@Override
		public String getTitle() {
			Context context = getContext();
			if (context == null) {
				return null;
			}
			return context.getString(R.string.bike_dialog_options_title);
		}

		@Nullable
		@Override
		public BaseDialog.Content createContent() {
			final View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_bike_options, null);
			RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.radio_type);
			// Assumes the host is BikeActivity, whose fields it reads and changes directly.
			final BikeActivity activity = (BikeActivity) getActivity();
			if (activity.mapType == 0) {
				radioGroup.check(R.id.radio_type_normal);
			} else if (activity.mapType == 1) {
				radioGroup.check(R.id.radio_type_hybrid);
			} else {
				radioGroup.check(R.id.radio_type_satellite);
			}
			// Each choice applies at once to the map, if the map is ready, and is saved, so the
			// positive button only triggers the analytics callback.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup checkedGroup, int checkedId) {
					if (checkedId == R.id.radio_type_hybrid) {
						activity.mapType = 1;
						if (activity.map != null)
							activity.map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
					} else if (checkedId == R.id.radio_type_satellite) {
						activity.mapType = 2;
						if (activity.map != null)
							activity.map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
					} else {
						activity.mapType = 0;
						if (activity.map != null)
							activity.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					}
					AppPreferences appPreferences = new AppPreferences(activity);
					appPreferences.setMapType(activity.mapType);
				}
			});

			radioGroup = (RadioGroup) view.findViewById(R.id.radio_layer);
			if (activity.layerMode == 0) {
				radioGroup.check(R.id.radio_layer_occupied);
			} else {
				radioGroup.check(R.id.radio_layer_free);
			}
			// Switching the layer redraws every marker from the cache; any count not yet rendered
			// leaves that marker unchanged until the next IconTask.
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					activity.layerMode = (checkedId == R.id.radio_layer_occupied ? 0 : 1);
					AppPreferences appPreferences = new AppPreferences(activity);
					appPreferences.setLayerMode(activity.layerMode);
					activity.refreshMarkers();
				}
			});
			return new Content.ViewContent(view);
		}
	}

	/**
	 * Reads the activity's stations list directly, so each caller calls notifyDataSetChanged after
	 * that list changes; item ids are just positions.
	 */
	private class StationAdapter extends BaseAdapter implements ListView.OnItemClickListener {
		private class ViewHolder {
			public TextView nameView;
			public TextView timeView;
			public TextView distanceView;
			public TextView occupiedView;
			public TextView freeView;
		}

		/**
		 * Setting a background resource can replace the view's padding with the drawable's, so the
		 * padding is saved first and restored afterwards.
		 */
		private void setBackgroundKeepPadding(View view, int resId) {
			int b = view.getPaddingBottom();
			int t = view.getPaddingTop();
			int r = view.getPaddingRight();
			int l = view.getPaddingLeft();
			view.setBackgroundResource(resId);
			view.setPadding(l, t, r, b);
		}

		@Override
		public int getCount() {
			if (stations != null) {
				return stations.size();
			}
			return 0;
		}

		@Override
		public Object getItem(int i) {
			if (stations != null) {
				return stations.get(i);
			}
			return null;
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Inflates a row and caches its text views in a ViewHolder only for new views;
			// recycled views reuse the holder from their tag.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(BikeActivity.this);
				view = inflater.inflate(R.layout.listitem_bike, null, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) view.findViewById(R.id.text_name);
				viewHolder.distanceView = (TextView) view.findViewById(R.id.text_distance);
				viewHolder.timeView = (TextView) view.findViewById(R.id.text_time);
				viewHolder.occupiedView = (TextView) view.findViewById(R.id.text_occupied);
				viewHolder.freeView = (TextView) view.findViewById(R.id.text_free);
				view.setTag(viewHolder);
			}
			Station station = stations.get(position);
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.nameView.setText(station.name);
			viewHolder.occupiedView.setText(String.format(Locale.getDefault(), "%d", station.occupied));
			viewHolder.occupiedView.setBackgroundResource(R.drawable.circle_green);
			viewHolder.freeView.setText(String.format(Locale.getDefault(), "%d", station.vacancy));
			viewHolder.freeView.setBackgroundResource(R.drawable.circle_purple);
			// Stations out of service show blank gray circles instead of counts.
			if (station.inService == false) {
				viewHolder.occupiedView.setText("");
				viewHolder.occupiedView.setBackgroundResource(R.drawable.circle_gray);
				viewHolder.freeView.setText("");
				viewHolder.freeView.setBackgroundResource(R.drawable.circle_gray);
			}
			String updateMsg = AppSettings.isChinese()? "更新時間: " : "Update at: ";
			viewHolder.timeView.setText(String.format("%s%s", updateMsg, station.updateTime));
			// Distance stays 0 until sortStationsByDistance has run with a location, so the field
			// is blank before the first fix.
			if (station.distance > 0) {
				String distanceMsg = AppSettings.isChinese() ? "距離: " : "Distance: ";
				viewHolder.distanceView.setText(String.format("%s%s", distanceMsg, LocationHelperV2.formatDistance(station.distance)));
			} else {
				viewHolder.distanceView.setText("");
			}
			// Compares by id, not by object, so the row stays highlighted even if the list holds a
			// different Station object for the selected id.
			if (selectedStation != null && selectedStation.id == station.id) {
				setBackgroundKeepPadding(view, R.drawable.listitem_selected);
			} else {
				setBackgroundKeepPadding(view, R.drawable.listitem_default);
			}
			return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Animates the map to the station at zoom 16, marks it selected, and redraws the rows
			// so the highlight moves.
			Station station = (Station) stations.get(position);
			double longitude = station.longitude;
			double latitude = station.latitude;
			CameraPosition currentPlace = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(16).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace));
			selectStation(station);
			notifyDataSetChanged();
		}
	}
}
