package coreresources;

/** Colour ids shared by the rating dialog's states. */
public final class SharedColors {
    public static int optionDisabledText = R.color.option_disabled_text;
    public static int favoriteIconTint = R.color.favorite_icon_tint;
}
