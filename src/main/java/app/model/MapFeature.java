/*
 * Describes one map overlay, either a circular marker at a coordinate or a line decoded from an
 * encoded path. It can be passed between components as a Parcelable and drawn onto a GoogleMap.
 * The static loadIcons must run before addTo, because drawing reads the shared icons and stroke
 * width. addTo builds the options, keeps them in marker or polyline and adds them to the map.
 * boundsOf and boundsOfAll read those fields, so they only see features already drawn.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;

import app.util3.ResourceExtensionKt;

import java.util.ArrayList;

public class MapFeature implements Parcelable {
    public static final int KIND_MARKER = 0;
    public static final int KIND_POLYLINE = 1;

    /**
     * Icons shared by all features; each stays null until loadIcons builds it.
     */
    private static BitmapDescriptor markerIconRed = null, markerIconCyan = null, markerIconWhite = null;
    /**
     * Polyline width; it stays 0 until loadIcons runs.
     */
    private static int strokeWidth;

    public int kind;
    public String label;

    /**
     * 用于地圖標記的圖標種類索引值(Marker only)，0 為紅色、1 為青色、2 為白色圖標
     */
    public int iconIndex;
    public double latitude, longitude;

    /**
     * 編碼後的路線資訊(Polyline only)
     */
    public String encodedPath;

    /**
     * Set only by addTo and never parcelled, so an unparcelled feature has both null until it is
     * drawn again.
     */
    public MarkerOptions marker;
    public PolylineOptions polyline;
    public int zIndex;

    /**
     * Marker constructor; longitude comes before latitude in the arguments, and zIndex keeps its
     * default of 0.
     */
    public MapFeature(String _label, int _iconIndex, double _longitude, double _latitude) {
        kind = KIND_MARKER;
        label = _label;
        iconIndex = _iconIndex;
        encodedPath = "";
        marker = null;
        polyline = null;
        latitude = _latitude;
        longitude = _longitude;

    }

    public MapFeature(String _label, int _zIndex, String _path) {
        kind = KIND_POLYLINE;
        iconIndex = -1;
        latitude = 0;
        longitude = 0;
        label = _label;
        zIndex = _zIndex;
        encodedPath = _path;
        marker = null;
        polyline = null;
    }

    /**
     * 建立內容構造描述
     */
    @Override
    public int describeContents() { return 0; }

    /**
     * 內容結構轉換，轉換的內容包含地圖標註之屬性
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are read back by position, so this order must match the Parcel constructor
        // exactly; marker and polyline are not written.
        dest.writeInt(kind);
        dest.writeString(label);
        dest.writeInt(iconIndex);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeInt(zIndex);
        dest.writeString(encodedPath);
    }

    protected MapFeature(Parcel in) {
        kind = in.readInt();
        label = in.readString();
        iconIndex = in.readInt();
        longitude = in.readDouble();
        latitude = in.readDouble();
        zIndex = in.readInt();
        encodedPath = in.readString();
        marker = null;
        polyline = null;
    }

    public static final Creator<MapFeature> CREATOR = new Creator<MapFeature>() {
        @Override
        public MapFeature createFromParcel(Parcel in) {
            return new MapFeature(in);
        }

        @Override
        public MapFeature[] newArray(int size) {
            return new MapFeature[size];
        }
    };

    /**
     * 載入「地圖物件集合」需使用的圖標資源集合
     */
    public static void loadIcons(Context context) {
        // The stroke width is recomputed on every call, while each icon is built only while its
        // field is still null.
        strokeWidth = ResourceExtensionKt.dpToPx(12, context);

        if (markerIconRed == null) {
            markerIconRed = createCircleIcon(context, 24, Color.RED);
        }

        if (markerIconCyan == null) {
            markerIconCyan = createCircleIcon(context, 24, Color.CYAN);
        }

        if (markerIconWhite == null) {
            markerIconWhite = createCircleIcon(context, 20, Color.WHITE);
        }
    }

    /**
     * 產生圓形標記點圖標物件
     *
     * @param pixelSize 尺寸(dp)
     * @param color     顏色
     * @return 圖標物件
     */
    private static BitmapDescriptor createCircleIcon(final Context context, final int pixelSize, final int color) {
        // a is the bitmap side and sw the outline width, both converted from dp by dpToPx.
        final int a = ResourceExtensionKt.dpToPx(pixelSize, context);
        final int sw = ResourceExtensionKt.dpToPx(4, context);
        final Bitmap output = Bitmap.createBitmap(a, a, Bitmap.Config.ARGB_8888);
        final int r = a / 2;
        final Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(sw);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);

        final Canvas canvas = new Canvas(output);
        // The black pass fills the circle and draws a stroke centred on radius r - sw, so black
        // reaches r - sw/2 and stays inside the bitmap. Example: a = 48 and sw = 8 give r = 24, so
        // the radius is 16 and black reaches 20.
        canvas.drawCircle(r, r, r - sw, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        // Filling the same radius in the target colour covers the black fill and leaves only a
        // black ring sw/2 wide, 4 pixels in the example.
        canvas.drawCircle(r, r, r - sw, paint);

        return BitmapDescriptorFactory.fromBitmap(output);
    }

    /**
     * 登錄物件在地圖上(標記點)
     */
    private void addMarker(GoogleMap map) {
        marker = new MarkerOptions().position(new LatLng(latitude, longitude));

        // An iconIndex outside 0..2 keeps the default marker icon and anchor. The 0.5/0.5 anchor
        // centres the circle on the coordinate.
        switch (iconIndex) {
            case 0:
                marker.icon(markerIconRed).anchor(0.5f, 0.5f);
                break;
            case 1:
                marker.icon(markerIconCyan).anchor(0.5f, 0.5f);
                break;
            case 2:
                marker.icon(markerIconWhite).anchor(0.5f, 0.5f);
                break;
        }

        map.addMarker(marker);
    }

    /**
     * 登錄物件在地圖上(折線)
     */
    private void addPolyline(GoogleMap map) {
        // PolyUtil.decode turns the encoded polyline string into LatLng points; the z-index that
        // applies comes from the zIndex field.
        polyline = new PolylineOptions()
                .addAll(PolyUtil.decode(encodedPath))
                .width(strokeWidth)
                .zIndex(0)
                .zIndex(zIndex);
        map.addPolyline(polyline);
    }

    /**
     * 登錄物件在地圖上
     */
    public void addTo(GoogleMap map) {
        switch (kind) {
            case KIND_MARKER:
                addMarker(map);
                break;
            case KIND_POLYLINE:
                addPolyline(map);
                break;
        }
    }

    public static LatLngBounds boundsOf(MapFeature feature) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // A marker's position takes priority over polyline points. If neither is set, the builder
        // has no points and build throws IllegalStateException.
        if (feature.marker != null) {
            builder.include(feature.marker.getPosition());
        }
        else if (feature.polyline != null) {
            for (LatLng latlng : feature.polyline.getPoints()) {
                builder.include(latlng);
            }
        }
        return builder.build();
    }

    public static LatLngBounds boundsOfAll(ArrayList<MapFeature> features) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        // Merges the points of every drawn feature into one box; undrawn features add nothing, and
        // an empty result throws as in boundsOf.
        for (MapFeature f : features) {
            if (f.marker != null) {
                builder.include(f.marker.getPosition());
            }
            else if (f.polyline != null) {
                for (LatLng latlng : f.polyline.getPoints()) {
                    builder.include(latlng);
                }
            }
        }
        return builder.build();
    }
}
