/*
 * Holds one tree or plant's progress and display data and passes it between Android components
 * through a Parcel. Progress is the execution count: advance yields an incremented copy, isMaxed
 * compares the count with its cap, and getLevel spreads it across fixed per-level thresholds. The
 * tag string is scanned for a tree- or plant- segment to build treeTag, and treeType is derived
 * from that. Tree, Badge and Level each write their fields in a fixed order that their creators
 * read back in the same order, with nullable values preceded by a 0/1 flag.
 */
package app.tree

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.max

data class Tree(
    val id: String,
    val currentExecutionTimes: Int,
    val maxExecutionTimes: Int,
    val name: String,
    val tag: String,
    val waterable: Boolean? = null,
    val iconUrl: String?,
    val badge: Badge?,
    val greetings: List<String>,
    val degree: Int,
) : Parcelable {

    /**
     * Optional badge shown with the tree; every field may be null, and it is parcelled inline
     * inside the tree's own parcel.
     */
    data class Badge(
        val id: Int?,
        val description: String?,
        val name: String?,
        val iconUrl: String?,
        val shortDescription1: String?,
        val shortDescription2: String?,
    ) : Parcelable {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Badge> = BadgeCreator()
        }

        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            // A 0/1 flag precedes the id so a null id can be told apart from any real integer on
            // read.
            if (id == null) {
                dest.writeInt(0)
            } else {
                dest.writeInt(1)
                dest.writeInt(id)
            }
            dest.writeString(description)
            dest.writeString(name)
            dest.writeString(iconUrl)
            dest.writeString(shortDescription1)
            dest.writeString(shortDescription2)
        }

        class BadgeCreator : Parcelable.Creator<Badge> {
            /**
             * Reads must follow writeToParcel's order exactly: the flag is consumed first, and the
             * id is read only when the flag is non-zero.
             */
            override fun createFromParcel(parcel: Parcel) = Badge(
                id = (if (parcel.readInt() == 0) null else parcel.readInt()),
                description = parcel.readString(),
                name = parcel.readString(),
                iconUrl = parcel.readString(),
                shortDescription1 = parcel.readString(),
                shortDescription2 = parcel.readString()
            )

            override fun newArray(size: Int): Array<Badge?> = arrayOfNulls(size)
        }
    }

    /**
     * Computed once per instance from treeTag; a null treeTag, as when no segment has a tree- or
     * plant- prefix, gives Plant.
     */
    val treeType : TreeType by lazy {
        val tag = treeTag
        if (tag != null && tag.contains("tree-")) {
            TreeType.Tree
        } else {
            TreeType.Plant
        }
    }

    enum class TreeType {
        Tree, Plant
    }

    /**
     * Walks the thresholds, subtracting each one the remaining count covers; e.g. 5 executions:
     * 5-1=4, 4-3=1, then 1 is below 5, giving Level(3, 1, 5).
     */
    fun getLevel(): Level {
        val levels = LEVEL_THRESHOLDS
        var currentLevel = 0
        var remainingExecutions = currentExecutionTimes
        for (threshold in levels) {
            currentLevel++
            if (remainingExecutions - threshold.toInt() < 0) {
                return Level(currentLevel, max(0, remainingExecutions), threshold.toInt())
            }
            remainingExecutions -= threshold.toInt()
        }
        // Reached once every threshold is used up, e.g. 9 or more executions give Level(4, 0, 0).
        return Level(LEVEL_THRESHOLDS.size + 1, 0, 0)
    }

    /**
     * Picks the first comma-separated segment with a tree- or plant- prefix and wraps it as JSON
     * text, e.g. tag a,tree-oak gives {"tree": "tree-oak"}.
     */
    val treeTag: String?
        get() {
            val tagText = tag
                .split(",")
                .firstOrNull { //有前缀才返回对应的
                    it.startsWith("tree-") || it.startsWith("plant-")
                }
            if (tagText != null) {
                return String.format("{\"tree\": \"%s\"}", tagText)
            }
            return null
        }

    val isMaxed
        get() = currentExecutionTimes >= maxExecutionTimes

    /**
     * The count is not limited by maxExecutionTimes, so repeated calls can push it past the cap,
     * and isMaxed stays true from then on.
     */
    fun advance(): Tree = copy(currentExecutionTimes = currentExecutionTimes + 1)

    /**
     * Level number with progress inside it: currentExpr out of maxExpr executions toward the next
     * level.
     */
    data class Level(
        val level: Int,
        val currentExpr: Int,
        val maxExpr: Int,
    ) : Parcelable {
        override fun describeContents(): Int = 0
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(level)
            dest.writeInt(currentExpr)
            dest.writeInt(maxExpr)
        }

        class LevelCreator : Parcelable.Creator<Level> {
            override fun createFromParcel(parcel: Parcel) = Level(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
            )

            override fun newArray(size: Int): Array<Level?> = arrayOfNulls(size)
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Level> = LevelCreator()
        }
    }

    override fun describeContents(): Int = 0
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(currentExecutionTimes)
        dest.writeInt(maxExecutionTimes)
        dest.writeString(name)
        dest.writeString(tag)
        // A nullable Boolean takes a presence flag, then 1 or 0 for the value.
        waterable
            .let {
                if (it == null)
                    dest.writeInt(0)
                else {
                    dest.writeInt(1)
                    dest.writeInt(if (it) 1 else 0)
                }
            }
        dest.writeString(iconUrl)
        // The badge is written inline after its flag, so TreeCreator must hand the same parcel to
        // Badge.CREATOR at this position.
        badge
            .let {
                if (it == null)
                    dest.writeInt(0)
                else {
                    dest.writeInt(1)
                    it.writeToParcel(dest, flags)
                }
            }
        dest.writeStringList(greetings)
        dest.writeInt(degree)
    }

    class TreeCreator : Parcelable.Creator<Tree> {
        /**
         * The non-null assertions hold for parcels written by writeToParcel, which always writes
         * id, name, tag and greetings.
         */
        override fun createFromParcel(parcel: Parcel) = Tree(
            id = parcel.readString()!!,
            currentExecutionTimes = parcel.readInt(),
            maxExecutionTimes = parcel.readInt(),
            name = parcel.readString()!!,
            tag = parcel.readString()!!,
            waterable = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
            iconUrl = parcel.readString(),
            badge = if (parcel.readInt() == 0) null else Badge.CREATOR.createFromParcel(parcel),
            greetings = parcel.createStringArrayList()!!,
            degree = parcel.readInt()
        )

        override fun newArray(size: Int): Array<Tree?> = arrayOfNulls(size)


    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Tree> = TreeCreator()

        // Each level of the tree will consume this many execution results
        private val LEVEL_THRESHOLDS = arrayOf(1, 3, 5)
    }
}
