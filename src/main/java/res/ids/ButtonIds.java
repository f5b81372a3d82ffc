/*
 * Exposes button ids as static, non-final ints. Nine numbered ids are set in a static initializer
 * to consecutive values. Three more named ids are copied from R.id when the class initializes.
 */
package res.ids;

public final class ButtonIds {
    static public int buttonId1;
    static public int buttonId2;
    static public int buttonId3;
    static public int buttonId4;
    static public int buttonId5;
    static public int buttonId6;
    static public int buttonId7;
    static public int buttonId8;
    static public int buttonId9;

    static {
        buttonId1 = 2131362638;
        buttonId2 = 2131362639;
        buttonId3 = 2131362640;
        buttonId4 = 2131362641;
        buttonId5 = 2131362642;
        buttonId6 = 2131362643;
        buttonId7 = 2131362644;
        buttonId8 = 2131362645;
        buttonId9 = 2131362646;
    }

    /**
     * These initializers run after the static block above, in textual order. Because the fields
     * are not final, any code can reassign them later.
     */
    public static int actionButton = R.id.actionButton;
    public static int extraView = R.id.extraView;
    public static int messageText = R.id.messageText;
}
