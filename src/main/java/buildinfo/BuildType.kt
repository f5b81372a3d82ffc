package buildinfo

import androidx.lifecycle.LiveData
import app.follow.repository.FollowRepository
import app.podcast.model.UserProfile
import app.submodule.PctLiveData

/**
 * Hands the signed-in user that PctSdk shares to the follow store, which keeps each user's
 * follows apart.
 */
class BuildType : PctLiveData {
    override fun init(user: LiveData<UserProfile>) {
        FollowRepository.observeUser(user)
    }
}
