/*
 * Tests the follow DAO of a Room FollowDatabase kept in memory. JUnit creates a new test instance,
 * and so a new empty database, for each test. Main-thread queries are allowed so the DAO can be
 * called straight from runBlocking on the test thread. The tests check the previous state that
 * follow and unfollow return, and the state and update time they store.
 */
package app.follow

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import app.following.FollowableType
import app.following.NotificationFrequency
import com.valsatec.android.podcast.follow.db.FollowDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StubServers

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FollowStateTest {

    private val dao = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), FollowDatabase::class.java)
        .allowMainThreadQueries().build().getFollowDao()

    @Test
    fun followAndUnfollowReturnThePreviousStateAndStoreTheNewOne() = runBlocking {
        // Following an id that has no row returns null.
        assertNull(dao.followAndGetPreviousState("p1", FollowableType.PODCAST, 5L))
        // The screens that observe the follows see an inserted item.
        val observed = dao.observeItems(10, FollowableType.PODCAST).apply { observeForever {} }
        // observeForever keeps the LiveData active so its value gets filled. An empty list here
        // also shows that the follow on the missing id left no row this query lists.
        StubServers.waitFor("no follows") { observed.value == emptyList<FollowDbItem>() }
        dao.insert(FollowDbItem("p1", FollowableType.PODCAST, "City Transit Talk", "p1", null, 3,
            FollowState.FALSE, NotificationFrequency.values().first(), 1L))
        StubServers.waitFor("the inserted follow") { observed.value?.map { it.id } == listOf("p1") }

        // The row was inserted unfollowed, so the follow returns FALSE as the previous state and
        // stores TRUE.
        assertEquals(FollowState.FALSE, dao.followAndGetPreviousState("p1", FollowableType.PODCAST, 6L)!!.isFollowed)
        assertEquals(FollowState.TRUE, dao.getItem("p1", FollowableType.PODCAST)!!.isFollowed)
        assertEquals(FollowState.TRUE, dao.unfollowAndGetPreviousState("p1", FollowableType.PODCAST, 7L)!!.isFollowed)
        assertEquals(FollowState.FALSE, dao.getItem("p1", FollowableType.PODCAST)!!.isFollowed)
        // The timestamp passed to the last call, 7, is the one stored.
        assertEquals(7L, dao.getItem("p1", FollowableType.PODCAST)!!.updateTime)
    }

    @Test
    fun anItemIsFoundAndFollowedByItsIdWhenItsAliasDiffers() = runBlocking {
        // The alias field, rail-stories, differs from the id p2, and the lookups still go by the
        // id.
        dao.insert(FollowDbItem("p2", FollowableType.PODCAST, "Rail Stories", "rail-stories", null, 1,
            FollowState.FALSE, NotificationFrequency.values().first(), 1L))
        assertEquals(FollowState.FALSE, dao.followAndGetPreviousState("p2", FollowableType.PODCAST, 2L)!!.isFollowed)
        assertEquals(FollowState.TRUE, dao.getItem("p2", FollowableType.PODCAST)!!.isFollowed)
    }
}
