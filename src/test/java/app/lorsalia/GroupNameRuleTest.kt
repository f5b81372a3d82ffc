/*
 * Builds a BusInputLayout directly and checks its validity rule for empty, 35-character and
 * 36-character text. It also checks that updateError shows or hides the error text to match.
 */
package app.lorsalia

import android.app.Application
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.bus.input.BusInputLayout
import app.resources2.ResourceIds2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The group name field of GroupRenameDialog: a name is required and holds at most 35 characters. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GroupNameRuleTest {
    @Test
    fun emptyOrOverlongGroupNameIsRefusedWithItsMessage() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val input = BusInputLayout(context)
        // The error text is taken as the layout's second child, so this test depends on that child
        // order.
        val error = input.getChildAt(1) as TextView

        input.text = ""
        assertFalse(input.isValidInput())
        input.updateError()
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(context.getString(ResourceIds2.emptyText), error.text.toString())

        // 36 characters is one past the limit.
        input.text = "x".repeat(36)
        assertFalse(input.isValidInput())

        // Exactly 35 characters is accepted, so the limit is inclusive.
        input.text = "x".repeat(35)
        assertTrue(input.isValidInput())
        // After valid input, updateError hides the error shown earlier.
        input.updateError()
        assertEquals(View.GONE, error.visibility)
    }
}
