package com.quatador.mobile.client.android.transit.bus.ui.view

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import kotlinx.collections.immutable.ImmutableList

/**
 * List form: a heading and a description above a single-choice list. With [dismissOnSelect] a
 * tap closes the dialog, otherwise an OK button does; [onItemSelected] gets the index, or null
 * when the dialog closes without one.
 */
@Composable
fun LorsaLia(
    title: String,
    subtitle: String,
    description: String,
    items: ImmutableList<String>,
    selectedIndex: Int,
    dismissOnSelect: Boolean,
    onItemSelected: (Int?) -> Unit,
) {
    ChoiceDialogWithSelection(
        title = title,
        positiveText = if (dismissOnSelect) "" else stringResource(android.R.string.ok),
        items = items,
        initSelection = selectedIndex,
        autoDismiss = dismissOnSelect,
        onDismiss = onItemSelected,
        message = listOf(subtitle, description).filter { it.isNotEmpty() }.joinToString("\n"),
    )
}
