package app.bus.dialog

/**
 * ref to the common dialogs , listening the result
 */
interface DialogResultListener {
    /**
     * click the positive
     * @param dialogId - id of the dialog
     */
    fun onPositiveClick(dialogId: Int)

    /**
     * click the negative, or cancel the dialog
     * @param dialogId - id of the dialog
     */
    fun onNegativeClick(dialogId: Int)
}
