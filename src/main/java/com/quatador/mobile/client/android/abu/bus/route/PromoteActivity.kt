/*
 * Shows a one-screen membership prompt built with Compose and records how the user answers it.
 * start packs a title, description, two button labels and an action string into intent extras.
 * onCreate reads them, using default strings for missing button labels, and closes at once if any
 * text ends up empty. Each button logs a click with its own element value and closes the screen.
 * The positive button also parses the action as a URI and, if its scheme is one of two deep-link
 * schemes, passes it to SplashActivity.
 */
package com.quatador.mobile.client.android.abu.bus.route

import app.analytics2.ParamKey
import app.analytics2.Screen
import app.analytics2.SpaceId
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.quatador.mobile.client.android.abu.bus.R
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.client.android.transit.bus.ui.view.PromoteMemberCard
import app.util3.startActivitySafely
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView

class PromoteActivity : AppCompatActivity() {

    companion object {
        fun start(
            context: Context,
            title: String,
            description: String,
            positiveText: String,
            negativeText: String,
            action: String
        ) {
            val intent = Intent(context, PromoteActivity::class.java).apply {
                putExtra(EXTRA_TITLE, title)
                putExtra(EXTRA_DESCRIPTION, description)
                putExtra(EXTRA_POSITIVE_TEXT, positiveText)
                putExtra(EXTRA_NEGATIVE_TEXT, negativeText)
                putExtra(EXTRA_ACTION, action)
                this.action = Intent.ACTION_MAIN
            }
            context.startActivitySafely(intent)
        }

        private const val EXTRA_TITLE = "bundle_key_title"
        private const val EXTRA_DESCRIPTION = "bundle_key_description"
        private const val EXTRA_POSITIVE_TEXT = "bundle_key_positive_text"
        private const val EXTRA_NEGATIVE_TEXT = "bundle_key_negative_text"
        private const val EXTRA_ACTION = "bundle_key_action"
    }

    /**
     * The action is read lazily, only when the positive button is handled, and a missing extra
     * becomes an empty string.
     */
    private val action: String by lazy { readAction() }
    private val trackingEvent: SpaceId = SpaceId.LoyaltyPromptEstimationExit

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This is a drawable resource id used as the card's image, not intent extras.
        val extras = R.drawable.promote_member_image
        val title = intent.getStringExtra(EXTRA_TITLE)
        val description = intent.getStringExtra(EXTRA_DESCRIPTION)
        // Defaults apply only when the extra is absent; an extra explicitly set to an empty string
        // is kept and then rejected by the check below.
        val positiveText = intent.getStringExtra(EXTRA_POSITIVE_TEXT) ?: getString(R.string.promote_positive_default)
        val negativeText = intent.getStringExtra(EXTRA_NEGATIVE_TEXT) ?: getString(R.string.promote_negative_default)
        val background = ContextCompat.getColor(this, R.color.promote_background)

        // When the check fails, the activity closes before any screen view is logged or content is
        // set; for example, a title of "" ends the activity here.
        if (title.isNullOrEmpty() || description.isNullOrEmpty() ||
            positiveText.isEmpty() || negativeText.isEmpty()
        ) {
            finish()
            return
        }

        // Because of the early return above, a screen view is logged only for prompts that pass
        // validation.
        yi13nSendScreenView(Screen.Loyalty) {
            setSpaceId(trackingEvent)
        }

        // The arguments are positional, and the last two callbacks are both onNegativeClicked, so
        // those two card actions dismiss in the same way.
        setContent {
            PromoteMemberCard(
                background,
                extras,
                title,
                description,
                positiveText,
                negativeText,
                true,
                ::onPositiveClicked,
                ::onNegativeClicked,
                ::onNegativeClicked
            )
        }
    }

    /**
     * Logs the "member_later" element for the shared click event, then closes without any
     * navigation.
     */
    private fun onNegativeClicked() {
        yi13nSend("about_membertask_click") {
            setSpaceId(trackingEvent)
            extras {
                put(ParamKey.ELM, "member_later")
            }
        }
        finish()
    }

    private fun onPositiveClicked() {
        yi13nSend("about_membertask_click") {
            setSpaceId(trackingEvent)
            extras {
                put(ParamKey.ELM, "member_action")
            }
        }
        finish()

        // Any parse exception yields null, so no navigation follows; an empty action parses to a
        // URI with no scheme and is not forwarded either.
        val actionUri = try {
            Uri.parse(action)
        } catch (e: Exception) {
            null
        }

        // The scheme must equal one of the two deep-link scheme strings exactly, and a null scheme
        // fails the check.
        if (actionUri?.scheme.isSupportedScheme()) {
            val intent = Intent(this, SplashActivity::class.java).apply {
                data = actionUri
            }
            startActivity(intent)
        }
        finish()
    }

    /**
     * Declared on a nullable String so it can be called directly on the result of the safe-call
     * chain.
     */
    private fun String?.isSupportedScheme(): Boolean {
        return this != null && (this == getString(R.string.deep_link_scheme) || this == getString(R.string.deep_link_scheme_secondary))
    }

    private fun readAction(): String {
        return intent.getStringExtra(EXTRA_ACTION).orEmpty()
    }
}
