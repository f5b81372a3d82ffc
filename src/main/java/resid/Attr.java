/*
 * Holds integer identifiers as public static int fields that other code reads through the class
 * name; the class has no methods and no instance state.
 */
package resid;

/**
 * The fields are not final, so they are not compile-time constants. The compiler reads them at run
 * time instead of copying their values into callers, and they can't serve as switch case labels or
 * annotation values. Any code can reassign them, and later reads see the new value.
 */
public final class Attr {
    public static int attr_7f04000c = 2130968588;
    public static int attr_7f04000d = 2130968589;
    public static int attr_7f04000f = 2130968591;
    public static int attr_7f040010 = 2130968592;
    public static int attr_7f040011 = 2130968593;
    public static int attr_7f040012 = 2130968594;
    public static int attr_7f040013 = 2130968595;
    public static int attr_7f040014 = 2130968596;
    public static int attr_7f040016 = 2130968598;
    public static int attr_7f040022 = 2130968610;
    public static int attr_7f040026 = 2130968614;
    public static int attr_7f040029 = 2130968617;
    public static int attr_7f04002a = 2130968618;
    public static int attr_7f040039 = 2130968633;
    public static int attr_7f04003a = 2130968634;
    public static int attr_7f04003b = 2130968635;
    public static int attr_7f04005c = 2130968668;
    public static int attr_7f0400c2 = 2130968770;
    public static int attr_7f0400e5 = 2130968805;
    public static int attr_7f0400f0 = 2130968816;
    public static int attr_7f040129 = 2130968873;
    public static int attr_7f0401ba = 2130969018;
    public static int attr_7f0401d8 = 2130969048;
    public static int attr_7f0401db = 2130969051;
    public static int attr_7f0401e3 = 2130969059;
    public static int attr_7f0402a1 = 2130969249;
    public static int attr_7f040348 = 2130969416;
    public static int attr_7f040349 = 2130969417;
    public static int attr_7f040414 = 2130969620;
    public static int attr_7f040483 = 2130969731;
    public static int attr_7f0404a1 = 2130969761;
    public static int attr_7f0404a3 = 2130969763;
    public static int attr_7f0404ca = 2130969802;
    public static int attr_7f0404cf = 2130969807;
    public static int attr_7f04050d = 2130969869;
    public static int attr_7f04054d = 2130969933;
    public static int attr_7f0405a0 = 2130970016;
    public static int attr_7f0405e0 = 2130970080;
    public static int attr_7f0405e1 = 2130970081;
    /**
     * Declaration order has no effect, since fields are looked up by name, so these later entries
     * need not follow the numeric sequence above.
     */
    public static int attr_7f04012b = 2130968875;
    public static int attr_7f04012d = 2130968877;
    public static int attr_7f04012e = 2130968878;
    public static int attr_7f04012f = 2130968879;
    public static int attr_7f040161 = 2130968929;
}
