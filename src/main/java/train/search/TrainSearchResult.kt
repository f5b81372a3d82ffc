/*
 * Holds one train row of a search result and derives display values from it. It can build Date
 * objects, times shifted by delayMinutes, a name chosen by language, and express or local checks
 * from the train type. Nested enums turn raw line, suspension and type codes into values. Each
 * fromCode returns null for an unknown or null code, so callers decide the fallback.
 */
package train.search

import app.resources2.ResourceIds2
import java.util.Date

/**
 * 火车搜索结果数据类
 */
data class TrainSearchResult(
    val number: String,
    val id: String,
    val nameZH: String,
    val nameEN: String,
    val line: TrainLine?,
    val fare: Int?,
    val departureTimeMillis: Long,
    val arrivalTimeMillis: Long,
    val durationHours: Long,
    val durationMinutes: Long,
    val stationCount: Int,
    val type: TrainType,
    val color: Int?,
    val daily: Boolean,
    val extraTrain: Boolean,
    val overNight: Boolean,
    val wheelChair: Boolean,
    val parentChild: Boolean,
    val breastFeed: Boolean,
    val bike: Boolean,
    val delayMinutes: Int,
    val suspended: SuspendedState
) {
    /**
     * Exactly six types count as express. LocalTrain, FastLocalTrain and OrdinaryTrain return
     * false.
     */
    fun isExpress(): Boolean = type == TrainType.Taroko || type == TrainType.Puyuma ||
            type == TrainType.TzeChiang || type == TrainType.ChuKuang ||
            type == TrainType.FuHsing || type == TrainType.TzeChiang3000

    /**
     * A new Date is made on every call, so changing the returned object leaves this record
     * untouched.
     */
    fun getDepartureDate(): Date = Date().apply { time = departureTimeMillis }

    fun getArrivalDate(): Date = Date().apply { time = arrivalTimeMillis }

    /**
     * The result is false when there is any delay or the state is Suspended or PartialSuspended.
     * For example, delayMinutes 5 with state Normal still gives false.
     */
    fun isNormalService(): Boolean = delayMinutes == 0 && suspended == SuspendedState.Normal

    /**
     * 获取延迟后的出发时间（毫秒）
     */
    val delayedDepartureMillis: Long get() = departureTimeMillis + delayMinutes * 60 * 1000

    /**
     * 获取延迟后的到达时间（毫秒）
     */
    val delayedArrivalMillis: Long get() = arrivalTimeMillis + delayMinutes * 60 * 1000

    /**
     * 获取本地化名称
     */
    fun getLocalizedName(isZh: Boolean): String = if (isZh) nameZH else nameEN

    /**
     * 是否轮椅可到达
     */
    fun isWheelChair(): Boolean = wheelChair

    /**
     * 是否为区间车
     */
    fun isLocalTrain(): Boolean = type == TrainType.LocalTrain || type == TrainType.FastLocalTrain

    enum class TrainLine(val code: Int, val nameRes: Int, val shortNameRes: Int) {
        Mountain(1, ResourceIds2.train_line_mountain, ResourceIds2.train_line_mountain_short),
        Coastal(2, ResourceIds2.train_line_coastal, ResourceIds2.train_line_coastal_short),
        ChengZhui(3, ResourceIds2.train_line_cheng_zhui, ResourceIds2.train_line_cheng_zhui_short);

        companion object {
            /**
             * Passing null matches no entry, so it yields null, as any code other than 1 to 3
             * does.
             */
            fun fromCode(code: Int?): TrainLine? = entries.find { it.code == code }
        }
    }

    enum class SuspendedState(val code: Int) {
        Normal(0),
        Suspended(1),
        PartialSuspended(2);

        companion object {
            fun fromCode(code: Int?): SuspendedState? = entries.find { it.code == code }
        }
    }

    enum class TrainType(val code: String) {
        Taroko("1"),
        Puyuma("2"),
        TzeChiang("3"),
        ChuKuang("4"),
        FuHsing("5"),
        LocalTrain("6"),
        OrdinaryTrain("7"),
        FastLocalTrain("10"),
        TzeChiang3000("11");

        companion object {
            /**
             * Codes are compared as strings. "8", "9", or "06" instead of "6" all yield null.
             */
            fun fromCode(code: String?): TrainType? = entries.find { it.code == code }
        }
    }
}
