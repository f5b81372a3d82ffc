/*
 * Exposes the level-in and level-out animation resource ids.
 */
package resources;

public final class AnimationIds {
    public static int level_in = R.anim.level_in;
    public static int level_out = R.anim.level_out;
}
