/*
 * Holds integer identifiers in mutable public static fields.
 */
package resid;

/**
 * Inside package resid this class shadows java.lang.String, so code there must write
 * java.lang.String or import it explicitly to get text strings.
 */
public final class String {
    public static int string_7f130010 = 2131951632;
    public static int string_7f130015 = 2131951637;
    public static int string_7f130016 = 2131951638;
    public static int string_7f130017 = 2131951639;
    public static int string_7f130018 = 2131951640;
    public static int string_7f130019 = 2131951641;
    public static int string_7f13001a = 2131951642;
    public static int string_7f13001b = 2131951643;
    public static int string_7f13001c = 2131951644;
    public static int string_7f13001d = 2131951645;
    public static int string_7f13001e = 2131951646;
    public static int string_7f13001f = 2131951647;
    public static int string_7f130020 = 2131951648;
    public static int string_7f130024 = 2131951652;
}
