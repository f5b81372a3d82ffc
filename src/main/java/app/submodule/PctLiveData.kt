/*
 * A SubModule initialised with a LiveData of the user's profile.
 */
package app.submodule

import androidx.lifecycle.LiveData
import app.podcast.model.UserProfile

interface PctLiveData : SubModule {
    fun init(user: LiveData<UserProfile>)
}
