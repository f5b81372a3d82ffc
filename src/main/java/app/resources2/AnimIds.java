/*
 * Static fields holding the fragment enter and pop-exit animation resource ids.
 */
package app.resources2;

public final class AnimIds {

    public static int fragmentEnter = R.anim.fragment_enter;
    public static int fragmentPopExit = R.anim.fragment_pop_exit;
}
