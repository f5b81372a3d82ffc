package app.resources2;

/**
 * Holds view ids as static int fields. Each field is named "view" followed by its own value, so
 * view2131362009 holds 2131362009. The fields are not final, so javac does not inline them: every
 * reader loads the current value at run time. Assigning to one changes what all later readers see
 * and breaks the match between its name and its value. The class is final but declares no
 * constructor, so it still gets the default public one; an instance carries no state, and all use
 * goes through the static fields.
 */
public final class ViewIds {
    
    /**
     * The fields are not in numeric order. They run in interleaved groups, so a field's place in
     * the file says nothing about its value. Look a field up by name, never by its position in the
     * list or by its distance from a neighbour.
     */
    public static int view2131362009 = 2131362009;
    public static int view2131362303 = 2131362303;
    public static int view2131362732 = 2131362732;
    public static int view2131362956 = 2131362956;
    public static int view2131363048 = 2131363048;
    public static int view2131362010 = 2131362010;
    public static int view2131362304 = 2131362304;
    public static int view2131362787 = 2131362787;
    public static int view2131362958 = 2131362958;
    public static int view2131363049 = 2131363049;
    /**
     * Values are sparse, so adding 1 to an id does not reliably give another id. 2131362010 + 1 is
     * 2131362011, which has a field here, but 2131362011 + 1 = 2131362012 matches no field.
     */
    public static int view2131362011 = 2131362011;
    public static int view2131362308 = 2131362308;
    public static int view2131362806 = 2131362806;
    public static int view2131362959 = 2131362959;
    public static int view2131363050 = 2131363050;
    public static int view2131362027 = 2131362027;
    public static int view2131362323 = 2131362323;
    public static int view2131362816 = 2131362816;
    public static int view2131362960 = 2131362960;
    public static int view2131363052 = 2131363052;
    public static int view2131362028 = 2131362028;
    public static int view2131362325 = 2131362325;
    public static int view2131362817 = 2131362817;
    public static int view2131362962 = 2131362962;
    /**
     * 2131363068 is the largest value in the class. All values lie between 2131361799 and
     * 2131363068, a span of 1269, and stay below Integer.MAX_VALUE (2147483647), so each literal
     * compiles as a plain int without an L suffix.
     */
    public static int view2131363068 = 2131363068;
    public static int view2131362046 = 2131362046;
    public static int view2131362326 = 2131362326;
    public static int view2131362818 = 2131362818;
    public static int view2131362963 = 2131362963;
    public static int view2131362055 = 2131362055;
    public static int view2131362327 = 2131362327;
    public static int view2131362820 = 2131362820;
    public static int view2131362964 = 2131362964;
    public static int view2131362084 = 2131362084;
    public static int view2131362328 = 2131362328;
    public static int view2131362827 = 2131362827;
    public static int view2131362965 = 2131362965;
    public static int view2131362095 = 2131362095;
    public static int view2131362329 = 2131362329;
    public static int view2131362842 = 2131362842;
    public static int view2131362966 = 2131362966;
    public static int view2131362101 = 2131362101;
    public static int view2131362330 = 2131362330;
    public static int view2131362851 = 2131362851;
    public static int view2131362967 = 2131362967;
    public static int view2131362182 = 2131362182;
    public static int view2131362332 = 2131362332;
    public static int view2131362852 = 2131362852;
    public static int view2131362968 = 2131362968;
    public static int view2131362183 = 2131362183;
    public static int view2131362333 = 2131362333;
    public static int view2131362853 = 2131362853;
    public static int view2131362969 = 2131362969;
    public static int view2131362184 = 2131362184;
    public static int view2131362339 = 2131362339;
    public static int view2131362854 = 2131362854;
    public static int view2131362970 = 2131362970;
    public static int view2131362187 = 2131362187;
    public static int view2131362369 = 2131362369;
    public static int view2131362858 = 2131362858;
    public static int view2131362971 = 2131362971;
    public static int view2131362189 = 2131362189;
    public static int view2131362378 = 2131362378;
    public static int view2131362859 = 2131362859;
    public static int view2131362972 = 2131362972;
    public static int view2131362190 = 2131362190;
    public static int view2131362379 = 2131362379;
    public static int view2131362860 = 2131362860;
    public static int view2131362973 = 2131362973;
    public static int view2131362201 = 2131362201;
    public static int view2131362380 = 2131362380;
    public static int view2131362861 = 2131362861;
    public static int view2131362975 = 2131362975;
    public static int view2131362202 = 2131362202;
    public static int view2131362381 = 2131362381;
    public static int view2131362862 = 2131362862;
    public static int view2131362976 = 2131362976;
    public static int view2131362203 = 2131362203;
    public static int view2131362382 = 2131362382;
    public static int view2131362863 = 2131362863;
    public static int view2131362977 = 2131362977;
    public static int view2131362204 = 2131362204;
    public static int view2131362383 = 2131362383;
    public static int view2131362864 = 2131362864;
    public static int view2131362979 = 2131362979;
    public static int view2131362205 = 2131362205;
    public static int view2131362384 = 2131362384;
    public static int view2131362865 = 2131362865;
    public static int view2131362981 = 2131362981;
    public static int view2131362212 = 2131362212;
    public static int view2131362385 = 2131362385;
    public static int view2131362879 = 2131362879;
    public static int view2131362982 = 2131362982;
    public static int view2131362213 = 2131362213;
    public static int view2131362386 = 2131362386;
    public static int view2131362882 = 2131362882;
    public static int view2131362983 = 2131362983;
    public static int view2131362214 = 2131362214;
    public static int view2131362387 = 2131362387;
    public static int view2131362896 = 2131362896;
    public static int view2131362984 = 2131362984;
    public static int view2131362215 = 2131362215;
    public static int view2131362388 = 2131362388;
    public static int view2131362906 = 2131362906;
    public static int view2131362986 = 2131362986;
    public static int view2131362220 = 2131362220;
    public static int view2131362389 = 2131362389;
    public static int view2131362915 = 2131362915;
    public static int view2131362987 = 2131362987;
    /**
     * 2131361799 is the smallest value here, yet it is listed after larger ones. Code that takes
     * the first field as the minimum would get 2131362009 instead.
     */
    public static int view2131361799 = 2131361799;
    public static int view2131362221 = 2131362221;
    public static int view2131362395 = 2131362395;
    public static int view2131362916 = 2131362916;
    public static int view2131362988 = 2131362988;
    public static int view2131361800 = 2131361800;
    public static int view2131362222 = 2131362222;
    public static int view2131362396 = 2131362396;
    public static int view2131362917 = 2131362917;
    public static int view2131362990 = 2131362990;
    public static int view2131361929 = 2131361929;
    public static int view2131362223 = 2131362223;
    public static int view2131362397 = 2131362397;
    public static int view2131362918 = 2131362918;
    public static int view2131362991 = 2131362991;
    public static int view2131361955 = 2131361955;
    public static int view2131362224 = 2131362224;
    public static int view2131362398 = 2131362398;
    public static int view2131362920 = 2131362920;
    public static int view2131362992 = 2131362992;
    public static int view2131361956 = 2131361956;
    public static int view2131362247 = 2131362247;
    public static int view2131362399 = 2131362399;
    public static int view2131362921 = 2131362921;
    public static int view2131362993 = 2131362993;
    public static int view2131361957 = 2131361957;
    public static int view2131362271 = 2131362271;
    public static int view2131362400 = 2131362400;
    public static int view2131362924 = 2131362924;
    public static int view2131362994 = 2131362994;
    public static int view2131361958 = 2131361958;
    public static int view2131362272 = 2131362272;
    public static int view2131362401 = 2131362401;
    public static int view2131362925 = 2131362925;
    public static int view2131362995 = 2131362995;
    public static int view2131361959 = 2131361959;
    public static int view2131362274 = 2131362274;
    public static int view2131362409 = 2131362409;
    public static int view2131362926 = 2131362926;
    public static int view2131362996 = 2131362996;
    public static int view2131361963 = 2131361963;
    public static int view2131362275 = 2131362275;
    public static int view2131362434 = 2131362434;
    public static int view2131362927 = 2131362927;
    public static int view2131362997 = 2131362997;
    public static int view2131361979 = 2131361979;
    public static int view2131362276 = 2131362276;
    public static int view2131362456 = 2131362456;
    public static int view2131362928 = 2131362928;
    public static int view2131362998 = 2131362998;
    public static int view2131361981 = 2131361981;
    public static int view2131362278 = 2131362278;
    public static int view2131362478 = 2131362478;
    public static int view2131362929 = 2131362929;
    public static int view2131363001 = 2131363001;
    public static int view2131361983 = 2131361983;
    public static int view2131362279 = 2131362279;
    public static int view2131362685 = 2131362685;
    public static int view2131362931 = 2131362931;
    public static int view2131363002 = 2131363002;
    public static int view2131361984 = 2131361984;
    public static int view2131362280 = 2131362280;
    public static int view2131362686 = 2131362686;
    public static int view2131362932 = 2131362932;
    public static int view2131363003 = 2131363003;
    public static int view2131361985 = 2131361985;
    public static int view2131362281 = 2131362281;
    public static int view2131362687 = 2131362687;
    public static int view2131362933 = 2131362933;
    public static int view2131363004 = 2131363004;
    public static int view2131361987 = 2131361987;
    public static int view2131362282 = 2131362282;
    public static int view2131362689 = 2131362689;
    public static int view2131362934 = 2131362934;
    public static int view2131363006 = 2131363006;
    public static int view2131361988 = 2131361988;
    public static int view2131362284 = 2131362284;
    public static int view2131362707 = 2131362707;
    public static int view2131362940 = 2131362940;
    public static int view2131363007 = 2131363007;
    public static int view2131361989 = 2131361989;
    public static int view2131362285 = 2131362285;
    public static int view2131362708 = 2131362708;
    public static int view2131362945 = 2131362945;
    public static int view2131363008 = 2131363008;
    public static int view2131361990 = 2131361990;
    public static int view2131362286 = 2131362286;
    public static int view2131362711 = 2131362711;
    public static int view2131362946 = 2131362946;
    public static int view2131363009 = 2131363009;
    public static int view2131361992 = 2131361992;
    public static int view2131362287 = 2131362287;
    public static int view2131362718 = 2131362718;
    public static int view2131362947 = 2131362947;
    public static int view2131363010 = 2131363010;
    public static int view2131361993 = 2131361993;
    public static int view2131362288 = 2131362288;
    public static int view2131362719 = 2131362719;
    public static int view2131362948 = 2131362948;
    public static int view2131363011 = 2131363011;
    public static int view2131361994 = 2131361994;
    public static int view2131362292 = 2131362292;
    public static int view2131362721 = 2131362721;
    public static int view2131362949 = 2131362949;
    public static int view2131363018 = 2131363018;
    public static int view2131361995 = 2131361995;
    public static int view2131362293 = 2131362293;
    public static int view2131362722 = 2131362722;
    public static int view2131362950 = 2131362950;
    public static int view2131363024 = 2131363024;
    public static int view2131361996 = 2131361996;
    public static int view2131362298 = 2131362298;
    public static int view2131362723 = 2131362723;
    public static int view2131362951 = 2131362951;
    public static int view2131363026 = 2131363026;
    public static int view2131361997 = 2131361997;
    public static int view2131362300 = 2131362300;
    public static int view2131362724 = 2131362724;
    public static int view2131362952 = 2131362952;
    public static int view2131363027 = 2131363027;
    public static int view2131361998 = 2131361998;
    public static int view2131362301 = 2131362301;
    public static int view2131362725 = 2131362725;
    public static int view2131362953 = 2131362953;
    public static int view2131363031 = 2131363031;
    public static int view2131362001 = 2131362001;
    public static int view2131362302 = 2131362302;
    public static int view2131362726 = 2131362726;
    public static int view2131362954 = 2131362954;
    /**
     * Java rejects two fields with the same name in one class, and each value repeats its name, so
     * no two fields share a value while none is reassigned. Because the fields are not final, they
     * are not constant expressions and cannot serve as switch case labels.
     */
    public static int view2131363034 = 2131363034;

    public static int recyclerView = R.id.recycler_view;
    public static int toolbar = R.id.toolbar;
    public static int actionSave = R.id.action_save;
    public static int container = R.id.container;
    public static int offlineTextView = R.id.offline_text_view;
    public static int loader = R.id.loader;
    public static int mapPanel = R.id.map_panel;
    public static int routeTextView = R.id.route_text_view;
    public static int mapFragment = R.id.map_fragment;
    public static int textView = R.id.text_view;
    public static int pathText = R.id.path_text;
}
