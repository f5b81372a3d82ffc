/*
 * Reacts to each login or logout event from AccountManager2 by resetting per-user state that is
 * not part of the UI. On a Login it logs the new name and passes the current account to
 * IMUnsubscriber. Both branches then reset the favorite and migration caches, then split again for
 * reminders and the cookie store. Finally it clears the stored tree id and hands the current
 * account to the reporting and podcast helpers.
 */
package com.quatador.mobile.client.android.abu.bus.core.account

import androidx.lifecycle.Observer
import app.bus.api.BusPreferenceClient
import app.estimation.AppPreferences
import app.favorites.route.FavoriteRouteService
import app.favorites.stop.FavoriteStopService
import app.logging.AppLogger
import app.settings.EmbraceReporter
import bus.favorites.FavoriteBusDelegateFactory
import com.quatador.mobile.client.android.abu.bus.core.account.AccountManager2.AccountEvent
import context.ApplicationContextRegistry
import im.notification.IMUnsubscriber
import loyalty.reminder.ReminderScheduler
import podcast2.PodcastHelper

// This class is for dealing with non UI items on login and logout
class AccountChangeObserver : Observer<AccountEvent> {
    override fun onChanged(t: AccountEvent) {
        // A Logout event with willLoginWithNewUser set still takes the logout path here, and the
        // Login that follows it arrives as a separate call.
        val login = t is AccountEvent.Login
        if (login) {
            AppLogger.debug(
                "BusAccountChangeObserver",
                "login as ${t.newUserName}"
            )
            IMUnsubscriber.unsubscribe(
                AccountManager2.from(ApplicationContextRegistry.getApplicationContext())
                    .createClient(ApplicationContextRegistry.getApplicationContext())
            )
        } else {
            AppLogger.debug("BusAccountChangeObserver", "logout")
        }
        // regardless of in/out
        FavoriteStopService.reset()
        FavoriteRouteService.reset()
        FavoriteBusDelegateFactory.reset()
        BusPreferenceClient.resetMigrationStatus()
        if (login) {
            ReminderScheduler.reminderScheduler
                .scheduleReminders(ApplicationContextRegistry.getApplicationContext())
            CookieStoreProvider.onLogin()
        } else {
            ReminderScheduler.reminderScheduler
                .refreshCheckIn(ApplicationContextRegistry.getApplicationContext())
            CookieStoreProvider.onLogout()
        }
        AppPreferences.latestCompletedTreeId = ""
        // update EmbraceReporter
        val client = AccountManager2.from(ApplicationContextRegistry.getApplicationContext())
            .createClient(ApplicationContextRegistry.getApplicationContext())
        // The account is looked up again rather than taken from the event, so it is whichever
        // account is current at dispatch time. On a plain logout createClient yields null, and
        // during a switch even the Logout event already sees the new account, because the current
        // name is stored before any event is emitted.
        EmbraceReporter.setUser(client)
        PodcastHelper.refreshAccount(client)
    }

    companion object
}
