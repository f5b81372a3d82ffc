/*
 * Inflates floating_notification with a LinearLayout root and resolves every child view once,
 * asserting each with !!, so a missing id fails at inflation with NullPointerException rather than
 * on first use.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quatador.mobile.client.android.abu.bus.R

/** View binding of res/layout/floating_notification.xml. */
class FloatingNotificationBinding private constructor(val root: LinearLayout) {
    val background: View = root.findViewById<View>(R.id.background)!!
    val title: TextView = root.findViewById<TextView>(R.id.title)!!
    val content: TextView = root.findViewById<TextView>(R.id.content)!!
    val phoenixFloatingNotificationIcon: ImageView = root.findViewById<ImageView>(R.id.phoenix_floating_notification_icon)!!
    val buttons: View = root.findViewById<View>(R.id.buttons)!!
    val phoenixFloatingNotificationButton1: Button = root.findViewById<Button>(R.id.phoenix_floating_notification_button1)!!
    val phoenixFloatingNotificationButton2: Button = root.findViewById<Button>(R.id.phoenix_floating_notification_button2)!!
    val close: View = root.findViewById<View>(R.id.close)!!

    companion object {
        /**
         * With attachToParent true, LayoutInflater returns the parent instead of the inflated
         * root, so the cast then requires the parent to be a LinearLayout.
         */
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FloatingNotificationBinding =
            FloatingNotificationBinding(inflater.inflate(R.layout.floating_notification, parent, attachToParent) as LinearLayout)
    }
}
