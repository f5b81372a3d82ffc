package com.valsatec.android.podcast.follow.myfollow

import android.app.Application
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.following.FollowableType
import app.pageconfig.PctSdk
import app.podcast.model.UserProfile
import follow.list.MyFollowAdapterItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import podcast2.PodcastTestServer
import podcast2.PodcastTestStart

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyFollowActivityTest {

    @Test
    fun listsThePodcastsTheSignedInUserFollows() {
        val app: Application = ApplicationProvider.getApplicationContext()
        PodcastTestServer.start()
        PodcastTestStart.start(app)
        PctSdk.setUser(UserProfile("user-1"))

        val controller = Robolectric.buildActivity(
            MyFollowActivity::class.java,
            MyFollowActivity.newIntent(app, listOf(FollowableType.PODCAST))
        ).setup()
        val list = controller.get().findViewById<RecyclerView>(podcast.R.id.recycler_view)
        PodcastTestServer.idleUntil { (list.adapter?.itemCount ?: 0) > 0 }

        @Suppress("UNCHECKED_CAST")
        val items = (list.adapter as androidx.recyclerview.widget.ListAdapter<MyFollowAdapterItem, *>).currentList
        assertEquals(listOf("Rail Stories", "City Transit Talk"), items.map { it.name })
        controller.pause().stop().destroy()
    }
}
