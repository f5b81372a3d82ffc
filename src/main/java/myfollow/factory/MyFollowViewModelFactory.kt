package myfollow.factory

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.following.FollowableType
import com.valsatec.android.podcast.follow.myfollow.MyFollowViewModel

class MyFollowViewModelFactory(private val types: List<FollowableType>) :
    ViewModelProvider.Factory {
    /**
     * Ignores modelClass and always returns MyFollowViewModel built from types, cast unchecked to T.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MyFollowViewModel(types) as T
    }
}
