/*
 * Exposes the follow-count string id to Java callers.
 */
package resources;

public final class StringResIds {
    public static int followCount = R.string.followCount;
}
