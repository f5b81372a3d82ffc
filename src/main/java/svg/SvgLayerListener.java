package svg;

import android.graphics.Canvas;

/**
 * Told by SvgRenderer about the document it loads and draws: which layers (top-level groups) and
 * groups to show, each circle that has an id, and when to draw over the map.
 */
public interface SvgLayerListener {
    boolean isLayerVisible(String layer);

    boolean isGroupVisible(String group);

    /**
     * Document coordinates; title is the circle's id.
     */
    void onCircleParsed(String title, float cx, float cy, float r);

    /**
     * Called after the map is drawn; scale turns document coordinates into the canvas's.
     */
    void onDrawOverlay(Canvas canvas, float scale);
}
