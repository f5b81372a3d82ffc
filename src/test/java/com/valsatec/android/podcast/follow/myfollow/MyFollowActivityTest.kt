/*
 * Starts the transit and podcast test servers once per class. One test opens MyFollowActivity for
 * podcasts with a signed-in user profile and checks that it lists the followed podcasts in the
 * server's order. The other checks that the adapter's diff callback treats a renamed follow as
 * changed content.
 */
package com.valsatec.android.podcast.follow.myfollow

import android.app.Application
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.following.FollowableType
import app.pageconfig.PctSdk
import app.podcast.model.UserProfile
import follow.list.MyFollowAdapterItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastServiceBinding
import podcast2.PodcastTestServer
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class MyFollowActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() {
            // Only read, for whatever its getter does; the value itself is not used.
            TransitServer.url
            PodcastTestServer.start()
        }
    }

    @Test
    fun listsThePodcastsTheSignedInUserFollows() {
        val app: Application = ApplicationProvider.getApplicationContext()
        PodcastTestServer.connect(app)
        PodcastServiceBinding.bind(app)
        // The user is set before the activity is built, so the list it loads holds that user's
        // follows.
        PctSdk.setUser(UserProfile("user-1"))

        val controller = Robolectric.buildActivity(
            MyFollowActivity::class.java,
            MyFollowActivity.newIntent(app, listOf(FollowableType.PODCAST))
        ).setup()
        val list = controller.get().findViewById<RecyclerView>(podcast.R.id.recycler_view)
        // itemCount falls back to 0 while no adapter is set, and the wait ends once the first
        // items arrive.
        PodcastTestServer.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }

        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as androidx.recyclerview.widget.ListAdapter<MyFollowAdapterItem, *>).currentList
        assertEquals(listOf("Rail Stories", "City Transit Talk"), items.map { it.name })
        controller.pause().stop().destroy()
    }

    @Test
    fun aRenamedFollowIsRebound() {
        val old = MyFollowAdapterItem("p1", FollowableType.PODCAST, "Rail Stories", null, null, 3)
        // The two items share the id and all other fields except the name, so the changed name
        // alone must make the contents differ and get the row rebound.
        assertFalse(MyFollowAdapterItem.diffCallback.areContentsTheSame(old, old.copy(name = "Rail Stories Weekly")))
    }
}
