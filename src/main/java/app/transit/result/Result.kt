/*
 * States a favorites load can be in. Only Error and Success carry data.
 */
package app.transit.result

import com.quatador.mobile.client.android.abu.bus.model.widget.favorites.FavoriteItem

sealed class Result {
    object Idle : Result()
    object Loading : Result()
    data class Error(val exception: Throwable) : Result()
    data class Success(val items: List<FavoriteItem>, val updateTimeMillis: Long) : Result() {
        /**
         * Prints "Result" rather than "Success" as the class name.
         */
        override fun toString(): String = "Result(items=$items, updateTimeMillis=$updateTimeMillis)"
    }
    object Stale : Result()
    object Empty : Result()
}
