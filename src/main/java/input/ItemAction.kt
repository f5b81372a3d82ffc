/*
 * Lists the actions offered on an item and turns each into an icon menu action. The payload is the
 * enum value itself, so whoever receives the action gets the ItemAction back.
 */
package input

import android.content.Context
import app.bus.input.Action
import app.bus.input.Action.IconAction
import app.resources2.ResourceIds2
import com.joanzapata.iconify.fonts.MaterialIcons

public enum class ItemAction {
    /**
     * Edit the item
     */
    Edit,

    /**
     * Delete the item
     */
    Delete,

    /**
     * For when we navigate to the map
     */
    ShowMap,

    GotoRoute,

    /**
     * The semicolon ends the entry list, and it is required because the enum declares a member
     * function after the entries.
     */
    ;

    public fun createMenuItem(context: Context): Action<ItemAction> {
        // The when is exhaustive, so adding a constant without a branch here fails to compile. The
        // titles are read from string resources through the given context.
        return when (this) {
            Edit -> IconAction(
                title = context.getString(ResourceIds2.action_edit),
                payload = this,
                icon = MaterialIcons.md_edit
            )

            Delete -> IconAction(
                title = context.getString(ResourceIds2.action_delete),
                payload = this,
                icon = MaterialIcons.md_delete
            )

            ShowMap -> IconAction(
                title = context.getString(ResourceIds2.action_show_map),
                payload = this,
                icon = MaterialIcons.md_place,
            )

            GotoRoute -> IconAction(
                title = context.getString(ResourceIds2.action_goto_route),
                payload = this,
                icon = MaterialIcons.md_exit_to_app
            )
        }
    }
}
