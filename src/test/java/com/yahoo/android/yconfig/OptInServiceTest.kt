/*
 * Checks that OptInService refuses an opt-in from a caller without the debugger certificate. The
 * class setup starts the config stub server and prepares TransitServer. The test binds the podcast
 * service, gets OptInService's binder and sends transaction code 1 with a bundle naming a command,
 * an experiment and a bucket.
 */
package com.yahoo.android.yconfig

import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import podcast2.PodcastServiceBinding
import storage.ConfigJsonStore
import stubs.StubServers
import stubs.TransitServer

@RunWith(RobolectricTestRunner::class)
class OptInServiceTest {
    companion object {
        @org.junit.BeforeClass
        @JvmStatic
        fun servers() {
            StubServers.configServer()
            TransitServer.url
        }
    }

    @Test
    fun aCallerWithoutTheDebuggerCertificateCannotOptIn() {
        PodcastServiceBinding.bind(ApplicationProvider.getApplicationContext<Application>())
        val binder = Robolectric.buildService(OptInService::class.java).create().get().onBind(Intent())!!
        val data = Parcel.obtain().apply {
            writeBundle(Bundle().apply {
                putString("_yconfigoptincommand", "optin")
                putString("_yconfigoptinexp", "dashboardLayout")
                putString("_yconfigoptinbucket", "grid")
            })
            // Resetting the position lets the service read the bundle from its start.
            setDataPosition(0)
        }

        // The transaction must report false. The pause gives any background handling time to
        // finish before the check that override mode stayed off.
        assertFalse(binder.transact(1, data, Parcel.obtain(), 0))
        Thread.sleep(200)
        assertFalse(ConfigJsonStore.isOverrideMode())
    }
}
