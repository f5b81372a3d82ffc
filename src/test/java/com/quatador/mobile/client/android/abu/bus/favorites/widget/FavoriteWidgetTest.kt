/*
 * Checks the favourites home-screen widget. It covers the manifest wiring: the provider metadata's
 * initial layout and the service's permission. It also checks that the widget is drawn by the
 * update broadcast. Refresh must load a signed-out or signed-in state into FavoriteProvider.state,
 * and the rows must come from FavoriteWidgetService. The config button must open
 * FavoritesActivity. placeWidget binds widget id 7, sends the update broadcast, and returns the
 * view that the shadow manager drew. The shadow applies only full updates, so each test rebuilds
 * the provider's partial update with createWidgetViews and a show function and reapplies it on the
 * drawn view. Class setup reads TransitServer.url and starts the preference stub.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.Manifest
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.transit.result.Result
import app.widget.favorites.createWidgetViews
import app.widget.favorites.showFavorites
import app.widget.favorites.showNotLogin
import com.quatador.mobile.client.android.abu.bus.favorites.FavoritesActivity
import androidx.test.core.app.ApplicationProvider
import app.resources2.LayoutIds
import app.resources2.ViewIds
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.quatador.mobile.platform.phoenix.core.SignedInRider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class FavoriteWidgetTest {
    /**
     * The application context is taken once for each test instance.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun bind() {
        podcast2.PodcastServiceBinding.bind(app)
    }

    /** Places the widget and sends the update broadcast the home screen sends; returns its drawn view. */
    private fun placeWidget(): View {
        val provider = ComponentName(app, FavoriteWidgetProvider::class.java)
        val manager = AppWidgetManager.getInstance(app)
        // Allowing binding lets bindAppWidgetIdIfAllowed succeed; the same id is used for the
        // binding, the broadcast and getViewFor.
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        manager.bindAppWidgetIdIfAllowed(7, provider)
        // The broadcast is addressed to the provider component and lists the bound id in
        // EXTRA_APPWIDGET_IDS.
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        // Idling runs the provider's receiver and any work it posts before the drawn view is read.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(manager).getViewFor(7)
    }

    /**
     * True only when the view with that id and every ancestor up the parent chain are VISIBLE, so
     * a visible child inside a hidden container counts as not shown.
     */
    private fun View.shown(id: Int) = generateSequence(findViewById<View>(id)) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    @Test
    fun registeredWidgetIsDrawnByTheUpdateBroadcastAndItsButtonsReloadAndOpenTheFavourites() {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val provider = ComponentName(app, FavoriteWidgetProvider::class.java)
        val info = app.packageManager.getReceiverInfo(provider, PackageManager.GET_META_DATA)
        val xml = app.resources.getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))
        // Moves the parser to the first start tag, the root element of the provider metadata,
        // before reading its attributes.
        while (xml.next() != XmlPullParser.START_TAG) Unit
        // The attribute is read in the Android namespace, with 0 as the value if it is missing.
        assertEquals(LayoutIds.widgetFavorites, xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))
        val service = app.packageManager.getServiceInfo(ComponentName(app, FavoriteWidgetService::class.java), 0)
        // The rows service must require BIND_REMOTEVIEWS.
        assertEquals(Manifest.permission.BIND_REMOTEVIEWS, service.permission)

        val widget = placeWidget()

        // The widget's refresh button loads the favourites; signed out, the result asks to sign in.
        widget.findViewById<View>(ViewIds.refreshButton).performClick()
        // Signed out, the wait ends once the provider's state is Result.Stale.
        StubServers.waitFor("favourites loaded") { FavoriteProvider.state is Result.Stale }
        // The service is created and its factory is asked to refresh; signed out, it must give no
        // rows.
        val rows = Robolectric.buildService(FavoriteWidgetService::class.java).create().get().onGetViewFactory(Intent()).apply { onDataSetChanged() }
        assertEquals(0, rows.count)
        // The provider's partial update, as the home screen applies it (the shadow applies full updates only).
        createWidgetViews(app).also { showNotLogin(it, app) }.reapply(app, widget)
        // Title and action button visible, bottom bar hidden.
        assertEquals(listOf(true, true, false), listOf(ViewIds.widgetTitle, ViewIds.widgetActionButton, ViewIds.widgetBottomBar).map { widget.shown(it) })

        widget.findViewById<View>(ViewIds.configButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The click starts the activity from the application context, so the started intent is
        // read from the application's shadow.
        assertEquals(FavoritesActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun signedInTheRefreshLoadsTheAccountsGroupsIntoRows() {
        // Signing in before the splash and widget are built means the refresh loads for that
        // account.
        SignedInRider.signIn(app, "widget-rider")
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        val widget = placeWidget()
        widget.findViewById<View>(ViewIds.refreshButton).performClick()
        // Signed in, the wait ends only on Result.Success, which the cast below depends on.
        StubServers.waitFor("the account's groups") { FavoriteProvider.state is Result.Success }
        // The signed-in partial update is rebuilt from the loaded state and reapplied, for the
        // same shadow reason as in the first test.
        createWidgetViews(app).also { showFavorites(it, FavoriteProvider.state as Result.Success, app) }.reapply(app, widget)
        assertEquals(listOf(true, true, false), listOf(ViewIds.widgetSection, ViewIds.refreshButton, ViewIds.widgetBottomBar).map { widget.shown(it) })
        val rows = Robolectric.buildService(FavoriteWidgetService::class.java).create().get().onGetViewFactory(Intent()).apply { onDataSetChanged() }
        // Each row's RemoteViews is inflated with apply so its group name text can be read.
        val names = (0 until rows.count).map { rows.getViewAt(it).apply(app, null).findViewById<TextView>(ViewIds.favoriteGroupName).text.toString() }
        assertEquals(listOf("Home", "School"), names)
    }

    companion object {
        @JvmStatic
        @BeforeClass
        fun startServer() {
            TransitServer.url
            StubServers.preferenceServer()
        }
    }
}
