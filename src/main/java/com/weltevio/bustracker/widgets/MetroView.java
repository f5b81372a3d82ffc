/*
 * Zoomable metro map: an SvgRenderer draws an SVG map, and station records parsed from an XML file
 * are matched to the map's circles as the SVG loads. loadData must run first: it fills the station
 * maps, loads the SVG, whose circle callbacks store each station's drawn position, and flags a
 * layout pass that drawContent uses to fit the map into the view. Taps and coordinate lookups then
 * set the user station or the selected station, which onDrawOverlay highlights along with
 * route-count labels, and the listener is told of each selection.
 */
package com.weltevio.bustracker.widgets;

import app.resources.FontResources;

import app.model.StopInfo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Vibrator;
import android.util.AttributeSet;

import app.settings.AppEnvironment;
import app.settings.TypefaceCache;

import com.google.android.gms.maps.model.LatLng;

import app.util3.FeedXmlKt;
import app.util3.VibratorExtensionsKt;

import zoom.ZoomSurfaceView;

import app.data.xml.StationMapHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

import app.logging.AppLogger;

import svg.SvgLayerListener;
import svg.SvgRenderer;

public class MetroView extends ZoomSurfaceView implements SvgLayerListener {

    private static final String TAG = MetroView.class.getName();

    private StationListener listener;

    private SvgRenderer mapRenderer;

    /**
     * Column index passed to StopInfo.parseByColumn when route counts are built for the selected
     * station.
     */
    private int displayType = 0;

    /**
     * While false, isLayerVisible hides the 興建中 layer.
     */
    private boolean displayLayer = false;

    private Paint paint;
    private Typeface typeface;

    /**
     * Keyed by station name, the key onCircleParsed matches against; labelStations keys stations
     * by id for the count labels; drawnStations holds only stations found in the current SVG.
     */
    private HashMap<String, StopInfo> stations;
    private HashMap<String, StopInfo> labelStations;
    private HashMap<String, StopInfo> drawnStations;

    /**
     * Counts for the selected station keyed by station id; set to null on each selection change
     * and rebuilt lazily in onDrawOverlay.
     */
    private HashMap<String, Integer> routeCounts;

    /**
     * In this class the StopInfo fields minDistance, minDuration and ratio hold the station
     * circle's x, y and radius in SVG document units.
     */
    private StopInfo userStation = null;
    private StopInfo selectedStation = null;

    /**
     * fitWidth is true when the map's aspect is wider than the view's, so the map spans the full
     * width with empty bands above and below.
     */
    private boolean needsLayout = true;
    private boolean fitWidth = false;

    /**
     * Fraction of the letterboxed axis that the fitted map fills, computed in drawContent.
     */
    private float scale = 1.0f;

    /**
     * Half of the fitted map's on-screen size; -1 until the first layout, which makes drawContent
     * skip drawing.
     */
    private float halfWidth = -1.0f;
    private float halfHeight = -1.0f;

    /**
     * Turns a document point into its fraction of the view, adding the band offset on the
     * letterboxed axis: scale 0.8 gives offset 0.1, so a point at 0.5 of the height maps to
     * 0.5*0.8+0.1 = 0.5. The result is pushed 100 horizontally and 200 vertically away from the
     * view centre before zooming to 2.5.
     */
    private void centerOnPoint(float px, float py) {
        float fX, fY;

        fX = px / mapRenderer.getDocumentWidth();
        fY = py / mapRenderer.getDocumentHeight();

        float fBoundX = (1.0f - scale) * 0.5f;
        if (fitWidth) {
            fY = py / mapRenderer.getDocumentHeight() * scale + fBoundX;
        } else {
            fX = px / mapRenderer.getDocumentWidth() * scale + fBoundX;
        }

        fX = fractionToX(fX);
        fY = fractionToY(fY);

        if (fX < this.getCenterX())
            fX -= 100;
        else
            fX += 100;

        if (fY < this.getCenterY())
            fY -= 200;
        else
            fY += 200;

        zoomTo(fX, fY, 2.5f);
    }

    private final Rect textBounds = new Rect();

    /**
     * Bounds are measured so the glyphs themselves, not the baseline, centre on (cx, cy);
     * textBounds is reused across labels to avoid an allocation per call.
     */
    public void drawCenteredText(Canvas canvas, Paint paint, String text, float cx, float cy) {
        paint.getTextBounds(text, 0, text.length(), textBounds);
        canvas.drawText(text, cx - textBounds.exactCenterX(), cy - textBounds.exactCenterY(), paint);
    }

    @Override
    protected void drawContent(Canvas canvas, float scale) {
        // Runs once after each loadData, under the same lock. Example: a 1000x2000 view and a
        // 1200x800 map give vRatio 0.5 < iRatio 1.5, so fitWidth; w = 1000/1.5*0.5 = 333.3, scale
        // = 333.3/1000 = 0.333, and halfHeight becomes 333.3.
        if (needsLayout) {
            synchronized (this) {
                halfWidth = viewWidth * 0.5f;
                halfHeight = this.viewHeight * 0.5f;

                float vRatio = (float) viewWidth / this.viewHeight;
                try {
                    float iRatio = mapRenderer.getDocumentWidth()/ mapRenderer.getDocumentHeight();

                    if (vRatio < iRatio) {
                        fitWidth = true;
                        float w = (float) viewWidth / iRatio * 0.5f;
                        this.scale = w / halfHeight;
                        halfHeight = w;
                    } else {
                        fitWidth = false;
                        float h = (float) this.viewHeight * iRatio * 0.5f;
                        this.scale = h / halfWidth;
                        halfWidth = h;
                    }
                } catch (Exception e) {
                }
                needsLayout = false;
            }
        }

        // Also stops drawing while the view size is still zero.
        if (!(halfWidth > 0.0f && halfHeight > 0.0f))
            return;

        canvas.save();

        canvas.drawColor(0xffffffff);

        canvas.translate(-halfWidth, -halfHeight);

        mapRenderer.draw(canvas, null, viewWidth, this.viewHeight, null);

        canvas.translate(halfWidth, halfHeight);

        canvas.restore();
    }

    /**
     * Inverse of centerOnPoint's mapping, with dx and dy as fractions of the view: on the
     * letterboxed axis the band offset is subtracted and the result divided by scale. With scale
     * 0.333 the offset is 0.333, so dy 0.5 gives (0.5-0.333)/0.333 = 0.5 of the document height.
     */
    @Override
    protected void onTap(float dx, float dy) {
        float fX, fY;

        fX = dx * mapRenderer.getDocumentWidth();
        fY = dy * mapRenderer.getDocumentHeight();

        if (fitWidth) {
            fY = mapRenderer.getDocumentHeight() * (dy - (1.0f - scale) * 0.5f) / scale;
        } else {
            fX = mapRenderer.getDocumentWidth() * (dx - (1.0f - scale) * 0.5f) / scale;
        }

        hitTestStation(fX, fY);
    }

    private boolean blinkOn = false;

    private long lastBlinkTime = -1;

    /**
     * Called on each overlay pass but draws only once 500 ms have passed since the last blink,
     * alternating alpha 50 and 5; postInvalidateDelayed keeps frames coming while a user station
     * exists.
     */
    private void drawBlink(Canvas canvas, float scale) {
        if (userStation != null) {
            long elapsed = System.currentTimeMillis() - lastBlinkTime;

            if (elapsed < 500) {
                return;
            }

            paint.reset();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(16 * 2);

            paint.setColor(0xffff0000);

            if (blinkOn) {
                paint.setAlpha(50);
                blinkOn = false;
            } else {
                paint.setAlpha(5);
                blinkOn = true;
            }

            canvas.scale(scale, scale);
            canvas.drawCircle(userStation.minDistance, userStation.minDuration, userStation.ratio, paint);

            lastBlinkTime = System.currentTimeMillis();

            // delay blinking (invalidate again)
            this.postInvalidateDelayed(500);
        }
    }

    @Override
    public boolean isGroupVisible(String layer) {
        return true;
    }

    /**
     * Shows only one of the 英文 and 中文 layers, chosen by the app language.
     */
    @Override
    public boolean isLayerVisible(String layer) {
        if (AppEnvironment.isChinese() && layer.equals("英文")) {
            return false;
        } else if (!AppEnvironment.isChinese() && layer.equals("中文")) {
            return false;
        } else if (layer.equals("興建中") && !displayLayer) {
            return false;
        }

        return true;
    }

    // map a drawn station circle to its station by id
    @Override
    public void onCircleParsed(String title, float cx, float cy, float r) {
        // A title has one leading character before the station name, and "_x2F_" stands for "/":
        // "_A_x2F_B" becomes "A/B". A null or one-character title holds no name.
        if (title == null || title.length() <= 1) {
            AppLogger.debug(TAG, "捷運站點未對應： " + title);
            return;
        }
        String stationName = title.substring(1).replace("_x2F_", "/");

        if (this.stations.containsKey(stationName)) {
            StopInfo station = this.stations.get(stationName);
            station.minDistance = cx;
            station.minDuration = cy;
            // Stored radius is 5 document units smaller, so 20 becomes 15; highlights and hit
            // tests use this value.
            station.ratio = r - 5f;

            // Records which stations the current SVG actually draws; setImageFile compares it with
            // stations.
            drawnStations.put(stationName, station);
        } else {
            AppLogger.debug(TAG, "捷運站點未對應： " + title);
        }
    }

    // draw something above
    @Override
    public void onDrawOverlay(Canvas canvas, float scale) {
        if (userStation != null) {
            canvas.save();

            canvas.scale(scale, scale);

            paint.reset();
            paint.setAntiAlias(true);

            paint.setColor(0xffff0000);
            paint.setAlpha(150);

            // A solid dot over the station circle, then a faint halo five times its radius.
            canvas.drawCircle(userStation.minDistance, userStation.minDuration, userStation.ratio, paint);

            paint.setAlpha(30);
            canvas.drawCircle(userStation.minDistance, userStation.minDuration, userStation.ratio * 5, paint);

            canvas.restore();
        }

        if (selectedStation != null) {
            canvas.save();

            canvas.scale(scale, scale);

            paint.reset();
            paint.setAntiAlias(true);

            paint.setColor(0xffff0000);
            paint.setAlpha(150);

            canvas.drawCircle(selectedStation.minDistance, selectedStation.minDuration, selectedStation.ratio, paint);

            // Rebuilt here after a selection change has cleared it.
            if (routeCounts == null && selectedStation != null) {
                routeCounts = selectedStation.parseByColumn(displayType);
            }

            if (routeCounts != null) {
                for (String key : routeCounts.keySet()) {
                    // Counts whose key has no label station are skipped.
                    if (!labelStations.containsKey(key)) continue;

                    StopInfo station = labelStations.get(key);
                    String label = Integer.toString(routeCounts.get(key));

                    int removeSingleCharFactor;
                    float startDecayFactor = 3;
                    // The divisor is at least 2, so one- and two-digit labels get text size
                    // ratio*3/2 (15 for ratio 10) and three digits get 10.
                    removeSingleCharFactor = Math.max(label.length(), 2);

                    float ts = station.ratio * startDecayFactor / removeSingleCharFactor;

                    paint.setColor(0xff000000);
                    paint.setAlpha(255);
                    paint.setTypeface(typeface);
                    paint.setTextSize(ts);

                    drawCenteredText(canvas, paint, label, station.minDistance, station.minDuration);
                }
            }

            canvas.restore();
        }

        drawBlink(canvas, scale);
    }

    /**
     * Linear scan on squared coordinate difference; a match needs d below 0.01, i.e. within 0.1
     * units. With no stations, distance stays at MAX_VALUE and null is returned.
     */
    public LatLng nearestLatLng(double latitude, double longitude) {
        double distance = Double.MAX_VALUE;
        StopInfo closest = null;

        for (StopInfo station : stations.values()) {

            double dy = latitude - station.latitude;
            double dx = longitude - station.longitude;

            double d = dy * dy + dx * dx;

            if (d < distance) {
                distance = d;
                closest = station;
            }
        }
        if (distance < 0.01) {
            // StationMapHandler keeps lon in latitude and lat in longitude; swap back here.
            return new LatLng(closest.longitude, closest.latitude);
        }
        return null;
    }

    /**
     * Same scan as nearestLatLng; when no station is in range, the previous userStation is kept.
     */
    private void findNearestStation(double latitude, double longitude) {
        double distance = Double.MAX_VALUE;
        StopInfo closest = null;

        for (StopInfo station : stations.values()) {

            double dy = latitude - station.latitude;
            double dx = longitude - station.longitude;

            double d = dy * dy + dx * dx;

            if (d < distance) {
                distance = d;
                closest = station;
            }
        }
        if (distance < 0.01) {
            userStation = closest;

            this.invalidate();
        }
    }

    public LatLng getUserStationLatLng() {
        if (userStation != null) {
            // StationMapHandler keeps lon in latitude and lat in longitude; swap back here.
            return new LatLng(userStation.longitude, userStation.latitude);
        }
        return null;
    }

    public void selectNearest(double latitude, double longitude) {
        findNearestStation(latitude, longitude);
    }

    /**
     * Matches only values exactly equal to the stored coordinates; no match clears the selection
     * and reports null to the listener.
     */
    public void selectStationAt(double latitude, double longitude) {
        for (StopInfo station : stations.values()) {
            if (station.longitude == longitude && station.latitude == latitude) {
                selectedStation = station;
                routeCounts = null;
                this.invalidate();

                Vibrator vibe = VibratorExtensionsKt.getVibrator(getContext());
                VibratorExtensionsKt.vibrateOneShot(vibe, 20);

                if (this.listener != null) {
                    listener.onStationSelected(station);
                }
                // Unlike a tap, selecting by coordinates also zooms onto the station.
                centerOnPoint(station.minDistance, station.minDuration);
                return;
            }
        }
        selectedStation = null;
        routeCounts = null;
        this.invalidate();
        if (this.listener != null) {
            listener.onStationSelected(null);
        }
    }

    /**
     * Each station's hit box is a square of half-side twice its radius around the circle; where
     * boxes overlap, the first match in HashMap iteration order wins.
     */
    private void hitTestStation(float x, float y) {

        selectedStation = null;

        //
        // hit test
        //
        for (StopInfo station : stations.values()) {
            float r = station.ratio * 2.0f;

            if (x > station.minDistance - r
                    && y > station.minDuration - r
                    && x < station.minDistance + r
                    && y < station.minDuration + r) {
                selectedStation = station;

                routeCounts = null;

                this.invalidate();

                // 小小觸動
                Vibrator vibe = VibratorExtensionsKt.getVibrator(getContext());
                VibratorExtensionsKt.vibrateOneShot(vibe, 20);

                if (this.listener != null) {
                    listener.onStationSelected(station);
                }
                return;
            }
        }

        selectedStation = null;
        routeCounts = null;

        this.invalidate();

        if (this.listener != null) {
            listener.onStationSelected(null);
        }
    }

    /**
     * On any parse failure both maps keep their previous contents.
     */
    private void setDataFile(File stationFile) {
        try {
            FileInputStream fis = new FileInputStream(stationFile);
            StationMapHandler mapHandler = new StationMapHandler();

            FeedXmlKt.parseStream(mapHandler, fis);
            // Count labels are looked up by id, while selection and circle matching use names.
            this.labelStations = mapHandler.getStationsById();
            this.stations = mapHandler.getStationsByName();
        } catch (Exception e) {
        }
    }

    private void setImageFile(File mapFile) {
        try {
            // Reset before loading so it reflects only this SVG's circles.
            drawnStations = new HashMap<String, StopInfo>();
            FileInputStream fis = new FileInputStream(mapFile);

            mapRenderer.load(getContext(), fis);

            // Sizes differ when some stations got no circle; each of those is logged.
            if (drawnStations.size() != stations.size()) {
                for (StopInfo station : stations.values()) {
                    if (!drawnStations.containsKey(station.stopName)) {
                        AppLogger.debug(TAG, "有未繪製到的捷運站 : " + station.stopName);
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.debug(TAG, "Map file could not be loaded: " + e);
        }
    }

    /**
     * Zoom is limited to between 1x and 16x.
     */
    private void initView() {
        this.setMinScale(1.0f);
        this.setMaxScale(16.0f);

        this.getHolder().addCallback(this);
        this.getHolder().setFormat(PixelFormat.RGB_565);

        typeface = TypefaceCache.getTypeface(getContext(), FontResources.metro_font);

        mapRenderer = new SvgRenderer();
        mapRenderer.setTypeface(typeface);
        mapRenderer.setLayerListener(this);

        // Empty until loadData, so the nearest-station searches find nothing before loading.
        stations = new HashMap<String, StopInfo>();
        paint = new Paint();
    }

    public MetroView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    public MetroView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public MetroView(Context context) {
        super(context);

        initView();
    }

    /**
     * Order matters: stations must be filled before the SVG loads so onCircleParsed can match
     * circle titles, and needsLayout then makes drawContent refit the map.
     */
    public void loadData(File stationFile, File mapFile) {
        setDataFile(stationFile);
        setImageFile(mapFile);

        synchronized (this) {
            needsLayout = true;
            this.postInvalidate();
        }
    }

    public void setDisplayLayer(boolean display) {
        synchronized (this) {
            if (display != displayLayer) {
                displayLayer = display;
                this.postInvalidate();
            }
        }
    }

    /**
     * With a station selected, its route counts are rebuilt at once; otherwise onDrawOverlay
     * builds them after the next selection.
     */
    public void setDisplayType(int column) {
        synchronized (this) {
            if (column != displayType) {
                displayType = column;
                if (selectedStation != null) {
                    routeCounts = selectedStation.parseByColumn(column);
                }
                this.postInvalidate();
            }
        }
    }

    /**
     * Receives the selected station, or null when a tap or lookup selects nothing.
     */
    public interface StationListener {
        void onStationSelected(StopInfo station);
    }

    public void setListener(StationListener listener) {
        this.listener = listener;
    }
}
