/*
 * Exposes the bottom sheet view id to Java callers.
 */
package resources;

public final class BottomSheetViewIds {
    public static int designBottomSheet = R.id.designBottomSheet;
}
