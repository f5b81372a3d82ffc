/*
 * Holds integer identifiers as mutable public static fields; all are set together when Drawable2
 * is initialized, on first access to any of them.
 */
package resid;

/**
 * Because no field is final, a changed value here reaches callers without recompiling them. The
 * fields can't be used where Java needs a constant, such as case labels.
 */
public final class Drawable2 {
    /**
     * Each field is independent; reassigning one from elsewhere affects every later reader in the
     * process, since there is one copy per class loader.
     */
    public static int drawable_7f080112 = 2131230994;
    public static int drawable_7f080114 = 2131230996;
    public static int drawable_7f080115 = 2131230997;
    public static int drawable_7f080116 = 2131230998;
    public static int drawable_7f080119 = 2131231001;
    public static int drawable_7f08011a = 2131231002;
    public static int drawable_7f08011b = 2131231003;
    public static int drawable_7f08011c = 2131231004;
    public static int drawable_7f080121 = 2131231009;
    public static int drawable_7f080122 = 2131231010;
    public static int drawable_7f080123 = 2131231011;
    public static int drawable_7f080125 = 2131231013;
    public static int drawable_7f080126 = 2131231014;
    public static int drawable_7f080127 = 2131231015;
    public static int drawable_7f08012a = 2131231018;
    public static int drawable_7f08012c = 2131231020;
    public static int drawable_7f08012d = 2131231021;
    public static int drawable_7f08012f = 2131231023;
    public static int drawable_7f080130 = 2131231024;
    public static int drawable_7f080131 = 2131231025;
    public static int drawable_7f080137 = 2131231031;
    public static int drawable_7f08014c = 2131231052;
    public static int drawable_7f08014d = 2131231053;
    public static int drawable_7f08014e = 2131231054;
    public static int drawable_7f08014f = 2131231055;
    public static int drawable_7f080150 = 2131231056;
    public static int drawable_7f080151 = 2131231057;
    public static int drawable_7f080152 = 2131231058;
    public static int drawable_7f080153 = 2131231059;
    public static int drawable_7f080154 = 2131231060;
    public static int drawable_7f080155 = 2131231061;
    public static int drawable_7f080157 = 2131231063;
    public static int drawable_7f080158 = 2131231064;
    public static int drawable_7f080159 = 2131231065;
    public static int drawable_7f08015a = 2131231066;
    public static int drawable_7f08015b = 2131231067;
    public static int drawable_7f08015c = 2131231068;
    public static int drawable_7f08015d = 2131231069;
    public static int drawable_7f08015e = 2131231070;
    public static int drawable_7f08015f = 2131231071;
    /**
     * These five follow entries with larger numbers; nothing here depends on order, so new fields
     * can go anywhere in the class.
     */
    public static int drawable_7f080142 = 2131231042;
    public static int drawable_7f080143 = 2131231043;
    public static int drawable_7f080144 = 2131231044;
    public static int drawable_7f080145 = 2131231045;
    public static int drawable_7f080146 = 2131231046;
}
