package app.bus.dialog

/**
 * What the add-stop dialog's confirm button does: nothing yet, add the stop to an existing group,
 * or create a group with the typed title and add the stop to it.
 */
sealed class GroupAction {
    object None : GroupAction()
    data class AddToGroup(val groupId: Int) : GroupAction()
    data class CreateGroup(val title: String) : GroupAction()
}
