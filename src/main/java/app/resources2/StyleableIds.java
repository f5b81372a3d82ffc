/*
 * Pairs attribute-id arrays with int fields that name positions in them. For example,
 * styleable16843088[styleable16843088Index2] is 2130969264. The literal arrays come first,
 * followed by arrays and positions re-exported from R.styleable. Every field is a mutable static.
 */
package app.resources2;

public final class StyleableIds {

    // Each attribute array is followed by the indices into it.
    public static int[] styleable2130968703 = {2130968703, 2130968704, 2130968705};
    public static int styleable2130968703Index0 = 0;
    public static int styleable2130968703Index1 = 1;
    public static int styleable2130968703Index2 = 2;
    /**
     * The five index fields below cover positions 0 through 4. Index4 is the last valid position,
     * and index 5 would throw ArrayIndexOutOfBoundsException.
     */
    public static int[] styleable16843088 = {16843088, 2130969263, 2130969264, 2130969265, 2130969266};
    public static int styleable16843088Index0 = 0;
    public static int styleable16843088Index1 = 1;
    public static int styleable16843088Index2 = 2;
    public static int styleable16843088Index3 = 3;
    public static int styleable16843088Index4 = 4;
    /**
     * No index fields accompany this array, so its positions 0 and 1 must be written as literals.
     */
    public static int[] styleable2130969033 = {2130969033, 2130969034};
    public static int[] styleable2130969751 = {2130969751, 2130969754};
    public static int styleable2130969751Index0 = 0;
    public static int styleable2130969751Index1 = 1;
    /**
     * This single-element array has one valid position, styleable2130969584Index0.
     */
    public static int[] styleable2130969584 = {2130969584};
    public static int styleable2130969584Index0 = 0;
    /**
     * ATTRS holds the same array object as R.styleable.BannerFragment, not a copy. Writing an
     * element through either name changes what both see. The next three ints are positions within
     * this array.
     */
    public static int[] ATTRS = R.styleable.BannerFragment;
    public static int ENABLE_PADDING = R.styleable.BannerFragment_enablePadding;
    public static int BACKGROUND_COLOR = R.styleable.BannerFragment_backgroundColor;
    public static int SCENARIO_TYPE = R.styleable.BannerFragment_scenarioType;
    /**
     * This array is likewise shared with R.styleable.CustomSwipeRefreshLayout. The two fields
     * after it are positions in that array.
     */
    public static int[] swipeRefreshLayout = R.styleable.CustomSwipeRefreshLayout;
    public static int swipeRefreshLayoutColorScheme = R.styleable.CustomSwipeRefreshLayout_swipeColorScheme;
    public static int swipeRefreshLayoutProgressBackground = R.styleable.CustomSwipeRefreshLayout_swipeProgressBackground;

    /**
     * This array is shared by reference with R.styleable.SelectionRecyclerView, and
     * SelectionRecyclerView_multiSelect is a position within it.
     */
    public static int[] SelectionRecyclerView = R.styleable.SelectionRecyclerView;
    public static int SelectionRecyclerView_multiSelect = R.styleable.SelectionRecyclerView_multiSelect;
}
