/*
 * Tests experiment bucket choice, the merging of stored selections, fetch retries,
 * malformed-document handling and the parsing of default experiment values. Answer is a stub
 * request whose stream is its body, or throws IOException when the body is null. Outcome counts
 * start, success and error callbacks. params ties both of them to the app with a SETUP refresh.
 * factory registers ConfigMeta, ExperimentLoader and ExperimentStore on a ConfigFactory. setUp
 * initializes ConfigJsonStore before each test, because several assertions read it.
 */
package com.yahoo.android.yconfig

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.config.yconfig.ConfigRequest
import com.yahoo.android.yconfig.internal.ConfigMeta
import com.yahoo.android.yconfig.internal.ConfigParser
import com.yahoo.android.yconfig.internal.Experiment
import com.yahoo.android.yconfig.internal.ExperimentManager
import com.yahoo.android.yconfig.internal.ExperimentStore
import com.yahoo.android.yconfig.internal.FetchCallback
import com.yahoo.android.yconfig.internal.FetchParams
import com.yahoo.android.yconfig.internal.PropertyKey
import com.yahoo.android.yconfig.internal.RefreshType
import com.yahoo.android.yconfig.internal.VariantSet
import com.yahoo.android.yconfig.internal.state.HandlingFetchResult
import com.yahoo.android.yconfig.internal.state.WaitingNextRetry
import config.ConfigError
import config.Environment
import experiments.ExperimentLoader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import statemachine.ConfigFactory
import storage.ConfigJsonStore
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = android.app.Application::class)
class ConfigRulesTest {
    private lateinit var app: Application

    /**
     * A null body makes openStream throw, which stands for a failed fetch.
     */
    private class Answer(private val body: String?) : ConfigRequest() {
        override fun openStream(): InputStream =
            body?.let { ByteArrayInputStream(it.toByteArray()) } ?: throw IOException("unreachable")

        override fun disconnect() {}
    }

    /**
     * Errors are kept in order, so a test can require exactly one with single().
     */
    private class Outcome : FetchCallback {
        var started = 0
        var succeeded = 0
        val errors = ArrayList<ConfigError>()
        override fun onStart() { started++ }
        override fun onSuccess() { succeeded++ }
        override fun onError(error: ConfigError) { errors.add(error) }
    }

    @Before
    fun setUp() {
        app = ApplicationProvider.getApplicationContext()
        ConfigJsonStore.init(app)
    }

    private fun params(request: ConfigRequest, outcome: Outcome) = FetchParams().apply {
        transport = request
        callback = outcome
        context = app
        refreshType = RefreshType.SETUP
    }

    /**
     * Each call builds a fresh factory with its own ConfigMeta, loader and store.
     */
    private fun factory(): ConfigFactory = ConfigFactory.create(app, false).apply {
        register(ConfigMeta(app))
        register(ExperimentLoader(app, null, Environment.PRODUCTION))
        register(ExperimentStore())
    }

    /**
     * Builds an experiment named "layout" with the two variants "control" and "grid", assigned to
     * the given one.
     */
    private fun experiment(assigned: String?) = Experiment().apply {
        name = "layout"
        setVariants(mapOf("control" to VariantSet("control"), "grid" to VariantSet("grid")))
        setAssigned(assigned)
    }

    @Test
    fun bucketChoiceFollowsOverrideThenAssignment() {
        val e = experiment("control")
        // With no override, the selected bucket is the assigned one.
        assertEquals("control", e.selectedName)
        e.overridden = "grid"
        assertEquals("grid", e.selectedName)
        // Both the "___none___" marker and a name that matches no variant leave no selected
        // variant.
        e.overridden = "___none___"
        assertNull(e.selectedVariant)
        e.overridden = "unknown"
        assertNull(e.selectedVariant)

        val store = ExperimentStore()
        val manager = ExperimentManager(app, ConfigMeta(app), Environment.PRODUCTION, emptyList(), store, ExperimentLoader(app, null, Environment.PRODUCTION))
        store.addExperiment(experiment("control"))
        // Picking a bucket other than the assigned one sets the override and also saves it in the
        // stored bucket selection.
        manager.selectVariant("layout", "grid")
        assertEquals("grid", store.experiments["layout"]!!.overridden)
        assertEquals("grid", ConfigJsonStore.getBucketSelection().getString("layout"))
        // Picking the assigned bucket again clears the override.
        manager.selectVariant("layout", "control")
        assertNull(store.experiments["layout"]!!.overridden)
    }

    @Test
    fun cacheMergeLetsStoredSelectionsWin() {
        val manager = ExperimentManager(app, ConfigMeta(app), Environment.PRODUCTION, emptyList(), ExperimentStore(), ExperimentLoader(app, null, Environment.PRODUCTION))
        // Key b appears in both objects and takes "z" from the second one. Key a comes only from
        // the first and keeps "x".
        val merged = manager.mergeBucketSelections(JSONObject("""{"a":"x","b":"y"}"""), JSONObject("""{"b":"z"}"""))
        assertEquals("x", merged.getString("a"))
        assertEquals("z", merged.getString("b"))
        // Text that cannot be parsed yields an empty object, not an exception.
        assertEquals("{}", manager.parseBucketSelection("not a snapshot").toString())
    }

    @Test
    fun failedFetchRetriesWithNumberedRequestIdsThenGivesUp() {
        val factory = factory()
        val outcome = Outcome()
        val request = Answer(null)
        val p = params(request, outcome)
        val retry = WaitingNextRetry()
        val meta = factory.get(ConfigMeta::class.java)
        // Each pass runs one failing attempt by hand and then cancels the retry ConfigMeta
        // scheduled, so only these calls drive the attempts. Pass n leaves the request id ending
        // in _retry_n.
        for (n in 1..3) {
            retry.handle(p, factory.configStore)
            meta.cancelRetry()
            assertEquals("_retry_$n", request.requestId)
        }
        // A fourth attempt leaves the id at "_retry_3". Across all four attempts onStart fired
        // only once.
        retry.handle(p, factory.configStore)
        assertEquals(1, outcome.started)
        assertEquals("_retry_3", request.requestId)
    }

    @Test
    fun malformedDocumentIsReportedAndNothingIsSaved() {
        val factory = factory()
        val outcome = Outcome()
        val request = Answer("{\"feature\": [unclosed")
        // The request is run first so that HandlingFetchResult reads the bad body.
        request.run()
        HandlingFetchResult().handle(params(request, outcome), factory.configStore)
        // One NOT_VALID_JSON error, no success and no saved "latest" entry together show that the
        // broken document was rejected before anything was stored.
        assertEquals(ConfigError.ErrorType.NOT_VALID_JSON, outcome.errors.single().type)
        assertEquals(0, outcome.succeeded)
        assertEquals(1, outcome.started)
        assertTrue(ConfigJsonStore.getLatestConfig()?.optString("latest").isNullOrEmpty())
    }

    @Test
    fun defaultExperimentsGiveTheirVariantValuesByDomain() {
        // The assigned "grid" variant sets dashboardLayout in the app domain. Parsing turns that
        // into the key PropertyKey("app", "dashboardLayout") with value "grid".
        val payload = """{"experiments":{"dashboardLayout":{"assigned":"grid",""" +
            """"variants":{"grid":{"app":{"dashboardLayout":"grid"}}}}}}"""
        val values = ConfigParser().parseExperiments(ExperimentLoader(app, null, Environment.PRODUCTION), payload, null)
        assertEquals(mapOf(PropertyKey("app", "dashboardLayout") to "grid"), values)
    }
}
