/*
 * Routes incoming deep-link intents through one fixed chain of handlers that the companion builds
 * once. It also starts the splash screen with favourite-stop or login-required intents built by
 * DeepLinks.
 */
package app.settings

import android.content.Context
import android.content.Intent
import com.quatador.mobile.client.android.abu.bus.dashboard.MainActivity

class DeepLinkRouter {

    companion object Navigator {
        /**
         * The outermost handler runs first, and each handler gets the next one as its constructor
         * argument. The chain ends in NoOpDeepLinkHandler, whose handle does nothing with whatever
         * reaches it.
         */
        private val router =
            TabLinkHandler(
                RefreshLinkHandler(
                    DeepLinkIntentHandler(
                        AnnouncementIntentHandler(
                            DataLinkHandler(
                                WebLinkHandler(
                                    UrlIntentHandler(
                                        NoOpDeepLinkHandler(null),
                                    ),
                                ),
                            ),
                        ),
                    ),
                ),
            )

        fun route(deepLinkIntent: Intent, activity: MainActivity) {
            router.handle(deepLinkIntent, activity)
        }

        fun openFavoriteStop(context: Context, groupId: Int) {
            val intent = DeepLinks.favoriteStopIntent(context, groupId)

            context.startActivity(intent)
        }

        fun openLoginRequired(context: Context) {
            val intent = DeepLinks.loginRequiredIntent(context)

            context.startActivity(intent)
        }
    }
}
