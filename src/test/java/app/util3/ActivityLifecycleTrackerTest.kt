/*
 * Checks that ActivityLifecycleTracker moves ToastManager to the most recently resumed activity.
 * The tracker adds one child to that activity's content view and removes it from the previous one.
 * A pause of an activity that is no longer current leaves the binding alone, while a pause of the
 * current one clears it.
 */
package app.util3

import android.app.Activity
import android.app.Application
import android.view.ViewGroup
import app.toast.ToastManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ActivityLifecycleTrackerTest {
    private fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)

    @Test
    fun toastFollowsTheResumedActivityAndALatePauseOfTheOldOneLeavesIt() {
        val tracker = ActivityLifecycleTracker()
        val first = Robolectric.buildActivity(Activity::class.java).setup().get()
        val second = Robolectric.buildActivity(Activity::class.java).setup().get()

        tracker.onActivityResumed(first)
        assertEquals(1, content(first).childCount)
        tracker.onActivityResumed(second)
        // This pause arrives after the second activity resumed, so first is no longer current and
        // the asserts below expect the second to stay bound.
        tracker.onActivityPaused(first)

        assertSame(second, ToastManager.getInstance().activity)
        assertEquals(0, content(first).childCount)
        assertEquals(1, content(second).childCount)

        tracker.onActivityPaused(second)
        assertNull(ToastManager.getInstance().activity)
        assertEquals(0, content(second).childCount)
    }
}
