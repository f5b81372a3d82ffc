package com.valsatec.android.podcast.core.utils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.logging.AppLogger;
import pageconfig.ColorIds;
import pageconfig.EventValue;
import app.pageconfig.ResourceIds;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * TextView that shows ellipsize text followed by a clickable read more text and elides the
 * text at the end to make room for it.
 */
public class ExpandableTextView extends AppCompatTextView {

    private boolean readMoreSmall = false;
    private String textColor;
    private String readMoreText;
    private int collapseMaxLines;
    private int expandMaxLines;

    // this stores the original text so it can be restored when the ellipsized text is rebuilt
    private CharSequence originalText;
    private CharSequence displayedText;
    private CharSequence ellipsizeText;

    private TextView.BufferType bufferType;

    boolean needsRelayout;
    private int currentMaxLines;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attributes are read once here; recycle sits in finally so the TypedArray is returned
        // even when readAttributes throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, ResourceIds.attrIds103, 0, 0);
        try {
            readAttributes(context, typedArray);
        } finally {
            typedArray.recycle();
        }

        AppLogger.debug("ExpandableTextView", "Read more text: " + readMoreText + " isSmall: " + readMoreSmall +
                " textColor: " + textColor + ", collapseMaxLines: " + collapseMaxLines);
        // default initial state on the text view is collapsed
        currentMaxLines = collapseMaxLines;

        // the expanded state shows all lines
        expandMaxLines = Integer.MAX_VALUE;
        needsRelayout = originalText != null;

        if (ellipsizeText == null) {
            if (readMoreSmall) {
                setEllipsizeText("... <span style=\"opacity: 0.1;\"><font color=\"" +
                        textColor + "\"><small>" + readMoreText + "</small></font></span>");
            } else {
                setEllipsizeText("... <font color=\"" + textColor + "\">" + readMoreText + "</font>");
            }
        }
        // collapseText goes through setMaxLines, which rebuilds ellipsizeText for the collapsed
        // state and replaces the value set just above.
        collapseText();

        // Registered through super because this class's own setOnClickListener always throws.
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                setLayoutParams(getLayoutParams());
                applyDisplayText();
                // Toggles: from expanded to collapseMaxLines, from any other value to
                // expandMaxLines.
                int max = currentMaxLines == expandMaxLines ? collapseMaxLines : expandMaxLines;
                setMaxLines(max);
                invalidate();
                // Resetting to originalText sets needsRelayout, so the next onLayout elides the
                // full text again under the new max lines.
                setText(originalText, BufferType.SPANNABLE);
                requestLayout();
            }
        });
    }

    /**
     * Returns the number of lines that fit into the measured height, or the max lines as an
     * upper bound when all lines fit.
     */
    private int getVisibleLineCount(Layout layout) {
        // Height left for text once vertical padding is removed.
        final int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < layout.getLineCount(); ++i) {
            if (height < layout.getLineBottom(i)) {
                // Line i is the first that ends below the available height, so i lines fit.
                // Example: height 50 and line bottoms 20, 40, 60 give 2.
                return Math.max(i, 1); // Show at least one line.
            }
        }
        // Every line fits, so the count is capped by currentMaxLines.
        return Math.min(currentMaxLines, layout.getLineCount());
    }

    public interface CustomEventListener {
    }

    private void readAttributes(Context context, TypedArray typedArray) {
        int readMoreColor = typedArray.getColor(ResourceIds.intOne, ContextCompat.getColor(context, ColorIds.linkColor));
        // Alpha is masked off so the HTML font tag gets an RGB value, e.g. 0xFF3366CC becomes
        // "#3366cc".
        textColor = "#" + Integer.toHexString(readMoreColor & 0x00ffffff);

        readMoreSmall = typedArray.getBoolean(ResourceIds.intTwo, false);

        readMoreText = typedArray.getString(ResourceIds.intThree);
        if (readMoreText == null) {
            readMoreText = context.getString(EventValue.defaultReadMoreText);
        }

        collapseMaxLines = typedArray.getInteger(ResourceIds.unusedZero, 2);
    }

    /**
     * Takes effect only at the next setMaxLines or collapseText; no relayout is requested here.
     */
    public void setCollapseMaxLines(int collapseMaxLines) {
        this.collapseMaxLines = collapseMaxLines;
    }

    /**
     * isExpanded compares against this value, so changing it while expanded makes the view read as
     * collapsed.
     */
    public void setExpandMaxLines(int expandMaxLines) {
        this.expandMaxLines = expandMaxLines;
    }

    /**
     * maxLines is expected to be either the collapse or the expand max lines. Any other value
     * is logged as an error.
     */
    @Override
    public void setMaxLines(int newMaxLines) {
        // Any other value is only logged, then applied anyway.
        if (newMaxLines != collapseMaxLines && newMaxLines != expandMaxLines) {
            AppLogger.errorArgs("ExpandableTextView",
                    "Maxlines has to be " + collapseMaxLines + " or " + expandMaxLines,
                    newMaxLines, collapseMaxLines);
        }
        super.setMaxLines(newMaxLines);
        currentMaxLines = newMaxLines;

        // The expanded state gets a bare "..." suffix; the collapsed state shows the read more
        // text, in small type when readMoreSmall.
        if (readMoreSmall) {
            setEllipsizeText(newMaxLines == expandMaxLines ? "..." :
                    "... <font color=\"" + textColor + "\">" +
                            "<small>" + readMoreText + "</small></font>");
        } else {
            setEllipsizeText(newMaxLines == expandMaxLines ? "..." :
                    "... <font color=\"" + textColor + "\">" + readMoreText + "</font>");
        }
    }

    private boolean exceedsMaxLines(final Layout layout) {
        final int count = layout.getLineCount();
        // A non-positive currentMaxLines never counts as exceeding.
        return count > currentMaxLines && currentMaxLines > 0;
    }

    private boolean isTextOverflowing(final Layout layout) {
        return layout.getHeight() > getMeasuredHeight() - getPaddingBottom() - getPaddingTop();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (needsRelayout) {
            // makes sure only one text layout is done per update of the text set.
            needsRelayout = false;
            // A GONE view is not elided; the flag is still cleared, so eliding waits for the next
            // setText.
            if (getVisibility() != GONE) {
                updateDisplayText();
            }
        }
    }

    private void applyDisplayText() {
        // super.setText bypasses this class's override, so originalText and needsRelayout stay
        // untouched.
        super.setText(getDisplayableText(), bufferType);
    }

    private void updateDisplayText() {
        final Layout layout = getViewLayout();
        if (layout != null) {
            // Eliding applies only when collapsed and overflowing; otherwise the last
            // displayedText is kept.
            if (!isExpanded() && needsEllipsis(layout)) {
                displayedText = new SpannableStringBuilder(buildEllipsizedText(layout));
            }
            applyDisplayText();
        }
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        throw new UnsupportedOperationException(
                "Use setCustomEventListener(OnClickListener) instead");
    }

    public void setCustomEventListener(final CustomEventListener listener) { }

    /**
     * Parses the given HTML into the ellipsize text.
     * @param textSource The new ellipsize text to use
     */
    private void setEllipsizeText(String textSource) {
        ellipsizeText = Html.fromHtml(textSource, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Stores the text as the original text and marks the view for a new text layout.
     */
    @Override
    public void setText(final CharSequence text,
                        final TextView.BufferType type) {
        // Picked up by the next onLayout, which rebuilds displayedText once.
        needsRelayout = true;
        originalText = text;
        displayedText = text;
        bufferType = type;
        super.setText(text, bufferType);
    }

    /**
     * Collapses the text to the collapse max lines.
     */
    public void collapseText() {
        final int max = collapseMaxLines;
        setMaxLines(max);
        requestLayout();
    }

    /**
     * @param layout
     * @return True if the ellipsizeText should be added to the layout
     */
    protected boolean needsEllipsis(final Layout layout) {
        return exceedsMaxLines(layout) || isTextOverflowing(layout);
    }

    /*
     * @return Static layout is null before the text is laid out
     */
    protected Layout getViewLayout() {
        return getLayout();
    }

    protected CharSequence buildEllipsizedText(final Layout layout) {
        // Line offsets from the layout index into this string, so the layout must have been built
        // from originalText, as it is after setText.
        String text = originalText.toString();
        String ellipsizedText;

        final int completeTextViewWidth = layout.getWidth() - getPaddingLeft() - getPaddingRight();

        final int maxLines = Math.min(getVisibleLineCount(layout), currentMaxLines);
        final int suffixWidth = getSuffixWidth();
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < maxLines; ++i) {
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            // A layout line can hold hard breaks, so one line may add several entries; split also
            // drops trailing empty strings.
            lines.addAll(Arrays.asList(text
                    .substring(start, end).split("\\n")));
            if (lines.size() > maxLines) {
                break;
            }
        }

        // Hard breaks can push the list past maxLines.
        if (lines.size() > maxLines) {
            lines = lines.subList(0, maxLines);
        }

        if (lines.size() != 0) {
            // Elide last line
            ellipsizedText = "";
            // Trims at least one character, then more until the last line plus suffix fit.
            // Example: width 300 and suffix 81 leave 219 pixels.
            int end = lines.get(lines.size() - 1).length() - 1;
            if (end >= 0) {
                do {
                    ellipsizedText = lines.get(lines.size() - 1).substring(0, end--);
                } while (completeTextViewWidth - suffixWidth < getPaint().measureText(ellipsizedText) && end >= 0);
            }
            lines.set(lines.size() - 1, ellipsizedText);

            ssb.append(TextUtils.join("\n", lines));
        }

        // Read more suffix
        ssb.append(ellipsizeText);
        return ssb;
    }

    /*
     * The expand feature uses the currentMaxLines to determine if the text is in a collapsed state.
     */
    public boolean isExpanded() {
        return currentMaxLines == expandMaxLines;
    }

    protected CharSequence getDisplayableText() {
        return isExpanded() ? originalText : displayedText;
    }

    int getLocalMaxLines() {
        return currentMaxLines;
    }

    public CharSequence getOriginalText() {
        return originalText;
    }

    /*
     * Width of the ellipsize suffix. Subclasses may override this where getDesiredWidth
     * is not accurate.
     */
    protected int getSuffixWidth() {
        // Adds one pixel so truncating the float width never undercounts, e.g. 80.4 becomes 81.
        return 1 + (int) Layout.getDesiredWidth(ellipsizeText, getPaint());
    }
}
