package app.view.reference

import android.view.View
import androidx.appcompat.app.AppCompatActivity

/**
 * A view of this activity looked up by [id] on first read and dropped when the activity is
 * destroyed.
 */
fun <T : View> AppCompatActivity.bind(id: Int): ViewReferenceDelegate<T> =
    ViewReferenceDelegate(ActivityViewReferenceFactory(this)) { findViewById<T>(id) }
