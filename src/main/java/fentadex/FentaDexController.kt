package fentadex

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import app.media.id.MediaIds
import app.media.id.parseUri
import playback.MediaPlaybackController
import playback.PlaybackDefaults
import playerutils.formatDuration
import playerutils.formatProgress
import playerutils.isTap
import playerutils.scaleDown
import playerutils.scaleUp
import app.pageconfig.PctSdk
import podcast.tracking.MiniPlayer
import app.uistate.EpisodeUiState
import app.common.getInsets
import app.common.getWindowSize
import app.common.getWindowWidth
import viewutils.runOnLayout
import podcast.R.drawable as ImageResources
import podcast.R.dimen as DimenResources
import podcast.R.integer as IntegerResources

import java.lang.ref.WeakReference

import kotlin.math.roundToInt

/**
 * Shows a floating mini player on top of the attached Activity. [attach] must be called for every
 * Activity that hosts the player and [onActivityDestroyed] when that Activity is destroyed.
 * [saveState] hides the player and remembers whether it was playing, [restoreState] shows it again.
 */
@SuppressLint("ClickableViewAccessibility", "StaticFieldLeak")
object FentaDexController {

    // region components that are live for the lifecycle of the Activity

    // outer container
    private var playerView: VisibleRectLayout? = null

    /**
     * Vertical limits for setPosition: the top inset, and window height minus the bottom inset.
     * Both are -1 until the first layout pass.
     */
    private var minY = -1
    private var maxY = -1
    /**
     * The default (x, y) position from computeBounds, not a range. It stays null until the first
     * layout pass.
     */
    private var offsetRange: Pair<Int, Int>? = null

    // shown when dragging
    private var trashView: TrashDropView? = null
    /**
     * -1 marks an unset position; updatePlayerPosition then uses offsetRange.
     */
    private var lastX: Float = -1f
    private var lastY: Float = -1f
    private var overlayView: View? = null

    private lateinit var podcastServiceConnection: MediaPlaybackController
    private var expandableView: ExpandablePlayerView? = null

    // shrinks the expanded player after a delay
    private var autoShrinkJob: Job? = null

    // remember this para across activity re-created
    private var lastExpandState: ExpandablePlayerView.ExpandMethod? = null

    // state to restore in restoreState()
    private var pendingState: PlayerState? = null
    private var playerState = PlayerState.HIDE_AND_NOT_PLAYING

    private var activityRef: WeakReference<Activity>? = null
    private var activityName: String? = null

    // to track duration and progress
    private var positionUpdateJob: Job? = null

    /**
     * Attaches the floating player UI to [activity]. Call it for every created Activity, and
     * [onActivityDestroyed] when that Activity is destroyed.
     *
     * @param activity the android.app.Activity to attach the floating player view to
     *
     * @see [android.app.Activity.onCreate]
     */
    fun attach(activity: Activity) {
        val appContext = activity.applicationContext
        // The service connection and its observers are set up only once. Later calls only attach
        // new views.
        initServiceConnection(appContext)
        activityRef = WeakReference(activity)
        attachToActivity(activity)
    }

    /**
     * Unhook all UI controllers from the given [activity] if it is the attached one, in order to
     * free any resources from the Activity instance.
     *
     * @param activity the android.app.Activity that is being destroyed
     */
    @JvmStatic
    fun onActivityDestroyed(activity: Activity) {
        // Only the currently attached Activity detaches. An older instance destroyed after a newer
        // one attached leaves the new views in place.
        if (activityRef?.get() == activity) {
            detachFromActivity(activity)
            activityRef = null // remove the reference to Activity
        }
    }

    fun isShowing(): Boolean =
        playerState == PlayerState.SHOW_AND_PLAYING || playerState == PlayerState.SHOW_AND_NOT_PLAYING

    /**
     * Expands the player towards the side it is not docked at, if it is not expanded yet.
     */
    fun shrinkPlayer() {
        // Does nothing before attach. A pending auto-shrink is cancelled first so it cannot undo
        // this expansion.
        val playerView = playerView ?: return
        val playerVu = expandableView ?: return
        if (!playerVu.hasExpandMethod) {
            cancelAutoShrink()
            playerVu.expand(playerView.getExpandMethod())
        }
    }

    /**
     * Saves whether or not the player is playing and hides the player.
     *
     * Note we usually do not reset the [VisibleRectLayout] position as this should be
     * persistent between the Activity flows.
     */
    fun saveState() {
        // move the player to the nearest edge
        playerView?.also {
            // Snaps the stored position to the nearer edge so the player reappears docked there.
            moveToEdge(it, lastX, lastY)
        }
        // The pending state is read before hiding, because hiding pauses active playback and a
        // later read could see it as not playing.
        pendingState = if (isActivePlayback())
            PlayerState.SHOW_AND_PLAYING
        else
            PlayerState.SHOW_AND_NOT_PLAYING
        setPlayerState(PlayerState.HIDE_AND_NOT_PLAYING)
    }

    /**
     * Shows the player again in the state remembered by [saveState].
     */
    fun restoreState() {
        // With an Activity attached, a non-null activityName makes setPlayerUiAndMediaByState
        // treat this show as known, so a restore neither logs a screen view nor expands the
        // player.
        activityName = activityRef?.get()?.javaClass?.simpleName
        // With nothing saved, the player is shown and playback starts. If the state equals the
        // current one, setPlayerState does nothing.
        setPlayerState(pendingState ?: PlayerState.SHOW_AND_PLAYING)
        pendingState = null
    }

    // endregion

    // region internal Fentadex() state
    private val dragTouchListener = object : View.OnTouchListener {

        private var downX = 0f
        private var downY = 0f
        private var downTime: Long = 0L

        private var isDragInProgress = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // early return to prevent null pointers everywhere
            if (event == null) return false
            val playerView = playerView ?: return false
            val playerVu = expandableView ?: return false
            val trashView = trashView ?: return false
            val overlayView = overlayView ?: return false

            // ignore events of a gesture that did not start with ACTION_DOWN
            if (event.action != MotionEvent.ACTION_DOWN && !isDragInProgress) return false

            // do not support dragging when animation is in progress; expand/shrink is in
            // progress cannot be dragged
            if (playerVu.isAnimating) return false

            // Returning true for ACTION_DOWN keeps the rest of the gesture coming here.
            // isDragInProgress then lets MOVE, UP and CANCEL through.
            return when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    isDragInProgress = true
                    downTime = System.currentTimeMillis()
                    downX = event.x
                    downY = event.y
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    if (!playerVu.hasExpandMethod) {
                        // Centers the player under the finger in raw screen coordinates. An
                        // expanded player is not dragged.
                        setPosition(
                            playerView,
                            event.rawX - playerView.width / 2,
                            event.rawY - playerView.height / 2
                        )
                        overlayView.visibility = View.VISIBLE
                        trashView.visibility = View.VISIBLE
                        // updateIcon reports whether the player's visible rect is over the trash;
                        // the player is scaled down while it is.
                        if (trashView.updateIcon(playerView.visibleRect)) {
                            playerVu.scaleDown()
                        } else {
                            playerVu.scaleUp()
                        }
                    }
                    return false
                }

                // you can also cancel a MotionEvent.ACTION_UP
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    isDragInProgress = false
                    val isExpanded = playerVu.hasExpandMethod
                    // A tap expands the player or passes the touch on. A drag ends in a trash drop
                    // or a snap to the nearest edge.
                    if (isTap(event.x, event.y, downX, downY, downTime)) {
                        if (isExpanded) {
                            playerVu.onTouch(
                                event.rawX.toInt(),
                                event.rawY.toInt(),
                                playerView.getExpandMethod()
                            )
                        } else {
                            playerVu.onExpandClick(playerView.getExpandMethod())
                        }
                    } else {
                        if (!isExpanded) {
                            if (trashView.notifyDrop(playerView.visibleRect)) {
                                // nothing to do, the play icon goes to the
                                // FentaDexController.onDropTrash listener
                            } else {
                                moveToEdge(
                                    playerView,
                                    event.rawX - playerView.width / 2,
                                    event.rawY - playerView.height / 2
                                )
                            }
                        } else {
                            // do nothing
                        }
                    }
                    // Runs at every gesture end, tap or drag, so scale, trash icon and overlay
                    // never stay in drag mode.
                    playerVu.scaleUp()
                    trashView.showCollapsedIcon()
                    overlayView.visibility = View.GONE
                    trashView.visibility = View.GONE
                    true
                }
                else -> false
            }
        }
    }

    // endregion

    // region state modification

    private val controller = MiniPlayer()

    /**
     * Describe the possible states of the player for `FentaDexController.setPlayerUiAndMediaByState`.
     */
    private enum class PlayerState {
        HIDE_AND_NOT_PLAYING,
        SHOW_AND_PLAYING,
        SHOW_AND_NOT_PLAYING
    }

    // endregion

    // handle expand and shrink animation
    private val expandAnimationListener = object : ExpandablePlayerView.ExpandAnimationListener {

        private fun animateTo(
            view: VisibleRectLayout, from: Float, to: Float, duration: Long = 400L,
        ) {
            ValueAnimator.ofFloat(from, to)
                .apply {
                    addUpdateListener { onAnimationUpdate(view, it) }
                }
                .setDuration(duration).start()
        }

        private fun onAnimationUpdate(
            playerView: VisibleRectLayout, valueAnimator: ValueAnimator,
        ) {
            val currentValue = valueAnimator.animatedValue as Float
            // Every frame goes through setPosition, so lastX follows the animated X and Y stays
            // where it was.
            setPosition(playerView, currentValue, lastY)
        }

        override fun onExpandRightToLeftStart(view: ExpandablePlayerView, duration: Long) {
            cancelAutoShrink()
            val playerView = playerView ?: return
            val margin = view.horizontalMarginForExpand.toFloat()
            // Slides X from twice the expand margin down to the margin.
            animateTo(playerView, margin * 2, margin, duration)
        }

        override fun onExpandRightToLeftEnd(view: ExpandablePlayerView) {
            scheduleAutoShrink(view)
        }

        override fun onShrinkLeftStart(view: ExpandablePlayerView) {
            cancelAutoShrink()
            val playerView = playerView ?: return
            animateTo(playerView, view.horizontalMarginForExpand.toFloat(), 0f)
        }

        override fun onShrinkLeftEnd(view: ExpandablePlayerView) {
        }

        override fun onExpandLeftToRightStart(view: ExpandablePlayerView, duration: Long) {
            cancelAutoShrink()
            val playerView = playerView ?: return
            val margin = view.horizontalMarginForExpand.toFloat()
            // Starts from the current X, so a player not exactly at the edge still ends at the
            // margin.
            animateTo(playerView, lastX, margin, duration)
        }

        override fun onExpandLeftToRightEnd(view: ExpandablePlayerView) {
            scheduleAutoShrink(view)
        }

        override fun onShrinkRightStart(view: ExpandablePlayerView) {
            cancelAutoShrink()
            val playerView = playerView ?: return
            val margin = view.horizontalMarginForExpand.toFloat()
            // Moves from the margin to twice the margin. The end callback then pins the collapsed
            // player to the right edge.
            animateTo(playerView, margin, margin * 2)
        }

        override fun onShrinkRightEnd(view: ExpandablePlayerView) {
            val playerView = playerView
            if (playerView != null) {
                val windowWidth = getWindowWidth(view.context)
                val collapsedWidth = ExpandablePlayerView.collapsedWidth(view.context)
                // X becomes window width minus collapsed width, e.g. 1080 − 150 = 930, whatever X
                // the animation reached.
                setPosition(playerView, (windowWidth - collapsedWidth).toFloat(), lastY)
            }
        }
    }

    // region private functions that update state

    private fun setPlayerState(newState: PlayerState) {
        // Equal states are ignored, so repeated playback updates neither restart playback nor
        // reposition the player.
        if (newState == playerState) {
            return
        }

        playerState = newState

        setPlayerUiAndMediaByState()
    }

    /**
     * Adds the overlay, trash and floating player views to the given activity.
     *
     * @param activity the activity user is watching at
     */
    private fun attachToActivity(activity: Activity) {
        // Views are added as overlay, trash, then player, so the player draws above the other two.
        val decorView: ViewGroup = activity.window.decorView as ViewGroup

        // overlay view
        overlayView = View(activity).apply {
            background = ResourcesCompat.getDrawable(
                resources,
                ImageResources.overlayBackground,
                null
            )
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(DimenResources.overlayHeight)
            ).apply {
                gravity = Gravity.BOTTOM
            }
            visibility = View.GONE
            decorView.addView(this, layoutParams)
        }

        // trash can view
        val trash = TrashDropView(activity).apply {
            onDropTrashListener = {
                onDropTrash()
            }
            visibility = View.GONE
            decorView.addView(this, layoutParams)
        }
        trashView = trash

        // player view
        val playerVu = ExpandablePlayerView(activity).apply {
            onControlClicked = {
                onPlayerControlClicked()
            }
            onExpandStateChanged = { method ->
                onPlayerExpandStateChanged(method)
            }
            onPlayerInfoClicked = {
                this@FentaDexController.onPlayerInfoClicked()
            }
            onFastForwardClicked = {
                this@FentaDexController.onFastForwardClicked()
            }
            expandAnimationListener = this@FentaDexController.expandAnimationListener

            // The new view starts from the current metadata and playback state. The observers only
            // update it on later changes.
            updateMedia(this, podcastServiceConnection.mediaMetadata.value)
            updateForPlaybackState(this, podcastServiceConnection.playbackState.value)
        }
        expandableView = playerVu

        playerView = VisibleRectLayout(activity).apply {
            addView(playerVu, playerVu.layoutParams)

            setOnTouchListener(dragTouchListener)
            decorView.addView(this, layoutParams)
        }

        // during attach, update the minY and maxY values
        decorView.runOnLayout {
            // Bounds are computed in the layout callback. The direct call to
            // setPlayerUiAndMediaByState positions the player even though the state did not
            // change.
            val (windowWidth, windowHeight) = getWindowSize(activity)
            val (insetTop, insetBottom) = getInsets(activity)

            this@FentaDexController.minY = insetTop
            this@FentaDexController.maxY = windowHeight - insetBottom
            // The trash sits its own margin above the bottom inset.
            setTrashMargin(trash, insetBottom)
            offsetRange = computeBounds(playerVu, windowWidth, windowHeight)
            setPlayerUiAndMediaByState()
        }

        lastExpandState?.also {
            // Restores the previous Activity's expansion without animation.
            playerVu.expand(it, 0L)
        }
    }


    private fun scheduleAutoShrink(view: ExpandablePlayerView) {
        cancelAutoShrink()
        // Without a LifecycleOwner there is no scope and the expanded player does not shrink by
        // itself. The job ends with the Activity's lifecycle.
        val scope = getLifecycleOwner() ?: return
        val durationMillis =
            view.context.resources.getInteger(IntegerResources.autoShrinkDelay).toLong()
        autoShrinkJob = scope.launch {
            delay(durationMillis)
            // The player may have shrunk meanwhile, and toggling then would expand it again.
            if (view.hasExpandMethod) {
                view.toggleExpand()
            }
        }
    }

    private fun cancelAutoShrink() {
        autoShrinkJob?.cancel()
        autoShrinkJob = null
    }

    /**
     * Clearing X alone satisfies isPositionUnset, so the next show uses both default coordinates
     * from offsetRange.
     */
    private fun resetLastX() {
        lastX = -1f
    }

    private fun computeBounds(view: ExpandablePlayerView, windowWidth: Int, windowHeight: Int)
            : Pair<Int, Int> {
        // Returns the default (x, y). x is 0, the left edge. y is window height minus collapsed
        // width minus 30% of the height: height 2000 and collapsed width 150 give 2000 − 150 − 600
        // = 1250.
        val collapsedWidth = ExpandablePlayerView.collapsedWidth(view.context)

        // move to top 30%
        return Pair(0, windowHeight - collapsedWidth - (windowHeight * 0.3f).roundToInt())
    }

    private fun detachFromActivity(activity: Activity) {
        // remove listeners from the UI before ripping them from the view hierarchy
        // to ensure no callbacks are dispatched
        expandableView?.also {
            it.onControlClicked = null
            it.onExpandStateChanged = null
            it.onPlayerInfoClicked = null
            it.expandAnimationListener = null
            it.onFastForwardClicked = null
            expandableView = null // make GC happy
        }

        val decorView: ViewGroup =
            activity.window.decorView as ViewGroup

        playerView?.also {
            it.setOnTouchListener(null)
            decorView.removeView(it)
            playerView = null // make GC happy
        }

        trashView?.also {
            decorView.removeView(it)
            it.onDropTrashListener = null // remove listeners
            trashView = null // make GC happy
        }

        overlayView?.also {
            decorView.removeView(it)
            overlayView = null
        }
    }

    // endregion

    // region appcompat lifecycle APIs

    /**
     * Get the coroutine scope of the lifecycle of the attached Activity, or null if there is no
     * attached Activity or it is not a `LifecycleOwner`.
     */
    private fun getLifecycleOwner(): CoroutineScope? {
        return (activityRef?.get() as? LifecycleOwner)?.lifecycle?.coroutineScope
    }

    // endregion

    // region mediaController APIs

    private fun getDuration(): Long {
        // 0 when there is no metadata or no duration.
        return podcastServiceConnection.mediaMetadata.value?.getLong(
            MediaMetadataCompat.METADATA_KEY_DURATION
        ) ?: 0
    }

    private fun getPlaybackPosition(): Long {
        // While playing, the last reported position is extrapolated with elapsed time and speed:
        // position 10000 ms, last update 2000 ms ago, speed 1.5 gives 10000 + 2000 × 1.5 = 13000
        // ms. Other states use the stored position, and no state gives 0.
        val extrapolatePlaybackPosition: Long =
            podcastServiceConnection.playbackState.value?.let {
                if (it.state == PlaybackStateCompat.STATE_PLAYING) {
                    val timeDelta: Long =
                        SystemClock.elapsedRealtime() - it.lastPositionUpdateTime
                    val pos: Long =
                        (it.position + timeDelta * it.playbackSpeed).toLong()
                    pos
                } else {
                    it.position
                }
            } ?: 0L
        return extrapolatePlaybackPosition
    }

    /**
     * Gets the shared [MediaPlaybackController] and observes its metadata and playback state.
     */
    private fun initServiceConnection(context: Context) {
        // return if it has been initialized
        if (this::podcastServiceConnection.isInitialized) return
        podcastServiceConnection = MediaPlaybackController.getInstance(context)

        // set the up the event handlers for the metadata and playback state change
        podcastServiceConnection.mediaMetadata.observeForever { metadata ->
            expandableView?.let { updateMedia(it, metadata) }
        }

        podcastServiceConnection.playbackState.observeForever { state ->
            expandableView?.let { updateForPlaybackState(it, state) }

            when {
                // Buffering or playing always shows the player, even after it was hidden or
                // dropped on the trash. Any other state only turns a shown, playing player into
                // shown and paused, so a hidden player stays hidden.
                state!!.state == PlaybackStateCompat.STATE_BUFFERING ||
                        state.state == PlaybackStateCompat.STATE_PLAYING ->
                    setPlayerState(PlayerState.SHOW_AND_PLAYING)

                playerState == PlayerState.SHOW_AND_PLAYING -> {
                    setPlayerState(PlayerState.SHOW_AND_NOT_PLAYING)

                    val position = if (state.state == PlaybackStateCompat.STATE_PLAYING) {
                        val timeDelta = SystemClock.elapsedRealtime() - state.lastPositionUpdateTime
                        (state.position + timeDelta * state.playbackSpeed).toLong()
                    } else {
                        state.position
                    }

                    // A finished episode shows its total duration instead of the progress text.
                    if (isPlaybackFinished(position)) {
                        // show duration as description
                        expandableView?.setDescription(context.formatDuration(getDuration()))
                    }
                }
            }
        }
    }

    // region Playback API

    /**
     * Whether the current episode is neither playing, buffering nor paused and [position] has
     * reached its duration.
     */
    private fun isPlaybackFinished(position: Long = getPlaybackPosition()): Boolean {
        // Only states other than paused, playing and buffering, with real metadata, can count as
        // finished. A missing duration reads as 0, so any position then counts as finished.
        if (!isInActiveState() &&
            !isActivePlayback() &&
            podcastServiceConnection.mediaMetadata.value != null &&
            podcastServiceConnection.mediaMetadata.value != PlaybackDefaults.defaultMetadata
        ) {
            return position >= (podcastServiceConnection.mediaMetadata.value?.getLong(
                MediaMetadataCompat.METADATA_KEY_DURATION
            ) ?: 0L)
        } else {
            return false
        }
    }

    /**
     * Buffering counts as active: startPlayback leaves it alone and pausePlaybackIfActive toggles
     * it.
     */
    private fun isActivePlayback(): Boolean {
        return when (podcastServiceConnection.playbackState.value?.state) {
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_BUFFERING -> true
            else -> false
        }
    }

    private fun isPaused(): Boolean {
        return when (podcastServiceConnection.playbackState.value?.state) {
            // True only while buffering.
            PlaybackStateCompat.STATE_BUFFERING -> true
            else -> false
        }
    }

    private fun isInActiveState(): Boolean {
        return when (podcastServiceConnection.playbackState.value?.state) {
            PlaybackStateCompat.STATE_PAUSED,
            PlaybackStateCompat.STATE_PLAYING,
            PlaybackStateCompat.STATE_BUFFERING -> true
            else -> false
        }
    }

    private fun startPlayback() {
        // togglePlayPause flips the state, so it is called only when that moves playback the
        // wanted way.
        if (!isActivePlayback()) {
            podcastServiceConnection.togglePlayPause()
        }
    }

    private fun pausePlaybackIfActive() {
        if (isActivePlayback()) {
            podcastServiceConnection.togglePlayPause()
        }
    }

    // endregion

    // endregion

    // region convenience methods for setting position and state

    // region convenience methods for updating the view

    /**
     * Returns the [ExpandablePlayerView.ExpandMethod] to expand with, based on the position of the player.
     */
    private fun VisibleRectLayout.getExpandMethod(): ExpandablePlayerView.ExpandMethod {
        val windowWidth = getWindowWidth(this.context)
        // A player left of the window's middle expands towards the right, otherwise towards the
        // left.
        return if (this.translationX < windowWidth / 2) {
            ExpandablePlayerView.ExpandMethod.LEFT_TO_RIGHT
        } else {
            ExpandablePlayerView.ExpandMethod.RIGHT_TO_LEFT
        }
    }

    private fun moveToEdge(playerView: VisibleRectLayout, posX: Float, posY: Float) {
        val width = playerView.width
        // Before layout the width is 0, so no edge can be chosen and the position stays unchanged.
        if (width == 0) {
            // preconditions not met
            Log.d("FentaDex", "ignore moveToEdge(): not laid out yet")
            return
        }
        val windowWidth = getWindowWidth(playerView.context)

        // Snaps to the side holding the player's center. With window 1080 and width 200, posX 400
        // puts the center at 500, left of 540, so X becomes 0. posX 450 puts it at 550, so X
        // becomes 880.
        if (posX + width / 2 >= windowWidth / 2f) {
            // move to right
            setPosition(playerView, (windowWidth - width).toFloat(), posY)
        } else {
            // move to left
            setPosition(playerView, 0f, posY)
        }
    }

    // endregion

    private fun isPositionUnset() = lastX < 0f || lastY < 0f

    // endregion

    // region convenience method for refreshing the actual view data based on state||UI callbacks //

    private fun onPlayerControlClicked() {
        Log.d("FentaDex", "onPlayerControlClicked")

        val playerVu = expandableView ?: return
        var actualPlay = false
        if (!playerVu.isShowingPlay()) {
            actualPlay = true
        }

        val mediaMetadata = podcastServiceConnection.mediaMetadata.value ?: return

        val playbackState = podcastServiceConnection.playbackState.value
        val displayTitle = mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)
        if (playbackState != null && displayTitle != null) {
            // The playing flag is read before any toggle, so it records the state at the moment of
            // the click.
            controller.logPlayerClick(
                displayTitle,
                true,
                playbackState.state == PlaybackStateCompat.STATE_BUFFERING || playbackState.state == PlaybackStateCompat.STATE_PLAYING
            )
        }

        // a finished episode starts again from the beginning
        if (isInActiveState()) {
            // Paused, playing or buffering just toggles. Otherwise the episode is rewound to 0 and
            // started only when the play icon is not shown and the episode is finished.
            podcastServiceConnection.togglePlayPause()
        } else if (actualPlay) {
            if (isPlaybackFinished()) {
                podcastServiceConnection.seekTo(0L)
                podcastServiceConnection.togglePlayPause()
            }
        }
    }

    private fun onFastForwardClicked() {
        Log.d("FentaDex", "onFastForwardClicked()")

        // Fast forward needs media, but the click is logged either way.
        if (podcastServiceConnection.mediaMetadata.value != null) {
            podcastServiceConnection.fastForward()
        }
        controller.fastForward()
    }

    private fun onDropTrash() {
        Log.d("FentaDex", "onDropTrash")

        cancelAutoShrink()

        // forget the last position so that the default one is used next time
        resetLastX()

        // reset the playerState to hidden
        setPlayerState(PlayerState.HIDE_AND_NOT_PLAYING)
    }

    private fun onPlayerExpandStateChanged(state: ExpandablePlayerView.ExpandMethod?) {
        Log.d("FentaDex", "onPlayerExpandStateChanged: " + (state ?: "shrink"))
        // remember across recreated Activity
        lastExpandState = state
    }

    private fun onPlayerInfoClicked() {
        Log.d("FentaDex", "onPlayerInfoClicked")

        val activity = activityRef?.get() ?: return
        val mediaMetadata = podcastServiceConnection.mediaMetadata.value ?: return

        val episodeUiState = PctSdk.liveData?.value
        // The media ID splits into the podcast ID at index 0 and the episode ID at index 1. If
        // both match the current page, nothing is opened.
        if (episodeUiState is EpisodeUiState &&
            episodeUiState.podcastId == MediaIds.splitMediaId(
                mediaMetadata.getString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                )!!
            )[0] &&
            episodeUiState.episodeId == MediaIds.splitMediaId(
                mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)!!
            )[1]
        ) {
            Log.d("FentaDex", "Do not open the same audio page, skip")
            return
        } else {
            controller.logEpisodeClick(
                mediaMetadata.getString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE
                )
            )

            PctSdk.playEpisode(
                activity,
                MediaIds.splitMediaId(
                    mediaMetadata.getString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                    )!!
                )[0],
                MediaIds.splitMediaId(
                    mediaMetadata.getString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID
                    )!!
                )[1]
            )
        }
    }

    private fun updateForPlaybackState(playerVu: ExpandablePlayerView, state: PlaybackStateCompat?) {

        when (state?.state) {
            PlaybackStateCompat.STATE_BUFFERING -> {
                playerVu.showLoader()
            }
            PlaybackStateCompat.STATE_PLAYING -> {
                startPositionUpdates(playerVu)
                playerVu.showPauseIcon()
            }
            else -> {
                stopPositionUpdates()
                playerVu.showPlayIcon()
            }
        }
    }

    // falls back to the default position when no position has been set yet
    private fun updatePlayerPosition() {
        val playerView = playerView ?: return
        val offsetRange = offsetRange

        // Defaults apply only once offsetRange exists. Before the first layout the stored values
        // are used as they are.
        if (isPositionUnset() && offsetRange != null) {
            lastX = offsetRange.first.toFloat()
            lastY = offsetRange.second.toFloat()
        }

        setPosition(playerView, lastX, lastY)
    }

    /**
     * Call this to update the `FentaDex` UI using [playerState].
     */
    private fun setPlayerUiAndMediaByState() {
        Log.d("FentaDex", "setPlayerUiAndMediaByState: $playerState")
        when (playerState) {
            PlayerState.SHOW_AND_PLAYING -> {

                startPlayback() // do not call togglePlay() otherwise it could be pause
                // log a screen view once for each activity the player is shown in
                val isNewActivity = if (activityName == null) {
                    activityName = activityRef?.get()?.javaClass?.name
                    controller.logScreenView()
                    true
                } else {
                    false
                }

                playerView?.visibility = View.VISIBLE
                updatePlayerPosition()
                // Runs after updatePlayerPosition because getExpandMethod picks the side from the
                // player's translationX.
                if (isNewActivity) {
                    shrinkPlayer()
                }
            }
            PlayerState.SHOW_AND_NOT_PLAYING -> {
                pausePlaybackIfActive()
                playerView?.visibility = View.VISIBLE
                updatePlayerPosition()
            }
            PlayerState.HIDE_AND_NOT_PLAYING -> {
                // Hiding clears activityName so the next show logs a screen view and expands once.
                pausePlaybackIfActive()
                playerView?.visibility = View.GONE
                activityName = null
            }
        }
    }

    /**
     * Called by [podcastServiceConnection] to update the controller UI.
     * [@param metadata] the new media data.
     */
    private fun updateMedia(playerVu: ExpandablePlayerView, metadata: MediaMetadataCompat?) {

        // Missing or default metadata hides the player unless playback is buffering, the only
        // state isPaused accepts.
        if (metadata == null || metadata == PlaybackDefaults.defaultMetadata) {
            if (!isPaused()) {
                setPlayerState(PlayerState.HIDE_AND_NOT_PLAYING)
            }
            return
        }

        val title = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE)?.trim() ?: ""
        playerVu.setTitle(title)

        if (isActivePlayback()) {
            startPositionUpdates(playerVu)
        } else {
            stopPositionUpdates()
            playerVu.setDescription(
                playerVu.context.formatDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION))
            )
        }

        playerVu.loadArtwork(
            metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI).parseUri(),
            PctSdk.config.imageLoader
        )
    }

    private fun startPositionUpdates(playerVu: ExpandablePlayerView) {
        // stop any previous updates
        positionUpdateJob?.cancel()

        // Refreshes the progress text every 500 ms in the Activity's lifecycle scope, so it stops
        // with that Activity and never starts without a LifecycleOwner. Cancelling the previous
        // job keeps a single loop.
        positionUpdateJob = getLifecycleOwner()?.launch {
            while (isActive) {
                val duration = getDuration()
                val position = getPlaybackPosition()
                playerVu.setDescription(playerVu.context.formatProgress(duration, position))
                delay(500)
            }
        }
    }

    private fun stopPositionUpdates() {
        positionUpdateJob?.cancel()
    }

    private fun setTrashMargin(trashView: TrashDropView, bottom: Int) {
        val margin = trashView.context.resources.getDimensionPixelSize(DimenResources.trashBottomMargin)
        (trashView.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = bottom + margin
    }

    private fun setPosition(view: VisibleRectLayout, posX: Float, posY: Float) {

        lastX = posX
        view.translationX = posX

        // The clamp keeps the player between the top inset and the bottom inset minus its own
        // height. coerceIn throws if that range is empty, so minY and maxY must be set by the
        // first layout pass before a laid-out view is positioned. X is stored as given, without
        // clamping.
        lastY = posY.coerceIn(
            minY.toFloat(),
            maxY.toFloat() - view.height
        )
        view.translationY = lastY
    }

    // endregion
}
