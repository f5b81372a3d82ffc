/*
 * Loads an SVG map once and draws it fitted into a target size, leaving out the layers and groups
 * the listener hides through CSS rebuilt on every draw. load reads the whole stream into memory so
 * the bytes can be parsed twice: once by AndroidSVG for rendering, and once by an XML pull parser
 * that records group ids and reports circles that have an id. Ids of g elements outside any other
 * g become layers, and nested ones become groups. After the map, the listener gets an overlay call
 * on a canvas shifted to the drawn box, along with the scale. setTypeface and setLayerListener
 * belong before load, because load reads the typeface for the font resolver and the scan reports
 * circles only to a listener that is already set.
 */
package svg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.Xml;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws an SVG map through AndroidSVG. Layers and groups the listener hides are left out of each
 * draw; text in the document takes the renderer's typeface.
 */
public class SvgRenderer {
    /**
     * Null until a load completes; draw returns at once while it is null.
     */
    private SVG svg;
    private SvgLayerListener layerListener;
    private Typeface typeface;
    /**
     * Taken from the viewBox when the document has one, else from its width and height; draw's
     * default box and the render viewport both use these.
     */
    private float documentWidth;
    private float documentHeight;
    /**
     * Ids of g elements not nested inside another g, in document order; a repeated id is added
     * again.
     */
    private final List<String> layers = new ArrayList<>();
    /**
     * Ids of g elements nested inside another g, at any depth.
     */
    private final List<String> groups = new ArrayList<>();

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setLayerListener(SvgLayerListener listener) {
        this.layerListener = listener;
    }

    public float getDocumentWidth() {
        return documentWidth;
    }

    public float getDocumentHeight() {
        return documentHeight;
    }

    /**
     * Reads until read returns no bytes, then closes the stream; the bytes are kept so AndroidSVG
     * and scan each get their own copy of the document.
     */
    public void load(Context context, InputStream input) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = input.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        input.close();
        byte[] data = bytes.toByteArray();

        // Copied to a final local for the anonymous resolver, which answers every font family,
        // weight and style with this one typeface; registration is a static call on SVG, and with
        // no typeface no resolver is registered.
        final Typeface font = typeface;
        if (font != null) {
            SVG.registerExternalFileResolver(new SVGExternalFileResolver() {
                @Override
                public Typeface resolveFont(String fontFamily, int fontWeight, String fontStyle) {
                    return font;
                }
            });
        }
        SVG parsed = SVG.getFromInputStream(new ByteArrayInputStream(data));
        // A viewBox of "0 0 800 600" on a document with width 400 gives 800 by 600, the coordinate
        // space that circles and overlays use.
        RectF viewBox = parsed.getDocumentViewBox();
        documentWidth = viewBox != null ? viewBox.width() : parsed.getDocumentWidth();
        documentHeight = viewBox != null ? viewBox.height() : parsed.getDocumentHeight();
        // Cleared before scan so a second load does not keep the first document's ids.
        layers.clear();
        groups.clear();
        scan(data);
        svg = parsed;
    }

    /**
     * Walks the same bytes with a pull parser; groupDepth counts open g elements, so <g id="a"><g
     * id="b"/></g> gives layers [a] and groups [b], because a self-closing g still produces an end
     * tag.
     */
    private void scan(byte[] data) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        int groupDepth = 0;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String id = parser.getAttributeValue(null, "id");
                if ("g".equals(parser.getName())) {
                    // A g with no id is not recorded but still raises the depth, so g elements
                    // inside it count as groups.
                    if (id != null) (groupDepth == 0 ? layers : groups).add(id);
                    groupDepth++;
                } else if ("circle".equals(parser.getName()) && id != null && layerListener != null) {
                    layerListener.onCircleParsed(id, number(parser, "cx"), number(parser, "cy"), number(parser, "r"));
                }
            } else if (event == XmlPullParser.END_TAG && "g".equals(parser.getName())) {
                groupDepth--;
            }
        }
    }

    /**
     * Removes every "px" and any surrounding spaces before parsing, so "12px" gives 12, while a
     * value with another unit, such as "1em", fails and gives 0.
     */
    private static float number(XmlPullParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        if (value == null) return 0f;
        try {
            return Float.parseFloat(value.replace("px", "").trim());
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Fits viewBox (the whole document when null) into width by height from the canvas origin,
     * keeping its aspect ratio, with paint's colour under it when given.
     */
    public void draw(Canvas canvas, RectF viewBox, int width, int height, Paint paint) {
        // Nothing is drawn before a load, or for an empty or inverted box.
        if (svg == null) return;
        RectF box = viewBox != null ? viewBox : new RectF(0f, 0f, documentWidth, documentHeight);
        if (box.width() <= 0f || box.height() <= 0f) return;
        // The smaller ratio keeps the aspect ratio: an 800 by 600 box into 400 by 400 gives
        // min(0.5, 0.667) = 0.5, so the map fills 400 by 300 from the top left.
        float scale = Math.min(width / box.width(), height / box.height());

        // Scaling and then translating puts box.left and box.top at the canvas origin, so a
        // document x lands at (x - box.left) * scale.
        canvas.save();
        canvas.scale(scale, scale);
        canvas.translate(-box.left, -box.top);
        // The background rectangle is in document coordinates and is drawn before the map, so it
        // sits under it.
        if (paint != null) canvas.drawRect(box, paint);
        // The viewport is the whole document at one to one, so only the canvas transform decides
        // what shows; the CSS is rebuilt here, so visibility changes take effect at the next draw.
        RenderOptions options = RenderOptions.create()
                .viewPort(0f, 0f, documentWidth, documentHeight)
                .css(hiddenCss());
        svg.renderToCanvas(canvas, options);
        canvas.restore();

        // The overlay gets only the translation, already multiplied by scale, so the listener
        // scales document coordinates itself: x * scale - box.left * scale lands where the map
        // drew x.
        if (layerListener != null) {
            canvas.save();
            canvas.translate(-box.left * scale, -box.top * scale);
            layerListener.onDrawOverlay(canvas, scale);
            canvas.restore();
        }
    }

    /**
     * Asks the listener about every recorded id on each call and adds one display:none rule for
     * each id it hides; with no listener, nothing is hidden.
     */
    private String hiddenCss() {
        StringBuilder css = new StringBuilder();
        if (layerListener == null) return "";
        for (String layer : layers) {
            if (!layerListener.isLayerVisible(layer)) css.append(idSelector(layer)).append("{display:none}");
        }
        for (String group : groups) {
            if (!layerListener.isGroupVisible(group)) css.append(idSelector(group)).append("{display:none}");
        }
        return css.toString();
    }

    /**
     * Uses an attribute selector so ids that are not valid CSS identifiers still match, escaping
     * backslashes before quotes: a"b gives [id="a\"b"].
     */
    private static String idSelector(String id) {
        return "[id=\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]";
    }
}
