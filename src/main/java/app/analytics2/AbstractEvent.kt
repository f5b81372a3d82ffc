/*
 * Base class for analytics events. configure, extras and addParams each fill a fresh QueryParams
 * and merge its parameters into one map that the event shares across calls. Subclasses read that
 * map and the space id when they send.
 */
package app.analytics2

import app.params.QueryParams
import java.util.LinkedHashMap

abstract class AbstractEvent {
    private var spaceId: Long = 0
    private var params: MutableMap<String, String>? = null

    private fun mergeParams(queryParams: QueryParams) {
        // A null parameter map leaves params unchanged, so params stays null until the first
        // non-null merge. After that, putAll makes a later duplicate key overwrite the earlier
        // value.
        val parameters = queryParams.getParameters() ?: return
        if (this.params == null) {
            this.params = LinkedHashMap()
        }
        this.params?.putAll(parameters)
    }

    fun configure(init: (params: QueryParams) -> Unit) {
        val queryParams = QueryParams()
        init(queryParams)
        mergeParams(queryParams)
    }

    fun extras(init: QueryParams.() -> Unit) = configure(init)

    fun addParams(params: Map<String, String>) {
        val queryParams = QueryParams()
        queryParams.addParameters(params)
        mergeParams(queryParams)
    }

    protected fun getParams(): MutableMap<String, String>? = params

    protected fun getSpaceId(): Long = spaceId

    fun setSpaceId(space: SpaceId) {
        spaceId = space.getSpaceId()
    }
}
