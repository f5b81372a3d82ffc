/*
 * Renders a dialog body in Compose: it draws the content with a remembered visibility flag, keeps
 * remembered state for a selected value, a dismissable flag and a confirmed flag, and hands
 * setters for that state to dialogRenderer. It then draws LorsaLiaActions with two confirm
 * handlers built from onSelect. Each remembered value sits in its own replaceable group, and
 * rememberedValue reads slots by position, so the groups must keep the same order on every
 * composition. The first handler sends the value chosen through dialogRenderer to onSelect, while
 * the second always sends the fixed selectedItem.
 */
package com.quatador.mobile.client.android.transit.bus.ui.view

import B.h_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DialogContentLambda(
    private val contentRenderer: (h_2, Boolean, Composer, Int) -> Unit,
    private val dialogRenderer: (h_2, (Any?) -> Unit, (Boolean) -> Unit, (Boolean, Boolean) -> Unit, (Any?) -> Unit, Composer, Int) -> Unit,
    private val onSelect: (Any?) -> Unit,
    private val title: String,
    private val confirmText: String,
    private val selectedItem: Any?,
    private val initialValue: Boolean,
) : (h_2, Composer, Int) -> Unit {

    @Suppress("UNCHECKED_CAST")
    fun renderDialogContent(dialogScope: h_2, composer: Composer, changed: Int) {
        var dirty = changed
        // dialogScope's change bits sit in 0x6: 4 means changed, 2 means unchanged, and 0 means
        // the caller did not know, so the composer is asked.
        if ((dirty and 0x6) == 0) {
            dirty = dirty or if (composer.changed(dialogScope)) 4 else 2
        }
        // Worked example: changed 0x10 with dialogScope unchanged gives dirty 0x12, and 0x12 and
        // 0x13 is 0x12, so it skips while the composer is skipping. If dialogScope changed, dirty
        // is 0x14 and masks to 0x10, so the body runs.
        if ((dirty and 0x13) == 0x12 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-103344596, dirty, -1, "com.quatador.mobile.client.android.abu.bus.ui.view.LorsaLia.<anonymous>.<anonymous> (LorsaLiaDefaults.kt:516)")
            }

            composer.startReplaceableGroup(1360983026)
            // initialValue is read only when the slot is empty, so a later initialValue does not
            // reset a visibility flag that is already remembered.
            val startVisible = initialValue
            var isVisibleState = composer.rememberedValue()
            if (isVisibleState === Composer.Empty) {
                isVisibleState = mutableStateOf(startVisible)
                composer.updateRememberedValue(isVisibleState)
            }
            val isVisible = isVisibleState as MutableState<Boolean>
            composer.endReplaceableGroup()
            // Only dialogScope's change bits (0xe) are passed on, because it is the only argument
            // contentRenderer shares with this lambda's own flags.
            contentRenderer(dialogScope, isVisible.value, composer, dirty and 0xe)

            composer.startReplaceableGroup(1360987043)
            var selectedValueState = composer.rememberedValue()
            if (selectedValueState === Composer.Empty) {
                // The selection starts as null, so confirming before onValueChanged runs hands
                // null to onSelect.
                selectedValueState = mutableStateOf<Any?>(null)
                composer.updateRememberedValue(selectedValueState)
            }
            val selectedValue = selectedValueState as MutableState<Any?>
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1360989320)
            var isDismissableState = composer.rememberedValue()
            if (isDismissableState === Composer.Empty) {
                // A new dialog starts as dismissable and not yet confirmed.
                isDismissableState = mutableStateOf(true)
                composer.updateRememberedValue(isDismissableState)
            }
            val isDismissable = isDismissableState as MutableState<Boolean>
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1360991753)
            var wasConfirmedState = composer.rememberedValue()
            if (wasConfirmedState === Composer.Empty) {
                wasConfirmedState = mutableStateOf(false)
                composer.updateRememberedValue(wasConfirmedState)
            }
            val wasConfirmed = wasConfirmedState as MutableState<Boolean>
            composer.endReplaceableGroup()

            // Create handlers
            composer.startReplaceableGroup(1360995487)
            var onVisibleChangedValue = composer.rememberedValue()
            if (onVisibleChangedValue === Composer.Empty) {
                // These setters are remembered with no key because they only capture the
                // remembered state holders, which stay the same objects across recompositions.
                onVisibleChangedValue = { visible: Boolean ->
                    isVisible.value = visible
                }
                composer.updateRememberedValue(onVisibleChangedValue)
            }
            val onVisibleChanged = onVisibleChangedValue as (Boolean) -> Unit
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1360998203)
            var onStatesChangedValue = composer.rememberedValue()
            if (onStatesChangedValue === Composer.Empty) {
                onStatesChangedValue = { dismissable: Boolean, confirmed: Boolean ->
                    isDismissable.value = dismissable
                    wasConfirmed.value = confirmed
                }
                composer.updateRememberedValue(onStatesChangedValue)
            }
            val onStatesChanged = onStatesChangedValue as (Boolean, Boolean) -> Unit
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1361002618)
            var onValueChangedValue = composer.rememberedValue()
            if (onValueChangedValue === Composer.Empty) {
                onValueChangedValue = { value: Any? ->
                    selectedValue.value = value
                }
                composer.updateRememberedValue(onValueChangedValue)
            }
            val onValueChanged = onValueChangedValue as (Any?) -> Unit
            composer.endReplaceableGroup()

            // The dialogScope bits from dirty are kept and the rest of the mask is a constant.
            dialogRenderer(
                dialogScope,
                onSelect,
                onVisibleChanged,
                onStatesChanged,
                onValueChanged,
                composer,
                (dirty and 0xe) or 0x6D80
            )

            composer.startReplaceableGroup(1361008145)
            // Rebuilt when onSelect changes, so the handler never calls a stale callback. On click
            // it marks the dialog as not dismissable and confirmed first, then passes the
            // selection as it is at click time, not as it was when the handler was built.
            val confirmInvalid = composer.changed(onSelect)
            val confirmCallback = onSelect
            var onConfirmValue = composer.rememberedValue()
            if (confirmInvalid || onConfirmValue === Composer.Empty) {
                onConfirmValue = {
                    isDismissable.value = false
                    wasConfirmed.value = true
                    confirmCallback.invoke(selectedValue.value)
                }
                composer.updateRememberedValue(onConfirmValue)
            }
            val onConfirm = onConfirmValue as () -> Unit
            composer.endReplaceableGroup()

            composer.startReplaceableGroup(1361015365)
            // Keyed on both onSelect and the identity of selectedItem, because the lambda captures
            // both when it is created.
            val clickInvalid = composer.changed(onSelect) or composer.changedInstance(selectedItem)
            val clickCallback = onSelect
            val clickItem = selectedItem
            var onConfirmClickValue = composer.rememberedValue()
            if (clickInvalid || onConfirmClickValue === Composer.Empty) {
                onConfirmClickValue = {
                    clickCallback.invoke(clickItem)
                }
                composer.updateRememberedValue(onConfirmClickValue)
            }
            val onConfirmClick = onConfirmClickValue as () -> Unit
            composer.endReplaceableGroup()

            // The two state values are read here, so when either handler changes them, this lambda
            // recomposes with the new flags.
            LorsaLiaActions(
                title,
                onConfirm,
                confirmText,
                onConfirmClick,
                wasConfirmed.value,
                isDismissable.value,
                composer,
                0,
                0
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    /**
     * Lets the class be passed wherever a (h_2, Composer, Int) composable lambda is expected.
     */
    override fun invoke(p1: h_2, p2: Composer, p3: Int) = renderDialogContent(p1, p2, p3)
}
