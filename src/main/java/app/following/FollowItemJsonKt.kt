package app.following

import app.pageconfig.PctSdk
import org.json.JSONObject

/**
 * Builds {"templateVariableValues": {"followedItemInput": {...}}} holding the id, the type's wire
 * value, the configured region name, the frequency name and, for cap-term items only, the term.
 */
fun FollowItem.toJson(): JSONObject {
    val root = JSONObject()
    val vars = JSONObject()
    val input = JSONObject()
    input.put("id", this.id)
    input.put("type", this.type.value)
    input.put("region", PctSdk.config.region.name)
    // A null frequency leaves the key out rather than writing null.
    this.notificationFrequency?.let {
        input.put("notificationFrequency", it.name)
    }

    if (this is CapTermFollowedItem) {
        input.put("term", this.term)
    }

    vars.put(
        "followedItemInput",
        input
    )
    root.put("templateVariableValues", vars)
    return root
}
