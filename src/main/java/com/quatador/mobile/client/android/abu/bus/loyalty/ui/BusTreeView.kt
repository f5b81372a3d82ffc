/*
 * Shows a circular loyalty display: a tree image and icon at the center, up to five numbered
 * experience markers on a ring, a level caption in a TextSwitcher and a rotating speech bubble.
 * Callers drive it through resetLayout, showInitialState, showErrorState, playIntro and
 * updateTree. updateTree compares the new level and count with those of its previous call and then
 * chooses an immediate redraw, a one-marker swap, a full level-up sequence with a Lottie
 * animation, or a redraw for lower values. onMeasure derives every radius, guideline and text size
 * from the smaller measured side, and the nested StatementDialogController cycles the bubble text
 * per level.
 */
package com.quatador.mobile.client.android.abu.bus.loyalty.ui

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.transition.ChangeBounds
import android.transition.TransitionManager
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Guideline
import resources.AnimationIds
import app.resources2.ArrayResIds
import app.resources2.LayoutIds
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.resources2.ViewIds
import app.resources3.dpToPxInt
import app.tree.Tree
import app.util3.fadeIn
import app.util3.fadeOut
import com.airbnb.lottie.LottieAnimationView

/**
 * BusTreeView - displays the user's tree level with experience tracking.
 */
class BusTreeView : ConstraintLayout {

    /**
     * Kotlin runs init blocks and property initializers in declaration order, so this runs before
     * the findViewById lookups below and they find the inflated children; placing it after them
     * would make those non-null lookups fail.
     */
    init {
        // Inflate first so the child views below can be looked up
        LayoutInflater.from(context).inflate(LayoutIds.bus_tree_view, this)
    }

    // MARK: - Child views

    internal val experienceViews = listOf(
        findViewById<BusTreeExperienceView>(ViewIds.experience_1),
        findViewById(ViewIds.experience_2),
        findViewById(ViewIds.experience_3),
        findViewById(ViewIds.experience_4),
        findViewById(ViewIds.experience_5)
    )
    private val levelSwitcher: TextSwitcher = findViewById(ViewIds.level_switcher)
    private val pivotImage: ImageView = findViewById(ViewIds.pivot_image)
    private val iconView: BusTreeIconImageView = findViewById(ViewIds.icon_view)
    private val imageView: ImageView = findViewById(ViewIds.tree_image)
    private val dialogTextView: TextView = findViewById(ViewIds.dialog_text)
    /**
     * The four guidelines are repositioned in onMeasure at the inner and outer radius, and the
     * tree image is anchored between one pair or the other.
     */
    private val outerStartGuide: Guideline = findViewById(ViewIds.outer_start_guide)
    private val outerEndGuide: Guideline = findViewById(ViewIds.outer_end_guide)
    private val innerStartGuide: Guideline = findViewById(ViewIds.inner_start_guide)
    private val innerEndGuide: Guideline = findViewById(ViewIds.inner_end_guide)

    // MARK: - Statements

    private var statementController: StatementDialogController
    /**
     * Runs the delayed step of the level-up sequence through postInvoke; its queue is cleared in
     * onDetachedFromWindow.
     */
    private val handler = Handler()

    // MARK: - Assets

    private val treeIcons = arrayOf(ResourceIds.tree_level_1, ResourceIds.tree_level_2, ResourceIds.tree_level_3)
    /**
     * showIcon picks from treeIcons or plantIcons by level, wrapping with modulo when the level
     * exceeds the array length.
     */
    private val plantIcons = arrayOf(ResourceIds.plant_level_1, ResourceIds.plant_level_2)
    private val startIcon = ResourceIds.start_icon
    private val defaultIcon = ResourceIds.default_icon
    private val errorIcon = ResourceIds.error_icon

    // MARK: - State

    private var lastLevel = -1
    /**
     * lastLevel and lastCount hold the level and count of the previous updateTree call; -1 in both
     * means there was none, which sends the next updateTree down the initial path.
     */
    private var lastCount = -1
    /**
     * Set once the TextSwitcher factory has been installed; see ensureSwitcherFactory.
     */
    private var factorySet = false

    // MARK: - Constructors

    constructor(context: Context) : super(context) {
        // Each constructor repeats the same setup: a tree controller as the starting
        // statementController, in and out animations for the level caption, and the icon tap
        // handler.
        statementController = StatementDialogController.TreeDialogController(context)
        levelSwitcher.setInAnimation(context, AnimationIds.level_in)
        levelSwitcher.setOutAnimation(context, AnimationIds.level_out)

        iconView.setOnClickListener {
            // The lambda reads the statementController property at tap time, so after updateTree
            // swaps in a new controller, taps go to that one.
            statementController.showStatement(dialogTextView)
        }
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        statementController = StatementDialogController.TreeDialogController(context)
        levelSwitcher.setInAnimation(context, AnimationIds.level_in)
        levelSwitcher.setOutAnimation(context, AnimationIds.level_out)

        iconView.setOnClickListener {
            statementController.showStatement(dialogTextView)
        }
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        statementController = StatementDialogController.TreeDialogController(context)
        levelSwitcher.setInAnimation(context, AnimationIds.level_in)
        levelSwitcher.setOutAnimation(context, AnimationIds.level_out)

        iconView.setOnClickListener {
            statementController.showStatement(dialogTextView)
        }
    }

    /**
     * Callbacks queued here are dropped when the view is detached, because onDetachedFromWindow
     * clears this handler.
     */
    private fun postInvoke(callback: () -> Unit, delayMillis: Long) {
        handler.postDelayed({ callback() }, delayMillis)
    }

    /**
     * ViewSwitcher.setFactory creates and adds its two child views immediately, so installing it
     * again would add more children; the flag limits it to one install, and setText on the
     * switcher needs those children to exist.
     */
    private fun ensureSwitcherFactory() {
        val context = context
        if (!factorySet) {
            levelSwitcher.setFactory {
                val themeWrapper = LayoutInflater.from(context)
                val textView = themeWrapper.inflate(LayoutIds.level_text, levelSwitcher, false) as TextView
                // The caption size comes from the measured size at the moment the factory runs;
                // onMeasure does not update it afterwards.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, levelViewTextSize.toFloat())
                val horizontalMargin = dpToPxInt(16)
                val verticalMargin = dpToPxInt(4)
                textView.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin)
                textView
            }
            factorySet = true
        }
        factorySet = true
    }

    // MARK: - Animations

    private fun animateToOuterLayout() {
        // Move image to outer guides
        val constraint = ConstraintSet()
        // Copies the current constraints so only the image's horizontal anchors change.
        // beginDelayedTransition must come before applyTo so ChangeBounds captures the old bounds
        // and animates to the new ones with a slight overshoot. The icon margins are then set to a
        // fifth of outerRadius, e.g. 62 px for an outerRadius of 310.
        constraint.clone(this)
        constraint.clear(imageView.id, ConstraintSet.START)
        constraint.clear(imageView.id, ConstraintSet.END)
        constraint.connect(imageView.id, ConstraintSet.START, ViewIds.outer_start_guide, ConstraintSet.START, 0)
        constraint.connect(imageView.id, ConstraintSet.END, ViewIds.outer_end_guide, ConstraintSet.END, 0)

        val transition = ChangeBounds().apply {
            duration = 300
            interpolator = OvershootInterpolator(1.25f)
        }
        TransitionManager.beginDelayedTransition(this, transition)
        constraint.applyTo(this)

        (iconView.layoutParams as LayoutParams).let { params ->
            params.marginStart = outerRadius / 5
            params.marginEnd = outerRadius / 5
            iconView.layoutParams = params
        }
    }

    /**
     * Fades out only the markers that are visible now, all together over 350 ms. They stay VISIBLE
     * at alpha 0 until updateExperienceViews sets their visibility and alpha again.
     */
    private fun fadeOutExperiences() {
        val animators = experienceViews
            .filter { it.visibility == View.VISIBLE }
            .map { view ->
                view.alpha = 1f
                view.visibility = View.VISIBLE
                ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).apply {
                    duration = 350
                }
            }

        AnimatorSet().apply {
            playTogether(animators)
            start()
        }
    }

    /**
     * A tree that is not maxed gets a bundled drawable chosen by level: a Tree at level 2 uses
     * treeIcons[(2 - 1) % 3], which is tree_level_2, and a Plant at level 3 wraps to plantIcons[(3
     * - 1) % 2], which is plant_level_1. A maxed tree uses its iconUrl unless that is null or
     * empty, and defaultIcon otherwise.
     */
    private fun showIcon(tree: Tree, onStart: (() -> Unit)? = null, onEnd: (() -> Unit)? = null) {
        val iconValue = if (!tree.isMaxed) {
            val assets = when (tree.treeType) {
                Tree.TreeType.Tree -> treeIcons
                Tree.TreeType.Plant -> plantIcons
            }
            assets[(tree.getLevel().level - 1) % assets.size]
        } else {
            tree.iconUrl?.takeIf { it.isNotEmpty() } ?: defaultIcon
        }

        // The runtime type of the chosen value decides between URL and resource loading. With
        // onEnd null the icon is set without animation and onStart is not used; a value of neither
        // type leaves the icon unchanged.
        if (iconValue is String) {
            if (onEnd != null) {
                iconView.animateIconUrl(iconValue, 350, onStart, onEnd)
            } else {
                iconView.setIconUrl(iconValue)
            }
        } else if (iconValue is Int) {
            if (onEnd != null) {
                iconView.animateIconResource(iconValue, 350, onStart = onStart, onEnd = onEnd)
            } else {
                iconView.setIconResource(iconValue)
            }
        }
    }

    /**
     * Fades in the first numLevels markers one after another at 300 ms each, so maxExpr 5 takes
     * 1500 ms, and values above five still animate only the five views. Alpha is set to 1 here,
     * but ExperienceAlphaListener resets every marker to 0 when the set starts, so markers waiting
     * their turn do not show early.
     */
    private fun fadeInExperiences(numLevels: Int, onEnd: (() -> Unit)? = null) {
        val animators = experienceViews.mapIndexed { index, view ->
            if (index < numLevels) {
                view.alpha = 1f
                view.visibility = View.VISIBLE
                ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).apply {
                    duration = 300
                }
            } else null
        }.filterNotNull()

        AnimatorSet().apply {
            playSequentially(animators)
            addListener(ExperienceAlphaListener(onEnd, this@BusTreeView))
            start()
        }
    }

    /**
     * Moves the image only when it is currently anchored to the outer start guide, so a call made
     * while it is already inner starts no transition. The icon margins are always reset to a fifth
     * of innerRadius, e.g. 48 px for an innerRadius of 240.
     */
    private fun animateToInnerLayout() {
        // Move image to inner guides
        (imageView.layoutParams as? LayoutParams)?.let { params ->
            if (params.startToStart == ViewIds.outer_start_guide) {
                val constraint = ConstraintSet()
                constraint.clone(this)
                constraint.clear(imageView.id, ConstraintSet.START)
                constraint.clear(imageView.id, ConstraintSet.END)
                constraint.connect(imageView.id, ConstraintSet.START, ViewIds.inner_start_guide, ConstraintSet.START, 0)
                constraint.connect(imageView.id, ConstraintSet.END, ViewIds.inner_end_guide, ConstraintSet.END, 0)

                val transition = ChangeBounds().apply {
                    duration = 300
                    interpolator = LinearInterpolator()
                }
                TransitionManager.beginDelayedTransition(this, transition)
                constraint.applyTo(this)
            }
        }

        (iconView.layoutParams as LayoutParams).let { params ->
            params.marginStart = innerRadius / 5
            params.marginEnd = innerRadius / 5
            iconView.layoutParams = params
        }
    }

    /**
     * Updates the BusTreeExperienceViews with the given parameters as well as the level text, layout and statements.
     */
    private fun updateExperienceViews(
        level: Int,
        expCurrent: Int,
        expMax: Int,
        label: String,
        isMaxed: Boolean,
        greetings: List<String>,
        shouldTextUpdate: Boolean
    ) {
        // Splits the circle evenly among expMax markers using integer division: expMax 5 gives 72,
        // placing markers at 0, 72, 144, 216 and 288 degrees. expMax 0 is treated as 1 to avoid
        // dividing by zero, and every marker is then hidden because index + 1 > 0.
        val angle = 360 / if (expMax == 0) 1 else expMax

        experienceViews.forEachIndexed { index, view ->
            if (isMaxed) {
                view.visibility = View.INVISIBLE
            } else {
                // Markers below expCurrent are already earned and show their secondary text; the
                // rest show their one-based number, e.g. with expCurrent 2 the third marker reads
                // 3.
                if (index < expCurrent) {
                    view.showSecondaryText()
                } else {
                    view.setPrimaryText((index + 1).toString())
                }

                val params = view.layoutParams as LayoutParams
                if (index + 1 > expMax) {
                    view.visibility = View.INVISIBLE
                } else {
                    view.visibility = View.VISIBLE
                    view.alpha = 1f
                    params.circleAngle = (index * angle).toFloat()
                }
                view.layoutParams = params
            }
        }

        levelSwitcher.visibility = View.VISIBLE
        // The caption changes only when asked, so the one-marker swap path keeps the current text
        // and does not trigger the switcher's in and out animation.
        if (shouldTextUpdate) {
            if (isMaxed) {
                levelSwitcher.setText(label)
            } else {
                levelSwitcher.setText(context.getString(ResourceIds2.level_format, level))
            }
        }

        // A maxed tree has its markers hidden and widens the image to the outer guides; otherwise
        // the image sits inside the ring of markers.
        if (isMaxed) {
            animateToOuterLayout()
        } else {
            animateToInnerLayout()
        }

        // Runs last. The controller restarts its rotation only if the selected statement source
        // differs from the one it holds.
        statementController.updateStatements(level, greetings, dialogTextView)
    }

    /**
     * Runs updateTree with a fixed Tree and an empty completion, then clears lastLevel and
     * lastCount so the next updateTree takes the initial path instead of being compared with that
     * tree.
     */
    fun playIntro(lottieAnimationView: LottieAnimationView) {
        val tree = Tree("", 0, 9, "", "", false, "", null, emptyList(), 0)
        updateTree(tree, lottieAnimationView) { }
        lastLevel = -1
        lastCount = -1
    }

    /**
     * Shows the error state of the bus tree view.
     */
    fun showErrorState() {
        // The switcher factory must be installed before setText. Clearing lastLevel and lastCount
        // at the end makes the next updateTree redraw from scratch.
        ensureSwitcherFactory()
        levelSwitcher.visibility = View.VISIBLE
        levelSwitcher.setText(context.getString(ResourceIds2.error_text))
        statementController.setAltStatements(dialogTextView)

        experienceViews.forEach { it.visibility = View.INVISIBLE }
        animateToInnerLayout()
        iconView.setIconResource(errorIcon)
        imageView.setImageResource(ResourceIds.tree_image_default)

        lastLevel = -1
        lastCount = -1
    }

    /**
     * Shows the initial state of the bus tree view.
     */
    fun showInitialState() {
        // Shows level 0 with the start icon and help statements; unlike showErrorState it leaves
        // lastLevel and lastCount untouched.
        ensureSwitcherFactory()
        statementController.setHelpStatements(dialogTextView)

        experienceViews.forEach { it.visibility = View.INVISIBLE }
        levelSwitcher.visibility = View.VISIBLE
        levelSwitcher.setText(context.getString(ResourceIds2.level_format, 0))
        iconView.setIconResource(startIcon)
        imageView.setImageResource(ResourceIds.tree_image_default)
        animateToInnerLayout()
    }

    /**
     * Resets the bus tree view to its default state.
     */
    fun resetLayout() {
        // Sets anchors directly on the layout params without a transition, so the change is
        // immediate: the pivot image spans the outer guides and the tree image the inner ones.
        // Because the image then starts at the inner guide, a later animateToInnerLayout does not
        // animate it.
        ensureSwitcherFactory()
        statementController.setDefaultStatements(dialogTextView)

        experienceViews.forEach { it.visibility = View.INVISIBLE }

        (pivotImage.layoutParams as LayoutParams).let { params ->
            params.startToStart = ViewIds.outer_start_guide
            params.endToEnd = ViewIds.outer_end_guide
            pivotImage.layoutParams = params
        }

        levelSwitcher.visibility = View.INVISIBLE
        iconView.clearIcon()
        imageView.setImageResource(ResourceIds.tree_image_reset)

        (imageView.layoutParams as LayoutParams).let { params ->
            params.startToStart = ViewIds.inner_start_guide
            params.endToEnd = ViewIds.inner_end_guide
            imageView.layoutParams = params
        }
    }

    /**
     * Updates the bus tree view to the latest user info.
     */
    fun updateTree(tree: Tree, lottieAnimationView: LottieAnimationView, completion: () -> Unit) {
        // Each call cancels the old controller's pending fade-out and then creates a new
        // controller. Statement rotation therefore starts over, and updateStatements always shows
        // the first statement of the new source.
        imageView.setImageResource(ResourceIds.tree_image_default)
        ensureSwitcherFactory()

        statementController.cancelPending()
        statementController = when (tree.treeType) {
            Tree.TreeType.Tree -> StatementDialogController.TreeDialogController(context)
            Tree.TreeType.Plant -> StatementDialogController.PlantDialogController(context)
        }

        val level = tree.getLevel().level
        val currentExpr = tree.getLevel().currentExpr
        val maxExpr = tree.getLevel().maxExpr

        // View states based on last updateTree call
        val isInitial = lastLevel == -1 && lastCount == -1
        // isLevelUp holds when the level matches the last call and the count grew, e.g. level 2
        // going from count 1 to 2. isInverse holds when the level dropped, or when the level
        // matches and the count shrank.
        val isLevelUp = lastLevel == level && lastCount < currentExpr
        val isInverse = lastLevel > level || (lastLevel == level && lastCount > currentExpr)

        // In the initial state everything is drawn at once and completion runs right away.
        if (isInitial) {
            updateExperienceViews(level, currentExpr, maxExpr, tree.name, tree.isMaxed, tree.greetings, true)
            showIcon(tree)
            completion()
        } else if (isLevelUp) {
            // Animates only the marker for the newest count, at index currentExpr - 1, then
            // redraws without changing the caption; if the count grew by more than one, only the
            // last new marker animates.
            val subview = experienceViews.getOrNull(currentExpr - 1)
            subview?.animateSwap(500) {
                updateExperienceViews(level, currentExpr, maxExpr, tree.name, tree.isMaxed, tree.greetings, false)
                completion()
            }
        } else if (!isInverse) {
            lottieAnimationView.removeAllAnimatorListeners()
            lottieAnimationView.addAnimatorListener(CompletionAnimatorListener(completion))

            // The sequence swaps the last visible marker for 500 ms, waits 150 ms, fades out the
            // markers and animates the icon. The Lottie animation starts with the icon. When the
            // icon finishes, the bubble fades, the views are redrawn with the new caption and,
            // unless maxed, the markers fade in one by one.
            val subview = experienceViews.lastOrNull { it.visibility == View.VISIBLE }
            subview?.animateSwap(500) {
                val isMaxed = tree.isMaxed
                postInvoke({
                    fadeOutExperiences()
                    showIcon(tree, {
                        lottieAnimationView.visibility = View.VISIBLE
                        lottieAnimationView.playAnimation()
                    }) {
                        dialogTextView.fadeOut()
                        updateExperienceViews(level, currentExpr, maxExpr, tree.name, isMaxed, tree.greetings, true)
                        if (!isMaxed) {
                            fadeInExperiences(maxExpr)
                        }
                    }
                }, 150)
            }
        } else {
            // A lower level or count redraws at once, and completion waits for the icon animation
            // to end.
            updateExperienceViews(level, currentExpr, maxExpr, tree.name, tree.isMaxed, tree.greetings, true)
            showIcon(tree) { completion() }
        }

        // Recorded on every path, before any asynchronous animation finishes, so the next call is
        // compared with these values.
        lastLevel = level
        lastCount = currentExpr
    }

    /**
     * Drops both the delayed level-up step and the controller's pending fade-out so neither runs
     * on a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler.removeCallbacksAndMessages(null)
        statementController.cancelPending()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val viewSize = experienceViewSize
        val textSize = experienceViewTextSize
        experienceViews.forEach { it.setPrimaryTextSize(0, textSize.toFloat()) }

        // Place the guidelines around the center at the inner and outer radius
        val inner = innerRadius
        // Guideline percentages are measured from the left edge around measuredWidth / 2. With
        // width 720, innerRadius 240 puts the inner guides at 120/720 ≈ 0.167 and 600/720 ≈ 0.833,
        // and outerRadius 310 puts the outer ones at 50/720 ≈ 0.069 and 670/720 ≈ 0.931.
        innerStartGuide.setGuidelinePercent((measuredWidth / 2 - inner).toFloat() / measuredWidth)
        innerEndGuide.setGuidelinePercent((measuredWidth / 2 + inner).toFloat() / measuredWidth)
        val outer = outerRadius
        outerStartGuide.setGuidelinePercent((measuredWidth / 2 - outer).toFloat() / measuredWidth)
        outerEndGuide.setGuidelinePercent((measuredWidth / 2 + outer).toFloat() / measuredWidth)

        // Every marker gets the same square size and sits at outerRadius from its
        // circle-constraint anchor, with its angle set in updateExperienceViews.
        experienceViews.forEach { view ->
            val params = view.layoutParams as LayoutParams
            params.width = viewSize
            params.height = viewSize
            params.circleRadius = outer
            view.layoutParams = params
        }
    }

    // MARK: - Layout sizes

    private val targetSize: Int
        get() = minOf(measuredWidth, measuredHeight)

    /**
     * All sizes scale with the smaller measured side. For a targetSize of 720, experienceViewSize
     * is 720 * 50 / 360 = 100, outerRadius is 360 - 50 = 310, innerRadius is 360 - 120 = 240,
     * marker text is 44 px and caption text is 36 px. Before measurement all of them are 0.
     */
    private val experienceViewSize: Int
        get() = targetSize * 50 / 360

    private val outerRadius: Int
        get() = (targetSize / 2) - (experienceViewSize / 2)

    private val innerRadius: Int
        get() = (targetSize / 2) - ((experienceViewSize * 6) / 5)

    private val experienceViewTextSize: Int
        get() = (targetSize * 22) / 360

    private val levelViewTextSize: Int
        get() = (targetSize * 18) / 360

    // MARK: - Statement Dialog Controller

    private abstract class StatementDialogController(private val context: Context) {
        /**
         * Each source yields the list of statements to cycle through. Data classes compare by
         * their fields and objects by identity, and updateStatements relies on this to tell
         * whether the source changed.
         */
        sealed class StatementSource {
            abstract fun getStatements(context: Context): List<String>

            /**
             * Reads the string array again each time a statement is needed; level only takes part
             * in equality.
             */
            data class LevelStatements(private val stringArrayRes: Int, private val level: Int) : StatementSource() {
                override fun getStatements(context: Context): List<String> =
                    context.resources.getStringArray(stringArrayRes).toList()
            }

            /**
             * Equal to another MaxLevel only when the greetings lists are equal, so a new but
             * identical list does not restart the rotation.
             */
            data class MaxLevel(private val statements: List<String>) : StatementSource() {
                override fun getStatements(context: Context): List<String> = statements
            }

            object DefaultStatements : StatementSource() {
                override fun getStatements(context: Context): List<String> =
                    listOf(context.getString(ResourceIds2.default_statement))
            }

            object ResetStatements : StatementSource() {
                override fun getStatements(context: Context): List<String> =
                    listOf(context.getString(ResourceIds2.default_statement))
            }

            object AltStatements : StatementSource() {
                override fun getStatements(context: Context): List<String> =
                    listOf(context.getString(ResourceIds2.error_statement))
            }

            object HelpStatements : StatementSource() {
                override fun getStatements(context: Context): List<String> =
                    listOf(context.getString(ResourceIds2.initial_statement))
            }
        }

        /**
         * currentIndex is advanced before use, so resetting it to -1 makes the next statement
         * index 0.
         */
        private var currentIndex = 0
        private var statements: StatementSource? = null
        /**
         * Separate from the view's handler; it only holds the pending automatic fade-out of the
         * bubble.
         */
        private val handler = Handler()

        /**
         * Returns the source for a level, or null for levels the subclass does not cover;
         * updateStatements then falls back to DefaultStatements.
         */
        abstract fun selectStatements(context: Context, level: Int, greetings: List<String>): StatementSource?

        fun showStatement(dialogTextView: TextView) {
            // Does nothing until a source is set. Each shown statement fades in and is faded out
            // 6000 ms later, and any earlier pending fade-out is removed first so a new statement
            // gets its full time. An empty or missing statement hides the bubble instead.
            if (statements == null) return

            val nextStatement = this.nextStatement()
            if (nextStatement.isNullOrEmpty()) {
                dialogTextView.visibility = View.INVISIBLE
            } else {
                dialogTextView.fadeIn()
                dialogTextView.text = nextStatement

                handler.removeCallbacksAndMessages(null)
                handler.postDelayed({
                    if (dialogTextView.visibility == View.VISIBLE) {
                        dialogTextView.fadeOut()
                    }
                }, 6000)
            }
        }

        /**
         * Advances and wraps the index: with three statements and currentIndex 2, the next index
         * is (2 + 1) % 3 = 0.
         */
        private fun nextStatement(): String? {
            val source = statements ?: return null
            val array = source.getStatements(context)
            if (array.isEmpty()) return null

            currentIndex = (currentIndex + 1) % array.size
            return array[currentIndex]
        }

        /**
         * setDefaultStatements, setAltStatements and setHelpStatements force a source and show its
         * first statement at once, whatever the current source is.
         */
        fun setDefaultStatements(dialogTextView: TextView) {
            currentIndex = -1
            statements = StatementSource.ResetStatements
            showStatement(dialogTextView)
        }

        fun setAltStatements(dialogTextView: TextView) {
            currentIndex = -1
            statements = StatementSource.AltStatements
            showStatement(dialogTextView)
        }

        fun setHelpStatements(dialogTextView: TextView) {
            currentIndex = -1
            statements = StatementSource.HelpStatements
            showStatement(dialogTextView)
        }

        /**
         * Clears only this controller's pending fade-out; the text already shown stays.
         */
        fun cancelPending() {
            handler.removeCallbacksAndMessages(null)
        }

        /**
         * A source equal to the current one keeps the rotation position and shows nothing new, so
         * repeated updates at one level do not repeat the first statement.
         */
        fun updateStatements(level: Int, greetings: List<String>, dialogTextView: TextView) {
            var newStatements = selectStatements(context, level, greetings)
            newStatements = newStatements ?: StatementSource.DefaultStatements

            if (newStatements != this.statements) {
                this.statements = newStatements
                currentIndex = -1
                showStatement(dialogTextView)
            }
        }

        /**
         * Tree levels 1 to 3 use bundled arrays and level 4 uses the supplied greetings; other
         * levels return null.
         */
        class TreeDialogController(context: Context) : StatementDialogController(context) {
            override fun selectStatements(context: Context, level: Int, greetings: List<String>): StatementSource? {
                return when (level) {
                    1 -> StatementSource.LevelStatements(ArrayResIds.tree_level_1_statements, 1)
                    2 -> StatementSource.LevelStatements(ArrayResIds.tree_level_2_statements, 2)
                    3 -> StatementSource.LevelStatements(ArrayResIds.tree_level_3_statements, 3)
                    4 -> StatementSource.MaxLevel(greetings)
                    else -> null
                }
            }
        }

        /**
         * Plant levels 1 and 2 use bundled arrays and level 3 uses the greetings; other levels
         * return null.
         */
        class PlantDialogController(context: Context) : StatementDialogController(context) {
            override fun selectStatements(context: Context, level: Int, greetings: List<String>): StatementSource? {
                return when (level) {
                    1 -> StatementSource.LevelStatements(ArrayResIds.plant_level_1_statements, 1)
                    2 -> StatementSource.LevelStatements(ArrayResIds.plant_level_2_statements, 2)
                    3 -> StatementSource.MaxLevel(greetings)
                    else -> null
                }
            }
        }
    }

    companion object
}
