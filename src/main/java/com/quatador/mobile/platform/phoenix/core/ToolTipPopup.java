package com.quatador.mobile.platform.phoenix.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daasuu.bl.BubbleLayout;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

import q3.b_2;

/**
 * Show a tooltip pop up just above a view element.
 * After user dismisses the pop up, it won't show anymore
 */
public class ToolTipPopup implements View.OnClickListener, PopupWindow.OnDismissListener {
    final PopupWindow popUpView;
    private final BubbleLayout bubbleLayout;
    private final TextView textView;
    private final ImageButton closeButton;
    /**
     * uniqueMessageId of the latest showAt call. onDismiss uses it to record which tooltip the
     * user dismissed.
     */
    private String currentText;

    ToolTipPopup(Context context) {
        bubbleLayout = (BubbleLayout) LayoutInflater.from(context).inflate(R.layout.phoenix_tooltip_popup, null);// configure the appearance according to the theme

        final TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorControlNormal, typedValue, true);
        bubbleLayout.g(typedValue.data);

        // set references for the text & close button
        textView = bubbleLayout.findViewById(R.id.tooltip_text);
        closeButton = bubbleLayout.findViewById(R.id.tooltip_close_button);
        closeButton.setOnClickListener(this);

        popUpView = b_2.a(context, bubbleLayout);
        // Touches outside the popup dismiss it, which runs onDismiss and counts as a dismissal.
        popUpView.setOutsideTouchable(true);
        popUpView.setOnDismissListener(this);
    }

    /**
     * Get the number of times that the tool tip has already been dismissed by the user,
     * read from shared preferences.
     */
    private int getShownCount(Context context, String text) {
        SharedPreferences prefs = context.getSharedPreferences("phoenix_preferences", Context.MODE_PRIVATE);
        // One counter per message id, e.g. id "edit" reads key
        // "YAHOO_ACCOUNT_SHARED_PREF_ToolTipWindowedit". A missing key means 0, never dismissed.
        return prefs.getInt("YAHOO_ACCOUNT_SHARED_PREF_" + "ToolTipWindow" + text, 0);
    }

    /**
     * Increase the count of tool tip that's being shown to the user through shared preferences.
     */
    private void incrementShownCount(Context context, String text) {
        SharedPreferences prefs = context.getSharedPreferences("phoenix_preferences", Context.MODE_PRIVATE);
        int shownCount = prefs.getInt("YAHOO_ACCOUNT_SHARED_PREF_" + "ToolTipWindow" + text, 0);
        // The stored count never exceeds 1. Since showAt requires a count below 1, a tooltip id is
        // never shown again once dismissed.
        if (shownCount < 1) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("YAHOO_ACCOUNT_SHARED_PREF_" + "ToolTipWindow" + text, shownCount + 1);
            editor.apply();
        }
    }

    /**
     * Dismiss the tool tip
     */
    public void dismiss() {
        if (popUpView != null && popUpView.isShowing()) {
            popUpView.dismiss();
        }
    }

    public boolean isViewVisible(View view) {
        return view.getWindowToken() != null && view.getWindowVisibility() == View.VISIBLE;
    }

    /**
     * Show the pop up tool tip above the view passed in.
     */
    public void show(View contentView, String uniqueMessageId, Spanned text) {
        showAt(contentView, uniqueMessageId, text, 0);
    }

    public void showAt(View contentView, String uniqueMessageId, Spanned text, final int arrowOffsetDp) {
        // Only show tooltip if the current shown count is below a threshold
        if (getShownCount(contentView.getContext(), uniqueMessageId) < 1) {
            currentText = uniqueMessageId;
            // Posting defers the layout reads until contentView is laid out. Before that, its size
            // and screen location read as 0.
            contentView.post(new Runnable() {
                @Override
                public void run() {
                    int[] location = new int[2];
                    contentView.getLocationOnScreen(location);
                    bubbleLayout.e(q3.a_2.TOP);
                    DisplayMetrics displayMetrics = contentView.getContext().getResources().getDisplayMetrics();
                    // Example: tooltip width 200 + arrow length 8 + 2 × margin 16 gives a bubble
                    // width of 240 px.
                    int bubbleWidth = contentView.getContext().getResources().getDimensionPixelSize(R.dimen.tooltip_width)
                            + contentView.getContext().getResources().getDimensionPixelSize(R.dimen.bubble_layout_arrow_length)
                            + contentView.getContext().getResources().getDimensionPixelSize(R.dimen.tooltip_margin) * 2;
                    if (arrowOffsetDp > 0) {
                        // Offset is in dp and converted with density, e.g. 20 dp at density 3
                        // gives 240 − 60 = 180.
                        bubbleLayout.f(bubbleWidth - (int)(arrowOffsetDp*displayMetrics.density));
                    } else {
                        // With no offset, half the view's width minus its left padding is used,
                        // e.g. (300 − 20) / 2 = 140, so 240 − 140 = 100.
                        bubbleLayout.f(bubbleWidth - (contentView.getWidth() - contentView.getPaddingLeft())/2);
                    }
                    textView.setText(text);
                    int bubbleHeight = contentView.getContext().getResources().getDimensionPixelSize(R.dimen.bubble_layout_arrow_height);
                    // If the view was detached or its window hidden before the runnable ran,
                    // nothing is shown and the count stays unchanged.
                    if (isViewVisible(contentView)) {
                        // The bubble is centred horizontally, shifted left by the arrow height,
                        // and placed three quarters of the way down the view. Example: (1080 −
                        // 240) / 2 − 10 = 410; a view at y = 500 with height 100 gives y = 575.
                        popUpView.showAtLocation(contentView, Gravity.TOP,
                                (displayMetrics.widthPixels-bubbleWidth)/2 - bubbleHeight, contentView.getHeight()*3/4 + location[1]);
                    }
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        ViewSwazzledHooks.OnClickListener._preOnClick(this, view);
        // close button clicked -- close popup
        if (view == closeButton) {
            dismiss();
        }
    }

    @Override
    public void onDismiss() {
        // Every dismissal counts as shown: close button, outside touch or dismiss().
        incrementShownCount(popUpView.getContentView().getContext(), currentText);
    }
}
