/*
 * Publishes Android layout resource ids as mutable static ints in two groups. The first group is
 * 69 fields named after the literal value each holds. The second group is 51 fields that copy
 * R.layout entries under R.layout's own names. Nothing here reads or combines the values: callers
 * pick a field by name and pass the int on. Because no field is final, any code can overwrite one
 * at runtime, and every later reader sees the new value.
 */
package app.resources2;

public final class LayoutIds {
    
    /**
     * Each literal field's name ends with its own value, so layout2131558502 holds 2131558502.
     * Only the naming ties a name to its value. A reassignment at runtime leaves the name
     * describing a number the field no longer holds. No two literal fields here share a value.
     */
    public static int layout2131558502 = 2131558502;
    public static int layout2131558503 = 2131558503;
    public static int layout2131558513 = 2131558513;
    public static int layout2131558514 = 2131558514;
    public static int layout2131558515 = 2131558515;
    public static int layout2131558516 = 2131558516;
    public static int layout2131558517 = 2131558517;
    public static int layout2131558518 = 2131558518;
    public static int layout2131558519 = 2131558519;
    public static int layout2131558520 = 2131558520;
    public static int layout2131558521 = 2131558521;
    public static int layout2131558523 = 2131558523;
    public static int layout2131558525 = 2131558525;
    public static int layout2131558530 = 2131558530;
    public static int layout2131558532 = 2131558532;
    public static int layout2131558533 = 2131558533;
    public static int layout2131558534 = 2131558534;
    public static int layout2131558535 = 2131558535;
    public static int layout2131558536 = 2131558536;
    public static int layout2131558537 = 2131558537;
    public static int layout2131558538 = 2131558538;
    public static int layout2131558539 = 2131558539;
    public static int layout2131558540 = 2131558540;
    public static int layout2131558541 = 2131558541;
    public static int layout2131558542 = 2131558542;
    public static int layout2131558543 = 2131558543;
    /**
     * From here on, the literal values stop ascending. The fields alternate between a low run
     * starting at 2131558432 and a high run starting at 2131558544, so find entries by name, not
     * by position in the file.
     */
    public static int layout2131558432 = 2131558432;
    public static int layout2131558544 = 2131558544;
    public static int layout2131558433 = 2131558433;
    public static int layout2131558545 = 2131558545;
    public static int layout2131558434 = 2131558434;
    public static int layout2131558547 = 2131558547;
    public static int layout2131558435 = 2131558435;
    public static int layout2131558548 = 2131558548;
    public static int layout2131558436 = 2131558436;
    /**
     * The high run jumps here from 2131558548 to 2131558620. Its next values are 2131558702,
     * 2131558725 and 2131558732, and after those it steps by one from 2131558736 to 2131558744.
     */
    public static int layout2131558620 = 2131558620;
    public static int layout2131558437 = 2131558437;
    public static int layout2131558702 = 2131558702;
    public static int layout2131558438 = 2131558438;
    public static int layout2131558725 = 2131558725;
    public static int layout2131558439 = 2131558439;
    public static int layout2131558732 = 2131558732;
    public static int layout2131558440 = 2131558440;
    public static int layout2131558736 = 2131558736;
    public static int layout2131558441 = 2131558441;
    public static int layout2131558737 = 2131558737;
    public static int layout2131558443 = 2131558443;
    public static int layout2131558738 = 2131558738;
    public static int layout2131558448 = 2131558448;
    public static int layout2131558739 = 2131558739;
    public static int layout2131558449 = 2131558449;
    public static int layout2131558740 = 2131558740;
    public static int layout2131558451 = 2131558451;
    public static int layout2131558741 = 2131558741;
    public static int layout2131558476 = 2131558476;
    public static int layout2131558742 = 2131558742;
    public static int layout2131558477 = 2131558477;
    public static int layout2131558743 = 2131558743;
    public static int layout2131558478 = 2131558478;
    public static int layout2131558744 = 2131558744;
    public static int layout2131558479 = 2131558479;
    /**
     * The alternation ends here. The low run continues alone through 2131558501, one below the
     * 2131558502 held by the first field in the class.
     */
    public static int layout2131558480 = 2131558480;
    public static int layout2131558482 = 2131558482;
    public static int layout2131558496 = 2131558496;
    public static int layout2131558497 = 2131558497;
    public static int layout2131558498 = 2131558498;
    public static int layout2131558499 = 2131558499;
    public static int layout2131558500 = 2131558500;
    public static int layout2131558501 = 2131558501;

    /**
     * These fields take their values from R.layout when the class initializes. Each one is an
     * independent int copy, so reassigning a field here or in R.layout does not reach the other.
     * The names keep R.layout's exact spelling, which mixes snake_case and camelCase, so
     * references must match that case exactly.
     */
    public static int abu_bus_activity_loyalty_plant_illustrated_book = R.layout.abu_bus_activity_loyalty_plant_illustrated_book;
    public static int abu_bus_fragment_agreement = R.layout.abu_bus_fragment_agreement;
    public static int activityDirectionsMap = R.layout.activityDirectionsMap;
    public static int activityFavoriteRouteSort = R.layout.activityFavoriteRouteSort;
    public static int activityFavorites = R.layout.activityFavorites;
    public static int activityLoyaltyPlantProgram = R.layout.activityLoyaltyPlantProgram;
    public static int activityMetro = R.layout.activityMetro;
    public static int activityRouteMap = R.layout.activityRouteMap;
    public static int alarm = R.layout.alarm;
    public static int bannerActivity = R.layout.bannerActivity;
    public static int bike_station_info = R.layout.bike_station_info;
    public static int busIdItem = R.layout.busIdItem;
    public static int busStopName = R.layout.busStopName;
    public static int busTrack = R.layout.busTrack;
    public static int bus_tree_view = R.layout.bus_tree_view;
    public static int checkbox_item = R.layout.checkbox_item;
    public static int collectionTreeItem = R.layout.collectionTreeItem;
    public static int dialogBanner = R.layout.dialogBanner;
    public static int dialogLoyaltyIntro = R.layout.dialogLoyaltyIntro;
    public static int dialog_migration = R.layout.dialog_migration;
    public static int dialog_title = R.layout.dialog_title;
    public static int draggableItem = R.layout.draggableItem;
    public static int existedGroupItem = R.layout.existedGroupItem;
    public static int favoriteItem = R.layout.favoriteItem;
    public static int fragment_metro_map = R.layout.fragment_metro_map;
    public static int fragment_station_web_sheet = R.layout.fragment_station_web_sheet;
    /**
     * Copied under R.layout's name unchanged, like the rest of this group.
     */
    public static int garlaDexDialog = R.layout.garlaDexDialog;
    public static int group_rename_content = R.layout.group_rename_content;
    public static int histogramItem = R.layout.histogramItem;
    public static int itemAction = R.layout.itemAction;
    public static int itemDirectionsMapElement = R.layout.itemDirectionsMapElement;
    public static int itemFavoritesEdit = R.layout.itemFavoritesEdit;
    public static int itemFavoritesEditGroup = R.layout.itemFavoritesEditGroup;
    public static int itemFavoritesEditStop = R.layout.itemFavoritesEditStop;
    public static int level_text = R.layout.level_text;
    public static int newGroupItem = R.layout.newGroupItem;
    public static int obneNexView = R.layout.obneNexView;
    public static int podcastErrorView = R.layout.podcastErrorView;
    public static int radio_item = R.layout.radio_item;
    public static int sheet_app_widget_promo = R.layout.sheet_app_widget_promo;
    public static int spinnerDropdownItem = R.layout.spinnerDropdownItem;
    public static int spinnerItem = R.layout.spinnerItem;
    public static int stopAddDialog = R.layout.stopAddDialog;
    public static int stopFragment = R.layout.stopFragment;
    public static int stopItem = R.layout.stopItem;
    public static int stopSeparator = R.layout.stopSeparator;
    public static int view_bus_tree_experience = R.layout.view_bus_tree_experience;
    /**
     * The four widget-prefixed fields that close the class follow the same copy rule as the others
     * in this group.
     */
    public static int widgetFavoriteEmpty = R.layout.widgetFavoriteEmpty;
    public static int widgetFavoriteItem = R.layout.widgetFavoriteItem;
    public static int widgetFavoriteStop = R.layout.widgetFavoriteStop;
    public static int widgetFavorites = R.layout.widgetFavorites;
}
