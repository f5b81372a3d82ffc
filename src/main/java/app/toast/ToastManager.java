/*
 * Shows one toast at a time inside a single reusable container view that is attached to the
 * current activity's content view or to a given parent. show() pulls the builder's values and
 * posts a ShowToastRunnable to the main thread. That runnable installs the content, sets the
 * bottom margin, and waits for a layout pass so the height is known before sliding the toast in.
 * It then schedules MESSAGE_DISMISS on DismissHandler, which runs the hide animation, after which
 * the content is removed and the DismissCallback fires. attach must run before show, and
 * displayUntil lets a later attach keep or drop a toast that is still due on screen.
 */
package app.toast;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.RectEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import app.logging.AppLogger;
import app.resources.Ids;
import app.resources.Layouts;
import app.util2.MainThreadRunner;
import app.util2.Utils;

import com.yahoo.mobile.client.share.animatedview.AnimatedView;

import fragments.ListenerFragment;

import java.util.HashMap;

/**
 * Manages adding/removing toasts to the Activity
 */
public class ToastManager {

    /**
     * Created once with the manager. It holds the container view, content, background and animated
     * view across attach and detach.
     */
    private final ToastContainer container;

    private static final String TAG = "FujiSuperToast";

    /**
     * Created eagerly, so getInstance never builds anything and every caller shares this object's
     * state.
     */
    private static final ToastManager instance = new ToastManager();
    private Activity activity;
    private HashMap<String, ListenerFragment.Listener> fragmentListeners;
    private AnimatorSet animatorSet = new AnimatorSet();
    private ObjectAnimator clipAnimator;
    private ObjectAnimator slideAnimator;
    /**
     * Wall-clock time in milliseconds until which the current toast should stay. Auto-dismiss sets
     * it, and the dismiss handler resets it to 0.
     */
    private long displayUntil;
    /**
     * Filled by show() from the builder's dismissible flag. attachToActivity reads it to decide
     * whether a still-running toast is kept.
     */
    private boolean shouldAnimate = true;
    private DismissCallback dismissCallback;
    /**
     * The one handler behind every scheduled and tapped dismissal. The show path and detach remove
     * its pending message so an old dismissal cannot hide a newer toast.
     */
    private final DismissHandler dismissHandler = new DismissHandler();

    private ToastManager()
    {
        container = new ToastContainer();
    }

    public interface ToastListener
    {

    }

    /**
     * Bound to the main looper, so hide animations always run on the UI thread, whichever thread
     * sends the message.
     */
    public static class DismissHandler extends Handler
    {
        public static final int MESSAGE_DISMISS = 1;

        public DismissHandler()
        {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 1)
            {
                ToastManager.getInstance().startHideAnimation();
                // Zeroing displayUntil marks the toast as over, so a later attachToActivity
                // removes the content instead of restoring it.
                ToastManager.getInstance().setDisplayDuration(0);
            }
            else
            {
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Snapshot of one toast's settings, applied on the main thread.
     */
    class ShowToastRunnable implements Runnable
    {
        private final View view;
        private final Drawable iconDrawable;
        private final AnimatedView animatedView;
        private final ViewGroup contentGroup;
        private final Drawable background;
        private final int duration;
        private final boolean autoDismiss;
        private final int offset;

        ShowToastRunnable(final View view, final Drawable iconDrawable, final AnimatedView animatedView,
                          final ViewGroup contentGroup, final Drawable background, final int offset,
                          final int duration, final boolean autoDismiss)
        {
            this.view = view;
            this.iconDrawable = iconDrawable;
            this.animatedView = animatedView;
            this.contentGroup = contentGroup;
            this.background = background;
            this.offset = offset;
            this.duration = duration;
            this.autoDismiss = autoDismiss;
        }

        @Override
        public void run()
        {
            // The activity is checked again here, because it may have gone between enqueueShow and
            // this runnable running.
            if (Utils.isActivityGone(getActivity()))
            {
                if (AppLogger.logLevel <= Log.WARN)
                {
                    AppLogger.warn(TAG, "Can't show toast. No active activity.");
                }
                return;
            }

            // Read before setupContent changes the container: a missing view or a zero height
            // means no toast was on screen yet.
            boolean hidden = container.getView() == null || container.getView().getHeight() == 0;

            setupContent(view, iconDrawable, animatedView, contentGroup, background);
            // For example, an offset of 0 gives a 12 dip margin, and an offset of 30 gives 30
            // dips.
            setBottomMargin(offset > 0 ? offset : 12);

            // Cancels the previous toast's pending dismissal so it cannot hide this one.
            dismissHandler.removeMessages(DismissHandler.MESSAGE_DISMISS);
            // Animation needs real sizes, so the rest waits for the next global layout of the
            // container.
            container.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ShowLayoutListener(hidden));
        }

        class ShowLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
        {

            private final boolean wasHidden;

            ShowLayoutListener(boolean hidden)
            {
                wasHidden = hidden;
            }

            @Override
            public void onGlobalLayout()
            {
                final View containerView = container.getView();
                if (containerView != null)
                {
                    // The listener is removed right away, so this setup runs once per show.
                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (wasHidden)
                    {
                        container.showOnscreen();
                    }

                    // The dismiss delay is the builder's duration, plus whatever part of the
                    // slide-in is still to run.
                    long duration = ShowToastRunnable.this.duration;

                    if (!isFullyVisible())
                    {
                        startShowAnimation();
                        // For example, with the container translated 150 px and 200 px tall,
                        // progress is (200-150)/200 = 0.25. That adds 0.75 * 300 = 225 ms, so a
                        // 3000 ms duration becomes 3225 ms.
                        duration += (long) ((1.0f - getAnimationProgress()) * 300.0f);
                    }
                    else if (container.getAnimatedView() != null)
                    {
                        // A toast that is already fully visible gets no slide, so its animated
                        // view is started directly after 10 ms.
                        container.getAnimatedView().postDelayed(new ContainerShowRunnable(), 10);
                    }

                    //Set handler timer to hide when ready
                    if (autoDismiss)
                    {
                        // A builder with auto-dismiss off schedules nothing, and the toast stays
                        // until an action tap sends MESSAGE_DISMISS.
                        displayUntil = System.currentTimeMillis() + duration;
                        dismissHandler.sendMessageDelayed(dismissHandler.obtainMessage(DismissHandler.MESSAGE_DISMISS), duration);

                    }
                }
            }

            class ContainerShowRunnable implements Runnable
            {

                @Override
                public void run()
                {
                    // The animated view can be cleared during the 10 ms delay by a new
                    // setupContent, so it is checked again.
                    if (container.getAnimatedView() != null)
                    {
                        container.getAnimatedView().play();
                    }
                }
            }
        }
    }

    /**
     * Runs only after a first prepareAnimators, when slideAnimator exists.
     */
    private void cancelAnimations()
    {
        // detach listeners left over from a previous animation
        if (slideAnimator != null && animatorSet != null)
        {
            // Listeners are removed before cancel. Otherwise cancelling a hide would fire its
            // onAnimationCancel, and removeContent would wipe the toast being shown.
            animatorSet.removeAllListeners();
            slideAnimator.removeAllListeners();
            slideAnimator.removeAllUpdateListeners();
            animatorSet.cancel();
            // A fresh set means the next playTogether starts with no animators left over from the
            // cancelled one.
            animatorSet = new AnimatorSet();
        }
    }

    /**
     * This check runs on the caller's thread, and the actual setup is handed to the main thread.
     */
    private void enqueueShow(final View view, final Drawable iconDrawable, final int duration, final boolean shouldAnimate,
                            final AnimatedView animatedView, final boolean autoDismiss, final int offset,
                            final ViewGroup contentGroup, final Drawable background)
    {
        this.shouldAnimate = shouldAnimate;
        final Activity currentActivity = getActivity();
        if (Utils.isActivityGone(currentActivity))
        {
            if (AppLogger.logLevel <= Log.WARN)
            {
                AppLogger.warn(TAG, "Can't show toast. No active activity.");
            }
            return;
        }
        MainThreadRunner.runOnMainThread(new ShowToastRunnable(view, iconDrawable, animatedView, contentGroup, background, offset, duration, autoDismiss));
    }

    public static synchronized ToastManager getInstance()
    {
        return instance;
    }

    public void reset()
    {

    }

    public void clearDismissCallback()
    {
        dismissCallback = null;
    }

    public void setDisplayDuration(final long duration)
    {
        displayUntil = duration;
    }

    public void setDismissCallback(final DismissCallback callback)
    {
        dismissCallback = callback;
    }

    /**
     * Show a toast fragment.
     *
     * @param toastBuilder the builder object containing information about the toast to show.
     */
    public void show(final ToastBuilder toastBuilder)
    {
        // Every value is read from the builder at this moment, so later builder changes only reach
        // the toast through the shared view.
        enqueueShow(toastBuilder.getView(), toastBuilder.getIconDrawable(), toastBuilder.getDuration(), toastBuilder.isDismissible(), toastBuilder.getAnimatedView(), toastBuilder.isAutoDismiss(), toastBuilder.getOffset(), toastBuilder.getContentGroup(), toastBuilder.getBackgroundDrawable());
    }

    public void attach(final Activity activity, final boolean animate)
    {
        attachToActivity(activity, animate, null);
    }

    public void attachToActivity(final Activity activity, final boolean animate, final ViewGroup parent)
    {
        this.activity = activity;
        container.attach(activity, parent);
        long currentTime = System.currentTimeMillis();

        // Re-attaching while a toast is still due keeps it only when animation is wanted. It hides
        // the toast offscreen and schedules a dismissal for the remaining time, e.g. displayUntil
        // 2000 ms ahead gives a 2000 ms delay.
        if (currentTime < displayUntil)
        {
            if (shouldAnimate || animate)
            {
                // hide it for the animation on show
                container.hideOffscreen();
                dismissHandler.sendMessageDelayed(dismissHandler.obtainMessage(DismissHandler.MESSAGE_DISMISS), displayUntil - currentTime);
            }
            else
            {
                container.removeContent();
            }
        }
        else
        {
            container.removeContent();
        }

        // re-attach any listeners
        if (fragmentListeners != null)
        {
            // Each stored listener is handed back to the fragment found under its tag in the new
            // activity.
            for (String tag : fragmentListeners.keySet())
            {
                ListenerFragment frag = (ListenerFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag(tag);
                if (frag != null)
                {
                    if (AppLogger.logLevel <= Log.DEBUG)
                    {
                        AppLogger.debug(TAG, "re-attaching " + tag + " listener");
                    }
                    frag.setListener(fragmentListeners.get(tag));
                }
                else
                {
                    fragmentListeners.remove(tag);
                }
            }
        }
    }

    public void detach(final Activity activity)
    {
        // A detach from an activity that is not the attached one is ignored, so a late detach
        // cannot tear down a newer attachment.
        if (activity == this.activity)
        {
            dismissHandler.removeMessages(DismissHandler.MESSAGE_DISMISS);
            if (animatorSet != null)
            {
                // end() runs before container.detach because ending a hide animation calls
                // removeContent, which needs the container view that detach sets to null.
                animatorSet.end();
            }
            container.detach();
            this.activity = null;
        }
    }

    public Activity getActivity()
    {
        return activity;
    }

    public DismissCallback getDismissCallbackValue()
    {
        return dismissCallback;
    }

    public int getContainerHeight()
    {
        if (container.getView() != null)
        {
            return container.getView().getHeight();
        }
        return 0;
    }

    public DismissHandler getDismissHandlerValue()
    {
        return dismissHandler;
    }

    /**
     * Owns the single toast view, inflated from the container layout. contentView and background
     * outlive detach, so attach can put them back on the next activity.
     */
    static class ToastContainer
    {
        private ViewGroup toastView;
        private View contentView;
        private ViewGroup parentView;
        private Drawable background;
        private AnimatedView animatedView;
        private int bottomMargin;

        private ToastContainer()
        {
        }

        public void attach(final Activity activity, final ViewGroup parent)
        {
            if (parent == null)
            {
                parentView = (ViewGroup) activity.findViewById(android.R.id.content);
            }
            else
            {
                parentView = parent;
            }
            if (toastView == null)
            {
                // Inflating against parentView without adding gives MarginLayoutParams from the
                // parent, which the casts here and in setBottomMargin rely on. The layout's own
                // bottom margin is taken as the first value.
                toastView = (ViewGroup) LayoutInflater.from(activity.getApplicationContext()).inflate(Layouts.toastContainer, parentView, false);
                bottomMargin = ((ViewGroup.MarginLayoutParams) toastView.getLayoutParams()).bottomMargin;
            }
            else
            {
                // The reused view is moved out of its old parent and cleared, so it is added to
                // the new parent only once.
                if (toastView.getParent() != null)
                {
                    ((ViewGroup) toastView.getParent()).removeView(toastView);
                }
                toastView.removeAllViews();
            }
            toastView.setBackground(background);
            if (contentView != null)
            {
                toastView.addView(contentView);
            }
            parentView.addView(toastView);
            // Being clickable lets the toast take touches itself instead of passing them to the
            // views beneath it.
            toastView.setClickable(true);
        }

        public void detach()
        {
            parentView = null;
            if (toastView != null)
            {
                toastView.removeAllViews();
                ((ViewGroup) toastView.getParent()).removeView(toastView);
                // Clearing the view makes the next attach inflate a new one, while contentView is
                // kept and added back.
                toastView = null;
            }
        }

        public void removeContent()
        {
            // The dismiss callback runs on every removal, including the one attachToActivity does
            // for an expired toast.
            toastView.removeAllViews();
            contentView = null;
            if (ToastManager.getInstance().getDismissCallbackValue() != null)
            {
                ToastManager.getInstance().getDismissCallbackValue().onDismiss();
            }
        }

        public AnimatedView getAnimatedView()
        {
            return animatedView;
        }

        public int getBottomMargin()
        {
            // Without a view the margin reads as -1.
            return toastView == null ? -1 : bottomMargin;
        }

        public View getView()
        {
            return toastView;
        }

        public void setAnimatedView(final AnimatedView animatedView)
        {
            this.animatedView = animatedView;
        }

        public void setBackground(final Drawable background)
        {
            this.background = background;
            if (toastView != null)
            {
                toastView.setBackground(background);
            }
        }

        public void setBottomMargin(final int margin)
        {
            if (toastView != null)
            {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) toastView.getLayoutParams();
                // The margin is given in dips but stored in pixels, and prepareAnimators uses the
                // stored pixel value.
                bottomMargin = (int) Utils.dipsToPixels(margin, toastView.getContext());
                layoutParams.bottomMargin = bottomMargin;
                toastView.setLayoutParams(layoutParams);
            }
        }

        public void hideOffscreen()
        {
            toastView.setTranslationY(-1 * getView().getHeight());
        }

        public void showOnscreen()
        {
            toastView.setTranslationY(toastView.getHeight());
        }

        public void setContent(final View view)
        {
            contentView = view;
            contentView.setId(contentView.getId());
            // With no container view yet, the content is only stored, and attach adds it later.
            if (toastView != null)
            {
                toastView.removeAllViews();
                toastView.addView(contentView);
            }
        }

    }

    private void setBottomMargin(final int margin)
    {
        container.setBottomMargin(margin);
    }

    private float getAnimationProgress()
    {
        // Progress is the share of the height already revealed. A negative translation, such as
        // after hideOffscreen, pushes this above the height, which the check below treats as done.
        float translation = getContainerHeight() - container.getView().getTranslationY();

        // A zero height also returns 1.0, which avoids dividing by zero.
        if (translation > getContainerHeight() || getContainerHeight() == 0)
        {
            return 1.0f;
        }
        return translation / getContainerHeight();
    }

    /**
     * Slide the toast into view and start its animated view once fully shown.
     */
    private void startShowAnimation()
    {
        cancelAnimations();
        prepareAnimators(true);
        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation)
            {
                float translationY = (Float) animation.getAnimatedValue();
                container.getView().setTranslationY(translationY);
                // When the slide reports full progress, the animated view is started 10 ms later,
                // and checked again because it may be cleared meanwhile.
                if (getAnimationProgress() == 1.0f && container.getAnimatedView() != null)
                {
                    container.getAnimatedView().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (container.getAnimatedView() != null)
                            {
                                container.getAnimatedView().play();
                            }
                        }
                    }, 10);
                }
            }
        });

        // Both animators last 300 ms, so clip and slide finish together. The same 300 ms is the
        // figure used to extend the dismiss delay.
        animatorSet.playTogether(slideAnimator, clipAnimator);
        animatorSet.start();
    }

    /**
     * Slide the toast out of view and remove its content once the animation ends.
     */
    private void startHideAnimation()
    {
        if (container.getView() == null)
        {
            if (AppLogger.logLevel <= Log.WARN)
            {
                AppLogger.warn(TAG, "animateToastOut, mToastContainer is null");
            }
            return;
        }

        cancelAnimations();
        prepareAnimators(false);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(final ValueAnimator animation)
            {
                float translationY = (Float) animation.getAnimatedValue();

                container.getView().setTranslationY(translationY);
            }
        });
        // finish runs on both end and cancel. cancelAnimations strips this listener before
        // cancelling, so only a hide that completes or is ended by detach removes content.
        animatorSet.addListener(new AnimatorListenerAdapter()
        {
            private void finish()
            {
                container.removeContent();
            }

            @Override
            public void onAnimationCancel(final Animator animation)
            {
                finish();
            }

            @Override
            public void onAnimationEnd(final Animator animation)
            {
                finish();
            }
        });

        animatorSet.playTogether(slideAnimator, clipAnimator);
        animatorSet.start();
    }

    /**
     * Builds the clip and slide animators in the given direction, from the current size of the
     * container. For example, with height 100 px and bottom margin 24 px, showing slides the
     * content from 124 to 0 and grows the clip from (0,0,w,0) to (0,0,w,124); hiding does the
     * reverse.
     */
    private void prepareAnimators(final boolean visible)
    {
        final int toastHeight = container.getView().getHeight();
        final int toastWidth = container.getView().getWidth();
        float toastHeightWithMargin = toastHeight + container.getBottomMargin();
        Rect startProgressRect = new Rect(0, 0, toastWidth, 0);
        Rect finishProgressRect = new Rect(0, 0, toastWidth, toastHeight + container.getBottomMargin());

        clipAnimator = ObjectAnimator.ofObject(container.getView(), "clipBounds", new RectEvaluator(),
                visible ? startProgressRect : finishProgressRect, visible ? finishProgressRect : startProgressRect);

        clipAnimator.setDuration(300);

        // This slides the content child found by its id, while the update listeners also move the
        // container itself.
        slideAnimator = ObjectAnimator.ofFloat(container.getView().findViewById(Ids.toastContent), "translationY", visible ? toastHeightWithMargin : 0.0f, visible ? 0.0f : toastHeightWithMargin);
        slideAnimator.setDuration(300);
    }

    private boolean isFullyVisible()
    {
        final int height = container.getView().getHeight();
        // A container that has not been laid out has height 0 and counts as not visible, so it
        // gets the slide-in.
        if (height == 0)
        {
            return false;
        }

        return container.getView().getTranslationY() == 0.0f;
    }

    private void setupContent(final View view, final Drawable iconDrawable, final AnimatedView animatedView, final ViewGroup contentGroup, final Drawable background)
    {
        // The content goes in before the background and animated view are stored, and
        // setBackground also updates the live view if there is one.
        container.setContent(view);
        if (contentGroup != null)
        {
            contentGroup.setBackground(iconDrawable);
        }
        container.setBackground(background);
        container.setAnimatedView(animatedView);
    }

    public interface DismissCallback
    {
        void onDismiss();
    }

}
