/*
 * Describes a Gson-read key: shown text, an Action, an Input mode for how its data changes entered
 * text, and a span.
 */
package com.quatador.mobile.client.android.abu.bus.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Key() is a keyword search that replaces input, with empty text
 * and span 1.
 */
data class Key(val display: String = "", val action : Action = Action.SearchKeyword, val input: Input? = Input.Replace, val data : String = "", val span : Int = 1) {
    data class SearchType(val text : String, val searchType : Action)

    enum class Action {
        @SerializedName("search-prefix")
        SearchPrefix,
        @SerializedName("search-suffix")
        SearchSuffix,
        @SerializedName("search-keyword")
        SearchKeyword,
        @SerializedName("search-category")
        SearchCategory,
        @SerializedName("route")
        Route
    }

    enum class Input {
        @SerializedName("replace")
        Replace,
        @SerializedName("append")
        Append,
        @SerializedName("delete")
        Delete
    }
}
