/*
 * Holds integer identifiers in mutable public static fields, initialized together on first use of
 * the class.
 */
package resid;

/**
 * Values can't be used as switch case labels, since fields that are not final are not constant
 * expressions; compare them with if statements instead.
 */
public final class Layout2 {
    public static int layout_7f0d0000 = 2131558400;
    public static int layout_7f0d0002 = 2131558402;
    public static int layout_7f0d0003 = 2131558403;
    public static int layout_7f0d0005 = 2131558405;
    public static int layout_7f0d000b = 2131558411;
    public static int layout_7f0d000c = 2131558412;
    public static int layout_7f0d000d = 2131558413;
    public static int layout_7f0d000e = 2131558414;
    public static int layout_7f0d000f = 2131558415;
    public static int layout_7f0d0010 = 2131558416;
    public static int layout_7f0d0011 = 2131558417;
    public static int layout_7f0d0012 = 2131558418;
    public static int layout_7f0d0013 = 2131558419;
    public static int layout_7f0d0015 = 2131558421;
    public static int layout_7f0d0016 = 2131558422;
    public static int layout_7f0d0017 = 2131558423;
    public static int layout_7f0d0018 = 2131558424;
    public static int layout_7f0d0019 = 2131558425;
    public static int layout_7f0d001b = 2131558427;
    /**
     * A reassignment from one thread is not guaranteed to be visible to other threads, since no
     * field is volatile.
     */
    public static int layout_7f0d014d = 2131558733;
}
