/*
 * Stores and reads errors in Bundles by key, checks for auth failures and posts a failed Result's
 * exception to LiveData.
 */
package app.util3

import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import com.quatador.mobile.client.android.abu.bus.model.preference.PreferenceException
import java.io.Serializable

fun createErrorBundle(key: String, e: Throwable?): Bundle {
    val bundle = Bundle()
    bundle.putError(key, e)
    return bundle
}
fun Bundle.getErrorFromBundle(key: String): Throwable? {
    // Returns null when the key is missing or the stored value is not a Throwable.
    return getSerializable(key) as? Throwable
}
fun isAuthFailure(e: Throwable?): Boolean {
    // True only for a PreferenceException whose error reports an auth failure; a null error gives
    // false.
    return (e as? PreferenceException)?.error?.isAuthFail == true
}

fun Bundle.putError(key: String, e: Throwable?) {
    putSerializable(key, e as? Serializable)
}

fun Result<*>.postErrorIfFailed(liveData: MutableLiveData<in Throwable>) {
    exceptionOrNull()?.let {
        liveData.postValue(it)
    }
}
