/*
 * Turns an arrival estimate into styled, bilingual status text in two parallel forms: a Compose
 * AnnotatedString drawn over a status icon by EstimationText, and an Android Spannable built by
 * buildStatusText for TextView bindings. Both start from getStatusText, which picks a fixed
 * Chinese or English label or passes the server message through. They then style the text by
 * status: a minute count taken from seconds with a large number and a smaller unit, a fixed
 * arrived label, or plain text at size 16 or 14 depending on the language flag.
 * getStatusBackground and getStatusColor map a status to a drawable resource. getStatusMessage
 * builds an unstyled sentence and can convert an H:M clock message into the minutes remaining.
 */
package app.estimation2

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.widget.TextView
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.core.content.ContextCompat
import app.model.ArrivalStatus
import app.resources.FontResources
import app.resources2.ColorResources
import app.resources2.ResourceIds
import app.resources2.ResourceIds2
import app.util3.applyAbsoluteSize
import app.util3.applyBoldStyle
import app.util3.applyColorSpan
import app.util3.applyThemedSpan
import bus.theme.textDp
import java.util.Calendar
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

/**
 * Renders the estimate as text centered on a status icon. The isChinese flag is also passed to
 * getStatusText as its hideCart argument, so true selects the Chinese labels and the larger size
 * 16, and false selects the English ones at 14.
 */
@Composable
fun EstimationText(
    status: ArrivalStatus,
    message: String,
    seconds: Int,
    isChinese: Boolean,
    modifier: Modifier = Modifier
) {
    val text = getStatusText(status, isChinese, message)
    // Styling by status: Arriving and OnTheWay show whole minutes in different colors, ArrivalAt
    // shows the text at 20, and Arrived ignores the text and shows a fixed label. The else branch
    // covers Skip, NotExisted, ServOver, Depart, UpdateData and Unknown.
    val textStyle = when (status) {
        ArrivalStatus.Arriving -> textWithMinutes(isChinese, seconds, isChinese, colorResource(ColorResources.estimationArriving))
        ArrivalStatus.OnTheWay -> textWithMinutes(isChinese, seconds, isChinese, colorResource(ColorResources.estimationText))
        ArrivalStatus.ArrivalAt -> buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = colorResource(ColorResources.estimationText),
                    fontSize = 20.textDp,
                    fontWeight = FontWeight.Medium
                )
            ) {
                append(text)
            }
        }

        ArrivalStatus.Arrived -> buildAnnotatedString {
            withStyle(
                SpanStyle(
                    color = colorResource(ColorResources.estimationArrived),
                    fontSize = if (isChinese) 16.textDp else 14.textDp,
                    fontWeight = if (isChinese) FontWeight.Bold else FontWeight.Normal
                )
            ) {
                if (isChinese) {
                    append("進站中")
                } else {
                    append("Approach")
                }
            }
        }

        ArrivalStatus.Loading,
        ArrivalStatus.Stopping,
        ArrivalStatus.ClientTimeout,
        ArrivalStatus.ServerTimeout,
        ArrivalStatus.NoData -> textStyleOther(text, isChinese)

        // NoNetwork replaces the message that getStatusText passes through with a fixed offline
        // label in the chosen language.
        ArrivalStatus.NoNetwork -> textStyleOther(if (isChinese) "網路離線" else "Offline", isChinese)
        else -> if (isChinese) {
            text(text, 16, FontWeight.Medium)
        } else {
            text(text, 14, FontWeight.Normal)
        }
    }

    // This when has no else, so it must name every status; a new ArrivalStatus value will not
    // compile here until it is given an icon.
    val image = when (status) {
        ArrivalStatus.Arrived -> ResourceIds.icEstimationArrived
        ArrivalStatus.Arriving -> ResourceIds.icEstimationArriving
        ArrivalStatus.ArrivalAt -> ResourceIds.icEstimationArrivalAt
        ArrivalStatus.OnTheWay -> ResourceIds.icEstimationOnTheWay
        ArrivalStatus.Loading,
        ArrivalStatus.Stopping,
        ArrivalStatus.NoNetwork,
        ArrivalStatus.ClientTimeout,
        ArrivalStatus.ServerTimeout,
        ArrivalStatus.Skip,
        ArrivalStatus.NotExisted,
        ArrivalStatus.NoData,
        ArrivalStatus.Depart,
        ArrivalStatus.UpdateData,
        ArrivalStatus.Unknown,
        ArrivalStatus.ServOver -> ResourceIds.icEstimationDefault
    }
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // Box draws its children in order, so the icon goes first and the text is layered on top
        // of it, both centered.
        Image(
            painter = painterResource(image),
            contentDescription = "",
            modifier = Modifier.align(Alignment.Center)
        )
        Text(
            text = textStyle,
            modifier = Modifier.align(Alignment.Center),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Single-span helper in the default estimation text color; the caller chooses size and weight by
 * language.
 */
@Composable
private fun text(message : String,
                 fontSize : Int,
                 fontWeight: FontWeight) : AnnotatedString {
    return buildAnnotatedString {
        withStyle(
            style = SpanStyle(
                color = colorResource(ColorResources.estimationText),
                fontSize = fontSize.textDp,
                fontWeight = fontWeight)
        ) {
            append(message)
        }
    }
}

/**
 * Same as text() but picks size and weight from the language flag: 16 medium for Chinese, 14
 * normal otherwise.
 */
@Composable
private fun textStyleOther(message : String, isChinese: Boolean) : AnnotatedString{
    return buildAnnotatedString {
        withStyle(
            SpanStyle(
                color = colorResource(ColorResources.estimationText),
                fontSize = if (isChinese) 16.textDp else 14.textDp,
                fontWeight = if (isChinese) FontWeight.Medium else FontWeight.Normal
            )
        ) {
            append(message)
        }
    }
}

/**
 * Both boolean parameters receive the same value from EstimationText: isChinese chooses the unit
 * word and isCh the unit size. Seconds are truncated to whole minutes, so 150 becomes 2 and 59
 * becomes 0.
 */
@Composable
private fun textWithMinutes(
    isCh: Boolean,
    seconds: Int,
    isChinese: Boolean,
    color: Color
) = if (isChinese) {
    textWithMinutesSpannable(color, isCh, seconds / 60, "分")
} else {
    textWithMinutesSpannable(color, isCh, seconds / 60, "mins")
}

/**
 * Builds number, space, unit: arg 2 with "mins" gives "2 mins", with "2" at 24 medium, the space
 * left unstyled so it takes the Text defaults, and "mins" at 14 normal (16 when isCh).
 */
@Composable
private fun textWithMinutesSpannable(color: Color, isCh: Boolean, arg: Int, str: String) = buildAnnotatedString {
    withStyle(
        SpanStyle(
            color = color,
            fontSize = 24.textDp,
            fontWeight = FontWeight.Medium,
        )
    ) {
        append(arg.toString())
    }

    append(" ")

    withStyle(
        SpanStyle(
            color = color,
            fontSize = if (isCh) 16.textDp else 14.textDp,
            fontWeight = FontWeight.Normal,
        )
    ) {
        append(str.toString())
    }
}

/**
 * Text is set before the background. setStatusText is called with its default bg, so the text
 * always keeps its spans here; the bg argument only chooses the background.
 */
fun TextView.bindEstimation(
    estimation: Estimation, hideCart: Boolean, bg: Boolean = true
) = apply {
    this.setStatusText(estimation, hideCart)
    this.setStatusBackground(estimation, bg)
}

/**
 * When bg is true the icon drawables from getStatusBackground are used; when false, the bg
 * resources from getStatusColor.
 */
fun TextView.setStatusBackground(
    estimation: Estimation, bg: Boolean
): TextView {
    setBackgroundResource(
        if (bg) estimation.getStatusBackground(
        ) else estimation.getStatusColor(
        )
    )
    return this
}

/**
 * When bg is false the Spannable is flattened by toString, which drops every color, size and font
 * span so only the plain characters remain.
 */
fun TextView.setStatusText(
    estimation: Estimation, hideCart: Boolean, bg: Boolean = true
): TextView {
    val context = this.context

    this.text =
        if (bg) {
            estimation.buildStatusText(
                context, hideCart
            )
        } else {
            estimation.buildStatusText(
                context, hideCart
            ).toString()
        }

    return this
}

/**
 * Only seven statuses get their own bg resource; ArrivalAt, NoNetwork, NoData and the rest fall
 * through to the default.
 */
fun Estimation.getStatusColor() = when (status) {
    ArrivalStatus.Loading,
    ArrivalStatus.Stopping -> ResourceIds.bgEstimationLoading
    ArrivalStatus.ClientTimeout,
    ArrivalStatus.ServerTimeout -> ResourceIds.bgEstimationTimeout
    ArrivalStatus.Arrived -> ResourceIds.bgEstimationArrived
    ArrivalStatus.Arriving -> ResourceIds.bgEstimationArriving
    ArrivalStatus.OnTheWay -> ResourceIds.bgEstimationOnTheWay
    ArrivalStatus.Unknown -> ResourceIds.bgEstimationUnknown
    else -> ResourceIds.bgEstimationDefault
}

/**
 * The argument is divided by 1000 first, so it is read in milliseconds: 90000 gives 90 seconds and
 * the minutes string with 1, while 45000 gives the seconds string with 45. From 60 upward the
 * minutes are truncated, so 119 seconds still reads 1.
 */
fun formatMinutesString(
    context: Context, seconds: Long
) = (seconds / 1000).toInt().run {
    if (this >= 60) {
        context.resources.getString(
            ResourceIds2.estimationMinutes, this / 60
        )
    } else {
        context.resources.getString(
            ResourceIds2.estimationSeconds, this
        )
    }
}!!


/**
 * hideCart true selects the Chinese label. Live estimates return the message unchanged, and NoData
 * and NotExisted share a label. For Skip, ServOver and Depart the Chinese side uses the message
 * while English uses a fixed word.
 */
private fun getStatusText(
    status : ArrivalStatus,
    hideCart: Boolean,
    message : String
) : String {
    return when (status) {
        ArrivalStatus.NoNetwork -> message
        ArrivalStatus.Loading -> if (hideCart) "讀取中" else "Wait"
        ArrivalStatus.Stopping -> if (hideCart) "已停止" else "Stop"
        ArrivalStatus.ClientTimeout -> if (hideCart) "前端逾時" else "Timeout"
        ArrivalStatus.ServerTimeout -> if (hideCart) "後端逾時" else "Timeout"
        ArrivalStatus.NoData -> if (hideCart) "資料異動" else "No Data"
        ArrivalStatus.Arrived -> message
        ArrivalStatus.Arriving -> message
        ArrivalStatus.OnTheWay -> message
        ArrivalStatus.ArrivalAt -> message
        ArrivalStatus.UpdateData -> message
        ArrivalStatus.Unknown -> message
        ArrivalStatus.NotExisted -> if (hideCart) "資料異動" else "No Data"
        ArrivalStatus.Skip -> if (hideCart) message else "Skip"
        ArrivalStatus.ServOver -> if (hideCart) message else "Serv Over"
        ArrivalStatus.Depart -> if (hideCart) message else "Depart"
    }
}

/**
 * Only the four live arrival states (Arrived, ArrivalAt, Arriving, OnTheWay) get their own icon;
 * every other status gets the default.
 */
fun Estimation.getStatusBackground(): Int {
    val statusBackground = when (status) {
        ArrivalStatus.Loading,
        ArrivalStatus.Stopping,
            ArrivalStatus.NoNetwork,
        ArrivalStatus.ClientTimeout,
        ArrivalStatus.ServerTimeout,
        ArrivalStatus.NoData -> ResourceIds.icEstimationDefault
        ArrivalStatus.Arrived -> ResourceIds.icEstimationArrived
        ArrivalStatus.ArrivalAt -> ResourceIds.icEstimationArrivalAt
        ArrivalStatus.Arriving -> ResourceIds.icEstimationArriving
        ArrivalStatus.OnTheWay -> ResourceIds.icEstimationOnTheWay
        ArrivalStatus.Unknown -> ResourceIds.icEstimationDefault
        ArrivalStatus.NotExisted -> ResourceIds.icEstimationDefault
        ArrivalStatus.Skip -> ResourceIds.icEstimationDefault
        ArrivalStatus.ServOver -> ResourceIds.icEstimationDefault
        ArrivalStatus.Depart -> ResourceIds.icEstimationDefault
        ArrivalStatus.UpdateData -> ResourceIds.icEstimationDefault
    }
    return statusBackground
}

/**
 * Produces plain text. NoNetwork, Loading and Stopping give an empty string, and the error-like
 * statuses reuse buildStatusText with its spans removed. The rest use string resources, the
 * Chinese variants when hideCart is true.
 */
fun Estimation.getStatusMessage(
    context: Context, hideCart: Boolean
): CharSequence {
    return when (status) {
        ArrivalStatus.NoNetwork,
        ArrivalStatus.Loading,
        ArrivalStatus.Stopping -> ""
        ArrivalStatus.ClientTimeout,
        ArrivalStatus.ServerTimeout,
        ArrivalStatus.NoData,
        ArrivalStatus.Skip,
        ArrivalStatus.NotExisted -> buildStatusText(
            context, hideCart
        ).toString()
        ArrivalStatus.Arrived -> {
            if (hideCart) context.getString(ResourceIds2.estimationArrivedZh)
            else context.getString(ResourceIds2.estimationArrived)
        }
        ArrivalStatus.Arriving,
        ArrivalStatus.OnTheWay -> {
            // Integer division drops partial minutes, so 179 seconds becomes 2.
            val minutes = seconds / 60
            (if (hideCart) context.getString(ResourceIds2.estimationMinutesLeftZh, minutes)!!
            else context.getString(ResourceIds2.estimationMinutesLeft, minutes)).format(minutes)
        }
        ArrivalStatus.UpdateData,
        ArrivalStatus.Unknown,
        ArrivalStatus.ArrivalAt -> {
            // A negative seconds value together with an H:M message is treated as a clock time and
            // turned into minutes from now; any other message is returned as is.
            if (seconds < 0 && message.matches(Regex("^\\d+:\\d+$"))) {
                val (targetHour, targetMin) = message.split(":").map { it.toInt() }
                val now = Calendar.getInstance()
                // target starts at the current instant and only its hour and minute are replaced,
                // so it keeps now's seconds and milliseconds and the difference comes out in whole
                // minutes.
                val target = Calendar.getInstance()
                target.run {
                    set(Calendar.HOUR_OF_DAY, targetHour)
                    set(Calendar.MINUTE, targetMin)
                    // A time already passed today refers to tomorrow
                    if (now.after(this)) { add(Calendar.DATE, 1) }
                }
                // Worked example: at 14:05 a message of 14:20 gives 900000 ms, then 900 seconds,
                // then 15 minutes. A message of 13:00 has already passed, so it moves to tomorrow
                // and gives 1375 minutes.
                val diff = (target.timeInMillis - now.timeInMillis).div(1000).toInt() / 60
                if (hideCart) context.getString(ResourceIds2.estimationArrivalInZh, diff)
                else context.getString(ResourceIds2.estimationArrivalIn, diff)
            } else message
        }
        // ServOver and Depart use a fixed resource string only when hideCart is false; the Chinese
        // side shows the message.
        ArrivalStatus.ServOver -> {
            if (!hideCart) {
                context.getString(ResourceIds2.estimationServiceOver)
            } else message
        }
        ArrivalStatus.Depart -> {
            if (!hideCart) {
                context.getString(ResourceIds2.estimationDepart)
            } else message
        }
    }
}

/**
 * Spannable counterpart of EstimationText with the same labels and sizes: hideCart true gives size
 * 16 and the emphasis font, and false gives 14 and the regular font.
 */
fun Estimation.buildStatusText(context: Context, hideCart: Boolean): CharSequence {
    val text = getStatusText(status, hideCart, message)
    return when (status) {
        ArrivalStatus.NoNetwork
        -> styleStatusText(if (hideCart) "網路離線" else "Offline", hideCart, context)

        ArrivalStatus.Loading,
        ArrivalStatus.Stopping,
        ArrivalStatus.ClientTimeout,
        ArrivalStatus.ServerTimeout,
        ArrivalStatus.NoData
        -> styleStatusText(text, hideCart, context)

        // Arrived ignores text and message and shows a fixed label in the arrived color; the
        // Chinese label is also made bold.
        ArrivalStatus.Arrived -> (if (hideCart) {
            SpannableString("進站中").applyColorSpan(ContextCompat.getColor(context, ColorResources.estimationArrived))
                .applyAbsoluteSize(16)
                .applyBoldStyle()
        } else {
            SpannableString("Approach").applyColorSpan(ContextCompat.getColor(context, ColorResources.estimationArrived))
                .applyAbsoluteSize(14)
                .applyThemedSpan(context, FontResources.regular)
        })

        // The minutes spannable already carries its size and font spans, and the status color is
        // applied here on top of them. Arriving and OnTheWay differ only in that color.
        ArrivalStatus.Arriving -> createMinutesSpannable(this.seconds, hideCart, context)
            .applyColorSpan(ContextCompat.getColor(context, ColorResources.estimationArriving))

        ArrivalStatus.OnTheWay -> createMinutesSpannable(this.seconds, hideCart, context)
            .applyColorSpan(ContextCompat.getColor(context, ColorResources.estimationText))

        // ArrivalAt shows the message returned by getStatusText at size 20 with the emphasis font,
        // matching the Compose branch.
        ArrivalStatus.ArrivalAt -> SpannableString(text)
            .applyColorSpan(ContextCompat.getColor(context, ColorResources.estimationText))
            .applyAbsoluteSize(20)
            .applyThemedSpan(context, FontResources.emphasis)

        ArrivalStatus.Skip,
        ArrivalStatus.NotExisted,
        ArrivalStatus.ServOver,
        ArrivalStatus.Depart,
        ArrivalStatus.UpdateData,
        ArrivalStatus.Unknown ->
            if (hideCart) {
                createTextSpan(context, text).applyAbsoluteSize(16)
                    .applyThemedSpan(context, FontResources.emphasis)
            } else {
                createTextSpan(context, text).applyAbsoluteSize(14)
                    .applyThemedSpan(context, FontResources.regular)
            }
    }
}

/**
 * Wraps the text in the default estimation text color; callers then add size and font.
 */
private fun createTextSpan(
    context: Context, text: String
): Spannable = SpannableString(text)
    .applyColorSpan(
        ContextCompat.getColor(
            context, ColorResources.estimationText
        )
    )

/**
 * Shared styling for the fixed status labels: same color for both languages, with size and font
 * chosen by hideCart.
 */
private fun styleStatusText(
    text: String, hideCart: Boolean, context: Context
): Spannable = if (hideCart) createStyledText(
    context, text
).applyAbsoluteSize(16)
    .applyThemedSpan(context, FontResources.emphasis)
else createStyledText(
    context, text
).applyAbsoluteSize(14)
    .applyThemedSpan(context, FontResources.regular)

private fun createStyledText(
    context: Context, text: String
): Spannable = SpannableString(text).applyColorSpan(
    ContextCompat.getColor(
        context, ColorResources.estimationText
    )
)

/**
 * Minutes are truncated from seconds. The unit is sized 16 for Chinese and 14 for English, while
 * the number is always 24.
 */
private fun createMinutesSpannable(
    seconds: Int, hideCart: Boolean, context: Context
): Spannable {
    val minutes = seconds / 60
    return if (hideCart) createSpannableWithUnit(minutes, "分", 16, context)
    else createSpannableWithUnit(minutes, "mins", 14, context)
}

private fun createSpannableWithUnit(
    minutes: Int, unit: String, unitSize: Int, context: Context
): Spannable {
    // Span indices come from this string: 12 with "mins" gives "12 mins" of length 7, so the
    // number spans 0 to 2 and the unit spans 3 to 7, leaving the space at index 2 outside both
    // ranges.
    val text = SpannableString("$minutes $unit")
    return text.applyAbsoluteSize(24, 0, minutes.toString().length)
        .applyThemedSpan(context, FontResources.emphasis)
        .applyAbsoluteSize(unitSize, text.length - unit.length, text.length)
        .applyThemedSpan(context, FontResources.unit, text.length - unit.length, text.length)
}
