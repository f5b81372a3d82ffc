/*
 * Static fields holding dimension resource ids, each named exactly as its R.dimen entry, whether
 * camelCase or snake_case. Because the fields are non-final, callers read each one from this class
 * at runtime instead of inlining it as a compile-time constant. The resolved size still comes from
 * the resource itself.
 */
package app.resources2;

public final class DimenRes {
    public static int F = R.dimen.F;
    public static int actionIconSize = R.dimen.actionIconSize;
    public static int avatarBorderWidth = R.dimen.avatarBorderWidth;
    public static int avatarSize = R.dimen.avatarSize;
    public static int bannerMargin = R.dimen.bannerMargin;
    public static int busIdArrowMargin = R.dimen.busIdArrowMargin;
    public static int busIdCornerRadius = R.dimen.busIdCornerRadius;
    public static int card_spacing = R.dimen.card_spacing;
    public static int cards_horizontal_padding = R.dimen.cards_horizontal_padding;
    public static int description_top_padding = R.dimen.description_top_padding;
    /**
     * The Px suffix belongs to the resource name; like the rest, this field holds only the id.
     */
    public static int dimenBikeInfoWindowMaxPaddingPx = R.dimen.dimenBikeInfoWindowMaxPaddingPx;
    public static int dividerInset = R.dimen.dividerInset;
    public static int histogramBarMinWidth = R.dimen.histogramBarMinWidth;
    public static int horizontalMargin = R.dimen.horizontalMargin;
    public static int map_extra_padding = R.dimen.map_extra_padding;
    public static int menuItemTextSize = R.dimen.menuItemTextSize;
    /**
     * The five panel_ entries share that prefix in their resource names.
     */
    public static int panel_icon_bottom_padding = R.dimen.panel_icon_bottom_padding;
    public static int panel_icon_size = R.dimen.panel_icon_size;
    public static int panel_item_spacing = R.dimen.panel_item_spacing;
    public static int panel_row_spacing = R.dimen.panel_row_spacing;
    public static int panel_text_size = R.dimen.panel_text_size;
    public static int tabSpacing = R.dimen.tabSpacing;
    public static int text_max_width = R.dimen.text_max_width;
    public static int toastIcon = R.dimen.toastIcon;
    public static int toastOffset = R.dimen.toastOffset;
}
