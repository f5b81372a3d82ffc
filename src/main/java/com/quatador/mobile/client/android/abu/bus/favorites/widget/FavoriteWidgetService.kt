/*
 * Supplies the favorites widget's list rows: every binding gets a new FavoritesRemoteViewsFactory
 * built on the application context, and the intent is ignored.
 */
package com.quatador.mobile.client.android.abu.bus.favorites.widget

import android.content.Context
import android.content.Intent
import android.widget.RemoteViewsService
import app.widget.favorites.FavoritesRemoteViewsFactory as FavoriteRemoteViewsFactory

class FavoriteWidgetService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory {
        return FavoriteRemoteViewsFactory(applicationContext)
    }
}
