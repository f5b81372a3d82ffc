/*
 * Builds one toast view from the toast layout and hands it to the ToastManager singleton for
 * display. Text, icon, action and gravity setters write straight into the inflated child views,
 * while type, theme, duration, offset and the dismiss flags are only stored. Those stored values
 * are read when show() runs: applyColors and the icon and background getters resolve them into
 * drawables and colours, and ToastManager.show pulls everything through the getters. Call the
 * setters first and show() last, since later setter calls only change the stored state or the
 * shared view.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.resources.Colors;
import app.resources.Dimens;
import app.resources.Drawables;
import app.resources.Ids;
import app.resources.Layouts;
import app.util2.Utils;

import com.yahoo.mobile.client.share.animatedview.AnimatedView;

import io.embrace.android.embracesdk.ViewSwazzledHooks;

/**
 * Builder class for constructing toasts to be displayed by {@link ToastManager}.
 */
public class ToastBuilder
{
    /**
     * Integer type code set by setType. At show time, type 5 turns on the divider in applyColors
     * and picks the notify icon, and types 1, 3 and 4 pick other specific icons in
     * getIconDrawable.
     */
    private int type;
    private Context context;
    private final ViewGroup root;
    private final ImageView iconView;
    private final TextView actionText;
    private final TextView secondaryText;
    private final ViewGroup actionContainer;
    private final TextView messageView;
    private final View dividerView;
    private final ViewGroup contentGroup;
    private final ImageView actionIcon;
    /**
     * Display time that ToastManager uses as the delay of the dismiss message, so it is in
     * milliseconds; it stays 0 unless setDuration is called.
     */
    private int duration;
    private ProgressBar progressBar;
    /**
     * Left at -1, this makes getAnimatedView return null, so the manager gets no animated view to
     * play.
     */
    private int animationMode = -1;
    private AnimatedView animatedView;
    private boolean dismissible = true;
    private boolean autoDismiss = true;
    /**
     * Bottom margin passed to the manager, which treats it as dips and falls back to 12 when it is
     * 0 or negative.
     */
    private int offset = 0;
    private boolean darkTheme = false;

    /**
     * The layout is inflated with no parent so the view can later be added to the manager's
     * container; the lint suppression covers that null root.
     */
    @SuppressLint("InflateParams")
    public ToastBuilder(final Context context)
    {
        this.context = context;
        root = (ViewGroup) LayoutInflater.from(context).inflate(Layouts.toast, null);

        messageView = (TextView) root.findViewById(Ids.message);
        actionText = (TextView) root.findViewById(Ids.actionText);
        contentGroup = (ViewGroup) root.findViewById(Ids.iconContainer);
        iconView = (ImageView) root.findViewById(Ids.icon);
        animatedView = (AnimatedView) root.findViewById(Ids.animatedView);
        dividerView = (View) root.findViewById(Ids.divider);
        actionIcon  = (ImageView) root.findViewById(Ids.actionIcon);
        actionContainer = (ViewGroup) root.findViewById(Ids.actionContainer);
        progressBar = (ProgressBar) root.findViewById(Ids.progressBar);
        secondaryText = (TextView) root.findViewById(Ids.secondaryText);

        // The progress bar's drawable is replaced with the app drawable before anything is shown.
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, Drawables.progressBar));
        int tappableAreaIncrease = Dimens.tappableAreaIncrease;
        // expandTouchArea gives back a Runnable, which is posted to root so it runs on the UI
        // thread after construction; the same increase is passed for all four sides of the action
        // text.
        root.post(Utils.expandTouchArea(context, root, actionText, tappableAreaIncrease, tappableAreaIncrease,
                tappableAreaIncrease, tappableAreaIncrease));
    }

    /**
     * Focus on the toast for TalkBack.
     */
    private void focusMessage()
    {
        // Focus and the accessibility event are posted rather than run at once, so they happen
        // after show() has handed the view to the manager.
        messageView.post(
            new Runnable()
            {
                @Override
                public void run()
                {
                    messageView.requestFocus();
                    messageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                }
            }
        );
        // An assertive live region makes accessibility services announce the message text when it
        // changes.
        messageView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE);
    }

    private void applyColors()
    {
        // The divider shows only for type 5 with a visible icon group. Only setIcon with a
        // non-null drawable makes that group visible.
        if (type == 5 && contentGroup.getVisibility() == View.VISIBLE)
        {
            dividerView.setVisibility(View.VISIBLE);
            dividerView.setBackgroundColor(ContextCompat.getColor(context, darkTheme ? Colors.dividerDark : Colors.dividerLight));
        }
        else
        {
            dividerView.setVisibility(View.GONE);
        }

        // Hidden action text, as left by a blank setActionText, keeps whatever colour it had.
        if (actionText.getVisibility() == View.VISIBLE)
        {
            actionText.setTextColor(ContextCompat.getColor(context, darkTheme ? Colors.actionTextDark : Colors.actionTextLight));
        }
        messageView.setTextColor(ContextCompat.getColor(context, darkTheme ? Colors.messageDark : Colors.messageLight));
    }

    public boolean isAutoDismiss()
    {
        return autoDismiss;
    }

    public AnimatedView getAnimatedView()
    {
        return (animationMode == -1) ? null : animatedView;
    }

    public Drawable getIconDrawable()
    {
        // Type 0, 2 and any other unlisted value fall through to the default icon.
        switch (type)
        {
            case 4:
                return ContextCompat.getDrawable(context, Drawables.iconDisconnect);
            case 1:
                return ContextCompat.getDrawable(context, Drawables.iconError);
            case 3:
                return ContextCompat.getDrawable(context, Drawables.iconWarning);
            case 5:
                return ContextCompat.getDrawable(context, darkTheme ? Drawables.iconNotifyDark : Drawables.iconNotifyLight);
            default:
                return ContextCompat.getDrawable(context, Drawables.iconDefault);
        }
    }

    public int getDuration()
    {
        return duration;
    }

    public int getOffset()
    {
        return offset;
    }

    public ViewGroup getContentGroup()
    {
        return contentGroup;
    }

    public boolean isDismissible()
    {
        return dismissible;
    }

    public Drawable getBackgroundDrawable()
    {
        int res = darkTheme ? Drawables.backgroundDark : Drawables.backgroundLight;
        return ContextCompat.getDrawable(context, res);
    }

    /**
     * Return the view that this builder builds, in case the caller intends on inspecting the view or changing
     * properties after configuring the builder.
     *
     * @return the view this builder builds.
     */
    public View getView()
    {
        return root;
    }

    public ToastBuilder setActionClickListener(final View.OnClickListener clickListener)
    {
        actionText.setOnClickListener(clickListener);
        return this;
    }

    public ToastBuilder setActionText(final String actionText)
    {
        // A null, blank or null-text string hides the action text instead of showing empty text.
        if (Utils.isNullOrBlankOrNullText(actionText))
        {
            this.actionText.setVisibility(View.GONE);
        }
        else
        {
            this.actionText.setVisibility(View.VISIBLE);
            this.actionText.setText(actionText);
        }
        return this;
    }

    public ToastBuilder setAction(Drawable icon, ToastAction action)
    {
        // A null icon skips setActionIcon, so the action container keeps its current visibility
        // but still gets the click listener below.
        if (icon != null)
        {
            setActionIcon(icon);
        }
        setActionListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                ViewSwazzledHooks.OnClickListener._preOnClick(this, v);
                // A tap on the action container never touches the toast directly. It posts
                // MESSAGE_DISMISS to the manager's main-looper handler, which starts the hide
                // animation.
                Handler handler = ToastManager.getInstance().getDismissHandlerValue();
                handler.sendMessage(handler.obtainMessage(ToastManager.DismissHandler.MESSAGE_DISMISS));
            }
        });
        return this;
    }

    public ToastBuilder setActionIcon(Drawable drawable)
    {
        // Showing an icon also reveals its container, which is the view that setAction attaches
        // the dismiss listener to.
        actionContainer.setVisibility(View.VISIBLE);
        actionIcon.setImageDrawable(drawable);
        return this;
    }

    public ToastBuilder setActionListener(View.OnClickListener clickListener)
    {
        actionContainer.setOnClickListener(clickListener);
        return this;
    }

    public ToastBuilder setDuration(final int duration)
    {
        this.duration = duration;
        return this;
    }

    public ToastBuilder setOffset(final int offset)
    {
        this.offset = offset;
        return this;
    }

    public ToastBuilder setIcon(final Drawable iconDrawable)
    {
        // A null drawable leaves the icon group and icon as they were.
        if (iconDrawable != null)
        {
            contentGroup.setVisibility(View.VISIBLE);
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageDrawable(iconDrawable);
        }
        return this;
    }

    public ToastBuilder setDarkTheme(final boolean darkTheme)
    {
        // Only stored here. Colours, the type 5 icon and the background read it at show time, so
        // it may be set before or after the other setters.
        this.darkTheme = darkTheme;
        return this;
    }

    public ToastBuilder setMessage(final String message)
    {
        messageView.setText(message);
        return this;
    }

    public ToastBuilder setDismissible(final boolean dismissible)
    {
        this.dismissible = dismissible;
        return this;
    }

    public ToastBuilder setMessageGravity(final int gravity)
    {
        messageView.setGravity(gravity);
        return this;
    }

    public ToastBuilder setType(final int type)
    {
        this.type = type;
        return this;
    }

    /**
     * Display the message specified to this builder object. Use these parameters to construct.
     */
    public void show()
    {
        // Colours go first because they depend on visibilities set by the setters. Focus comes
        // after the manager gets the view, so the posted focus request targets the toast being
        // shown.
        applyColors();
        ToastManager.getInstance().show(this);
        focusMessage();
    }

    public interface ToastAction
    {

    }
}
