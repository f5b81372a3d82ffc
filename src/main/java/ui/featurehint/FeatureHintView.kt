/*
 * Shows a hint card with an arrow pointing at an anchor view, added directly to a window's decor
 * view. Builder collects text, colors, icon and behavior flags, and build() creates the view and
 * applies them. show() posts showNow, which checks that the anchor is visible and the text is set,
 * computes placement and margins, adds the view with an animated entrance, and can start a
 * countdown, an outside-touch dismiss layer and anchor tracking. Placement comes from where the
 * anchor center sits relative to the screen middle, or from a forced AnchorSide, and decides which
 * arrow shows and where the body goes. dismiss and detaching both clear the weak anchor reference
 * and any pending countdown.
 */
package ui.featurehint

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import app.display.DisplaySize
import app.display.WindowUtils
import com.yahoo.mobile.client.android.libs.mango.MangoArrowView
import java.lang.ref.WeakReference
import resid.R

/**
 * Feature hint for user guide.
 *
 * The direction indicator and the position of the feature hint are derived
 * from the position of the anchor view relative to the screen.
 */
@SuppressLint("ViewConstructor")
class FeatureHintView private constructor(
  context: Context,
  private val window: Window,
  private val anchorRef: WeakReference<View>
) : RelativeLayout(context), View.OnClickListener {

  /**
   * Only verticalAlign is read: TOP puts the body below the anchor with the upper arrow, CENTER
   * and BOTTOM put it above with the lower arrow, and UNIDENTIFIED is the value before any
   * placement is computed.
   */
  enum class Placement(private val horizontalAlign: HorizontalAlign, val verticalAlign: VerticalAlign) {
    LEFT_TOP(HorizontalAlign.LEFT, VerticalAlign.TOP),
    RIGHT_TOP(HorizontalAlign.RIGHT, VerticalAlign.TOP),
    CENTER(HorizontalAlign.CENTER, VerticalAlign.CENTER),
    CENTER_TOP(HorizontalAlign.CENTER, VerticalAlign.TOP),
    CENTER_BOTTOM(HorizontalAlign.CENTER, VerticalAlign.BOTTOM),
    LEFT_BOTTOM(HorizontalAlign.LEFT, VerticalAlign.BOTTOM),
    RIGHT_BOTTOM(HorizontalAlign.RIGHT, VerticalAlign.BOTTOM),
    UNIDENTIFIED(HorizontalAlign.UNIDENTIFIED, VerticalAlign.UNIDENTIFIED)
  }

  enum class HorizontalAlign {
    LEFT, CENTER, RIGHT, UNIDENTIFIED
  }

  enum class VerticalAlign {
    TOP, CENTER, BOTTOM, UNIDENTIFIED
  }

  interface FeatureHintListener

  // no listener is kept: the getter always returns null and the setter ignores its value
  var featureHintListener: FeatureHintListener?
    get() = null
    set(featureHintListener) {
    }

  /**
   * When true, showNow calls trackAnchor so the hint is laid out again whenever the anchor moves
   * on screen.
   */
  var shouldMoveWithAnchor = false
  /**
   * When false, placement is computed only once, while it is still UNIDENTIFIED, and reused on
   * later layouts.
   */
  var enableDynamicHintPosition = true
  /**
   * Read only in showNow, so it must be set before show to add the full-size touch layer.
   */
  private var forceDismissWhenTouch = false
  /**
   * Milliseconds until auto-dismiss; zero or less disables the timer. Builder supplies 6000 by
   * default.
   */
  var countDown = 0L
  /**
   * Holds the pending countdown tick so clearAnchorAndTimer can remove it from the handler.
   */
  private var dismissRunnable: Runnable? = null

  /**
   * Pixel sizes captured once in init; a rotation after construction is not reflected here.
   */
  private var statusBarHeight = 0
  private var screenWidth = 0
  private var screenHeight = 0
  private var arrowWidth = 0
  private var minMargin = 0
  private var verticalOffset = 0
  private var horizontalMargin = 0
  /**
   * Last known anchor position on screen, seeded by setupAnchorListeners and refreshed by
   * hasAnchorMoved.
   */
  private var anchorScreenX = 0
  private var anchorScreenY = 0
  /**
   * When set, forces the hint above or below the anchor in computePlacement, overriding the
   * vertical comparison.
   */
  private var anchorSide: AnchorSide? = null
    set(side) {
      field = side
    }
  /**
   * When true, checkAnchorVisible accepts a partly clipped anchor as long as some of it is on
   * screen.
   */
  private var skipVisibilityCheck = false
  /**
   * Scratch rect filled by getGlobalVisibleRect in hasAnchorMoved and checkAnchorVisible; its
   * contents only mean something right after one of those calls.
   */
  private val visibleRect = Rect()

  /**
   * Screen y of the anchor's bottom edge (top plus measured height), or 0 once the anchor
   * reference is cleared or collected.
   */
  private val anchorBottomY: Int
    get() {
      val anchorLocation = IntArray(2)
      val anchor = anchorRef.get()
      if (anchor != null) {
        anchor.getLocationOnScreen(anchorLocation)
        return anchorLocation[1] + anchor.measuredHeight
      }
      return 0
    }

  /**
   * Returns 0 when the anchor is gone, because the location array stays zero-filled.
   */
  private val anchorTopY: Int
    get() {
      val anchorLocation = IntArray(2)
      val anchor: View? = anchorRef.get()
      if (anchor != null) {
        anchor.getLocationOnScreen(anchorLocation)
      }
      return anchorLocation[1]
    }

  /**
   * Cached by updateLayout() and read later by animationPivotXY, so animation pivots match the
   * last computed layout.
   */
  private var anchorCenter: PointF = PointF()
  /**
   * The y value has the status bar height removed, unlike anchorTopY and anchorBottomY. Example:
   * anchor at (100, 300), size 40x20, status bar 24 gives (120, 286).
   */
  private val anchorCenterPointF: PointF
    get() {
      val anchorLocation = IntArray(2)
      val anchor = anchorRef.get()
      val x: Float
      val y: Float
      if (anchor != null) {
        anchor.getLocationOnScreen(anchorLocation)
        x = anchorLocation[0] + anchor.measuredWidth / 2f
        y = anchorLocation[1] - WindowUtils.getStatusBarHeight(context) + anchor.measuredHeight / 2f
      } else {
        x = 0f
        y = 0f
      }
      return PointF(x, y)
    }

  override fun onClick(view: View) {
    // clicks on the body are consumed without further action
  }

  /**
   * onOutsideTouch and the end of animateOut both set visibility to GONE, which makes this false
   * even while the view is still attached.
   */
  fun isShowing(): Boolean =
      (parent != null && this.isAttachedToWindow && visibility == View.VISIBLE)

  /**
   * Cleanup happens at once, while removal from the parent waits for the exit animation to end.
   * Calls on a view that is already detached return without effect.
   */
  fun dismiss() {
    if (!isAttachedToWindow || parent !is ViewGroup) {
      return
    }
    animateOut(parent as ViewGroup)
    Log.d("FeatureHint",
        "Try to call onFeatureHintRemoved(), but forget to set FeatureHintClickListener or the reference is null."
    )
    clearAnchorAndTimer()
  }

  /**
   * Any removal, including the one at the end of animateOut, passes through here and releases the
   * anchor and timer.
   */
  override fun onDetachedFromWindow() {
    clearAnchorAndTimer()
    super.onDetachedFromWindow()
  }

  /**
   * After this, anchorRef.get() returns null, so the anchor getters yield 0 and trackAnchor would
   * dismiss.
   */
  private fun clearAnchorAndTimer() {
    anchorRef.clear()
    dismissRunnable?.let {
      handler.removeCallbacks(it)
      dismissRunnable = null
    }
  }

  /**
   * Child views from the inflated layout are exposed read-only so callers can adjust them after
   * build.
   */
  private val body: CardView
  val bodyView: CardView
    get() {
      return body
    }

  private val arrowTop: MangoArrowView
  val arrowTopAv: MangoArrowView
    get() {
      return arrowTop
    }

  private val arrowBottom: MangoArrowView
  val arrowBottomAv: MangoArrowView
    get() {
      return arrowBottom
    }

  private val icon: ImageView
  val iconIv: ImageView
    get() {
      return icon
    }

  private val text: TextView
  val textTv: TextView
    get() {
      return text
    }

  /**
   * Inflates the layout into this view and binds the children. arrowWidth and horizontalMargin
   * both come from the feature_hint_spacing dimension.
   */
  init {
    inflate(context, R.layout.feature_hint, this)
    body = findViewById(R.id.body)
    arrowTop = findViewById(R.id.arrowTop)
    arrowBottom = findViewById(R.id.arrowBottom)
    icon = findViewById(R.id.icon)
    text = findViewById(R.id.text)
    body.setOnClickListener(this)
    val point = DisplaySize.getDisplaySize(context)
    screenWidth = point.x
    screenHeight = point.y
    statusBarHeight = WindowUtils.getStatusBarHeight(context)
    arrowWidth = resources.getDimensionPixelSize(R.dimen.feature_hint_spacing)
    minMargin = context.resources.getDimensionPixelSize(R.dimen.feature_hint_min_margin)
    verticalOffset = context.resources.getDimensionPixelSize(R.dimen.feature_hint_vertical_offset)
    horizontalMargin = context.resources.getDimensionPixelSize(R.dimen.feature_hint_spacing)
  }

  /**
   * Last computed placement; stays UNIDENTIFIED until the first updateLayout.
   */
  private var placement: Placement = Placement.UNIDENTIFIED

  private fun updateLayout() {
    anchorCenter = anchorCenterPointF
    updateLayout(anchorCenter)
  }

  /**
   * Order matters: the placement picks the visible arrow, which positionArrow then reads, and
   * measuring must come before computeBodyLeft and bodyTop use the measured sizes. Width is capped
   * at screen width minus both margins and height is unbounded. Measuring happens only while a
   * measured size is still 0, so later calls reuse the first measurement.
   */
  private fun updateLayout(anchorCenter: PointF) {
    if (enableDynamicHintPosition || placement == Placement.UNIDENTIFIED) {
      placement = computePlacement(anchorCenter)
    }
    applyArrowVisibility(placement)
    if (measuredWidth == 0 || measuredHeight == 0) {
      body.measure(
          MeasureSpec.makeMeasureSpec(screenWidth - 2 * horizontalMargin, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
      )
      measure(
          MeasureSpec.makeMeasureSpec(screenWidth - 2 * horizontalMargin, MeasureSpec.AT_MOST),
          MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
      )
    }
    positionArrow(anchorCenter)
    val bodyLeft = computeBodyLeft(anchorCenter)
    val bodyRight = horizontalMargin
    // Example with verticalOffset 8: TOP with the anchor bottom at 500 gives 508; otherwise, with
    // the anchor top at 500 and a hint 120 tall, it gives 500 - 120 - 8 = 372.
    val bodyTop = when (placement.verticalAlign) {
      VerticalAlign.TOP -> anchorBottomY + verticalOffset
      VerticalAlign.CENTER, VerticalAlign.BOTTOM -> anchorTopY - measuredHeight - verticalOffset
      else -> 0
    }
    // These margins position the hint inside the decor view; showNow passes these params to
    // addView.
    val lp: MarginLayoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    lp.setMargins(bodyLeft, bodyTop, bodyRight, 0)
    layoutParams = lp
  }

  /**
   * UNIDENTIFIED leaves both arrows as they are.
   */
  private fun applyArrowVisibility(hintPlacement: Placement) {
    when (hintPlacement.verticalAlign) {
      VerticalAlign.TOP -> {
        arrowTop.visibility = View.VISIBLE
        arrowBottom.visibility = View.GONE
      }
      VerticalAlign.CENTER, VerticalAlign.BOTTOM -> {
        arrowTop.visibility = View.GONE
        arrowBottom.visibility = View.VISIBLE
      }
      VerticalAlign.UNIDENTIFIED -> Unit
    }
  }

  /**
   * hDiff is positive when the anchor center is left of the screen middle. vMid excludes the
   * status and navigation bars, and vDiff is positive when the anchor is in the upper part.
   * Example: width 1080 and center.x 200 give hDiff 340 > 10. Height 2000, status bar 60 and nav
   * bar 120 give vMid 910, and center.y 400 gives vDiff 910 - 280 = 630 > 0, so LEFT_TOP. Within
   * ±10 px of the middle, a CENTER_* placement is used. ABOVE_ANCHOR always yields a BOTTOM
   * placement and BELOW_ANCHOR a TOP one.
   */
  private fun computePlacement(center: PointF): Placement {
    val hMid = DisplaySize.getDisplaySize(context).x / 2f
    val vMid = (DisplaySize.getDisplaySize(context).y - statusBarHeight
        - WindowUtils.getNavigationBarHeight(context)) / 2f
    val hDiff = (hMid - center.x).toInt()
    val vDiff = (vMid - (center.y - WindowUtils.getNavigationBarHeight(context))).toInt()

    val side = anchorSide
    val sideInt = when (side) {
      AnchorSide.ABOVE_ANCHOR -> 1
      AnchorSide.BELOW_ANCHOR -> 2
      else -> -1
    }

    val offset = 10
    return when {
      hDiff > offset -> when (sideInt) {
        1 -> Placement.LEFT_BOTTOM
        2 -> Placement.LEFT_TOP
        else -> if (vDiff > 0) Placement.LEFT_TOP else Placement.LEFT_BOTTOM
      }
      hDiff < -offset -> when (sideInt) {
        1 -> Placement.LEFT_BOTTOM
        2 -> Placement.LEFT_TOP
        else -> if (vDiff > 0) Placement.RIGHT_TOP else Placement.RIGHT_BOTTOM
      }
      else -> when (sideInt) {
        1 -> Placement.CENTER_BOTTOM
        2 -> Placement.CENTER_TOP
        else -> when {
          vDiff > 0 -> Placement.CENTER_TOP
          vDiff < 0 -> Placement.CENTER_BOTTOM
          else -> Placement.CENTER
        }
      }
    }
  }

  /**
   * Arrow left margin measured from the body's left edge, floored at minMargin. Example: center.x
   * 200, body left 40, arrowWidth 24 gives 200 - 40 - 12 = 148.
   */
  private fun computeArrowLeft(center: PointF): Int {
    val left = (center.x - computeBodyLeft(center) - arrowWidth / 2).toInt()
    return if (left <= minMargin) minMargin else left
  }

  /**
   * Distance from the anchor center to the right screen edge, less the margin and half the arrow,
   * floored at minMargin. Example: 1080 - 200 - 24 - 12 = 844.
   */
  private fun computeArrowRight(center: PointF): Int {
    val right = (screenWidth - center.x - horizontalMargin - arrowWidth / 2).toInt()
    return if (right <= minMargin) minMargin else right
  }

  /**
   * Relies on body already being measured. Example with margin 24 and body width 600: center 200
   * gives -100, clamped to 24; center 1000 on a 1080 screen overflows right, giving 1080 - 600 -
   * 24 = 456. The last clamp covers a body too wide for either alignment.
   */
  private fun computeBodyLeft(center: PointF): Int {
    // first, try to center the body horizontally on the anchor
    var left = (center.x - body.measuredWidth / 2).toInt()

    // if it is out of the screen (left), use the horizontal margin
    if (center.x - body.measuredWidth / 2 < horizontalMargin) {
      left = horizontalMargin
    } else if (center.x + body.measuredWidth / 2 > screenWidth - horizontalMargin) {
      // if it is out of the screen (right), align to the right margin
      left = screenWidth - body.measuredWidth - horizontalMargin
    }
    if (left < horizontalMargin) {
      // use the horizontal margin as minimum
      left = horizontalMargin
    }
    return left
  }

  /**
   * Before any placement both arrows may be in their layout state; if neither is visible, nothing
   * changes. Top and bottom margins are kept.
   */
  private fun positionArrow(anchorCenter: PointF) {
    val view: View = if (arrowTop.visibility == View.VISIBLE) {
      arrowTop
    } else if (arrowBottom.visibility == View.VISIBLE) {
      arrowBottom
    } else {
      return
    }
    val lp = view.layoutParams as MarginLayoutParams
    lp.setMargins(
        computeArrowLeft(anchorCenter),
        lp.topMargin,
        computeArrowRight(anchorCenter),
        lp.bottomMargin
    )
    view.layoutParams = lp
  }

  /**
   * Always stores the current position, even when it returns false, so each move is reported once.
   * It returns true only if the position changed and the anchor still has a visible area.
   */
  private fun hasAnchorMoved(anchor: View?): Boolean {
    if (anchor == null) {
      return false
    }
    val anchorLocation = IntArray(2)
    anchor.getLocationOnScreen(anchorLocation)
    val currentScreenX = anchorLocation[0]
    val currentScreenY = anchorLocation[1]
    val moved = currentScreenX != anchorScreenX || currentScreenY != anchorScreenY
    anchorScreenX = currentScreenX
    anchorScreenY = currentScreenY
    return anchor.getGlobalVisibleRect(visibleRect) && moved
  }

  /**
   * Valid only when the anchor is non-null, attached, VISIBLE and has a visible area. Unless
   * skipVisibilityCheck is set, it must also be fully visible: a 100x40 anchor showing only 100x30
   * fails.
   */
  private fun checkAnchorVisible(anchor: View?): Boolean {
    var isValid = true
    if (anchor != null) {
      if (anchor.isAttachedToWindow && anchor.visibility == View.VISIBLE) {
        if (!anchor.getGlobalVisibleRect(visibleRect)) {
          isValid = false
        } else {
          if (!skipVisibilityCheck) {
            if (visibleRect.width() < anchor.measuredWidth || visibleRect.height() < anchor.measuredHeight) {
              isValid = false
            }
          }
        }
      } else {
        isValid = false
      }
    } else {
      isValid = false
    }
    return isValid
  }

  /**
   * showNow refuses to show the hint when this is false.
   */
  private fun hasText(): Boolean = text.text.isNotEmpty()

  /**
   * Listener setup is posted rather than run inline. A cleared anchor reference leads straight to
   * dismiss.
   */
  private fun trackAnchor() {
      val anchor = anchorRef.get()
      if (anchor != null) {
        post {
          setupAnchorListeners(anchor, this@FeatureHintView)
        }
      } else {
        dismiss()
      }
  }

  /**
   * Builder's default size of 0 keeps the text size from the layout.
   */
  private fun setTextSizeValue(unit: Int, size: Float) {
    if (size > 0f) {
      text.setTextSize(unit, size)
    }
  }

  /**
   * An already visible hint reports true at once. Otherwise the work runs on the anchor's handler,
   * falling back to this view's. If both are null, nothing is posted and the callback is never
   * invoked.
   */
  fun show(callback: ((Boolean) -> Unit)? = null) {
    if (isShowing()){
      callback?.invoke(true)
      return
    }
    val handler = anchorRef.get()?.handler ?: this.handler
    handler?.post {
      showNow(this@FeatureHintView, callback)
    }
  }

  /**
   * Fades and scales from 0 to 1 over 200 ms, pivoting at the arrow so the card appears to grow
   * out of it.
   */
  private fun animateIn(parent: ViewGroup) {
    val animator = ValueAnimator.ofFloat(0f, 1f)
    animator.duration = 200
    animator.interpolator = OvershootInterpolator(0.6f)
    val pivots = animationPivotXY
    pivotX = pivots[0]
    pivotY = pivots[1]
    animator.addUpdateListener { valueAnimator -> animateInUpdate(animator, this@FeatureHintView, parent, valueAnimator) }
    animator.start()
  }

  /**
   * x is the arrow's left margin. y is the top edge for TOP placements, where the arrow is on top,
   * and the bottom edge otherwise.
   */
  private val animationPivotXY: FloatArray
    get() {
      return floatArrayOf(
          computeArrowLeft(anchorCenter).toFloat(),
          if (placement.verticalAlign == VerticalAlign.TOP) 0f else measuredHeight.toFloat()
      )
    }

  /**
   * When the animation ends, the view is hidden and removed from the parent, which triggers
   * onDetachedFromWindow.
   */
  private fun animateOut(parent: ViewGroup) {
    val animator = ValueAnimator.ofFloat(1f, 0f)
    animator.duration = 200
    animator.interpolator = AccelerateDecelerateInterpolator()
    val pivots = animationPivotXY
    pivotX = pivots[0]
    pivotY = pivots[1]
    animator.addUpdateListener { valueAnimator -> animateOutUpdate(animator, this@FeatureHintView, parent, valueAnimator) }
    animator.addListener(object : AnimatorListenerAdapter() {
      override fun onAnimationEnd(animation: Animator) {
        visibility = View.GONE
        parent.removeView(this@FeatureHintView)
      }
    })
    animator.start()
  }

  /**
   * Called from onAnchorDraw; updateLayout assigns fresh layoutParams with the new margins.
   */
  private fun updateAndInvalidate() {
    updateLayout()
    invalidate()
  }

  /**
   * Collects configuration until build. Wherever a color or drawable resource id is nonzero, it
   * takes precedence over the direct value.
   */
  class Builder(
    private val context: Context,
    private val window: Window,
    anchor: View
  ) {
    /**
     * Defaults: gray background, black text, no icon, 6000 ms countdown, dynamic placement on.
     */
    private var backgroundColor = Color.GRAY
    @ColorRes
    private var backgroundColorRes = 0
    private var text: CharSequence? = null
    private var textSize = 0f
    private var textSizeUnit: Int = TypedValue.COMPLEX_UNIT_SP

    @ColorInt
    private var textColor = Color.BLACK

    @ColorRes
    private var textColorRes = 0

    @DrawableRes
    private var iconRes = 0
    private var icon: Drawable? = null
    private var shouldMoveWithAnchor = false
    private var enableDynamicHintPosition = true
    private var forceDismissWhenTouch = false
    private var countDown = 6000L
    private var anchorSide: AnchorSide? = null
    private var skipVisibilityCheck = false

    private val anchor: View = anchor

    /**
     * Set the background color.
     *
     * @param color the background color.
     * @return this Builder object to allow for chaining of calls to set methods.
     */
    fun setBackgroundColor(color: Int): Builder {
      backgroundColor = color
      return this
    }

    /**
     * Set the text.
     *
     * @param text the text to be displayed.
     * @return this Builder object to allow for chaining of calls to set methods.
     */
    fun setText(text: CharSequence?): Builder {
      this.text = text
      return this
    }

    /**
     * Set the text color.
     *
     * @param color the color of the text.
     * @return this Builder object to allow for chaining of calls to set methods.
     */
    fun setTextColor(@ColorInt color: Int): Builder {
      this.textColor = color
      return this
    }

    /**
     * A resId of 0 means unset, and the default is returned.
     */
    private fun getColor(defaultColor: Int, resId: Int): Int {
      var color = defaultColor
      if (resId != 0) {
        color = ContextCompat.getColor(context, resId)
      }
      return color
    }

    private fun getDrawable(defaultDrawable: Drawable?, resId: Int): Drawable? {
      var drawable: Drawable? = defaultDrawable
      if (resId != 0) {
        drawable = ContextCompat.getDrawable(context, resId)
      }
      return drawable
    }

    fun setShouldMoveWithAnchor(shouldMoveWithAnchor: Boolean): Builder {
      this.shouldMoveWithAnchor = shouldMoveWithAnchor
      return this
    }

    /**
     * The anchor is wrapped in a WeakReference, so the hint does not keep it reachable. The
     * background color is used for both the arrows and the card so they match.
     */
    fun build(): FeatureHintView {
      val view = FeatureHintView(context, window, WeakReference(anchor))
      applyText(view, text)
      applyTextSize(view, textSizeUnit, textSize)

      // Resolve text color
      val textColor = getColor(this.textColor, textColorRes)
      applyTextColor(view, textColor)

      // Resolve icon
      val icon = getDrawable(this.icon, iconRes)
      applyIcon(view, icon)

      // Resolve background color
      val backgroundColor = getColor(this.backgroundColor, backgroundColorRes)
      applyArrowColor(view, backgroundColor)
      view.setBodyBackgroundColor(backgroundColor)
      view.featureHintListener = null
      view.shouldMoveWithAnchor = shouldMoveWithAnchor
      view.setForceDismissWhenTouch(forceDismissWhenTouch)
      view.countDown = countDown
      view.enableDynamicHintPosition = enableDynamicHintPosition
      setAnchorSide(view, anchorSide)
      setSkipVisibilityCheck(view, skipVisibilityCheck)
      return view
    }

  }

  enum class AnchorSide {
    ABOVE_ANCHOR, BELOW_ANCHOR
  }

  companion object {
    private fun releaseAnchor(featureView: FeatureHintView) {
      featureView.clearAnchorAndTimer()
    }

    private fun isAnchorVisible(featureView: FeatureHintView, anchor: View?): Boolean {
      return featureView.checkAnchorVisible(anchor)
    }

    private fun setSkipVisibilityCheck(featureView: FeatureHintView, skipVisibilityCheck: Boolean) {
      featureView.skipVisibilityCheck = skipVisibilityCheck
    }

    private fun applyArrowColor(featureView: FeatureHintView, backgroundColor: Int) {
      featureView.setArrowColor(backgroundColor)
    }

    private fun setAnchorSide(featureView: FeatureHintView, anchorSide: AnchorSide?) {
      featureView.anchorSide = anchorSide
    }

    private fun applyIcon(featureView: FeatureHintView, icon: Drawable?) {
      featureView.setIconDrawable(icon)
    }

    private fun applyText(featureView: FeatureHintView, text: CharSequence?) {
      featureView.setText(text)
    }

    private fun applyTextColor(featureView: FeatureHintView, textColor: Int) {
      featureView.setTextColor(textColor)
    }

    private fun applyTextSize(featureView: FeatureHintView, textSizeUnit: Int, textSize: Float) {
      featureView.setTextSizeValue(textSizeUnit, textSize)
    }

    /**
     * Seeding the stored position first keeps the first draw from counting as a move. Both
     * listeners are registered on the hint's own tree. The layout listener removes both when the
     * hint is detached or hidden, and also dismisses when the anchor stops being visible.
     */
    private fun setupAnchorListeners(anchor: View, featureView: FeatureHintView) {
      val anchorLocation = IntArray(2)
      val drawListener: ViewTreeObserver.OnDrawListener
      anchor.getLocationOnScreen(anchorLocation)
      featureView.anchorScreenX = anchorLocation[0]
      featureView.anchorScreenY = anchorLocation[1]
      drawListener = ViewTreeObserver.OnDrawListener { onAnchorDraw(featureView, anchor) }
      val observer = featureView.viewTreeObserver
      observer.addOnDrawListener(drawListener)
      observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
          if (!featureView.isAttachedToWindow || !featureView.isShown) {
            observer.removeOnGlobalLayoutListener(this)
            observer.removeOnDrawListener(drawListener)
          }
          if (!isAnchorVisible(featureView, anchor)) {
            observer.removeOnGlobalLayoutListener(this)
            observer.removeOnDrawListener(drawListener)
            featureView.dismiss()
          }
        }
      })
    }

    /**
     * Lays the hint out again only when it is showing and the anchor has actually moved.
     */
    private fun onAnchorDraw(featureView: FeatureHintView, anchor: View) {
      if (featureView.isAttachedToWindow && featureView.isShown) {
        if (featureView.hasAnchorMoved(anchor)) {
          featureView.updateAndInvalidate()
        }
      }
    }

    /**
     * Adds a full-size transparent view to the decor. showNow adds it before the hint, so it sits
     * beneath the hint and catches touches elsewhere. It is removed by a post once the hint
     * detaches.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setForceDismissWhenTouch(parentView: ViewGroup, featureView: FeatureHintView) {
      val background = View(featureView.context)
      background.layoutParams = RelativeLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
      )
      background.setOnTouchListener(View.OnTouchListener { view, motionEvent -> onOutsideTouch(featureView, view, motionEvent) })
      featureView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
          featureView.removeOnAttachStateChangeListener(this)
          parentView.post { parentView.removeView(background) }
        }
      })
      parentView.addView(background)
    }

    /**
     * Setting GONE first hides the hint at once and makes isShowing false. dismiss checks only
     * attachment, so cleanup and removal still follow. Returning false leaves the event
     * unconsumed.
     */
    private fun onOutsideTouch(featureView: FeatureHintView, view: View, motionEvent: MotionEvent?): Boolean {
      featureView.visibility = View.GONE
      featureView.dismiss()
      return false
    }

    /**
     * Reads the value from animator, which is the same object passed as valueAnimator. Alpha and
     * scale move together.
     */
    private fun animateOutUpdate(animator: ValueAnimator, featureView: FeatureHintView, parentView: ViewGroup, valueAnimator: ValueAnimator) {
      if (animator.animatedValue is Float) {
        val value = animator.animatedValue as Float
        featureView.alpha = value
        featureView.scaleX = value
        featureView.scaleY = value
        parentView.postInvalidateOnAnimation()
      }
    }

    private fun animateInUpdate(animator: ValueAnimator, featureView: FeatureHintView, parentView: ViewGroup, valueAnimator: ValueAnimator) {
      if (animator.animatedValue is Float) {
        val value = animator.animatedValue as Float
        featureView.alpha = value
        featureView.scaleX = value
        featureView.scaleY = value
        parentView.postInvalidateOnAnimation()
      }
    }

    /**
     * updateLayout must run before addView, because addView uses the layoutParams it sets. On any
     * failed check, nothing is added and the callback gets false.
     */
    private fun showNow(featureView: FeatureHintView, callback: ((Boolean) -> Unit)?) {
      val anchor = featureView.anchorRef.get()
      if (isAnchorVisible(featureView, anchor) && featureView.hasText() && featureView.window.decorView is ViewGroup) {
        featureView.updateLayout()
        val parent: ViewGroup = featureView.window.decorView as ViewGroup
        if (featureView.forceDismissWhenTouch) {
          setForceDismissWhenTouch(parent, featureView)
        }
        parent.addView(featureView, featureView.layoutParams)
        featureView.animateIn(parent)
        if (featureView.countDown > 0) {
          featureView.scheduleCountDown(featureView.countDown)
        }
        if (featureView.shouldMoveWithAnchor) {
          featureView.trackAnchor()
        }
        callback?.invoke(true)
      } else {
        Log.e("FeatureHint", "The anchor view is invalid or the content of feature cue is not set.")
        callback?.invoke(false)
      }
    }
  }

  /**
   * Ticks once per second until the remaining time drops to 0 or below. 6000 dismisses about 6 s
   * after show; 2500 goes 1500, 500, -500 and dismisses after 3 s, rounding up to whole seconds.
   * Reposting the same runnable lets removeCallbacks cancel whichever tick is pending. If the hint
   * is no longer showing, the anchor is only released.
   */
  private fun scheduleCountDown(countDownMillis: Long) {
    if (countDownMillis <= 0L) {
      return
    }
    var remaining = countDownMillis
    val countDownRunnable = object : Runnable {
      override fun run() {
        if (remaining > 0L) {
          remaining -= 1000L
          handler.postDelayed(this, 1000L)
        } else {
          if (isShowing()) {
            dismiss()
          } else {
            releaseAnchor(this@FeatureHintView)
          }
        }
      }
    }
    handler.post(countDownRunnable)
    dismissRunnable = countDownRunnable
  }

  fun setForceDismissWhenTouch(forceDismissWhenTouch: Boolean) {
    this.forceDismissWhenTouch = forceDismissWhenTouch
  }

  /**
   * A color of 0 leaves the arrows' existing color.
   */
  private fun setArrowColor(color: Int) {
    if (color != 0) {
      arrowTop.setColor(color)
      arrowBottom.setColor(color)
    }
  }

  /**
   * A null drawable hides the icon view, so the layout omits it.
   */
  private fun setIconDrawable(icon: Drawable?) {
    if (icon != null) {
      this.icon.setImageDrawable(icon)
      this.icon.visibility = View.VISIBLE
    } else {
      this.icon.visibility = View.GONE
    }
  }

  private fun setText(text: CharSequence?) {
    this.text.text = text
  }

  /**
   * Color.TRANSPARENT is skipped, keeping the layout's text color.
   */
  private fun setTextColor(textColor: Int) {
    if (textColor != Color.TRANSPARENT) {
      this.text.setTextColor(textColor)
    }
  }

  /**
   * Public, so the card color can be changed after build, independently of the arrows.
   */
  fun setBodyBackgroundColor(backgroundColor: Int) {
    body.setCardBackgroundColor(backgroundColor)
  }

}
