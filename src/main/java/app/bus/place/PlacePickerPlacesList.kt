/*
 * Shows a place picker: a scrolling list of nearby places beneath a pinned card for the user's
 * current place, with a loader or an empty-state message layered over the list.
 * PlacePickerPlacesList stacks everything in one Box, and the header card, declared last, is drawn
 * above the list. Row taps go through addPlaceItems, which clears the optional autocomplete
 * controller before passing the place to onPlaceClicked. A tap on the header dismisses the
 * controller before calling onCurrentPlaceClicked. Whether the loader or the empty text appears
 * depends only on showLoader and whether the list is empty.
 */
package app.bus.place

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.collections.ItemList
import app.map.PlaceData
import app.resources2.R
import app.bus.ui.DashDivider
import app.ui2.BusMangoLoader
import app.routeplanning.AutocompleteController
import bus.theme.LocalColorScheme

/**
 * One list row: an icon slot followed by the place name. The caller's modifier carries the width
 * and the click handling.
 */
@Composable
private fun PlaceCell(
    modifier: Modifier = Modifier,
    place: PlaceData
) {
    Row(
        modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Transparent tint keeps the icon's space without drawing it
        Icon(
            painter = painterResource(id = R.drawable.dash3),
            contentDescription = null,
            modifier = Modifier
                .padding(start = 18.dp)
                .size(32.dp)
                .align(Alignment.CenterVertically),
            tint = Color.Transparent
        )
        // A null placeName is shown as an empty string, so a place without a name still gets a
        // row. maxLines = 1 keeps long names to one line.
        Text(
            text = place.placeName ?: "",
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .padding(12.dp),
            color = Color(0xFF26282A),
            fontSize = 16.sp,
            maxLines = 1
        )
    }

}
/**
 * The caller's modifier is applied before the padding, so a clickable passed in also covers the
 * padded margin around the card.
 */
@Composable
private fun PlaceHeader(modifier: Modifier = Modifier,text: String) {
    // The Int overload takes a percentage, so the corners round to 30 percent of the card's
    // shorter side. The same shape is reused for the shadow, the clip and the background so that
    // all three follow one outline.
    val shape = RoundedCornerShape(30)
                Box(
                    modifier = modifier
                        .padding(horizontal = 16.dp, vertical = 1.dp)
                        .shadow(elevation = 3.dp, shape = shape)
                        .clip(shape)
                        .background(
                            color = LocalColorScheme.current.card_primary,
                            shape = shape
                        )
                ) {
                    PlaceHeaderContent(text)
                }
}

/**
 * The fixed nearby title is stacked above the caller's text, next to a full-colour icon.
 */
@Composable
private fun PlaceHeaderContent(text: String) {

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            painterResource(R.drawable.dash3),
            null,
            Modifier
                .padding(start = 12.dp)
                .size(24.dp)
                .align(Alignment.CenterVertically),
            tint = Color.Unspecified
        )
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(R.string.you_are_nearby),
                modifier = Modifier
                    .padding(top = 12.dp)
                    .fillMaxWidth(),
                color = Color.Unspecified,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = text,
                modifier = Modifier
                    .padding(top = 4.dp, bottom = 12.dp)
                    .fillMaxWidth(),
                color = Color.Unspecified
            )
        }
    }
}

/**
 * The public entry point. nearbyPlaces feeds the rows, and currentPlaceName is the text in the
 * header card. autocompleteController may be null, in which case taps only invoke the callbacks.
 */
@Composable
fun PlacePickerPlacesList(
    modifier: Modifier = Modifier,
    currentPlaceName: String,
    showLoader: Boolean,
    nearbyPlaces: ItemList<PlaceData>,
    onCurrentPlaceClicked: () -> Unit,
    onPlaceClicked: (PlaceData) -> Unit,
    autocompleteController: AutocompleteController? = null
) {
    Box(
        modifier = modifier
    ) {
        // The list begins 44 dp below the top of the Box, and its first row starts a further 32 dp
        // down, leaving space under the header card that overlaps it.
        LazyColumn(
            modifier = Modifier
                .padding(top = 44.dp)
                .background(Color.Unspecified)
                .fillMaxSize()
                .drawWithContent {
                    // The rows are drawn first so the gradient strip is painted over them rather
                    // than hidden beneath them.
                    drawContent()
                    // Thin shadow gradient along the top edge of the list
                    val heightPx = 1.dp.toPx()
                    // The brush ends at heightPx and the rectangle is only heightPx tall, so the
                    // fade covers one full-width 1 dp line.
                    drawRect(
                        brush = Brush.verticalGradient(
                            colors = listOf(Color(0x40000000), Color(0x30FFFFFF)),
                            endY = heightPx
                        ),
                        size = Size(size.width, heightPx)
                    )
                },
            contentPadding = PaddingValues(top = 32.dp)
        ) {
            addPlaceItems(nearbyPlaces, autocompleteController, onPlaceClicked)
        }
        // The loader overlays the list without replacing it, so rows already present stay visible
        // while it shows.
        if (showLoader)
            BusMangoLoader(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 100.dp)
            )
        // The message appears only when nothing is loading, so an empty list during a load shows
        // the loader instead of "no places found".
        if (nearbyPlaces.isEmpty() && !showLoader)
            Text(
                text =  stringResource( R.string.no_nearby_places_found),
                modifier = Modifier
                    .padding(top = 108.dp)
                    .align(Alignment.TopCenter),
                fontSize = 20.sp
            )
        // Declared last in the Box, so it draws over the top of the list.
        PlaceHeader(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // The current-place tap dismisses the controller, while a row tap calls clear
                    // instead.
                    autocompleteController?.dismiss()
                    onCurrentPlaceClicked()
                },
            text = currentPlaceName
        )
    }
}

/**
 * Emits one cell and one divider per index, reading nearbyPlaces by position. When the size is 0,
 * no items are added.
 */
private fun LazyListScope.addPlaceItems(
    nearbyPlaces: ItemList<PlaceData>,
    autocompleteController: AutocompleteController?,
    onPlaceClicked: (PlaceData) -> Unit
) {
    items(nearbyPlaces.size) { i ->
        val place = nearbyPlaces[i]
        PlaceCell(
            modifier = Modifier
                .fillParentMaxWidth()
                .clickable {
                    autocompleteController?.clear()
                    onPlaceClicked(place)
                },
            place = place
        )
        // The divider is emitted inside the same item as the cell, so one follows every row, the
        // last one included.
        DashDivider(modifier = Modifier.padding(horizontal = 18.dp))
    }
}
