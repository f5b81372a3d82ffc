package com.quatador.mobile.platform.phoenix.core;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

/**
 * Static dialog helpers. Each setup method replaces the dialog's content view and then finds views
 * by ids from that layout, so the ids must exist in it.
 */
public class DialogUtils {
    public static NotificationDialogFragment buildDialogModel(
            String title,
            String message,
            int type,
            boolean grantAccessScreen,
            int mediaHeight,
            boolean allowClose,
            int mediaId) {
        // Builds a dialog model without buttons. allowClose feeds allowClose() here, while the
        // button variant below feeds closeable().
        return NotificationDialogFragment.Companion.withType(type)
                .titleText(title)
                .contentText(message)
                .grantAccessScreen(grantAccessScreen)
                .mediaHeight(mediaHeight)
                .showCloseButton(allowClose)
                .iconRes(mediaId)
                .create();
    }

    public static NotificationDialogFragment buildDialogModelWithButtons(String title,
                                                                         String message,
                                                                         String mediaIdIdentifier,
                                                                         int type,
                                                                         int mediaHeight,
                                                                         boolean grantAccessScreen,
                                                                         boolean allowClose,
                                                                         String confirmButtonLabel,
                                                                         View.OnClickListener confirmButtonClickListener,
                                                                         String closeButtonLabel,
                                                                         View.OnClickListener closeButtonClickListener) {
        // Starts from a media identifier name instead of a numeric media id and adds confirm and
        // close buttons.
        return NotificationDialogFragment.Companion.withMediaIdIdentifier(mediaIdIdentifier)
                .withType(type)
                .mediaHeight(mediaHeight)
                .titleText(title)
                .contentText(message)
                .grantAccessScreen(grantAccessScreen)
                .button1Text(confirmButtonLabel, confirmButtonClickListener)
                .button2Text(closeButtonLabel, closeButtonClickListener)
                .showCloseButton(allowClose)
                .create();
    }

    public static Dialog createDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.phoenix_full_screen_dialog);
        // Back presses and outside touches do not dismiss this dialog. Callers must dismiss it
        // from their own listeners.
        dialog.setCancelable(false);
        dialog.setTitle(null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.phoenix_dialog);

        return dialog;
    }

    /**
     * Sets dialog message with the title hidden. Single action button.
     */
    public static void setupOneButtonDialog(Dialog dialog, String message, String buttonText,
                                            View.OnClickListener onClickListener) {
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.phoenix_onepass_dialog_layout);

        // The title view exists in this layout but is hidden, leaving only the body and one
        // button.
        dialog.findViewById(R.id.phoenix_dialog_title).setVisibility(View.GONE);

        // we color the background of phoenix_dialog_root so we have to make the window background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run after setContentView, since it looks up phoenix_dialog_root in the new layout.
        applyDialogBackground(dialog);

        TextView bodyTextView = dialog.findViewById(R.id.phoenix_dialog_body);
        // The message is parsed as HTML and LinkMovementMethod makes its anchors tappable. Plain
        // text containing '<' or '&' is read as markup.
        bodyTextView.setText(HtmlCompat.fromHtml(message, HtmlCompat.FROM_HTML_MODE_LEGACY));
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());

        Button actionButton = dialog.findViewById(R.id.phoenix_dialog_button_action);
        actionButton.setText(buttonText);
        styleBackgroundButton(actionButton);
        actionButton.setOnClickListener(onClickListener);
    }

    /**
     * Sets dialog title and message. Single action button; the action button click listener's
     * responsibility is to dismiss the dialog
     */
    public static void setupTwoButtonDialog(Dialog dialog, String title, String message, String buttonText,
                                            View.OnClickListener onClickListener) {
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.phoenix_onepass_dialog_layout);
        // we color the background of phoenix_dialog_root so we have to make the window background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        applyDialogBackground(dialog);

        TextView dialogTitleTextView = dialog.findViewById(R.id.phoenix_dialog_title);
        dialogTitleTextView.setText(title);
        dialogTitleTextView.setVisibility(View.VISIBLE);
        TextView bodyTextView = dialog.findViewById(R.id.phoenix_dialog_body);
        // Set as plain text, unlike setupOneButtonDialog, so HTML tags show literally and links
        // are not clickable.
        bodyTextView.setText(message);

        Button actionButton = dialog.findViewById(R.id.phoenix_dialog_button_action);
        actionButton.setText(buttonText);

        styleBackgroundButton(actionButton);

        actionButton.setOnClickListener(onClickListener);
    }

    /**
     * Sets up a dialog with illustration image, message, and TWO actions buttons
     * (the subtitle is hidden).
     * <p>
     * <p>The dialog will NOT automatically dismiss itself when a button is clicked
     */
    public static void setupImageDialog(Dialog dialog, Drawable drawable, String message,
                                        String primaryText, View.OnClickListener onClickListenerPrimary,
                                        String secondaryText, View.OnClickListener onClickListenerSecondary) {
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.phoenix_dialog_with_image_layout);

        // we color the background of phoenix_dialog_root so we have to make the window background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        applyDialogBackground(dialog);

        ImageView imageView = dialog.findViewById(R.id.phoenix_dialog_image);
        imageView.setImageDrawable(drawable);
        imageView.setVisibility(View.VISIBLE);

        TextView subtitleTextView = dialog.findViewById(R.id.phoenix_dialog_subtitle);
        subtitleTextView.setVisibility(View.GONE);

        ((TextView) dialog.findViewById(R.id.phoenix_dialog_desc)).setText(message);

        Button primaryButton = dialog.findViewById(R.id.phoenix_dialog_button_primary);
        primaryButton.setText(primaryText);
        // The primary button gets the outlined stroke style and the secondary gets the filled
        // background style.
        styleTextButton(primaryButton);
        primaryButton.setOnClickListener(onClickListenerPrimary);

        Button secondaryButton = dialog.findViewById(R.id.phoenix_dialog_button_secondary);
        secondaryButton.setText(secondaryText);

        styleBackgroundButton(secondaryButton);

        secondaryButton.setOnClickListener(onClickListenerSecondary);
    }

    /**
     * Sets up a dialog with a tinted illustration image, subtitle, message, and TWO actions buttons.
     * <p>
     * <p>The dialog will NOT automatically dismiss itself when a button is clicked
     */
    static void setupStyledImageDialog(Dialog dialog, int drawableRes, int tintRes, String subtitle,
                                       String message, String primaryText, View.OnClickListener onClickListenerPrimary,
                                       String secondaryText, View.OnClickListener onClickListenerSecondary) {
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.phoenix_dialog_with_image_layout);

        // The order relative to the transparent window background does not matter: one colours the
        // root view's drawable, the other the window's.
        applyDialogBackground(dialog);

        // we color the background of phoenix_dialog_root so we have to make the window background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        ImageView imageView = dialog.findViewById(R.id.phoenix_dialog_image);
        // Height is forced to a fixed dimension, truncated to whole pixels.
        imageView.getLayoutParams().height = (int) imageView.getResources().getDimension(R.dimen.phoenix_dialog_image_height);
        imageView.setImageResource(drawableRes);
        imageView.setVisibility(View.VISIBLE);
        // SRC_IN paints every non-transparent pixel with the tint, keeping only the drawable's
        // alpha shape. tintRes must be a colour resource id.
        imageView.setColorFilter(ContextCompat.getColor(imageView.getContext(), tintRes), PorterDuff.Mode.SRC_IN);

        TextView subtitleTextView = dialog.findViewById(R.id.phoenix_dialog_subtitle);
        subtitleTextView.setText(subtitle);
        subtitleTextView.setVisibility(View.VISIBLE);

        ((TextView) dialog.findViewById(R.id.phoenix_dialog_desc)).setText(message);

        Button primaryButton = dialog.findViewById(R.id.phoenix_dialog_button_primary);
        primaryButton.setText(primaryText);
        primaryButton.setOnClickListener(onClickListenerPrimary);

        styleTextButton(primaryButton);

        Button secondaryButton = dialog.findViewById(R.id.phoenix_dialog_button_secondary);
        secondaryButton.setText(secondaryText);

        styleBackgroundButton(secondaryButton);

        secondaryButton.setOnClickListener(onClickListenerSecondary);
    }

    /**
     * Sets up a dialog with title, message, an action button and a link
     */
    public static void setupTextDialog(Dialog dialog, String title, CharSequence htmlMessage,
                                       String actionButtonText, View.OnClickListener onClickListenerButton,
                                       String redirectLinkText, View.OnClickListener onClickListenerLink) {
        if (!dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE)) {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setContentView(R.layout.phoenix_layout_dialog);
        // we color the background of phoenix_dialog_root so we have to make the window background transparent
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        applyDialogBackground(dialog);
        TextView titleTextView = dialog.findViewById(R.id.phoenix_dialog_title);
        titleTextView.setText(title);

        TextView messageTextView = dialog.findViewById(R.id.phoenixBody);
        // Set as given. Pass an already-parsed Spanned for formatting; no movement method is set,
        // so the separate link view handles the redirect.
        messageTextView.setText(htmlMessage);

        Button actionButton = dialog.findViewById(R.id.phoenixPrimaryButton);
        actionButton.setText(actionButtonText);
        actionButton.setOnClickListener(onClickListenerButton);
        styleBackgroundButton(actionButton);

        TextView linkTextView = dialog.findViewById(R.id.phoenixLink);
        linkTextView.setText(redirectLinkText);
        // The link view gets no touch styling, unlike the action button.
        linkTextView.setOnClickListener(onClickListenerLink);
    }

    /**
     * @param theme Theme used to resolve the attribute
     * @param value TypedValue that holds the attribute value
     * @param btn   Button whose style must be updated
     * @param v     View that the click event is dispatched to
     * @param e     Motion event object describing the click
     * @return always false, so the event is not consumed
     */
    private static boolean handleTextButtonTouch(Resources.Theme theme, TypedValue value, Button btn, View v, MotionEvent e) {
        // Only DOWN, UP and CANCEL change colours. MOVE keeps the current colour.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The shared TypedValue is overwritten on each touch, so value.data always holds the
            // colour just resolved.
            theme.resolveAttribute(R.attr.colorControlActivated, value, true);
            setButtonStroke(btn, value.data);
            btn.setTextColor(value.data);
        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            theme.resolveAttribute(R.attr.colorControlHighlight, value, true);
            setButtonStroke(btn, value.data);
            btn.setTextColor(value.data);
        }

        // Returning false lets the button's own click handling run, so its OnClickListener still
        // fires.
        return false;
    }

    /**
     * @param theme Theme used to resolve the attribute
     * @param value TypedValue that holds the attribute value
     * @param btn   Button whose background must be updated
     * @param v     View that the click event is dispatched to
     * @param e     Motion event object describing the click
     * @return always false, so the event is not consumed
     */
    private static boolean handleBackgroundButtonTouch(Resources.Theme theme, TypedValue value, Button btn, View v, MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            theme.resolveAttribute(R.attr.colorControlActivated, value, true);
            setDrawableColor(btn.getBackground(), value.data);

        } else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            theme.resolveAttribute(R.attr.colorControlHighlight, value, true);
            setDrawableColor(btn.getBackground(), value.data);
        }

        return false;
    }

    private static void applyDialogBackground(Dialog dialog) {
        // The root's background must be a GradientDrawable to take the themed colour. Any other
        // drawable keeps its layout colour.
        final Drawable drawable = dialog.findViewById(R.id.phoenix_dialog_root).getBackground();
        final TypedValue value = new TypedValue();

        dialog.getContext().getTheme().resolveAttribute(R.attr.colorBackgroundFloating, value, true);
        setDrawableColor(drawable, value.data);
    }

    private static void setDrawableColor(Drawable drawable, int color) {
        // Null and non-gradient drawables are silently left unchanged.
        if (drawable instanceof GradientDrawable) {
            GradientDrawable gradient = (GradientDrawable) drawable;
            gradient.setColor(color);
        }
    }

    /**
     * Adds touch listener to button to provide changes in stroke color on states down and up. The
     * default stroke color is taken from attr/colorControlHighlight. When the button is tapped, the
     * stroke color changes to attr/colorControlActivated.
     *
     * <p>
     * <p>Button's background drawable must be an instance of GradientDrawable
     *
     * @param btn - button to be styled
     */
    @SuppressLint("ClickableViewAccessibility")
    static void styleTextButton(Button btn) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = btn.getContext().getTheme();

        theme.resolveAttribute(R.attr.colorControlHighlight, value, true);
        setButtonStroke(btn, value.data);
        btn.setTextColor(value.data);

        // Replaces any earlier touch listener on the button. The theme and TypedValue are captured
        // for later touches.
        btn.setOnTouchListener((v, e) -> handleTextButtonTouch(theme, value, btn, v, e));
    }

    /**
     * Adds touch listener to button to provide changes in background color on states down and up.
     * The default background color is taken from attr/colorControlHighlight. When the button is
     * tapped, the background color changes to attr/colorControlActivated.
     *
     * <p>
     * <p>Button's background drawable must be an instance of GradientDrawable
     *
     * @param btn - button to be styled
     */
    @SuppressLint("ClickableViewAccessibility")
    static void styleBackgroundButton(Button btn) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = btn.getContext().getTheme();

        theme.resolveAttribute(R.attr.colorControlHighlight, value, true);
        setDrawableColor(btn.getBackground(), value.data);

        // Replaces any earlier touch listener on the button. Colours change only if the background
        // is a GradientDrawable.
        btn.setOnTouchListener((v, e) -> handleBackgroundButtonTouch(theme, value, btn, v, e));
    }

    private static void setButtonStroke(Button btn, int color) {
        Drawable btnBackground = btn.getBackground();
        if (btnBackground instanceof GradientDrawable) {
            // Stroke width in pixels, taken from a dimension resource.
            int strokeSize = btn.getResources().getDimensionPixelSize(R.dimen.phoenix_dialog_button_stroke);
            ((GradientDrawable) btnBackground).setStroke(strokeSize, color);
        }
    }
}
