/*
 * Shows a dialog whose single piece of state, the chosen region, decides what it shows. With no
 * region it lists stationGroups, and tapping one opens that region's stations. Tapping a station
 * only calls onStationSelected, so closing the dialog is left to the caller.
 */
package com.quatador.mobile.client.android.abu.bus.railway

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import app.train.TrainRegion
import app.train.TrainStation
import bus.theme.LocalBusColors
import resources.R

/**
 * Picks a station in two steps: its region, then the station of that region.
 */
@Composable
fun StationPickerDialog(
    stationGroups: List<TrainRegion>,
    onStationSelected: (TrainStation) -> Unit,
    onDismiss: () -> Unit,
) {
    // Null means the region step. The choice survives recomposition but starts again when the
    // dialog leaves composition.
    var region by remember { mutableStateOf<TrainRegion?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { if (region != null) region = null else onDismiss() }) {
                // Cancel first steps back from a region's stations to the region list. Only on the
                // region list does it call onDismiss.
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = { Text(region?.name ?: stringResource(R.string.station_select_menu), fontWeight = FontWeight.Bold) },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                // The delegated var is copied to a local so the null check smart-casts current for
                // the else branch.
                val current = region
                if (current == null) {
                    items(stationGroups) { group ->
                        Row(group.name) { region = group }
                    }
                } else {
                    items(current.stationList) { station ->
                        Row(station.name) { onStationSelected(station) }
                    }
                }
            }
        },
    )
}

/**
 * Calls to Row in this file resolve to this function, as the foundation Row is not imported.
 * Padding comes after clickable, so the whole padded row takes taps.
 */
@Composable
private fun Row(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        color = LocalBusColors.current.textPrimary,
    )
}
