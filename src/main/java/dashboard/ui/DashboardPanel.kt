/*
 * Lays out a list of sections as a grid of rounded, coloured, clickable tiles, each showing a
 * white icon above a bold white title. DashboardPanel splits the list into rows of `columns` cells
 * and maps each cell to a list index in row-major order. Filled cells are handed to PanelButton.
 * Cells past the end of the list still take their share of space, but they draw nothing and ignore
 * clicks.
 */
package dashboard.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.bus.dashboard.Section
import app.resources2.DimenRes
import androidx.compose.ui.res.painterResource
import app.util3.textUnitResource
import kotlinx.collections.immutable.ImmutableList
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

@Composable
fun DashboardPanel(
    modifier: Modifier = Modifier,
    mainPanelItems: ImmutableList<Section>,
    columns: Int = 2,
    onPanelItemClicked: (section: Section) -> Unit
) {
    // Index of the last row needed to lay out all items in the given number of columns
    val row = mainPanelItems.count().minus(1).div(columns)
    // Number of rows. For example, 5 items in 2 columns give row = 4 / 2 = 2, so size is 3, and
    // the last row holds one tile and one blank cell. An empty list gives -1 / 2 = 0, so one row
    // of blank cells. `columns` must be nonzero, or the division throws.
    val size = row + 1
    // Applied on each inner side of a cell, so two neighbouring tiles end up twice this far apart.
    val itemPadding = dimensionResource(id = DimenRes.panel_item_spacing)
    Column(
        modifier = modifier
    ) {
        (0 until size).forEach { rowNum ->
            Row(
                modifier = Modifier
                    .padding(
                        bottom = if (rowNum != row) {
                            // Only rows above the last get bottom spacing, so the grid has no
                            // extra gap at its bottom edge.
                            dimensionResource(id = DimenRes.panel_row_spacing)
                        } else {
                            0.dp
                        }
                    )
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                (0 until columns).forEach { columnNum ->
                    val sectionItem: Section? = mainPanelItems.getOrNull(
                        rowNum * columns + columnNum
                    )
                    // The colour is resolved here because colorResource is composable and cannot
                    // be called inside the drawBehind lambda. It stays null for blank cells. The
                    // index above is row-major: row 1, column 0 with 2 columns reads item 2, and
                    // getOrNull returns null past the end.
                    val backgroundColor = sectionItem?.let {
                        colorResource(id = it.sectionRes)
                    }

                    Box(
                        modifier = Modifier
                            .padding(
                                start = if (columnNum == 0) {
                                    // The first and last columns get no outer padding, so the
                                    // tiles line up with the panel's own edges.
                                    0.dp
                                } else {
                                    itemPadding
                                },
                                end = if (columnNum == columns - 1) {
                                    0.dp
                                } else {
                                    itemPadding
                                }
                            )
                            .fillMaxSize()
                            .weight(1f)
                            .clickable {
                                // Blank cells are clickable too, so this check keeps the callback
                                // from ever receiving a missing section.
                                if (sectionItem != null) {
                                    onPanelItemClicked(sectionItem)
                                }
                            }
                            .drawBehind {
                                if (backgroundColor != null) {
                                    // The 8 dp corner radius is converted to pixels inside the
                                    // draw scope, where the screen density is known.
                                    drawRoundRect(
                                        color = backgroundColor,
                                        cornerRadius = CornerRadius(8.dp.toPx())
                                    )
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // Blank cells keep their weighted Box, so tiles in a short last row stay
                        // the same width as those above.
                        if (sectionItem != null) {
                            PanelButton(modifier = Modifier, sectionItem = sectionItem)
                        }
                    }
                }
            }
        }
    }

}

/**
 * Stacks the section's icon above its title, both tinted white, to contrast with the tile colour.
 * The icon has no content description, so accessibility services rely on the title text alone.
 */
@Composable
private fun PanelButton(modifier: Modifier = Modifier, sectionItem: Section) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            modifier = Modifier
                .padding(bottom = dimensionResource(id = DimenRes.panel_icon_bottom_padding))
                .size(dimensionResource(id = DimenRes.panel_icon_size)),
            painter = painterResource(id = sectionItem.iconRes),
            contentDescription = null,
            tint = Color.White
        )
        Text(
            text = stringResource(id = sectionItem.titleRes),
            color = Color.White,
            fontSize = textUnitResource(id = DimenRes.panel_text_size),
            fontWeight = FontWeight.Bold
        )
    }
}
