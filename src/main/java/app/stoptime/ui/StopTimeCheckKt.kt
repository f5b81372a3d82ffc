/*
 * Builds the Compose screen for one stop inside a BusBannerColumn. It shows the stop's title and
 * subtitle, a tappable row that passes the stop back to the caller, and a large estimate that
 * sizes itself to fit. Below those come the seconds since the last update and a volume slider. The
 * composable holds no state of its own: it reads stop, estimation, isLive and volume, and it
 * reports taps and slider moves only through the two callbacks. The private Stop extensions at the
 * end supply the title and subtitle text.
 */
package app.stoptime.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.bus.R
import app.bus.input.AutoSizingText
import app.bus.input.IconFontIcon
import bus.theme.LocalDimens
import bus.theme.textDp
import app.estimation2.EstimationUpdate
import app.estimation2.buildStatusText
import app.model.Stop
import app.resources.R as ResourcesR
import app.ui2.BusBannerColumn
import com.joanzapata.iconify.fonts.MaterialIcons

/**
 * Shows the estimated arrival for a stop, a link to the stop and a volume slider.
 */
@Composable
fun StopTimeCheckContent(
  modifier: Modifier = Modifier,
  stop: Stop,
  estimation: EstimationUpdate,
  isLive: Boolean,
  volume: Int,
  maxVolume: Int,
  onGotoStopClicked: (Stop) -> Unit,
  onVolumeChanged: (Int) -> Unit
) {
  // The context is read once here so that buildStatusText can use it when formatting the estimate
  // further down.
  val context = LocalContext.current
  // The suffix is added only when it is non-empty, so "Main St" with suffix "North" gives "Main St
  // - North", and an empty suffix gives just "Main St".
  val title =
      if (stop.nameSuffix.length > 0) "${stop.name} - ${stop.nameSuffix}" else stop.name
  BusBannerColumn(modifier) {
    Column(
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
            .fillMaxWidth()
    ) {
      // A weight of 1f lets this column take the height that is left once the volume row below has
      // taken its wrapped height, which keeps the slider at the bottom.
      Column(
          modifier = Modifier
              .weight(1f)
              .padding(horizontal = 16.dp)
      ) {
        Text(
            text = title,
            modifier = Modifier.padding(top = 16.dp),
            color = colorResource(R.color.text_primary),
            fontSize = 24.textDp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = stop.subtitle,
            modifier = Modifier.padding(top = 8.dp),
            color = colorResource(R.color.text_primary),
            fontSize = 24.textDp,
            fontWeight = FontWeight.Bold
        )
        // The clickable modifier covers the whole row, so tapping either the label or the arrow
        // calls onGotoStopClicked with the current stop.
        Row(
            modifier = Modifier
                .padding(top = 8.dp)
                .align(Alignment.End)
                .clickable { onGotoStopClicked(stop) },
            verticalAlignment = Alignment.CenterVertically
        ) {
          Text(
              text = stringResource(R.string.go_to_stop),
              modifier = Modifier.padding(end = 4.dp),
              color = colorResource(R.color.text_primary),
              fontSize = 20.textDp,
              fontWeight = FontWeight.Bold
          )
          IconFontIcon(Modifier.size(20.dp), MaterialIcons.md_arrow_forward, Color.Unspecified, "")
        }
        // This Box takes the height left in the inner column between the go-to row and the
        // interval text, so the estimate can grow into it. The 40dp side padding narrows the width
        // the text is fitted against.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 40.dp)
        ) {
          // The estimate stays on one line and shrinks from 200.textDp down to no less than
          // 10.sp to fit the box width.
          AutoSizingText(
              text = estimation.estimate.buildStatusText(context, isLive).toString(),
              modifier = Modifier
                  .align(Alignment.Center)
                  .fillMaxWidth(),
              minFontSize = 10.sp,
              maxFontSize = 200.textDp,
              style = LocalDimens.current.defaultText.copy(
                  color = colorResource(R.color.text_primary),
                  textAlign = TextAlign.Center,
                  fontStyle = FontStyle.Normal,
                  fontWeight = FontWeight.Bold
              ),
              softWrap = true
          )
        }
        // The time since the last update is given in milliseconds and shown in seconds, so 30000 displays as 30.
        Text(
            text = stringResource(
                R.string.estimation_interval_seconds,
                estimation.elapsedMillis / 1000
            ),
            modifier = Modifier.align(Alignment.End),
            color = colorResource(R.color.text_primary),
            fontSize = 14.sp,
            maxLines = 1
        )
      }
      // The volume row is a sibling of the weighted column, so it keeps its wrapped height,
      // starting 20dp below the content above.
      Row(
          modifier = Modifier
              .padding(top = 20.dp)
              .wrapContentHeight()
              .background(Color.Unspecified)
      ) {
        Icon(
            painter = painterResource(ResourcesR.drawable.ic_volume),
            contentDescription = "",
            modifier = Modifier
                .padding(start = 12.dp, end = 4.dp)
                .align(Alignment.CenterVertically)
                .size(36.dp)
        )
        // The slider is controlled: its position always comes from volume, so it moves only when
        // the caller feeds the new value back. toInt drops the fraction, so a drag to 7.8 reports
        // 7.
        Slider(
            value = volume.toFloat(),
            onValueChange = { onVolumeChanged(it.toInt()) },
            modifier = Modifier.padding(top = 6.dp, bottom = 6.dp),
            valueRange = 0f..maxVolume.toFloat()
        )
      }
    }
  }
}

/**
 * These private extensions give Stop fields the display roles used above, and they apply only
 * inside this file: stopName becomes the name, pathName the suffix, and routeName the subtitle.
 */
private val Stop.name: String
  get() = stopName

private val Stop.nameSuffix: String
  get() = pathName

private val Stop.subtitle: String
  get() = routeName
