package resid2;

/**
 * Exposes six int values as non-final public static fields, so any code can read or reassign them.
 */
public final class StringIds {
    public static int titleRes = 2131951622;
    public static int subtitleRes = 2131951658;
    public static int errorRes = 2131951659;
    public static int actionRes = 2131951766;
    public static int hintRes = 2131952376;
    public static int labelRes = 2131952777;
}
