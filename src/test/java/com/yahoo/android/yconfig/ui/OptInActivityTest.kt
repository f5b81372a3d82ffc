/*
 * Tests the bucket picker on the opt-in screen. optIn launches the splash, waits for the launch
 * config to be saved, and opens OptInActivity from the intent the splash started. It then waits
 * for the experiments list and returns the activity, the YConfigManager and the spinner of the
 * dashboardLayout row. Each test moves the spinner through its listener, presses save and reads
 * the selected name back from configResults.
 */
package com.yahoo.android.yconfig.ui

import adapters.ExperimentAdapter
import android.app.Application
import android.content.Intent
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.Spinner
import androidx.test.core.app.ApplicationProvider
import com.quatador.mobile.client.android.abu.bus.dashboard.SplashActivity
import com.yahoo.android.yconfig.internal.YConfigManager
import config.ConfigProvider
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import podcast2.PodcastServiceBinding
import storage.ConfigJsonStore
import stubs.StubServers
import stubs.StubServers.waitFor
import stubs.TransitServer
import yconfig.Ids

@RunWith(RobolectricTestRunner::class)
class OptInActivityTest {
    companion object {
        @BeforeClass
        @JvmStatic
        fun server() {
            StubServers.configServer()
            TransitServer.url
        }
    }

    /** Opens the opt-in screen from the start; returns it, the config and the dashboardLayout spinner. */
    private fun optIn(): Triple<OptInActivity, YConfigManager, Spinner> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        PodcastServiceBinding.bind(app)
        val start = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The cast makes the test fail at once if the provider is not a YConfigManager.
        val provider = ConfigProvider.getInstance(app) as YConfigManager
        waitFor("the config fetched at launch") { ConfigJsonStore.getLatestConfig()?.optString("latest").orEmpty().isNotEmpty() }

        start.startActivity(Intent(start, OptInActivity::class.java))
        // startActivity only records the intent under Robolectric, so the screen is built from
        // nextStartedActivity.
        val activity = Robolectric.buildActivity(OptInActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        val list = activity.findViewById<ListView>(Ids.list)
        // The list fills asynchronously. The wait ends once the adapter has at least one row.
        waitFor("the experiments list") { (list.adapter?.count ?: 0) > 0 }
        val adapter = list.adapter as ExperimentAdapter
        // first throws if no row is named dashboardLayout, which fails the test early.
        val position = (0 until adapter.count).first { adapter.getItem(it).name == "dashboardLayout" }
        // With a null convertView the adapter builds a new row, and its second child is the
        // spinner.
        val spinner = (adapter.getView(position, null, list) as ViewGroup).getChildAt(1) as Spinner
        return Triple(activity, provider, spinner)
    }

    @Test
    fun savedBucketOverridesTheFetchedExperiment() {
        val (activity, provider, spinner) = optIn()
        val assigned = provider.configResults["dashboardLayout"]!!.selectedName
        // Picks the first spinner index whose item differs from the assigned bucket.
        val other = (0 until spinner.count).first { spinner.getItemAtPosition(it) != assigned }
        // The listener is called directly, so the choice takes effect without waiting for the
        // spinner to deliver it.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, other, other.toLong())
        activity.findViewById<Button>(Ids.save).performClick()

        assertEquals(spinner.getItemAtPosition(other), provider.configResults["dashboardLayout"]!!.selectedName)
    }

    @Test
    fun bucketPickedBackIsNotSaved() {
        val (activity, provider, spinner) = optIn()
        val assigned = provider.configResults["dashboardLayout"]!!.selectedName
        val other = (0 until spinner.count).first { spinner.getItemAtPosition(it) != assigned }
        val back = (0 until spinner.count).first { spinner.getItemAtPosition(it) == assigned }
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, other, other.toLong())
        // Choosing the assigned bucket again after another one must leave nothing to save.
        spinner.onItemSelectedListener!!.onItemSelected(spinner, null, back, back.toLong())
        activity.findViewById<Button>(Ids.save).performClick()

        assertEquals(assigned, provider.configResults["dashboardLayout"]!!.selectedName)
    }
}
