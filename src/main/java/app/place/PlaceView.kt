/*
 * Renders a place selector row with a header, the selected place text or a hint, a clear icon and
 * a map icon, and reports every new selection through onPlaceUpdated. Tapping the row opens a
 * place search seeded with the current location, and the map icon opens a place picker seeded with
 * the selected place. Search results and picked places become UserPlace values directly. A bare
 * position from the picker is held in pickedLatLng, which restarts an effect that geocodes it,
 * reports it and resets the state to null. The clear icon reports CurrentLocation.
 */
package app.place

import android.content.Context
import android.location.Location
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import app.bus.input.IconFontIcon
import app.core.R
import app.location.getCurrentLocation
import app.location.getGeocodedAddress
import app.map.PlaceActionListener
import app.map.PlaceData
import theme.textSp
import com.google.android.gms.maps.model.LatLng
import com.joanzapata.iconify.Icon
import com.joanzapata.iconify.fonts.IoniconsIcons
import com.quatador.mobile.client.android.abu.bus.model.GossipPlace
import com.quatador.mobile.client.android.abu.bus.place.PlacePickerActivity
import com.quatador.mobile.client.android.abu.bus.place.PlaceSearchActivity

private fun Location.toLatLng(): LatLng {
    return LatLng(latitude, longitude)
}

/**
 * The PlaceData keeps the untrimmed name, while the display text is the trimmed name.
 */
private fun GossipPlace.toUserPlace(): SelectedPlace.UserPlace {
    return SelectedPlace.UserPlace(PlaceData(id, name, address, latLng), name.trim())
}

/**
 * Only the display text comes from the given selection; id, name and address are empty, and the
 * coordinates come from this location. For example, a selection shown as "Home" yields a UserPlace
 * shown as "Home" at this location's position.
 */
fun Location.createPlaceData(placeData: SelectedPlace, displayText: String = placeData.displayText): SelectedPlace {
    return SelectedPlace.UserPlace(PlaceData("", "", "", LatLng(latitude, longitude)), displayText)
}

// Looks up the address of the given position; an unknown address becomes an empty text
private suspend fun toPlaceData(latLng: LatLng, context: Context): SelectedPlace.UserPlace {
    val address = getGeocodedAddress(context, latLng.longitude, latLng.latitude) ?: ""
    // An empty address gives empty display text, so PlaceView shows the hint for that place.
    return SelectedPlace.UserPlace(PlaceData("", "", address, latLng), address.trim())
}

@Composable
fun PlaceView(
        modifier: Modifier = Modifier,
        headerText: String,
        hintText: String,
        enabled: Boolean = false,
        selectedPlace: SelectedPlace = SelectedPlace.CurrentLocation,
        listener: PlaceActionListener? = null,
        onPlaceUpdated: (SelectedPlace) -> Unit) {
    // The launcher callbacks and the effect are set up once, so they read the latest callback
    // through this state rather than the one captured at first composition.
    val currentOnPlaceUpdated by rememberUpdatedState(onPlaceUpdated)
    val context = LocalContext.current
    // A null result reports nothing, and the current selection stays as it is.
    val searchLauncher = rememberLauncherForActivityResult(PlaceSearchActivity.PlaceSearchContract()) { place ->
        if (place != null) {
            currentOnPlaceUpdated(place.toUserPlace())
        }
    }
    // Holds a map-picked position until the effect below has resolved it.
    var pickedLatLng by remember { mutableStateOf<LatLng?>(null) }
    // A position picked on the map is resolved to an address before it is reported
    LaunchedEffect(pickedLatLng) {
        val latLng = pickedLatLng
        if (latLng != null) {
            currentOnPlaceUpdated(toPlaceData(latLng, context))
            // Resetting to null restarts the effect, which then finds null and does nothing. It
            // also means picking the same position again changes the key and triggers a new
            // lookup.
            pickedLatLng = null
        }
    }
    val placePicker = rememberLauncherForActivityResult(PlacePickerActivity.PlacePickerContract()) { result ->
        when (result) {
            is PlacePickerActivity.PlacePickerResult.LatLngResult -> pickedLatLng = result.result
            is PlacePickerActivity.PlacePickerResult.PlaceResult -> currentOnPlaceUpdated(result.result.toUserPlace())
            // A null picker result is ignored.
            null -> Unit
        }
    }
    Row(
            modifier = modifier
                    .clickable {
                        listener?.onPlaceRequested()
                        // The listener is told before the search screen is launched.
                        searchLauncher.launch(getCurrentLocation().toLatLng())
                    }
                    .background(colorResource(R.color.place_view_background), RoundedCornerShape(4.dp)),
            verticalAlignment = Alignment.CenterVertically
    ) {
        // Clearing reports CurrentLocation, whose display text decides whether the hint appears.
        PlaceViewIcon(
                modifier = Modifier.testTag("placeview_clean"),
                icon = IoniconsIcons.ion_ios_close,
                onClick = {
                    listener?.onPlaceCleared()
                    onPlaceUpdated(SelectedPlace.CurrentLocation)
                }
        )
        Text(
                text = headerText,
                modifier = Modifier.padding(start = 8.dp),
                color = colorResource(R.color.place_view_header),
                fontSize = textSp(16),
                maxLines = 1
        )
        // An empty display text switches both the text and its color to the hint.
        val showHint = selectedPlace.displayText.isEmpty()
        Text(
                text = if (showHint) hintText else selectedPlace.displayText,
                modifier = Modifier.weight(1f),
                color = if (showHint) colorResource(R.color.place_view_hint) else colorResource(R.color.place_view_text),
                fontSize = textSp(16),
                maxLines = 1
        )
        // The launch returns before the picker delivers a result, so onPlaceSwapped runs before
        // any update from the picker. The second ContractInput argument is true when enabled is
        // set or no place text is shown.
        PlaceViewIcon(
                modifier = Modifier.padding(end = 4.dp).testTag("placeview_map"),
                icon = IoniconsIcons.ion_ios_navigate,
                onClick = {
                    listener?.onPlaceChanged()
                    placePicker.launch(PlacePickerActivity.ContractInput(selectedPlace.resolvePlaceData(), enabled || selectedPlace.displayText.isEmpty()))
                    listener?.onPlaceSwapped()
                }
        )
    }
}

/**
 * Centers a 28 dp icon in a 30 by 40 dp box; only the icon is clickable, not the box margin. The
 * tint and content description default to resource values.
 */
@Composable
private fun PlaceViewIcon(
        modifier: Modifier = Modifier,
        icon: Icon,
        tint: Color = colorResource(R.color.place_view_icon),
        contentDescription: String = LocalContext.current.getString(R.string.place_view_icon_description),
        onClick: () -> Unit) {
    Box(
            modifier = modifier.size(30.dp, 40.dp),
            contentAlignment = Alignment.Center
    ) {
        IconFontIcon(
                Modifier.clickable { onClick() }.size(28.dp, 28.dp),
                icon,
                tint,
                contentDescription
        )
    }
}
