/*
 * Builds and classifies the app's own deep-link URIs. The factory methods write a favoriteStop URI
 * with the app scheme from resources and wrap it in an intent for SplashActivity. The predicates
 * sort an incoming URI by its host and by its query flags.
 */
package app.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import app.resources2.ResourceIds2
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity

class DeepLinks {

    companion object DeepLinkFactory {
        private fun favoriteStopUri(context: Context, groupId: Int): String {
            val scheme = context.getString(ResourceIds2.appScheme)
            // With groupId 3 this yields <scheme>://favoriteStop?pageIndex=3, so the group id is
            // stored under the pageIndex key.
            return "$scheme://favoriteStop?pageIndex=$groupId"
        }

        private fun loginRequiredUri(context: Context): String {
            val scheme = context.getString(ResourceIds2.appScheme)
            val pageIndex = 0

            return "$scheme://favoriteStop?loginRequired=true&pageIndex=$pageIndex"
        }

        private fun createIntent(uri: String, context: Context) = Intent(
            context,
            SplashActivity::class.java,
        ).apply {
            data = Uri.parse(uri)
            // The new-task flag lets the intent be started from a context that is not an Activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

        fun favoriteStopIntent(context: Context, groupId: Int): Intent {
            return createIntent(favoriteStopUri(context, groupId), context)
        }

        fun loginRequiredIntent(context: Context): Intent {
            val loginRequiredUri = loginRequiredUri(context)

            return createIntent(loginRequiredUri, context)
        }

        /**
         * Reads the groupId parameter and returns null when the URI or the parameter is missing or
         * the value is not an integer.
         */
        fun getGroupId(uri: Uri?): Int? =
            uri
                ?.getQueryParameter("groupId")
                ?.toIntOrNull()

        fun getPageIndex(uri: Uri?): Int? =
            uri
                ?.getQueryParameter("pageIndex")
                ?.toIntOrNull()

        fun isFavoriteStop(uri: Uri?) =
            uri?.host == "favoriteStop"

        /**
         * All three checks must hold. A loginRequired value of false or 0 counts as false, and any
         * other present value counts as true.
         */
        fun isFavoriteStopLoginRequired(uri: Uri?) =
            uri != null &&
                uri.getBooleanQueryParameter("loginRequired", false) &&
                uri.host == "favoriteStop"

        fun isLoyaltyPlant(uri: Uri?) =
            uri?.host == "loyaltyPlant"

        fun isPromoCampaign(uri: Uri?) =
            uri?.host == "promo.campaign.example"

        fun isRequestMigration(uri: Uri?) =
            uri != null &&
                uri.getBooleanQueryParameter("requestMigration", false) &&
                uri.host == "dashboard"

        fun isPodcast(uri: Uri?) =
            uri?.host == "podcast"
    }
}
