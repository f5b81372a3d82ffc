/*
 * Shows the fares between the stops of a bus route. The fares come from a SQLite database, which
 * is downloaded as a deflate-compressed file and fetched again when it is missing or more than a
 * day old. On create, RefreshDataTask refreshes in the background. If the database file then
 * exists, the task loads all routes and wires three chained spinners. If it does not,
 * RetryRunnable runs the refresh again after 3000 ms on a static Handler. Choosing a range fills
 * the route spinner, choosing a route fills the stop spinner, and choosing a departure stop starts
 * LoadPricesTask, which decodes that stop's fare row into PriceAdapter. Each spinner index is
 * saved to preferences and restored until the first stop selection sets initialized.
 */
package com.weltevio.bustracker.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import common.framework.android.bus.app.core.lib.config.remote.ServerConfig;
import common.framework.android.bus.app.core.lib.module.analytics.screen.model.ScreenCategory;
import common.framework.android.bus.app.core.lib.module.analytics.screen.model.ScreenMetadata;
import common.framework.android.bus.app.core.lib.module.analytics.screen.model.ScreenName;
import common.framework.android.bus.app.core.lib.module.util.helper.DensityUtils;
import common.framework.android.bus.app.core.lib.module.util.helper.FileDownloader;
import common.framework.android.bus.app.core.lib.module.util.helper.NumberUtils;
import common.framework.android.bus.app.core.lib.module.util.helper.ScreenTracker;
import common.framework.android.bus.app.core.lib.module.util.helper.StreamUtils;

import com.google.android.material.textview.MaterialTextView;
import com.weltevio.bustracker.activities.base.BaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import nexti.android.bustaipei.R;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.InflaterInputStream;

/**
 * Activity fields are read and written only from main-thread callbacks (spinner listeners,
 * onPreExecute, onPostExecute, lifecycle methods). The background steps pass only a context and a
 * route into static methods.
 */
public class PriceActivity extends BaseActivity {
    /**
     * 顯示各站票價的列表Adapter
     */
    private class PriceAdapter extends BaseAdapter {
        /**
         * Keeps a row's child views so a recycled row needs no view lookups. Here row is the
         * horizontal fare strip, not the whole row layout, so hiding it leaves the stop name
         * visible.
         */
        private class RowHolder {
            View row;
            TextView stopView;
            TextView fareNormalView;
            TextView fareDiscountView;
            TextView fareCashView;
            TextView fareCardView;
        }

        /**
         * Builds a vertical row: the stop name on top, then four fare columns in the order normal,
         * discount, cash, card, the same order getView fills them in. The holder is stored as the
         * view tag, and getView casts the tag back without checking it.
         */
        private View createRowView() {
            Context context = PriceActivity.this;
            Resources resources = context.getResources();

            int padding = DensityUtils.dpToPx(4, context);

            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setPadding(padding, padding, padding, padding);
            rowLayout.setOrientation(LinearLayout.VERTICAL);

            TextView stopView = new MaterialTextView(context);
            stopView.setPadding(0, 0, DensityUtils.dpToPx(4, context), 0);
            stopView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
            rowLayout.addView(stopView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout priceLayout = new LinearLayout(context);
            priceLayout.setOrientation(LinearLayout.HORIZONTAL);
            rowLayout.addView(priceLayout, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            LinearLayout.LayoutParams priceParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The four columns share these params. Equal weights with MATCH_PARENT widths split
            // the strip into four equal parts.
            priceParams.weight = 1f;

            TextView fareNormalView = createPriceTextView(context);
            priceLayout.addView(fareNormalView, priceParams);

            TextView fareDiscountView = createPriceTextView(context);
            priceLayout.addView(fareDiscountView, priceParams);

            TextView fareCashView = createPriceTextView(context);
            priceLayout.addView(fareCashView, priceParams);

            TextView fareCardView = createPriceTextView(context);
            priceLayout.addView(fareCardView, priceParams);

            RowHolder rowHolder = new RowHolder();
            rowHolder.row = priceLayout;
            rowHolder.stopView = stopView;
            rowHolder.fareNormalView = fareNormalView;
            rowHolder.fareDiscountView = fareDiscountView;
            rowHolder.fareCashView = fareCashView;
            rowHolder.fareCardView = fareCardView;
            rowLayout.setTag(rowHolder);

            return rowLayout;
        }

        private TextView createPriceTextView(Context context) {
            TextView priceView = new MaterialTextView(context);
            priceView.setGravity(Gravity.RIGHT);
            priceView.setPadding(0, 0, DensityUtils.dpToPx(4, context), 0);
            priceView.setSingleLine(true);
            priceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
            return priceView;
        }

        /**
         * Zero (free) is shown in red, any negative code (-1 error, -2 not passed) in gray, and a
         * positive fare in blue. The error path in getView passes 0, so error text also turns red.
         */
        private void setPriceColor(TextView priceView, int fare) {
            if (fare == 0) {
                priceView.setTextColor(redColor);
            } else if (fare < 0) {
                priceView.setTextColor(grayColor);
            } else {
                priceView.setTextColor(blueColor);
            }
        }

        @Override
        public int getCount() {
            // prices is null until the first LoadPricesTask runs its onPreExecute, so the list
            // shows no rows before that.
            return prices == null ? 0 : prices.size();
        }

        @Override
        public Object getItem(int position) {
            return prices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a null convertView gets a new row. A recycled one already carries its RowHolder
            // tag from createRowView.
            if (convertView == null) {
                convertView = createRowView();
            }

            RowHolder rowHolder;
            // If binding throws, every cell shows the error text in red instead of the fares. This
            // happens, for example, when selectedRoute is null or position is past the end of
            // selectedRoute.stops.
            try {
                FareInfo priceInfo = prices.get(position);
                rowHolder = (RowHolder) convertView.getTag();
                rowHolder.stopView.setText(selectedRoute.stops[position]);
                rowHolder.fareNormalView.setText(priceInfo.getNormalFareText());
                setPriceColor(rowHolder.fareNormalView, priceInfo.fareNormal);
                rowHolder.fareDiscountView.setText(priceInfo.getDiscountFareText());
                setPriceColor(rowHolder.fareDiscountView, priceInfo.fareDiscount);
                rowHolder.fareCashView.setText(priceInfo.getCashFareText());
                setPriceColor(rowHolder.fareCashView, priceInfo.fareCash);
                rowHolder.fareCardView.setText(priceInfo.getCardFareText());
                setPriceColor(rowHolder.fareCardView, priceInfo.fareCard);
            } catch (Exception ex) {
                rowHolder = (RowHolder) convertView.getTag();
                rowHolder.stopView.setText(R.string.pricing_text_error);
                rowHolder.fareNormalView.setText(R.string.pricing_text_error);
                setPriceColor(rowHolder.fareNormalView, 0);
                rowHolder.fareDiscountView.setText(R.string.pricing_text_error);
                setPriceColor(rowHolder.fareDiscountView, 0);
                rowHolder.fareCashView.setText(R.string.pricing_text_error);
                setPriceColor(rowHolder.fareCashView, 0);
                rowHolder.fareCardView.setText(R.string.pricing_text_error);
                setPriceColor(rowHolder.fareCardView, 0);
            }

            // Odd positions get light gray and even ones white, which stripes the list. The
            // departure-stop branch below then overrides this color.
            if (position % 2 == 1) {
                convertView.setBackgroundColor(lightGrayColor);
            } else {
                convertView.setBackgroundColor(whiteColor);
            }

            // The departure stop gets an orange background, white 20dp text and a hidden fare
            // strip. The else branch has to restore color, size and visibility, because a recycled
            // view may have been the highlighted row before.
            if (position == selectedStopIndex) {
                convertView.setBackgroundColor(orangeColor);
                rowHolder.stopView.setTextColor(whiteColor);
                rowHolder.stopView.setText(rowHolder.stopView.getText());
                rowHolder.stopView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f);
                rowHolder.row.setVisibility(View.GONE);
            } else {
                rowHolder.stopView.setTextColor(blackColor);
                rowHolder.stopView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
                rowHolder.row.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Loads one departure stop's fare row off the main thread. The activity is held only weakly,
     * so a pending task does not keep a closed screen in memory. Each callback checks that the
     * activity is still present and not finishing before it touches it.
     */
    private static class LoadPricesTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<PriceActivity> activityRef;
        private Route route;
        private int stopCount;
        private int stopIndex;
        /**
         * Set in doInBackground and read in onPostExecute. It stays null if the activity was gone
         * when the background step ran.
         */
        private List<FareInfo> loadedPrices;

        public LoadPricesTask(PriceActivity activity, Route route, int stopCount, int stopIndex) {
            this.activityRef = new WeakReference<>(activity);
            this.route = route;
            this.stopCount = stopCount;
            this.stopIndex = stopIndex;
        }

        private boolean isActivityAlive(PriceActivity activity) {
            return activity != null && !activity.isFinishing();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PriceActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                // Kept on the task; the adapter's list is replaced and the adapter told in
                // onPostExecute.
                loadedPrices = loadPrices(activity, route, stopCount, stopIndex);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            PriceActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                // The adapter list is replaced as a whole, not changed in place. The list then
                // moves to the departure stop's row.
                activity.prices = loadedPrices;
                activity.adapter.notifyDataSetChanged();
                activity.listView.setSelection(activity.selectedStopIndex);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PriceActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                // Clears the list before loading, so the previous stop's fares are not shown next
                // to the new selection while the read runs.
                activity.prices = new ArrayList<FareInfo>();
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Runs refreshPriceData in the background. Afterwards it shows the content and builds the
     * spinners if the database file exists; if not, it posts retryTask to run after 3000 ms.
     */
    private static class RefreshDataTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<PriceActivity> activityRef;

        RefreshDataTask(PriceActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        private boolean isActivityAlive(PriceActivity activity) {
            return activity != null && !activity.isFinishing();
        }

        @Override
        protected Void doInBackground(Void... params) {
            PriceActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                refreshPriceData(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            PriceActivity activity = activityRef.get();
            if (isActivityAlive(activity)) {
                // While isActivityReady is false the task stops here without scheduling a retry,
                // so the progress bar stays shown.
                if (!activity.isActivityReady()) {
                    return;
                }
                //檢查資料是否存在
                if (hasPriceData(activity)) {
                    activity.contentLayout.setVisibility(View.VISIBLE);
                    activity.progressBar.setVisibility(View.GONE);

                    //讀取資料
                    activity.routes = loadRoutes(activity);
                    // loadRoutes runs on the main thread here, so routes is filled before
                    // setupSpinners attaches listeners that iterate over it.
                    activity.setupSpinners();
                } else {
                    //簡單的重試一下
                    handler.postDelayed(activity.retryTask, 3000);
                }
            }
        }
    }

    /**
     * Posted on the static handler. It holds the activity weakly, and onDestroy removes it. Each
     * run starts a new RefreshDataTask, so retries repeat every 3000 ms until the database file
     * exists or the activity is finishing.
     */
    private static class RetryRunnable implements Runnable {
        private WeakReference<PriceActivity> activityRef;

        RetryRunnable(PriceActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            PriceActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                if (!activity.isActivityReady()) {
                    return;
                }
                new RefreshDataTask(activity).execute();
            }
        }
    }

    /**
     * 客運路線資訊
     */
    public static class Route implements Comparable<Route> {
        public String routeId;
        public String routeName;
        /**
         * Read as a number that gives the route's hundreds range: for example, category 2 falls
         * under 200 ~ 299 路. A category that does not parse, or that is 4 or more, lands in 其他.
         */
        public String category;
        public String description;
        /**
         * Stop names in route order, split from the comma-separated stops column. Index i here is
         * also cell i in that route's fare rows.
         */
        public String[] stops;

        @Override
        public int compareTo(@NonNull Route another) {
            int route = NumberUtils.parseInt(this.routeName, -1);
            int anotherRoute = NumberUtils.parseInt(another.routeName, -1);
            if (route >= 0 && anotherRoute >= 0) {
                //若為純數字路線
                return route - anotherRoute;
            } else {
                //強制字串由小到大排序
                return this.routeName.compareTo(another.routeName);
            }
        }
    }

    /**
     * 站間票價資訊
     */
    public static class FareInfo {
        /**
         * Each fare is a signed 16-bit value read from the blob and shown with 元. The codes 0
         * (free), -1 and -2 get the special texts in formatFare.
         */
        public int fareNormal;
        public int fareDiscount;
        public int fareCash;
        public int fareCard;

        /**
         * Negative values other than -1 and -2 fall through to the numeric branch, so -3 is shown
         * as -3元.
         */
        private String formatFare(int fare) {
            String text;
            if (fare == 0) {
                text = "免費";
            } else if (fare == -1) {
                text = "ERROR";
            } else if (fare == -2) {
                text = "未經過";
            } else {
                text = Integer.toString(fare) + "元";
            }
            return text;
        }

        public String getCashFareText() {
            return formatFare(fareCash);
        }

        public String getCardFareText() {
            return formatFare(fareCard);
        }

        public String getNormalFareText() {
            return formatFare(fareNormal);
        }

        public String getDiscountFareText() {
            return formatFare(fareDiscount);
        }
    }

    /**
     * Built once, when the class loads, from ServerConfig's base URL.
     */
    private static final String dataUrl =
            ServerConfig.getBaseUrl() + "bustracker/prices/tcc_prices_v2.zip";
    // 資料庫名稱
    private static final String databaseFile = "tcc_prices_v2.mp3";

    /**
     * A Handler created with no looper argument binds to the looper of the thread that initializes
     * this class. retryTask is posted here and removed in onDestroy.
     */
    private static final Handler handler = new Handler();

    /**
     * Fares from the departure stop to each stop of selectedRoute, indexed by stop.
     */
    private List<FareInfo> prices;
    private List<Route> routes;

    /**
     * Parallel lists: filteredRouteNames[i] is the route spinner label for filteredRoutes[i].
     * Because of this, a route spinner position indexes filteredRoutes directly.
     */
    private List<Route> filteredRoutes;
    private List<String> filteredRouteNames;
    private Route selectedRoute;
    /**
     * Position of the departure stop. getView highlights this row, and LoadPricesTask scrolls the
     * list to it.
     */
    private int selectedStopIndex;

    private PriceAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    private LinearLayout contentLayout;

    private int blueColor;
    private int redColor;
    private int blackColor;
    private int lightGrayColor;
    private int grayColor;
    private int whiteColor;
    private int orangeColor;

    /**
     * The range spinner position is an index into this array. Positions 0 to 3 match categories 0
     * to 3, and position 4 collects everything else, as the range listener assumes.
     */
    private String[] rangeLabels = new String[]{
            "0 ~ 99 路",
            "100 ~ 199 路",
            "200 ~ 299 路",
            "300 ~ 399 路",
            "其他"
    };

    /**
     * A single instance per activity, so that removeCallbacks in onDestroy matches exactly what
     * was posted.
     */
    private final Runnable retryTask = new RetryRunnable(this);

    /**
     * False until the first departure stop is selected. While it is false, each spinner listener
     * restores its saved index, so range, route and stop are brought back one after another down
     * the chain.
     */
    private boolean initialized;

    /**
     * 是否有票價資訊
     *
     * @param context 上下文
     * @return true=有資料
     */
    public static boolean hasPriceData(Context context) {
        // Only checks that the file exists. Its contents and its age are not checked here;
        // refreshPriceData checks the age.
        File databaseFile = context.getFileStreamPath(PriceActivity.databaseFile);
        return databaseFile.exists();
    }

    /**
     * Deletes each listed file from the app's files directory if it is there. The tmp, zip and
     * database names that refreshPriceData uses are not among them.
     */
    private static void deleteOldPriceFiles(Context context) {
        File oldTmpFile = context.getFileStreamPath("tcc_prices.tmp");
        if (oldTmpFile.exists()) {
            oldTmpFile.delete();
        }

        File oldZipFile = context.getFileStreamPath("tcc_prices.zip");
        if (oldZipFile.exists()) {
            oldZipFile.delete();
        }

        File oldRouteFile = context.getFileStreamPath("tcc_prices_routes.txt");
        if (oldRouteFile.exists()) {
            oldRouteFile.delete();
        }

        File oldMp3File = context.getFileStreamPath("tcc_prices_routes.mp3");
        if (oldMp3File.exists()) {
            oldMp3File.delete();
        }

        File oldTmpFile3 = context.getFileStreamPath("tcc_prices_v1.tmp");
        if (oldTmpFile3.exists()) {
            oldTmpFile3.delete();
        }

        File oldZipFile3 = context.getFileStreamPath("tcc_prices_v1.zip");
        if (oldZipFile3.exists()) {
            oldZipFile3.delete();
        }

        File oldMp3File3 = context.getFileStreamPath("tcc_prices_v1.mp3");
        if (oldMp3File3.exists()) {
            oldMp3File3.delete();
        }
    }

    /**
     * 開啟資料庫
     *
     * @param context 上下文
     * @return 資料庫物件
     */
    private static SQLiteDatabase openPriceDatabase(Context context) {
        // There is no read-only flag, so the database opens read-write. NO_LOCALIZED_COLLATORS
        // means the file needs no android_metadata locale table.
        int flags = SQLiteDatabase.NO_LOCALIZED_COLLATORS;
        File databaseFile = context.getFileStreamPath(PriceActivity.databaseFile);
        return SQLiteDatabase.openDatabase(databaseFile.getAbsolutePath(), null, flags);
    }

    /**
     * Each route has one zlib-compressed blob. Its rows are stopCount cells long, and each cell is
     * four big-endian shorts (normal, discount, cash, card), 8 bytes in all. The method skips
     * stopIndex rows, then reads one row. For example, with 10 stops and departure 3 it skips
     * 8*3*10 = 240 bytes and reads 80. Any exception is swallowed and the cells read so far are
     * returned, so the list can be shorter than stopCount or empty.
     */
    public static List<FareInfo> loadPrices(Context context, Route route, int stopCount, int stopIndex) {
        List<FareInfo> prices = new ArrayList<FareInfo>();
        SQLiteDatabase sqlite = null;
        Cursor list = null;
        try {
            sqlite = openPriceDatabase(context);

            list = sqlite.rawQuery("select prices from routes where routeId=?", new String[]{route.routeId});

            // If no row matches routeId, this stays empty, the inflater fails on its first read,
            // and an empty list is returned.
            byte[] byteList = new byte[0];
            if (list.moveToFirst()) {
                int priceColumnIndex = list.getColumnIndex("prices");
                byteList = list.getBlob(priceColumnIndex);
            }

            InflaterInputStream zipStream =
                    new InflaterInputStream(new ByteArrayInputStream(byteList));
            DataInputStream inputStream = new DataInputStream(zipStream);

            inputStream.skipBytes(8 * stopIndex * stopCount);
            for (int i = 0; i < stopCount; i++) {
                FareInfo fi = new FareInfo();
                fi.fareNormal = inputStream.readShort();
                fi.fareDiscount = inputStream.readShort();
                fi.fareCash = inputStream.readShort();
                fi.fareCard = inputStream.readShort();
                prices.add(fi);
            }

            inputStream.close();
            zipStream.close();
        } catch (Exception ex) {
            //do nothing
        } finally {
            // The cursor and the database are closed on both the success and the failure path.
            if (list != null) {
                list.close();
            }
            if (sqlite != null) {
                sqlite.close();
            }
        }
        return prices;
    }

    /**
     * All three saved selections live in the "prices" preferences file, and each defaults to 0
     * when nothing has been saved.
     */
    private int loadSavedRangeIndex() {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        return pref.getInt("range_index", 0);
    }

    private int loadSavedRouteIndex() {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        return pref.getInt("route_index", 0);
    }

    private int loadSavedStopIndex() {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        return pref.getInt("stop_index", 0);
    }

    /**
     * Wires range, then route, then stop. Each listener gives the next spinner a new adapter, and
     * that spinner's own selection then continues the chain down to LoadPricesTask. The range
     * adapter is set last, after all three listeners are attached.
     */
    private void setupSpinners() {
        if (!isActivityReady()) {
            return;
        }

        // Spinner element
        Spinner rangeSpinner = (Spinner) findViewById(R.id.spinner_ranges);
        if (rangeSpinner != null) {
            rangeSpinner.setPrompt("選擇範圍");
            rangeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    saveRangeIndex(position);

                    // Position p keeps routes whose category times 100 lies in [p*100, (p+1)*100):
                    // position 2 keeps category 2 (200). Position 4 also takes categories below 0
                    // or at 400 and above.
                    final int routeRangeStart = position * 100;
                    final int routeRangeEnd = (position + 1) * 100;

                    filteredRoutes = new ArrayList<Route>();
                    filteredRouteNames = new ArrayList<String>();

                    for (Route route : routes) {
                        // -1 is passed as the fallback, so a category that does not parse gives
                        // -100, and only the 其他 range accepts it.
                        int routeNameNumber = NumberUtils.parseInt(route.category, -1);
                        int routeNameBaseNumber = routeNameNumber * 100;

                        if ((position == 4) &&
                                (routeNameBaseNumber < 0 || routeNameBaseNumber >= 400)) {
                            filteredRoutes.add(route);
                            filteredRouteNames.add(String.format("%s : %s", route.routeName, route.description));
                        } else if (routeNameBaseNumber >= routeRangeStart &&
                                routeNameBaseNumber < routeRangeEnd) {
                            filteredRoutes.add(route);
                            filteredRouteNames.add(String.format("%s : %s", route.routeName, route.description));
                        }
                    }

                    String[] routeNameArray = filteredRouteNames.toArray(new String[filteredRouteNames.size()]);
                    ArrayAdapter<String> routeAdapter = new ArrayAdapter<String>(
                            PriceActivity.this, android.R.layout.simple_spinner_item, routeNameArray);
                    routeAdapter.setDropDownViewResource(R.layout.spinner_item_light);
                    Spinner routeSpinner = (Spinner) findViewById(R.id.spinner_routes);
                    if (routeSpinner != null) {
                        routeSpinner.setAdapter(routeAdapter);
                    }

                    //從設定檔還原選擇
                    if (!initialized) {
                        try {
                            int routeIndex = loadSavedRouteIndex();
                            if (routeIndex >= 0 && routeIndex < routeNameArray.length) {
                                if (routeSpinner != null) {
                                    routeSpinner.setSelection(routeIndex);
                                }
                            }
                        } catch (Exception ex) {
                            //do nothing
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Spinner element
        Spinner routeSpinner = (Spinner) findViewById(R.id.spinner_routes);
        if (routeSpinner != null) {
            routeSpinner.setPrompt("選擇路線");
            routeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    saveRouteIndex(position);

                    selectedRoute = filteredRoutes.get(position);
                    // Reset to the first stop until the stop spinner reports its own selection.
                    selectedStopIndex = 0;

                    String[] stopNames = selectedRoute.stops;
                    ArrayAdapter<String> stopAdapter = new ArrayAdapter<String>(
                            PriceActivity.this, android.R.layout.simple_spinner_item, stopNames);
                    stopAdapter.setDropDownViewResource(R.layout.spinner_item_light);
                    Spinner stopSpinner = (Spinner) findViewById(R.id.spinner_departure_stops);
                    if (stopSpinner != null) {
                        stopSpinner.setAdapter(stopAdapter);
                    }

                    //從設定檔還原選擇
                    if (!initialized) {
                        try {
                            int stopIndex = loadSavedStopIndex();
                            if (stopIndex >= 0 && stopIndex < stopNames.length) {
                                if (stopSpinner != null) {
                                    stopSpinner.setSelection(stopIndex);
                                }
                            }
                        } catch (Exception ex) {
                            // do nothing
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Spinner element
        Spinner departureStopSpinner = (Spinner) findViewById(R.id.spinner_departure_stops);
        if (departureStopSpinner != null) {
            departureStopSpinner.setPrompt("選擇起站");
            departureStopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The index is saved before anything else. Setting initialized here, after the
                    // first departure stop is chosen, ends the restoring in all three listeners.
                    saveStopIndex(position);

                    if (selectedRoute != null) {
                        selectedStopIndex = position;
                        // The route's stop count is passed as the fare row width, so the stops
                        // column and the blob must agree on how many stops there are.
                        new LoadPricesTask(PriceActivity.this,
                                selectedRoute, selectedRoute.stops.length, position).execute();
                    }
                    initialized = true;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        //適用範圍於spinner
        ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, rangeLabels);
        rangeAdapter.setDropDownViewResource(R.layout.spinner_item_light);
        if (rangeSpinner != null) {
            rangeSpinner.setAdapter(rangeAdapter);
        }

        //從設定檔還原選擇
        if (!initialized) {
            try {
                int rangeIndex = loadSavedRangeIndex();
                if (rangeIndex >= 0 && rangeIndex < rangeLabels.length) {
                    if (rangeSpinner != null) {
                        rangeSpinner.setSelection(rangeIndex);
                    }
                }
            } catch (Exception ex) {
                // do nothing
            }
        }
    }

    /**
     * Downloads when the database file is missing, or when the last successful update is more than
     * 24 hours (86,400,000 ms) old. A last_update of 0, the default, always triggers a download.
     * The download goes to tmp and is renamed to zip, then inflated back into tmp, and tmp is
     * renamed to the database name. This way the database name is used only after a full inflate.
     * An IOException skips writing last_update, so the next call tries again.
     */
    public static void refreshPriceData(Context context) {
        SharedPreferences pref = context.getSharedPreferences("tcc_prices_v2", Context.MODE_PRIVATE);
        long lastUpdate = pref.getLong("last_update", 0);
        long now = System.currentTimeMillis();

        if (!hasPriceData(context) || now - lastUpdate > 24 * 60 * 60 * 1000) {
            //刪除先前資料
            deleteOldPriceFiles(context);

            File tmpFile = context.getFileStreamPath("tcc_prices_v2.tmp");
            File zipFile = context.getFileStreamPath("tcc_prices_v2.zip");
            File mp3File = context.getFileStreamPath(PriceActivity.databaseFile);

            try {
                FileDownloader.download(dataUrl, tmpFile);
                tmpFile.renameTo(zipFile);

                // tmp is reused as the inflate target. Passing false truncates it, since the
                // download was already moved to zip.
                StreamUtils.copy(
                        new InflaterInputStream(new FileInputStream(zipFile)),
                        new FileOutputStream(tmpFile, false));
                tmpFile.renameTo(mp3File);

                context.deleteFile("tcc_prices_v2.zip");

                // Written only after the download and inflate have both finished.
                pref.edit().putLong("last_update", System.currentTimeMillis()).apply();

            } catch (IOException ex) {
                // do nothing
            }
        }
    }

    /**
     * Reads every row of routes into Route objects, in query order. One trailing comma is dropped
     * from stops, so "A,B,C," becomes [A, B, C], and an empty stops string gives one empty name.
     * Exceptions here are not caught inside this method.
     */
    public static List<Route> loadRoutes(Context context) {
        List<Route> routes = new ArrayList<Route>();
        SQLiteDatabase sqlite = openPriceDatabase(context);
        Cursor cursor = sqlite.rawQuery("select * from routes", null);

        int routeIdIndex = cursor.getColumnIndex("routeId");
        int routeNameIndex = cursor.getColumnIndex("routeName");
        int descriptionIndex = cursor.getColumnIndex("description");
        int categoryIndex = cursor.getColumnIndex("category");
        int stopsIndex = cursor.getColumnIndex("stops");

        if (cursor.moveToFirst()) {
            do {
                Route route = new Route();
                route.routeId = cursor.getString(routeIdIndex);
                route.routeName = cursor.getString(routeNameIndex);
                route.category = cursor.getString(categoryIndex);
                route.description = cursor.getString(descriptionIndex);

                String calculateAddresses = cursor.getString(stopsIndex);
                if (calculateAddresses.length() > 0) {
                    if (calculateAddresses.charAt(calculateAddresses.length() - 1) == ',') {
                        calculateAddresses = calculateAddresses.substring(0, calculateAddresses.length() - 1);
                    }
                }
                route.stops = calculateAddresses.split(",");

                routes.add(route);
            } while (cursor.moveToNext());
        }

        cursor.close();
        sqlite.close();
        return routes;
    }

    private void saveRangeIndex(int index) {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        pref.edit().putInt("range_index", index).apply();
    }

    private void saveRouteIndex(int index) {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        pref.edit().putInt("route_index", index).apply();
    }

    private void saveStopIndex(int index) {
        SharedPreferences pref = getSharedPreferences("prices", Context.MODE_PRIVATE);
        pref.edit().putInt("stop_index", index).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the progress bar shows until RefreshDataTask finds the database. The colors are
        // resolved once here for use by the adapter.
        setContentView(R.layout.activity_price);
        setTitle(getResources().getString(R.string.pricing_title));

        blueColor = ContextCompat.getColor(this, R.color.blue);
        redColor = ContextCompat.getColor(this, R.color.red);
        blackColor = ContextCompat.getColor(this, R.color.black);
        lightGrayColor = ContextCompat.getColor(this, R.color.light_gray);
        grayColor = ContextCompat.getColor(this, R.color.gray);
        whiteColor = ContextCompat.getColor(this, R.color.white);
        orangeColor = ContextCompat.getColor(this, R.color.orange);

        contentLayout = (LinearLayout) findViewById(R.id.linear_layout);
        if (contentLayout != null) {
            contentLayout.setVisibility(View.GONE);
        }
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        listView = (ListView) findViewById(R.id.list_view);
        adapter = new PriceAdapter();
        listView.setAdapter(adapter);

        // Reset so that this instance restores the saved selections during its first spinner
        // setup.
        initialized = false;
        new RefreshDataTask(this).execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending retry from the static handler.
        handler.removeCallbacks(retryTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reports the bus price screen to analytics on each resume.
        ScreenTracker.track(ScreenCategory.BusPrice, new Function1<ScreenMetadata, Unit>() {
            @Override
            public Unit invoke(final ScreenMetadata metadata) {
                metadata.setScreen(ScreenName.BusPrice);

                return Unit.INSTANCE;
            }
        });
    }
}
