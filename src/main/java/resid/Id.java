/*
 * Holds integer identifiers in public static fields that are not final, so each read fetches the
 * current value rather than one fixed at compile time.
 */
package resid;

/**
 * The class is final but declares no constructor, so the implicit public constructor still allows
 * instances, and those carry no state.
 */
public final class Id {
    /**
     * Field names must stay unique within the class; renaming one breaks every caller that refers
     * to it by name, and the compiler reports those callers.
     */
    public static int id_7f0a0062 = 2131361890;
    public static int id_7f0a0063 = 2131361891;
    public static int id_7f0a0064 = 2131361892;
    public static int id_7f0a0067 = 2131361895;
    public static int id_7f0a0068 = 2131361896;
    public static int id_7f0a006a = 2131361898;
    public static int id_7f0a006e = 2131361902;
    public static int id_7f0a0070 = 2131361904;
    public static int id_7f0a0071 = 2131361905;
    public static int id_7f0a007b = 2131361915;
    public static int id_7f0a00d0 = 2131362000;
    public static int id_7f0a00ff = 2131362047;
    public static int id_7f0a0100 = 2131362048;
    public static int id_7f0a010a = 2131362058;
    public static int id_7f0a010b = 2131362059;
    public static int id_7f0a0111 = 2131362065;
    public static int id_7f0a0137 = 2131362103;
    public static int id_7f0a01b4 = 2131362228;
    public static int id_7f0a0257 = 2131362391;
    public static int id_7f0a02a8 = 2131362472;
    public static int id_7f0a03b0 = 2131362736;
    public static int id_7f0a03ba = 2131362746;
    public static int id_7f0a03bb = 2131362747;
    public static int id_7f0a03bc = 2131362748;
    public static int id_7f0a03bd = 2131362749;
    public static int id_7f0a03cb = 2131362763;
    public static int id_7f0a03d4 = 2131362772;
    public static int id_7f0a03e8 = 2131362792;
    public static int id_7f0a03ed = 2131362797;
    public static int id_7f0a0405 = 2131362821;
    public static int id_7f0a0406 = 2131362822;
    public static int id_7f0a041f = 2131362847;
    public static int id_7f0a0420 = 2131362848;
    public static int id_7f0a043c = 2131362876;
    public static int id_7f0a043d = 2131362877;
    public static int id_7f0a0441 = 2131362881;
    public static int id_7f0a0456 = 2131362902;
    /**
     * These last entries sit out of numeric sequence; field order changes nothing at run time.
     */
    public static int id_7f0a03b1 = 2131362737;
    public static int id_7f0a03b2 = 2131362738;
    public static int id_7f0a03b7 = 2131362743;
    public static int id_7f0a03b8 = 2131362744;
    public static int id_7f0a03b9 = 2131362745;
}
