/*
 * Runs the route search screen. A list shows either the saved favorites or the results of searches
 * against the route database. Up to three on-screen keypads and a toolbar search box produce those
 * searches. Each key press or submitted query updates the shared query string and calls
 * searchRoutes, which swaps the routes list, and refreshList then shows or hides the list and
 * redraws RouteAdapter. Unchecking a row's favorite box parks that row in pendingCheckBox and
 * pendingRoute until the confirm dialog calls back onFavoriteRemoved or onFavoriteRemoveCancelled.
 * Two nested dialog fragments reorder the favorites and offer per-route actions.
 */
package com.weltevio.bustracker.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.mobeta.android.dslv.DragSortListView;
import com.weltevio.bustracker.R;
import com.weltevio.bustracker.activities.base.BaseActivity;
import com.weltevio.bustracker.data.Route;
import com.weltevio.bustracker.dialogs.DialogFactory;
import com.weltevio.bustracker.dialogs.FavoriteRemoveListener;
import com.weltevio.bustracker.helper.Analytics;
import com.weltevio.bustracker.helper.AppUtils;
import com.weltevio.bustracker.util.AppTheme;
import com.weltevio.bustracker.util.FavoriteStore;
import com.weltevio.bustracker.util.LanguageUtil;
import com.weltevio.bustracker.util.RouteDatabase;
import com.weltevio.bustracker.util.RouteLabelFormatter;
import com.weltevio.bustracker.widgets.EmptyView;
import com.weltevio.bustracker.widgets.KeyboardView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The activity is itself the list click listener, the favorite-removal callback target and the
 * keypad listener, so all those events land on this one instance and share its fields.
 */
public class SearchActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, FavoriteRemoveListener, KeyboardView.KeypadListener {
	private RouteAdapter adapter;
	private FavoriteStore favorites;
	/**
	 * Rows drawn by RouteAdapter; click and long-click positions index straight into it, so it
	 * must stay in step with what the adapter last drew.
	 */
	private List<Route> routes;
	/**
	 * Subtitle text that keypad presses extend; while favorites are listed it equals
	 * favoriteLabel, which onItemClick, onKeyPressed and loadFavorites each test for.
	 */
	private String query;
	private String favoriteLabel;

	private ListView listView;

	/**
	 * Set together when a favorite box is unchecked and cleared together once the confirm dialog
	 * answers; a non-null pendingCheckBox also tells onCheckedChanged not to add a favorite.
	 */
	private CompoundButton pendingCheckBox;
	private Route pendingRoute;

	private int highlightColor;

	// Keypad
	private KeyboardView mainKeypad;
	private KeyboardView moreKeypad;
	private KeyboardView districtKeypad;

	/**
	 * Which keypad is in front; the 返回 key reads it to pick which keypad slides out.
	 */
	private int keypadMode;
	private static final int KEYPAD_MAIN = 0;
	private static final int KEYPAD_MORE = 1;
	private static final int KEYPAD_DISTRICT = 2;

	/**
	 * Labels that onKeyPressed turns into a city search (type 4) through
	 * RouteLabelFormatter.getCityCode.
	 */
	private String[] routeCodes = RouteLabelFormatter.getCityNames();
	/**
	 * Keys that replace the query with themselves instead of appending, then run a type 0 search.
	 */
	private String[] colorKeys = {
		"F", "R", "T", "紅", "藍", "綠", "棕", "橘", "黃", "小", "R", "BL", "G", "BR", "O", "Y", "S", "M"
	};
	/**
	 * Keys searched as plain strings (type 0) while the query is cleared, so they do not show in
	 * the subtitle.
	 */
	private String[] districtKeys = {
		"市民", "內科", "南軟", "貓空", "懷恩"
	};
	/**
	 * Keys run as type 2 searches with the query cleared.
	 */
	private String[] categoryKeys = {
		"先導", "跳蛙", "幹線"
	};

	/**
	 * Starts the query empty so the equals and length calls made on it never meet null.
	 */
	public SearchActivity() {
		query = "";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		setToolbarTitle(R.string.search_title);

		favorites = new FavoriteStore(this);
		// Gives the adapter a non-null list before the first refresh.
		routes = favorites.getFavorites();
		favoriteLabel = getResources().getString(R.string.search_text_favorite_routes);

		listView = (ListView) findViewById(R.id.list_view);

		adapter = new RouteAdapter();
		listView.setAdapter(adapter);
		// The list stays hidden until refreshList finds at least one route.
		listView.setVisibility(View.GONE);
		listView.setItemsCanFocus(true);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);

		EmptyView emptyView = (EmptyView)findViewById(R.id.empty_view);
		if (emptyView != null) {
			emptyView.setContent(EmptyView.Type.Search, R.string.search_emtpy_title, R.string.search_emtpy_summary);
		}
		// Only the main keypad is visible at start; the more and district keypads are hidden below
		// and slide in on demand.
		keypadMode = KEYPAD_MAIN;
		mainKeypad = (KeyboardView)findViewById(R.id.keyboard_view0);
		if (mainKeypad != null) {
			mainKeypad.setKeypadViewListener(this);
		}
		moreKeypad = (KeyboardView)findViewById(R.id.keyboard_view1);
		if (moreKeypad != null) {
			moreKeypad.setKeypadViewListener(this);
		}
		districtKeypad = (KeyboardView)findViewById(R.id.keyboard_view2);
		if (districtKeypad != null) {
			districtKeypad.setKeypadViewListener(this);
		}

		moreKeypad.setVisibility(View.GONE);
		districtKeypad.setVisibility(View.GONE);

		AppTheme theme = new AppTheme(this);
		highlightColor = theme.getHighlightColor();

		// The search setting is applied to the shared database instance before any search can run.
		RouteDatabase.getInstance().applySetting(theme.getSearchSetting());
		if (LanguageUtil.usesAreaKeypad() && !theme.isAreaKeypadEnabled()) {
			theme.setAreaKeypadEnabled(true);
		}

		// Shows the favorites without a toast when there are none, then fills the keypads for the
		// current language.
		loadFavorites(false);
		chooseKeypad();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Logs a bookmark selection when favorites are listed and a suggestion pick for any other
		// query; an empty query logs nothing.
		if (!TextUtils.isEmpty(query)){
			if (query.equals(favoriteLabel)) {
				logEvent("bus_route_search_select_bookmark", null, null);
			} else {
				logEvent("bus_route_search_suggestion", null, null);
			}
		}
		openRouteActivity(this, routes.get(position));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
		// Opens the action dialog for the pressed route; returning true consumes the press so a
		// normal click does not also fire.
		AppUtils.showDialog(
			ActionDialogFragment.newInstance(routes.get(i)), getSupportFragmentManager(),
			"fragment_dialog_action"
		);
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.trackScreen("bus_route_search_view",
			true, Analytics.getSpaceId(R.string.space_id_route_search),
			null
		);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search, menu);

		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		// Without the search service or a search view, the menu is still inflated but the keyword
		// box is left unwired.
		if (searchManager == null) {
			return super.onCreateOptionsMenu(menu);
		}

		final MenuItem menuItem = menu.findItem(R.id.menu_search_keyword);
		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
		if (searchView == null) {
			return super.onCreateOptionsMenu(menu);
		}

		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// Keeps the box expanded instead of collapsed to an icon.
		searchView.setIconifiedByDefault(false);
		searchView.setQueryHint(getResources().getString(R.string.search_text_input_keyword));
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean b(String s) {
				s = searchView.getQuery().toString().trim();

				// Start searching.
				if (!s.equals("")) {
					query = s;
					searchRoutes(query, 2);
					setToolbarSubtitle(query);
				}

				return true;
			}

			@Override
			public boolean a(String s) {
				MenuItemCompat.b(menuItem);
				return true;
			}
		});
		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus clears the box; passing false sets the text without submitting it,
				// so no search runs.
				if (!hasFocus) {
					MenuItemCompat.b(menuItem);
					searchView.setQuery("", false);
				}
			}
		});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The subtitle is set first; the display toast appears only when loadFavorites did not
		// already show its empty toast.
		if (id == R.id.menu_search_favorite) {
			setToolbarSubtitle(favoriteLabel);
			if (!loadFavorites(true)) {
				AppUtils.showToast(this, R.string.search_toast_favorites_display);
			}
		} else if(id == R.id.menu_search_reorder) {
			AppUtils.showDialog(ReorderDialogFragment.newInstance(), getSupportFragmentManager(), "fragment_dialog_reorder");
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Checks in the order numeric, route, area and builds the first match; if none matches, the
	 * keypads get no keys.
	 */
	protected void chooseKeypad() {
		if (LanguageUtil.usesNumericKeypad()) {
			buildNumericKeypad();
		} else if (LanguageUtil.usesRouteKeypad()) {
			buildRouteKeypad();
		} else if (LanguageUtil.usesAreaKeypad()) {
			buildAreaKeypad();
		}
	}

	protected void setMainLayout(final int rows) {
		mainKeypad.setLayout(rows);
	}

	protected void setMoreLayout(final int rows) {
		moreKeypad.setLayout(rows);
	}

	protected void setDistrictLayout(final int rows) {
		districtKeypad.setLayout(rows);
	}

	protected void addMainKey(String key, int span) {
		mainKeypad.addKey(key, span);
	}

	protected void addMoreKey(String key, int span) {
		moreKeypad.addKey(key, span);
	}

	protected void addDistrictKey(String key, int span) {
		districtKeypad.addKey(key, span);
	}

	/**
	 * Static so the action dialog fragment can reuse it with its own host activity.
	 */
	private static void openRouteActivity(Activity activity, Route route) {
		Intent intent = new Intent(activity, RouteActivity.class);
		intent.putExtra("routeKey", route.key);
		intent.putExtra("routeName", route.name);

		activity.startActivity(intent);
	}

	private static void openRouteInfo(Activity activity, Route route) {
		String url = LanguageUtil.getRouteInfoUrl(route.key);
		String title = activity.getString(R.string.web_title_route_info);
		Intent intent = new Intent(activity, WebActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("url", url);

		activity.startActivity(intent);
	}

	private static void openRouteMap(Activity activity, Route route) {
		Intent intent = new Intent(activity, RouteMapActivity.class);
		intent.putExtra("routeKey", route.key);

		activity.startActivity(intent);
	}

	/**
	 * Shows the favorites when there are any and returns true only when it showed the empty toast.
	 * With no favorites, routes and query keep their old values but the list is still refreshed.
	 */
	private boolean loadFavorites(boolean displayEmptyMessage) {
		List<Route> favoriteRoutes = favorites.getFavorites();
		boolean displayed = false;
		if (favoriteRoutes.size() > 0) {
			routes = favoriteRoutes;
			query = favoriteLabel;
		} else if (displayEmptyMessage) {
			AppUtils.showToast(this, R.string.search_toast_favorites_empty);
			displayed = true;
		}

		refreshList();
		return displayed;
	}

	/**
	 * An empty list is hidden without notifying the adapter; the next non-empty refresh both shows
	 * it and redraws.
	 */
	private void refreshList() {
		if (routes.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			listView.setVisibility(View.GONE);
		}
	}

	/**
	 * Skips calls with an empty event name; the parameter map is built only when a parameter name
	 * is given, otherwise null is sent.
	 */
	private void logEvent(String event, String param, String value) {
		if (TextUtils.isEmpty(event)) {
			return;
		}
		HashMap<String, String> eventParams = null;
		if (!TextUtils.isEmpty(param)) {
			eventParams = new HashMap<>();
			eventParams.put(param, value);
		}
		Analytics.trackEvent(event,
			true, Analytics.getSpaceId(R.string.space_id_route_search),
			eventParams
		);
	}

	/**
	 * Maps type to a query: 0 by string, 1 humanized, 2 all, 3 special, 4 by city code, and -1
	 * clears. For example, the 夜間 key calls searchRoutes("夜", 1), which runs searchHumanized. Any
	 * other type leaves routes unchanged but still logs and refreshes.
	 */
	private void searchRoutes(String keyword, int type) {
		RouteDatabase db = RouteDatabase.getInstance();
		// The database is opened outside the try, so only query failures are caught below.
		SQLiteDatabase database = db.open(this);

		logEvent("bus_route_search_search", "keyword", keyword);
		try {
			if (type == 0) {
				routes = db.searchByString(database, keyword);
			} else if (type == 1) {
				routes = db.searchHumanized(database, keyword);
			} else if (type == 2) {
				routes = db.searchAll(database, keyword);
			} else if (type == 3) {
				routes = db.searchSpecial(database, keyword);
			} else if (type == -1) {
				// Clears the result list.
				routes = new ArrayList<>();
			} else if (type == 4) {
				routes = db.searchByCity(database, RouteLabelFormatter.getCityCode(keyword));
			}
		} catch (Exception e) {
			// On failure routes keeps its previous list, and refreshList below redraws that list.
			AppUtils.logException(e);
		} finally {
			// The database is closed whether or not the query succeeded.
			database.close();
		}

		refreshList();
	}

	/**
	 * Linear scan by equals; key must be non-null since it is the receiver of equals.
	 */
	private boolean containsKey(String key, String[] keys) {
		for (String k : keys) {
			if (key.equals(k)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Animates inView and outView at the same time. inView becomes visible when its animation
	 * starts. outView is kept visible while animating and set to GONE when its animation ends, so
	 * only one keypad remains shown afterwards.
	 */
	private void crossFade(final View inView, final View outView, final int inAnim, final int outAnim) {
		Animation fadeInAnim = AnimationUtils.loadAnimation(this, inAnim);
		fadeInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				inView.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		Animation fadeOutAnim = AnimationUtils.loadAnimation(this, outAnim);
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				outView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				outView.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		inView.startAnimation(fadeInAnim);
		outView.startAnimation(fadeOutAnim);
	}

	@Override
	public void onKeyPressed(String keyLabel) {
		if (keyLabel.equals("DEL")) {
			// While favorites are shown, DEL wipes the whole label instead of trimming its last
			// character.
			if (query.equals(favoriteLabel)) {
				query = "";
			} else {
				if (query.length() > 0) {
					query = query.substring(0, query.length() - 1);
				}
			}
		}

		// The incoming keypad is brought to front before sliding up so it draws over the main
		// keypad, which holds still underneath.
		if (keyLabel.equals("分區")) {
			keypadMode = KEYPAD_DISTRICT;
			districtKeypad.bringToFront();
			crossFade(districtKeypad, mainKeypad, R.anim.slide_bottom_in, R.anim.hold);
		} else if (keyLabel.equals("更多")) {
			keypadMode = KEYPAD_MORE;
			moreKeypad.bringToFront();
			crossFade(moreKeypad, mainKeypad, R.anim.slide_bottom_in, R.anim.hold);
		} else if (keyLabel.equals("返回")) {
			// Slides the current secondary keypad back down over the held main keypad; if the mode
			// is already main, nothing animates and the mode just stays main.
			KeyboardView fromKeypad = null;
			if (keypadMode == KEYPAD_MORE) {
				fromKeypad = moreKeypad;
			} else if (keypadMode == KEYPAD_DISTRICT) {
				fromKeypad = districtKeypad;
			}
			if (fromKeypad != null) {
				fromKeypad.bringToFront();
				crossFade(mainKeypad, fromKeypad, R.anim.hold, R.anim.slide_bottom_out);
			}
			keypadMode = KEYPAD_MAIN;
		} else if (keyLabel.equals("重設") || keyLabel.equals("Reset")) {
			query = "";
			searchRoutes(query, -1);
		} else if (keyLabel.equals("其他")) {
			query = "";
			searchRoutes("特", 3);
		} else if (keyLabel.equals("BRT")) {
			query = "";
			searchRoutes("BRT", 2);
		} else if (keyLabel.equals("夜間")) {
			query = "";
			searchRoutes("夜", 1);
		} else if (keyLabel.equals("全部") || keyLabel.equals("All")) {
			query = "";
			searchRoutes("", 0);
		} else if (containsKey(keyLabel, routeCodes)) {
			query = "";
			searchRoutes(keyLabel, 4);
		} else if (containsKey(keyLabel, colorKeys)) {
			query = keyLabel;
			searchRoutes(query, 0);
		} else if (containsKey(keyLabel, districtKeys)) {
			query = "";
			searchRoutes(keyLabel, 0);
		} else if (containsKey(keyLabel, categoryKeys)) {
			query = "";
			searchRoutes(keyLabel, 2);
		} else {
			// After the first DEL pass, for example "30" becomes "3" and runs a type 0 search for
			// "3"; an empty query instead runs type 3 with an empty keyword.
			if (keyLabel.equals("DEL")) {
				if (query.length() > 0) {
					searchRoutes(query, 0);
				} else {
					searchRoutes("", 3);
				}
			} else {
				// Any other key appends to the query, for example "2" then "6" gives "26" and a
				// type 0 search for "26"; while favorites are shown, the key replaces the label
				// instead.
				if (query.equals(favoriteLabel)) {
					query = keyLabel;
				} else {
					query += keyLabel;
				}
				searchRoutes(query, 0);
			}
		}

		// Keeps the subtitle in step with the query after every branch above, including those that
		// cleared it.
		if (query.equals("")) {
			setToolbarSubtitle("");
		} else {
			setToolbarSubtitle(query);
		}
	}

	@Override
	public void onFavoriteRemoved() {
		if (pendingRoute != null) {
			favorites.removeFavorite(pendingRoute.key);
			AppUtils.showToast(this, R.string.search_toast_favorites_removed);

			pendingRoute = null;
			pendingCheckBox = null;
		}
		if (routes == favorites.getFavorites()) {
			refreshList();
		}

		logEvent("bus_route_search_unbookmark", "unbookmark", "yes");
	}

	@Override
	public void onFavoriteRemoveCancelled() {
		if (pendingCheckBox != null) {
			pendingCheckBox.setChecked(true);
			pendingRoute = null;
			pendingCheckBox = null;
		}

		logEvent("bus_route_search_unbookmark", "unbookmark", "no");
	}

	/**
	 * Both branches add the same twelve keys; only the span of the 0 key differs, 1 in Chinese and
	 * 2 otherwise.
	 */
	public void buildNumericKeypad() {
		if (LanguageUtil.isChinese()) {
			setMainLayout(3);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("A", 1);
			addMainKey("0", 1);
			addMainKey("DEL", 1);
		} else {
			setMainLayout(3);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("A", 1);
			addMainKey("0", 2);
			addMainKey("DEL", 1);
		}
	}

	/**
	 * The Chinese main keypad adds twenty keys of span 1. Its more keypad adds twelve keys plus 返回
	 * with span 4, sixteen spans in all. Other languages get only a main keypad, where DEL spans
	 * 2.
	 */
	public void buildRouteKeypad() {
		if (LanguageUtil.isChinese()) {
			setMainLayout(5);
			addMainKey("紅", 1);
			addMainKey("藍", 1);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("綠", 1);
			addMainKey("棕", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("橘", 1);
			addMainKey("小", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("更多", 1);
			addMainKey("F", 1);
			addMainKey("重設", 1);
			addMainKey("DEL", 1);
			addMainKey("0", 1);

			setMoreLayout(4);
			addMoreKey("先導", 1);
			addMoreKey("幹線", 1);
			addMoreKey("市民", 1);
			addMoreKey("跳蛙", 1);
			addMoreKey("內科", 1);
			addMoreKey("南軟", 1);
			addMoreKey("夜間", 1);
			addMoreKey("R", 1);
			addMoreKey("貓空", 1);
			addMoreKey("懷恩", 1);
			addMoreKey("其他", 1);
			addMoreKey("T", 1);
			addMoreKey("返回", 4);
		} else {
			setMainLayout(5);
			addMainKey("R", 1);
			addMainKey("BL", 1);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("G", 1);
			addMainKey("BR", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("O", 1);
			addMainKey("S", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("M", 1);
			addMainKey("F", 1);
			addMainKey("DEL", 2);
			addMainKey("0", 1);
		}
	}

	/**
	 * In Chinese, the district keypad adds twenty-one keys plus 返回 with span 3, twenty-four spans
	 * in all. Other languages get twelve main keys only, with Reset in place of 重設.
	 */
	public void buildAreaKeypad() {
		if (LanguageUtil.isChinese()) {
			setMainLayout(5);
			addMainKey("紅", 1);
			addMainKey("藍", 1);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("綠", 1);
			addMainKey("棕", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("橘", 1);
			addMainKey("黃", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("分區", 1);
			addMainKey("更多", 1);
			addMainKey("重設", 1);
			addMainKey("DEL", 1);
			addMainKey("0", 1);

			setMoreLayout(4);
			addMoreKey("F", 1);
			addMoreKey("R", 1);
			addMoreKey("T", 1);
			addMoreKey("小", 1);
			addMoreKey("先導", 1);
			addMoreKey("幹線", 1);
			addMoreKey("市民", 1);
			addMoreKey("跳蛙", 1);
			addMoreKey("內科", 1);
			addMoreKey("南軟", 1);
			addMoreKey("夜間", 1);
			addMoreKey("其他", 1);
			addMoreKey("返回", 4);

			setDistrictLayout(6);
			addDistrictKey("客運", 1);
			addDistrictKey("基隆", 1);
			addDistrictKey("台北", 1);
			addDistrictKey("新北", 1);
			addDistrictKey("桃園", 1);
			addDistrictKey("新竹", 1);
			addDistrictKey("苗栗", 1);
			addDistrictKey("台中", 1);
			addDistrictKey("南投", 1);
			addDistrictKey("彰化", 1);
			addDistrictKey("雲林", 1);
			addDistrictKey("嘉義", 1);
			addDistrictKey("台南", 1);
			addDistrictKey("高雄", 1);
			addDistrictKey("屏東", 1);
			addDistrictKey("台東", 1);
			addDistrictKey("花蓮", 1);
			addDistrictKey("宜蘭", 1);
			addDistrictKey("澎湖", 1);
			addDistrictKey("金門", 1);
			addDistrictKey("連江", 1);
			addDistrictKey("返回", 3);
		} else {
			setMainLayout(3);
			addMainKey("1", 1);
			addMainKey("2", 1);
			addMainKey("3", 1);
			addMainKey("4", 1);
			addMainKey("5", 1);
			addMainKey("6", 1);
			addMainKey("7", 1);
			addMainKey("8", 1);
			addMainKey("9", 1);
			addMainKey("Reset", 1);
			addMainKey("0", 1);
			addMainKey("DEL", 1);
		}
	}

	/**
	 * Draws rows from routes and also listens to every row's favorite checkbox, turning check
	 * changes into add or confirm-remove actions.
	 */
	private class RouteAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
		@Override
		public int getCount() {
			return routes.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a Route; callers read routes directly.
			return position;
		}

		@Override
		@SuppressLint("InflateParams")
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.listitem_route, null);
				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_favorite);
				// The listener is attached once, when the row view is first inflated; recycled
				// views keep it.
				checkBox.setOnCheckedChangeListener(this);
			}

			// Guards against a position beyond routes if the list changed before the adapter was
			// notified.
			if (position < routes.size()) {
				Route route = routes.get(position);
				ViewGroup container = (ViewGroup) convertView.findViewById(R.id.linear_layout);
				container.setBackgroundColor(highlightColor);

				TextView textName = (TextView) convertView.findViewById(R.id.text_name);
				textName.setText(route.name);

				TextView textRegion = (TextView) convertView.findViewById(R.id.text_city);
				textRegion.setText(RouteLabelFormatter.getCityName(route.city));

				TextView textDescription = (TextView) convertView.findViewById(R.id.text_description);
				textDescription.setText(route.description);

				CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox_favorite);
				// Tag -1 during setChecked makes onCheckedChanged ignore this programmatic change
				// on recycled views; the real position is set only afterwards.
				checkBox.setTag(-1);
				checkBox.setChecked(favorites.isFavorite(route.key));
				checkBox.setTag(position);
			}
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
			// The tag holds the row position, or -1 while getView is rebinding, which the range
			// check below rejects.
			int position = (int) compoundButton.getTag();

			if (position >= 0 && position < routes.size()) {
				Route route = routes.get(position);
				if (checked) {
					// When pendingCheckBox is set, this check is a cancelled removal being
					// restored, so the route is still a favorite and is not added again.
					if (pendingCheckBox == null) {
						favorites.addFavorite(route.key, route.city, route.id, route.name, route.description);
						AppUtils.showToast(SearchActivity.this, R.string.search_toast_favorites_added);
					}

					// Refresh the list when it shows the favorites.
					if (routes == favorites.getFavorites()) {
						refreshList();
					}

					logEvent("bus_route_search_bookmark", null, null);
				} else {
					// Unchecking does not remove anything yet; the box and route are parked until
					// the confirm dialog answers through the FavoriteRemoveListener callbacks.
					pendingCheckBox = compoundButton;
					pendingRoute = route;
					FragmentManager fragmentManager = getSupportFragmentManager();
					AppUtils.showDialog(DialogFactory.newConfirmDialog(R.string.search_dialog_remove_favorite_title,
						R.string.search_dialog_remove_favorite_message), fragmentManager, "fragment_dialog_remove_route");
				}
			}
		}
	}

	/**
	 * Lets the user drag favorites into a new order in a dialog, working on a FavoriteStore of its
	 * own, and hands that store back to the activity when the new order is saved.
	 */
	public static class ReorderDialogFragment extends DialogFragment implements DragSortListView.DropListener {
		private DragSortListView listView;
		private ReorderAdapter adapter;

		private LayoutInflater inflater;

		private FavoriteStore favorites;
		private List<Route> routes;
		/**
		 * Becomes true after any drop, so saving is skipped when nothing moved.
		 */
		private boolean changed = false;

		public ReorderDialogFragment() {
		}

		public static ReorderDialogFragment newInstance() {
			return new ReorderDialogFragment();
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			inflater = LayoutInflater.from(activity);

			favorites = new FavoriteStore(activity);
			routes = favorites.getFavorites();

			listView = (DragSortListView) inflater.inflate(R.layout.list_reorder, null);
			adapter = new ReorderAdapter(activity);
			listView.setDropListener(this);
			listView.setAdapter(adapter);

			return new AlertDialog.Builder(activity)
				.a(R.string.search_menu_reorder)
				.b(listView)
				.a(R.string.dialog_submit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						logSortEvent("save");
						// The store is saved only after a reorder; the host must be a
						// SearchActivity, which then takes this store and reloads its favorites.
						if (changed) {
							favorites.save();

							// Refresh main list.
							SearchActivity searchActivity = (SearchActivity) getActivity();
							searchActivity.favorites = favorites;
							searchActivity.loadFavorites(false);
						}
						dialogInterface.dismiss();
					}
				})
				.b(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logSortEvent("cancel");
						dialog.cancel();
					}
				})
				.b();
		}

		private void logSortEvent(String param) {
			if (TextUtils.isEmpty(param)) {
				return;
			}

			HashMap<String, String> eventParams = new HashMap<>();
			eventParams.put("sort_bookmark", param);
			Analytics.trackEvent("bus_route_search_sort_bookmark",
				true, Analytics.getSpaceId(R.string.space_id_route_search),
				eventParams
			);
		}

		@Override
		public void drop(int from, int to) {
			changed = true;
			// Moves one item: for [A, B, C], drop(0, 2) removes A to give [B, C] and inserts it at
			// index 2 to give [B, C, A].
			routes.add(to, routes.remove(from));
			adapter.notifyDataSetChanged();
		}

		/**
		 * Built with no backing items; getCount and getView read the fragment's routes instead.
		 */
		private class ReorderAdapter extends ArrayAdapter<FavoriteStore> {
			public ReorderAdapter(Context context) {
				super(context, 0);
			}

			@Override
			public int getCount() {
				return routes.size();
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.listitem_reorder, null);
				}

				Route route = routes.get(position);
				TextView textView = (TextView) convertView.findViewById(R.id.text_title);
				String codeLabel = RouteLabelFormatter.getCityName(route.city);
				// Each row reads "[city] name", using the city name formatted from the route's
				// city field.
				textView.setText(String.format("[%s] %s", codeLabel, route.name));

				return convertView;
			}
		}
	}

	/**
	 * Offers three actions for one route: open its route screen, its info web page or its map.
	 */
	public static class ActionDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener{
		private LayoutInflater inflater;
		private Route route;
		private ListView listView;
		private BaseAdapter adapter;

		private List<ActionItem> actions;

		private class ActionItem {
			public int actionId;
			public int labelRes;
			public Icon icon;

			public ActionItem(int actionId, int labelRes, Icon icon) {
				this.actionId = actionId;
				this.labelRes = labelRes;
				this.icon = icon;
			}
		}

		public ActionDialogFragment() {
		}

		public static ActionDialogFragment newInstance(Route route) {
			ActionDialogFragment fragment = new ActionDialogFragment();
			// The route is kept in a field rather than in the fragment's arguments.
			fragment.route = route;
			return fragment;
		}

		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final FragmentActivity activity = getActivity();
			actions = new ArrayList<>();
			// The action ids 0, 1 and 2 are the cases that onItemClick switches on.
			actions.add(new ActionItem(0, R.string.search_dialog_action_goto, IoniconsIcons.ion_android_bus));
			actions.add(new ActionItem(1, R.string.search_dialog_action_info, IoniconsIcons.ion_information_circled));
			actions.add(new ActionItem(2, R.string.search_dialog_action_map, IoniconsIcons.ion_map));

			// List view
			inflater = LayoutInflater.from(activity);
			listView = (ListView) inflater.inflate(R.layout.list_default, null);
			adapter = new ActionAdapter();
			listView.setOnItemClickListener(this);
			listView.setAdapter(adapter);

			return new AlertDialog.Builder(activity)
				.a(route.name)
				.b(listView)
				.b(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.cancel();
					}
				})
				.b();
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			// Looks up the tapped row's action and runs it against the stored route with the host
			// activity; an id that matches no case runs nothing.
			ActionItem item = actions.get(i);
			switch(item.actionId) {
			case 0:
				// Navigate to routes
				openRouteActivity(getActivity(), route);
				break;
			case 1:
				// View detail information
				openRouteInfo(getActivity(), route);
				break;
			case 2:
				// View bus map
				openRouteMap(getActivity(), route);
				break;
			}
			a();
		}

		private class ActionAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				return actions.size();
			}

			@Override
			public Object getItem(int i) {
				return actions.get(i);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@SuppressLint("InflateParams")
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.listitem_action, null);
				}

				ActionItem item = actions.get(position);
				// Each row gets an accent-coloured 24dp icon drawn left of its label.
				IconDrawable iconValue = new IconDrawable(getActivity(), item.icon);
				iconValue.color(ContextCompat.getColor(getContext(), R.color.app_color_accent));
				iconValue.sizeDp(24);

				TextView textView = (TextView) convertView.findViewById(R.id.text_view);
				textView.setText(item.labelRes);
				textView.setCompoundDrawables(iconValue, null, null, null);

				return convertView;
			}
		}
	}
}
