package fentadex

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import podcast.R.id as IdResources
import podcast.R.dimen as DimenResources
import podcast.R.drawable as ImageResources
import podcast.R.layout as LayoutResources

/**
 * A view containing a trash icon whose image and size reflect whether a dragged item overlaps it.
 */
internal class TrashDropView : FrameLayout {
    /**
     * The listener triggered once a target that overlaps with the trash icon has been dropped.
     */
    var onDropTrashListener: (() -> Unit)? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val container: ViewGroup
    private val trashIcon: ImageView
    private val visibleRect = Rect()

    init {
        // Inflating with this view as root attaches the layout's children here, so the
        // findViewById calls below can find them.
        View.inflate(context, LayoutResources.trashDropView, this)
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        container = findViewById(IdResources.container)
        trashIcon = findViewById(IdResources.trashIcon)
    }

    /**
     * @return `true` if the trash icon's global visible rect intersects [rect].
     */
    fun isOverlapping(rect: Rect): Boolean {
        trashIcon.getGlobalVisibleRect(visibleRect)
        // When it returns true, Rect.intersect shrinks visibleRect to the overlap. The next call
        // refills it from the icon first, so nothing carries over between calls.
        return visibleRect.intersect(rect)
    }

    /**
     * Triggers [onDropTrashListener] and returns `true` if [rect] overlaps with the icon
     * (according to [Rect.intersect]).
     */
    fun notifyDrop(rect: Rect): Boolean {
        // Returns true on overlap even when no listener is set.
        return if (isOverlapping(rect)) {
            onDropTrashListener?.invoke()
            true
        } else {
            false
        }
    }

    /**
     * Returns the overlap result, so the caller can follow the drag state with the same check that
     * sets the icon.
     */
    fun updateIcon(rect: Rect): Boolean {
        val overlapping = isOverlapping(rect)

        if (overlapping) {
            showExpandedIcon()
        } else {
            showCollapsedIcon()
        }

        return overlapping
    }

    fun showExpandedIcon() {
        trashIcon.setImageResource(ImageResources.expandedTrash)
        // Sets the size on the icon's existing layout params instead of assigning a new params
        // object.
        trashIcon.layoutParams.apply {
            val size = resources.getDimensionPixelSize(DimenResources.expandedSize)
            height = size
            width = size
        }
    }

    fun showCollapsedIcon() {
        trashIcon.setImageResource(ImageResources.collapsedTrash)
        trashIcon.layoutParams.apply {
            val size = resources.getDimensionPixelSize(DimenResources.collapsedSize)
            height = size
            width = size
        }
    }
}
