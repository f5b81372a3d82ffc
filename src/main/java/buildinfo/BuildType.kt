package buildinfo

import androidx.lifecycle.LiveData
import app.podcast.model.UserProfile
import app.submodule.PctLiveData

/**
 * Holds the signed-in user that PctSdk shares with the podcast screens.
 */
class BuildType : PctLiveData {
    var user: LiveData<UserProfile>? = null
        private set

    override fun init(user: LiveData<UserProfile>) {
        this.user = user
    }
}
