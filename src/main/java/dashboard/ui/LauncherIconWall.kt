/*
 * Lays out menu entries as a grid. The list is cut into rows of COLUMNS entries, each row gets an
 * equal share of the height, and each cell gets an equal share of its row's width. A click
 * anywhere in a cell passes its MenuEntry to onClick.
 */
package dashboard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.bus.dashboard.MenuEntry
import kotlinx.collections.immutable.ImmutableList

/**
 * The dashboard's launcher icons, four to a row, each with its label below.
 */
@Composable
fun LauncherIconWall(
    modifier: Modifier = Modifier,
    icons: ImmutableList<MenuEntry>,
    onClick: (MenuEntry) -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.SpaceEvenly) {
        // chunked leaves the last row short when the count is not a multiple of 4, so 10 icons
        // give rows of 4, 4 and 2.
        icons.chunked(COLUMNS).forEach { rowItems ->
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.SpaceEvenly) {
                rowItems.forEach { entry ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .clickable { onClick(entry) }
                            .padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        // contentDescription is null, and the Text label below is the only text
                        // for the entry.
                        Icon(
                            painter = painterResource(entry.iconRes),
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                        )
                        Text(text = stringResource(entry.labelRes), textAlign = TextAlign.Center)
                    }
                }
                // Pads a short row with empty weighted columns so its cells keep the width and
                // position of full rows, which adds 2 spacers to the last row of 10 icons.
                repeat(COLUMNS - rowItems.size) { Column(modifier = Modifier.weight(1f)) {} }
            }
        }
    }
}

private const val COLUMNS = 4
