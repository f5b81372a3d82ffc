/*
 * Fetches bus-database data over HTTP: the latest version number, a base-URL string, the database
 * body, a route-key list and single routes. Every function hops onto the shared IO dispatcher with
 * withContext, so callers may invoke them from any coroutine. The version and base-URL lookups
 * absorb failures and return -1 or an empty string. downloadDatabase hands BusDatabase a null body
 * when the request throws. getHashList and getRoute catch nothing, so their exceptions reach the
 * caller.
 */
package app.database.update

import android.content.Context
import android.net.Uri
import android.util.SparseArray
import app.bus.BusDatabase
import app.bus.api.BusUrls
import app.coroutines.AppDispatchers
import app.data.xml.RouteHandler
import app.data.xml.RouteKeyHandler
import app.logging.AppLogger
import app.model.Route
import app.network.HttpClientProvider
import app.network.ServerUrls
import app.settings.SettingsHelper
import app.util3.fetchDeflate
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

object DatabaseUpdateDataSource {
    private val client = HttpClientProvider.plainClient

    private val scope = AppDispatchers.io()

    private fun buildOrigin(uri: Uri): String {
        return "${uri.scheme}://${uri.host}"
    }

    suspend fun getDBLatestVersion(
        url: String,
        lang: SettingsHelper.AppLocale
    ): Int = withContext(scope) {
        try {
            val uri = Uri.parse(BusUrls.getTextUrl(url, lang))
            // A URL with no path yields -1 without making a request.
            val path = uri.path ?: return@withContext -1
            val origin = buildOrigin(uri)
            // The bus.server.url setting gives back the port that the origin drops.
            val response = HttpClientProvider.executeRequest(client, ServerUrls.overrideHost(origin + path))
            // use closes the response on both the success and failure branches.
            response.use {
                if (response.isSuccessful) {
                    val tag = response.body?.string()
                    // A null body gives -1. A body that isn't a bare integer, even one with
                    // trailing whitespace, makes toInt throw, which the catch below also turns
                    // into -1.
                    tag?.toInt() ?: -1
                } else {
                    -1
                }
            }
        } catch (e: Exception) {
            AppLogger.errorThrowable("DBUpdateRetrofit", e)
            -1
        }
    }

    suspend fun getDBBaseUrl(): String = withContext(scope) {
        // Stays empty unless a successful response supplies a body.
        var newUrl = ""

        try {
            val url = BusUrls.dataTextUrl
            val response = HttpClientProvider.executeRequest(client, url)
            response.use {
                if( response.isSuccessful ){
                    newUrl = response.body?.string()?:""
                }
            }
        }catch (e: Exception) {
            // Falls back to an empty URL.
        }

        newUrl
    }

    suspend fun downloadDatabase(context: Context, url: String): Unit = withContext(scope) {
        // Only the body is kept, and it is not closed here; it passes to
        // BusDatabase.downloadDatabase as is, including for a non-success status. It is null only
        // if the request threw.
        var response: ResponseBody? = null
        try {
            response = HttpClientProvider.executeRequest(client, url).body
        } catch (e: Exception) {
            e.printStackTrace()
        }
        BusDatabase.downloadDatabase(context, response)
    }

    suspend fun getHashList(): SparseArray<Route> {
        return withContext(scope) {
            val handler = RouteKeyHandler()
            // fetchDeflate fills the handler from the response, so getRoutesByKey must run after
            // it.
            handler.fetchDeflate(
                BusUrls.dataMd5Url
            )
            handler.getRoutesByKey()
        }
    }

    suspend fun getRoute(id: Int): Route = withContext(scope) {
        val route = RouteHandler()
        route.fetchDeflate(
            BusUrls.getRouteUrl(id)
        )
        route.route
    }
}
