/*
 * Holds string resource identifiers: four fixed literals and four values copied from R.string at
 * class initialisation, all as non-final static int fields.
 */
package app.res;

public final class StringIds {
    public static int string_7f13035a = 2131952474;
    public static int string_7f130379 = 2131952505;
    public static int string_7f1303b8 = 2131952568;
    public static int string_7f1303b9 = 2131952569;

    public static int account_key = R.string.account_key;
    public static int manage_accounts = R.string.manage_accounts;
    public static int phoenix_sign_in = R.string.phoenix_sign_in;
    public static int phoenix_sign_up = R.string.phoenix_sign_up;
}
