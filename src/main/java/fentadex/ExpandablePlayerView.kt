/*
 * Shows a floating player that sits at a fixed collapsed width and can expand across the window,
 * growing either left to right or right to left, and collapse back the same way. Each expand or
 * shrink builds four animators: the expand button's scale, the panels' alpha, the slider
 * container's translation and the slider container's width. All four get one duration and replace
 * whatever animators are still running. The slider width animator's per-frame handler also resizes
 * the content container and moves the right panel, and its end listener reports completion.
 * expandMethod records the direction, and null means collapsed or collapsing. Taps arrive as
 * screen coordinates through onTouch, which tests them against the child views.
 */
package fentadex

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.text.HtmlCompat
import app.common.getWindowWidth
import app.pageconfig.ImageLoader
import com.airbnb.lottie.LottieAnimationView
import com.yahoo.widget.FujiLoader
import kotlin.properties.Delegates
import podcast.R.id as IdResources
import podcast.R.dimen as DimenResources
import podcast.R.drawable as ImageResources
import podcast.R.layout as LayoutResources

/**
 * Starts collapsed: init sets its own width to collapsedWidth, and after that only expand and the
 * shrink end listeners change layoutParams.width.
 */
class ExpandablePlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : RelativeLayout(context, attrs, defStyle) {
    /**
     * Start callbacks fire before the animators start. End callbacks fire from the slider width
     * animator's onAnimationEnd.
     */
    var expandAnimationListener: ExpandAnimationListener? = null

    companion object {
        /**
         * Used both for the initial layout params and as the width restored when a shrink ends.
         */
        fun collapsedWidth(context: Context): Int =
            context.resources.getDimensionPixelSize(DimenResources.collapsedWidth)
    }

    /**
     * The two expand start callbacks receive the animation duration in milliseconds through their
     * width parameter.
     */
    interface ExpandAnimationListener {
        fun onExpandLeftToRightStart(player: ExpandablePlayerView, width: Long)
        fun onExpandLeftToRightEnd(player: ExpandablePlayerView)
        fun onShrinkLeftStart(player: ExpandablePlayerView)
        fun onShrinkLeftEnd(player: ExpandablePlayerView)
        fun onExpandRightToLeftStart(player: ExpandablePlayerView, width: Long)
        fun onExpandRightToLeftEnd(player: ExpandablePlayerView)
        fun onShrinkRightStart(player: ExpandablePlayerView)
        fun onShrinkRightEnd(player: ExpandablePlayerView)
    }

    var onControlClicked: (() -> Unit)? = null
    var onPlayerInfoClicked: (() -> Unit)? = null
    var onFastForwardClicked: (() -> Unit)? = null

    /**
     * Finished animators stay in the list until the next restart, so this checks isRunning rather
     * than whether the list is empty.
     */
    val isAnimating: Boolean
        get() = runningAnimators.any { it.isRunning }

    // Only accepts and reports a new value when it differs from the current one
    var expandMethod: ExpandMethod? by Delegates.vetoable<ExpandMethod?>(null) { _, oldValue, newValue ->
        if (oldValue != newValue) {
            // The vetoable callback runs before the new value is stored, so a listener that reads
            // expandMethod here still sees the old value.
            onExpandStateChanged?.invoke(newValue)
            true
        } else {
            false
        }
    }
        /**
         * Only expand (which sets a direction) and toggleExpand (which sets null) write this.
         * Re-expanding in the current direction is vetoed, and listeners are not notified.
         */
        private set

    val hasExpandMethod: Boolean
        get() = expandMethod != null

    /**
     * Kotlin runs initializers in textual order, so this inflate must stay above the findViewById
     * property initializers below, or those lookups find no children.
     */
    init {
        inflate(context, LayoutResources.expandablePlayer, this)
        // LayoutParams resolves to RelativeLayout.LayoutParams here.
        layoutParams = LayoutParams(collapsedWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    private val rightPanel: View = findViewById(IdResources.rightPanel)
    private val expandButton: View = findViewById(IdResources.expandButton)
    private val contentContainer: View = findViewById(IdResources.contentContainer)
    private val artworkImage: ImageView = findViewById(IdResources.artwork)
    private val playControlIcon: ImageView = findViewById(IdResources.playControl)
    private val loadingIndicator: FujiLoader = findViewById(IdResources.loader)
    private val sliderContainer: ViewGroup = findViewById(IdResources.sliderContainer)
    private val titleView: TextView = findViewById(IdResources.title)
    private val descriptionView: TextView = findViewById(IdResources.description)
    private val fastForwardButton: ImageView = findViewById(IdResources.fastForward)
    private val playIcon: LottieAnimationView = findViewById(IdResources.playAnimation)
    /**
     * True while the play icon is shown. onControlClick uses it to choose which icon to switch to.
     */
    private var showingPlay: Boolean = false

    /**
     * Holds only the animators from the latest expand or shrink, so the next one can cancel them.
     */
    private val runningAnimators = mutableListOf<Animator>()
    /**
     * A scratch rect reused by every hit test, so touches do not allocate.
     */
    private val visibleRect = Rect()

    enum class ExpandMethod {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT
    }

    var onExpandStateChanged: ((ExpandMethod?) -> Unit)? = null

    /**
     * x and y are screen-global, because isPointInView compares them against getGlobalVisibleRect.
     */
    fun isInRightPanel(x: Int, y: Int) = isPointInView(rightPanel, x, y)

    fun isInFastForwardButton(x: Int, y: Int) = isPointInView(fastForwardButton, x, y)

    fun isInExpandButton(x: Int, y: Int) = isPointInView(expandButton, x, y)

    fun isInTextArea(x: Int, y: Int): Boolean = isPointInView(titleView, x, y) || isPointInView(descriptionView, x, y)

    fun isShowingPlay(): Boolean {
        return showingPlay
    }

    /**
     * Update listeners are removed before cancel so a cancelled animator cannot write further
     * layout values. Cancel still delivers onAnimationEnd to the old animators' listeners, which
     * is why the shrink end listeners check hasExpandMethod.
     */
    private fun restartAnimators(duration: Long, vararg animators: Animator) {
        runningAnimators.forEach {
            (it as? ValueAnimator)?.removeAllUpdateListeners()
            it.cancel()
        }
        runningAnimators.clear()

        // Every animator gets the same duration and starts within this one call, so their
        // fractions advance together.
        animators.forEach {
            it.duration = duration
            it.start()
            runningAnimators += it
        }
    }

    fun loadArtwork(artworkUri: Uri, imageLoader: ImageLoader) {
        clearArtwork()
        // The corner radius is half the expand button's width, so a 48px button gives a radius of
        // 24f.
        val artworkRadius = expandButton.layoutParams.width / 2f
        // Uri.EMPTY is passed to the loader as null rather than as its string form.
        imageLoader.loadImage(if (artworkUri == Uri.EMPTY) null else artworkUri.toString(), artworkImage, artworkRadius)
    }

    fun showLoader() {
        // INVISIBLE keeps the icon's layout space, so the loader swaps in without shifting its
        // neighbours.
        playControlIcon.visibility = INVISIBLE
        loadingIndicator.visibility = VISIBLE
    }

    /**
     * The pause icon means playback is active, so showingPlay becomes false and the Lottie
     * animation starts. showPlayIcon does the reverse and pauses it.
     */
    fun showPauseIcon() {
        showingPlay = false
        playControlIcon.setImageResource(ImageResources.pauseIcon)
        playControlIcon.visibility = VISIBLE
        loadingIndicator.visibility = INVISIBLE
        playIcon.playAnimation()
    }

    fun showPlayIcon() {
        showingPlay = true
        playControlIcon.setImageResource(ImageResources.playIcon)
        playControlIcon.visibility = VISIBLE
        loadingIndicator.visibility = INVISIBLE
        playIcon.pauseAnimation()
    }

    /**
     * With no direction set, this falls back to LEFT_TO_RIGHT and runs shrinkToLeft. The direction
     * is cleared before the animators start, so the end listeners see hasExpandMethod as false
     * unless expand runs again during the shrink.
     */
    fun toggleExpand() {
        val expandMethod = expandMethod ?: ExpandMethod.LEFT_TO_RIGHT
        this.expandMethod = null

        when (expandMethod) {
            ExpandMethod.LEFT_TO_RIGHT -> shrinkToLeft()
            ExpandMethod.RIGHT_TO_LEFT -> shrinkToRight()
            else -> {
            }
        }
    }

    /**
     * Reverses expandLeftToRight over a fixed 400ms. The slider slides from one button width back
     * to 0 while its width drains to 0, the button scales back up to 1 and the panels fade out.
     */
    private fun shrinkToLeft() {
        Log.d("ExpandablePlayerView", "shrink to Left")

        expandAnimationListener?.onShrinkLeftStart(this)

        val sliderContainerTranslatorAnimator = ObjectAnimator.ofFloat(sliderContainer, "translationX", expandButton.layoutParams.width.toFloat(), 0f)
        val sliderWidthAnimator = ValueAnimator.ofInt(sliderContainer.layoutParams.width, 0)
        sliderWidthAnimator.addUpdateListener { onShrinkLeftUpdate(this, it) }
        sliderWidthAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // If expand ran during this shrink, this includes the cancel from expand's
                // restartAnimators. The view must keep its expanded width, so the collapse and end
                // callback are skipped.
                if (hasExpandMethod) return
                layoutParams.width = collapsedWidth(context)
                requestLayout()
                expandAnimationListener?.onShrinkLeftEnd(this@ExpandablePlayerView)
            }
        })

        val iconScaleAnimator = getScaleUpIconAnimator()
        val iconFadingAnimator = getFadeOutAnimator()

        restartAnimators(400, iconScaleAnimator, iconFadingAnimator, sliderContainerTranslatorAnimator, sliderWidthAnimator)
    }

    /**
     * Each frame the slider width follows the animated int. Until 85% progress, content width =
     * translation + slider + button, and the right panel sits at translation + slider. Example:
     * button 100, translation 50, slider 300 gives content 450 and the panel at 350.
     */
    private fun onShrinkLeftUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val sliderWidth = animation.animatedValue as Int
        player.sliderContainer.layoutParams.width = sliderWidth

        // A slider narrower than the expand button is hidden outright rather than drawn clipped.
        // No shrink step makes it VISIBLE again, so only an expand can.
        if (sliderWidth < player.expandButton.layoutParams.width) {
            player.sliderContainer.visibility = GONE
        }

        player.sliderContainer.requestLayout()

        // Past 85% the content container and right panel go GONE and stop tracking. Only the
        // expand update handlers make them VISIBLE again.
        if (animation.animatedFraction > 0.85f) {
            player.contentContainer.visibility = GONE
            player.rightPanel.visibility = GONE
        } else {
            player.contentContainer.layoutParams.width = (player.sliderContainer.translationX + sliderWidth + player.expandButton.layoutParams.width).toInt()
            player.contentContainer.requestLayout()

            player.rightPanel.translationX = player.sliderContainer.translationX + sliderWidth
        }
    }

    /**
     * The right-aligned mirror of shrinkToLeft. The slider width starts from the full content
     * width derived from expandWidth, not from the slider's current width, so a shrink interrupted
     * mid-expand jumps to full width.
     */
    private fun shrinkToRight() {
        Log.d("ExpandablePlayerView", "shrink to Right")

        expandAnimationListener?.onShrinkRightStart(this)

        // Example: expandWidth 1048, right panel 200, button 100 gives 748. This is the same value
        // expandRightToLeft grows to.
        val contentWidth = expandWidth - rightPanel.layoutParams.width - expandButton.layoutParams.width
        val contentWidthFrom = contentWidth
        val contentWidthTo = 0

        // width is the view's current laid-out width, read once here. It is not expandWidth.
        val sliderContainerTranslatorAnimator = ObjectAnimator.ofFloat(sliderContainer, "translationX", -expandButton.layoutParams.width.toFloat(), (width - rightPanel.layoutParams.width).toFloat())
        val sliderWidthAnimator = ValueAnimator.ofInt(contentWidthFrom, contentWidthTo)
        sliderWidthAnimator.addUpdateListener { onShrinkRightUpdate(this, it) }
        sliderWidthAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                if (hasExpandMethod) return
                layoutParams.width = collapsedWidth(context)
                requestLayout()
                expandAnimationListener?.onShrinkRightEnd(this@ExpandablePlayerView)
            }
        })

        val iconScaleAnimator = getScaleUpIconAnimator()
        val iconFadingAnimator = getFadeOutAnimator()

        restartAnimators(400, iconScaleAnimator, iconFadingAnimator, sliderContainerTranslatorAnimator, sliderWidthAnimator)
    }

    /**
     * Like onShrinkLeftUpdate, but the children are aligned to the parent's end. The right panel
     * therefore moves left by the slider width plus its own width. Example: slider 300, panel 200
     * gives a translationX of -500.
     */
    private fun onShrinkRightUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val sliderWidth = animation.animatedValue as Int
        player.sliderContainer.layoutParams.width = sliderWidth

        if (sliderWidth < player.expandButton.layoutParams.width) {
            player.sliderContainer.visibility = GONE
        }

        player.sliderContainer.requestLayout()

        if (animation.animatedFraction > 0.85f) {
            player.contentContainer.visibility = GONE
            player.rightPanel.visibility = GONE
        } else {
            player.contentContainer.layoutParams.width = sliderWidth + player.rightPanel.layoutParams.width + player.expandButton.layoutParams.width
            player.contentContainer.requestLayout()

            player.rightPanel.translationX = -(sliderWidth + player.rightPanel.layoutParams.width).toFloat()
        }
    }

    /**
     * Drives the alpha of the content, slider and right panel from 0 to 1. The fade-out animator
     * uses the reverse range, and only the range sets the direction.
     */
    private fun getFadeInAnimator(): Animator {
        val iconAlphaAnimator = ValueAnimator.ofFloat(0f, 1f)
        iconAlphaAnimator.addUpdateListener { onFadeInUpdate(this, it) }
        return iconAlphaAnimator
    }

    private fun getFadeOutAnimator(): Animator {
        val iconAlphaAnimator = ValueAnimator.ofFloat(1f, 0f)
        iconAlphaAnimator.addUpdateListener { onFadeOutUpdate(this, it) }
        return iconAlphaAnimator
    }

    /**
     * While expanded, the expand button shrinks to two thirds of its size, so a 48px button draws
     * at 32px. getScaleUpIconAnimator restores it on shrink.
     */
    private fun getScaleDownIconAnimator(): Animator {
        val iconScaleAnimator = ValueAnimator.ofFloat(1f, 2f / 3f)
        iconScaleAnimator.addUpdateListener { onScaleDownUpdate(this, it) }
        return iconScaleAnimator
    }

    private fun getScaleUpIconAnimator(): Animator {
        val iconScaleAnimator = ValueAnimator.ofFloat(2f / 3f, 1f)
        iconScaleAnimator.addUpdateListener { onScaleUpUpdate(this, it) }
        return iconScaleAnimator
    }

    /**
     * Swaps the start rule for the end rule. The cast holds for children inflated into this
     * RelativeLayout. Shrinks never change these rules, so a shrink keeps the alignment set by the
     * last expand.
     */
    private fun alignRight(view: View) {
        val layoutParams = view.layoutParams as LayoutParams
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
    }

    private fun alignLeft(view: View) {
        val layoutParams = view.layoutParams as LayoutParams
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_END)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START)
    }

    /**
     * A point counts only if the view and all its ancestors are visible (isShown), part of the
     * view is on screen, and the point lies inside that visible part.
     */
    private fun isPointInView(view: View, x: Int, y: Int): Boolean {
        return view.isShown && view.getGlobalVisibleRect(visibleRect) && visibleRect.contains(x, y)
    }

    /**
     * Recomputed on every read. Example: window 1080 with a 16px margin gives 1080 - 32 = 1048.
     */
    val expandWidth: Int
        get() = getWindowWidth(context) - 2 * horizontalMarginForExpand

    val horizontalMarginForExpand: Int
        get() = resources.getDimensionPixelSize(DimenResources.horizontalMarginForExpand)

    /**
     * Sets the direction first, so onExpandStateChanged fires before any animation. The view is
     * then widened to expandWidth at once, and the children animate inside that width. The 400ms
     * default matches the fixed shrink duration.
     */
    fun expand(expandMethod: ExpandMethod, animateDuration: Long = 400) {
        Log.d("ExpandablePlayerView", "expand: $expandMethod")
        this.expandMethod = expandMethod
        layoutParams.width = expandWidth
        requestLayout()

        when (expandMethod) {
            ExpandMethod.LEFT_TO_RIGHT -> expandLeftToRight(animateDuration)
            ExpandMethod.RIGHT_TO_LEFT -> expandRightToLeft(animateDuration)
            else -> {
            }
        }
    }

    private fun expandRightToLeft(animateDuration: Long) {
        expandAnimationListener?.onExpandRightToLeftStart(this, animateDuration)

        alignRight(contentContainer)
        alignRight(expandButton)
        alignRight(sliderContainer)
        alignRight(rightPanel)

        val contentWidthFrom = 0
        // Example: expandWidth 1048, panel 200, button 100 gives 748. That leaves room for the
        // button and the right panel.
        val contentWidthTo = expandWidth - rightPanel.layoutParams.width - expandButton.layoutParams.width

        // width still returns the last laid-out width, often the collapsed one, because the
        // requestLayout in expand has not run yet.
        val sliderContainerTranslatorAnimator = ObjectAnimator.ofFloat(sliderContainer, "translationX", (width - rightPanel.layoutParams.width).toFloat(), -expandButton.layoutParams.width.toFloat())
        val sliderWidthAnimator = ValueAnimator.ofInt(contentWidthFrom, contentWidthTo)
        sliderWidthAnimator.addUpdateListener { onExpandRightToLeftUpdate(this, it) }
        sliderWidthAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                expandAnimationListener?.onExpandRightToLeftEnd(this@ExpandablePlayerView)
            }
        })

        val iconScaleAnimator = getScaleDownIconAnimator()
        val iconFadingAnimator = getFadeInAnimator()

        restartAnimators(animateDuration, iconScaleAnimator, iconFadingAnimator, sliderContainerTranslatorAnimator, sliderWidthAnimator)
    }

    /**
     * The slider becomes visible once it has any width, and the title is selected, which a marquee
     * ellipsize needs before it scrolls. During the first 10% of progress the content and panel
     * keep their previous state, and after that they track the slider width.
     */
    private fun onExpandRightToLeftUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val sliderWidth = animation.animatedValue as Int
        player.sliderContainer.layoutParams.width = sliderWidth

        if (sliderWidth > 0) {
            player.sliderContainer.visibility = VISIBLE
            player.titleView.isSelected = true
        }

        player.sliderContainer.requestLayout()

        if (animation.animatedFraction > 0.1f) {
            player.contentContainer.visibility = VISIBLE
            player.contentContainer.layoutParams.width = (sliderWidth + player.rightPanel.layoutParams.width + player.expandButton.layoutParams.width)
            player.contentContainer.requestLayout()

            player.rightPanel.visibility = VISIBLE

            // Example: slider 400, panel 200 gives a translationX of -600, moving the end-aligned
            // panel leftward.
            player.rightPanel.translationX = -(sliderWidth + player.rightPanel.layoutParams.width).toFloat()
        }
    }

    /**
     * The left-aligned mirror: the slider translates from 0 to one button width so it sits beside
     * the button, and its width grows from 0 to expandWidth minus the panel and button widths.
     */
    private fun expandLeftToRight(animateDuration: Long) {
        expandAnimationListener?.onExpandLeftToRightStart(this, animateDuration)

        alignLeft(contentContainer)
        alignLeft(expandButton)
        alignLeft(sliderContainer)
        alignLeft(rightPanel)

        val sliderContainerTranslatorAnimator = ObjectAnimator.ofFloat(sliderContainer, "translationX", 0f, expandButton.layoutParams.width.toFloat())
        val sliderWidthAnimator = ValueAnimator.ofInt(0, expandWidth - rightPanel.layoutParams.width - expandButton.layoutParams.width)
        sliderWidthAnimator.addUpdateListener { onExpandLeftToRightUpdate(this, it) }

        sliderWidthAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationCancel(animation: Animator) {}

            override fun onAnimationStart(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                expandAnimationListener?.onExpandLeftToRightEnd(this@ExpandablePlayerView)
            }
        })

        val iconScaleAnimator = getScaleDownIconAnimator()
        val iconFadingAnimator = getFadeInAnimator()

        restartAnimators(animateDuration, iconScaleAnimator, iconFadingAnimator, sliderContainerTranslatorAnimator, sliderWidthAnimator)
    }

    /**
     * Example at the end: translation 100, slider 748, button 100 gives content 948. The panel
     * sits at 848, and with a 200px panel its right edge lands at expandWidth, 1048.
     */
    private fun onExpandLeftToRightUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val sliderWidth = animation.animatedValue as Int
        player.sliderContainer.layoutParams.width = sliderWidth

        if (sliderWidth > 0) {
            player.sliderContainer.visibility = VISIBLE
            player.titleView.isSelected = true
        }

        player.sliderContainer.requestLayout()

        if (animation.animatedFraction > 0.1f) {
            player.contentContainer.visibility = VISIBLE
            player.contentContainer.layoutParams.width = (player.sliderContainer.translationX + sliderWidth + player.expandButton.layoutParams.width).toInt()
            player.contentContainer.requestLayout()

            player.rightPanel.visibility = VISIBLE
            player.rightPanel.translationX = player.sliderContainer.translationX + sliderWidth
        }
    }

    /**
     * Identical to onFadeOutUpdate. Only the animator's range tells fading in from fading out.
     */
    private fun onFadeInUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val fractionAlpha = animation.animatedValue as Float
        player.contentContainer.alpha = fractionAlpha
        player.sliderContainer.alpha = fractionAlpha
        player.rightPanel.alpha = fractionAlpha
    }

    private fun onFadeOutUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val fractionAlpha = animation.animatedValue as Float
        player.contentContainer.alpha = fractionAlpha
        player.sliderContainer.alpha = fractionAlpha
        player.rightPanel.alpha = fractionAlpha
    }

    /**
     * Identical to onScaleUpUpdate. The animator's range sets whether the button shrinks or grows.
     */
    private fun onScaleDownUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val scale = animation.animatedValue as Float
        player.expandButton.scaleX = scale
        player.expandButton.scaleY = scale
    }

    private fun onScaleUpUpdate(player: ExpandablePlayerView, animation: ValueAnimator) {
        val scale = animation.animatedValue as Float
        player.expandButton.scaleX = scale
        player.expandButton.scaleY = scale
    }

    /**
     * loadArtwork calls this first, so the placeholder shows until the loader supplies the new
     * image.
     */
    fun clearArtwork() {
        artworkImage.setImageResource(ImageResources.artworkPlaceholder)
    }

    /**
     * The checks run in order, fast-forward, expand button, right panel, then text, and the first
     * hit wins where views overlap. It returns false when no view contains the point. The
     * expandMethod argument matters only while collapsed.
     */
    fun onTouch(x: Int, y: Int, expandMethod: ExpandMethod): Boolean {
        return when {
            isInFastForwardButton(x, y) -> {
                onFastForwardClick()
                true
            }
            isInExpandButton(x, y) -> {
                onExpandClick(expandMethod)
                true
            }
            isInRightPanel(x, y) -> {
                onControlClick()
                true
            }
            isInTextArea(x, y) -> {
                onPlayerInfoClicked?.invoke()
                true
            }
            else -> false
        }
    }

    fun onControlClick() {
        // The icon and flag flip before onControlClicked runs, so that callback sees the new
        // showingPlay.
        if (showingPlay) showPauseIcon() else showPlayIcon()
        onControlClicked?.invoke()
    }

    fun onFastForwardClick() {
        onFastForwardClicked?.invoke()
    }

    fun onExpandClick(expandMethod: ExpandMethod) {
        // While expanded or expanding, any tap collapses in the current direction and ignores the
        // argument.
        if (hasExpandMethod) {
            toggleExpand()
        } else {
            expand(expandMethod)
        }
    }

    fun setDescription(description: String) {
        // The text is parsed as legacy-mode HTML, so tags render as formatting and entities are
        // decoded.
        descriptionView.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Only the flag changes. The icons stay as they are until showPlayIcon, showPauseIcon or a
     * control click.
     */
    fun setShowingPlay(showingPlay: Boolean) {
        this.showingPlay = showingPlay
    }

    fun setTitle(title: String) {
        titleView.text = HtmlCompat.fromHtml(title, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
