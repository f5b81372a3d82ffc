/*
 * Checks how PermissionActivity.createIntent chooses between answering at once and returning an
 * intent for the permission screen. The choice depends on which location permissions are granted
 * and on the never-ask-again preference. It also checks what LocationSourceFactory and
 * LocationHelper report when permissions are missing, when providers are disabled and when a
 * source fails. ask() captures both the returned intent and any answer the callback gives before
 * createIntent returns.
 */
package com.quatador.mobile.client.android.abu.bus.location

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import androidx.test.core.app.ApplicationProvider
import app.estimation.AppPreferences
import app.location.LocationHelper
import app.location.LocationResult2
import app.location.LocationSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionFlowTest {

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun ask(): Pair<android.content.Intent?, Map<String, Boolean>?> {
        var result: Map<String, Boolean>? = null
        // result is only filled if createIntent calls back before returning; an answer that comes
        // later leaves it null here.
        val intent = PermissionActivity.createIntent(app) { result = it }
        // A null intent with a result means the answer came at once, and an intent with no result
        // means the permission screen must be shown.
        return intent to result
    }

    @Test
    fun fineGrantedAnswersAtOnceWithBothEntries() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (intent, result) = ask()
        assertNull(intent)
        assertEquals(true, result?.get(Manifest.permission.ACCESS_FINE_LOCATION))
        // The answer has two entries, for fine and coarse location.
        assertEquals(2, result?.size)
    }

    @Test
    fun coarseOnlyAsksForPreciseUntilToldNeverAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With the flag false and only coarse granted, createIntent returns an intent marked as an
        // upgrade and gives no answer.
        AppPreferences.isNeverCheckFineLocationPermissionAgain = false
        val (upgrade, none) = ask()
        assertTrue(upgrade!!.getBooleanExtra("bundle_key_upgrade_permission", false))
        assertNull(none)

        // With the flag true it answers at once, reporting fine location as not granted.
        AppPreferences.isNeverCheckFineLocationPermissionAgain = true
        val (intent, result) = ask()
        assertNull(intent)
        assertEquals(false, result?.get(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    @Test
    fun deniedOpensThePermissionScreenWithARationale() {
        // With nothing granted, an intent comes back and no answer.
        val (intent, result) = ask()
        assertNotNull(intent)
        assertNull(result)
        assertEquals(PermissionActivity::class.java.name, intent!!.component!!.className)
        // The permission screen is asked for two permissions.
        assertEquals(2, intent.getStringArrayExtra("bundle_key_permissions")!!.size)
    }

    @Test
    fun finderReportsMissingPermissionApartFromDisabledServices() = runBlocking {
        // first() takes only the first emission; with no permission granted it must be
        // ServicesDisabled.
        val denied = LocationSourceFactory.create(false, "test", app).first()
        assertEquals(LocationResult2.ServicesDisabled, denied)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // All four providers, fused included, are turned off on the shadow, with coarse permission
        // granted; the first emission must then be PermissionDenied.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER, LocationManager.FUSED_PROVIDER)
            .forEach { shadowOf(manager).setProviderEnabled(it, false) }
        val disabled = LocationSourceFactory.create(false, "test", app).first()
        assertEquals(LocationResult2.PermissionDenied, disabled)
    }

    @Test
    fun aFailingSourceGivesNoLocation() = runBlocking(Dispatchers.IO) {
        // Off a looper thread the platform source throws as it registers its listener.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The failure must come back as a NoLocation result rather than an exception reaching the
        // test.
        assertTrue(LocationHelper.getLocation(false, "test", app) is LocationResult2.NoLocation)
    }
}
