/*
 * Holds sixteen view identifier values as public static int fields with fixed literal values. None
 * is final, so each use reads the field at run time rather than an inlined number.
 */
package app.res;

public final class ResourceIds {
    public static int id_7f0a0039 = 2131361849;
    public static int id_7f0a003a = 2131361850;
    public static int id_7f0a003d = 2131361853;
    public static int id_7f0a0047 = 2131361863;
    public static int id_7f0a0049 = 2131361865;
    public static int id_7f0a0053 = 2131361875;
    public static int id_7f0a0054 = 2131361876;
    public static int id_7f0a0056 = 2131361878;
    public static int id_7f0a0059 = 2131361881;
    public static int id_7f0a005b = 2131361883;
    public static int id_7f0a01d3 = 2131362259;
    public static int id_7f0a0316 = 2131362582;
    public static int id_7f0a032e = 2131362606;
    public static int id_7f0a04ff = 2131363071;
    public static int id_7f0a0500 = 2131363072;
    public static int id_7f0a0502 = 2131363074;
}
