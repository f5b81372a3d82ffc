/*
 * Collects string query parameters in a map that is created lazily on the first accepted write.
 * The extension helpers are members, so they can only be called with a QueryParams in scope; every
 * put overload routes through putParameter.
 */
package app.params

import app.analytics2.EventParam
import app.analytics2.ParamKey

class QueryParams {

    /**
     * Stays null until a value is stored. Because it is a linkedMapOf, insertion order is kept,
     * and a repeated key overwrites its value in place.
     */
    private var params: MutableMap<String, String>? = null

    private fun ensureParams() {
        if (params == null) params = linkedMapOf()
    }

    /**
     * Returns null if nothing has been stored yet; otherwise returns a copy that later puts do not
     * change.
     */
    fun getParameters(): Map<String, String>? {
        return params?.toMap()
    }

    fun addParameters(parameters: Map<String, String>) {
        ensureParams()
        params?.putAll(parameters)
    }

    /**
     * Null or empty values are dropped before the map is created, so "id".putParameter("") still
     * leaves getParameters() returning null.
     */
    fun String.putParameter(value: String?) {
        if (!value.isNullOrEmpty()) {
            ensureParams()
            params?.put(this, value)
        }
    }

    fun ParamKey.putFromParamKey(value: String?) {
        key.putParameter(value)
    }

    fun EventParam.putFromPathKey(value: String?) {
        key.putParameter(value)
    }

    /**
     * The JVM name is needed because the extension putFromPathKey compiles to the same
     * (EventParam, String) signature as this method.
     */
    @JvmName("putEventParam")
    fun putFromPathKey(param: EventParam, value: String?) = param.putFromPathKey(value)

    @JvmName("putParamKey")
    fun putFromParamKey(param: ParamKey, value: String?) = param.putFromParamKey(value)

    fun put(param: EventParam, value: String?) = param.putFromPathKey(value)

    fun put(param: ParamKey, value: String?) = param.putFromParamKey(value)

    fun put(key: String, value: String?) = key.putParameter(value)
}
