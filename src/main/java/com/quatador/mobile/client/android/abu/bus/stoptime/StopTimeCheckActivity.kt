/*
 * Shows live arrival estimates for one stop taken from the launch intent, keeps the screen on, and
 * can read the estimates aloud with text-to-speech. onCreate first launches a voice-data check,
 * and when it passes, TtsController.initialize suspends until the speech engine reports ready. The
 * controller is then attached as a lifecycle observer and pulls its text from the view model's
 * latest estimate through SpeechProvider. Each recomposition that shows an estimate calls
 * resumeSession, so the active session decides whether to speak. onResume saves the music-stream
 * volume and applies the speech volume, and onPause writes the saved value back.
 */
package com.quatador.mobile.client.android.abu.bus.stoptime

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import app.analytics2.EventParam
import app.analytics2.Screen
import app.analytics2.SpaceId
import app.stoptime.ui.StopTimeCheckContent as ArrivalCard
import app.base.BaseActivity
import app.bus.style.BusTopAppBar
import app.estimation2.getStatusMessage
import app.logging.AppLogger
import media.TtsReminderPlayer
import app.model.Stop
import app.resources2.ResourceIds2
import app.settings.AppEnvironment
import app.settings.SettingsHelper
import tts.TextToSpeechWrapper
import app.util3.showToastRes
import app.util3.yi13nSend
import app.util3.yi13nSendScreenView
import bus.theme.BusTheme
import com.quatador.mobile.client.android.abu.bus.route.RouteActivityV2
import com.quatador.mobile.client.android.transit.bus.ui.view.DialogButtonBar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlinx.collections.immutable.persistentListOf

/**
 * Allows the user to check when the next bus is coming
 */
class StopTimeCheckActivity : BaseActivity() {

    companion object {

        /**
         * The stop is stored under the "stop" key, which is the key the lazy stop property reads
         * back.
         */
        fun createIntent(context: Context, stop: Stop) = Intent(context, StopTimeCheckActivity::class.java).apply {
            putExtra("stop", stop)
            action = Intent.ACTION_MAIN
        }
    }

    /**
     * Read once on first access. It is null when the extra is absent, and in that case the arrival
     * card is never composed.
     */
    private val stop: Stop? by lazy { intent.getParcelableExtra("stop") }

    /**
     * Passed to the view model factory as its second argument, next to the update frequency
     * converted to milliseconds.
     */
    private val updateIntervalMs: Long = 200

    /**
     * The factory is built on first access, so updateFrequency is read at that moment and later
     * setting changes do not reach this view model.
     */
    private val routeViewModel : StopTimeCheckViewModel by viewModels {
        createRouteViewModelFactory()
    }

    private val analyticsPage = SpaceId.ArrivalTimer

    /**
     * Selects both the engine locale (Taiwan or US) and the variant of the status message that
     * gets spoken, and is also passed to the card as isLive.
     */
    private val speakerEnabled : Boolean by lazy { AppEnvironment.isChinese() }

    /**
     * Settings holder from which speech mode, speech volume, update frequency and their flows are
     * read and written throughout the activity.
     */
    private val ttsViewModel by lazy { SettingsHelper(this) }

    // checks whether TTS voice data is installed
    private val ttsCheckLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()){ activityResult ->
        handleTtsCheckResult(activityResult)
    }

    /**
     * Stays null until a voice-data check passes and initialization succeeds. A later successful
     * check replaces it.
     */
    private var ttsController: TtsController? = null

    /**
     * The music-stream volume captured in onResume, before the speech volume is applied.
     */
    private var savedVolume = 0

    /**
     * Looked up on every access. It is null if the service is not an AudioManager, and each caller
     * then skips the volume work or falls back to 0.
     */
    private val audioManager: AudioManager?
        get() = getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * These helpers all act on STREAM_MUSIC, the same stream speakCurrent speaks on, so volume
     * changes affect the spoken reminders.
     */
    private val AudioManager.maxVolume : Int
        get() = this.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

    private val AudioManager.currentVolume : Int
        get() = this.getStreamVolume(AudioManager.STREAM_MUSIC)

    private fun AudioManager.setVolume(targetVolume : Int, flags : Int){
        this.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, flags)
    }

    /**
     * For example, an update frequency of 10 seconds gives the factory 10000 ms and 200 ms, along
     * with the possibly null stop.
     */
    private fun createRouteViewModelFactory(): StopTimeCheckViewModel.StopTimeCheckViewModelFactory {
        return StopTimeCheckViewModel.StopTimeCheckViewModelFactory(
            ttsViewModel.updateFrequency.seconds * 1000L , // seconds to milli
            updateIntervalMs,
            stop
        )
    }

    /**
     * A passing check builds a new controller. Any other result asks the system to install voice
     * data and does not retry afterwards.
     */
    private fun handleTtsCheckResult(result : ActivityResult){

        if (result.resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
            // A coroutine is needed because initialize suspends until the engine's init callback
            // fires.
            lifecycleScope.launchWhenCreated {

                // An engine init failure arrives here as the RuntimeException thrown by
                // initialize, and it becomes a null controller.
                val ttsControllerInstance : TtsController? = try {
                    TtsController.initialize(
                        context = applicationContext,
                        speechMode = ttsViewModel.speechMode,
                        useTaiwanLocale = speakerEnabled,
                        speechProvider = object : TtsController.SpeechProvider {
                            override fun getSpeechText(): String {
                                // Returns an empty string when there is no estimate or no status
                                // message, and every session treats empty text as nothing to
                                // speak.
                                return routeViewModel.stopEstimates.value?.estimation?.let { estimation ->
                                    estimation.getStatusMessage(applicationContext, speakerEnabled)?.toString()
                                } ?: ""
                            }
                        }
                    )
                } catch (e : Exception) {
                    AppLogger.debugThrowable("StopTimeCheckActivity", e)
                    null
                }


                // if this is re-attaching to Activity kill curr speaker
                ttsController?.let {
                    it.stopSession()
                    // The old controller is detached so that lifecycle events no longer pause it
                    // or release its engine again.
                    lifecycle.removeObserver(it)
                }

                // A fresh controller has no session, so setSpeechMode creates the first one. In
                // WHEN_CHANGED mode that session speaks the current text right away.
                ttsControllerInstance?.also {
                    lifecycle.addObserver(it)
                    ttsController = it
                    it.setSpeechMode(ttsViewModel.speechMode)
                }?:run {
                    // Reached only when initialization threw.
                    showToastRes(ResourceIds2.tts_unavailable)
                }
            }
        } else {
            // Voice data is missing, so the system installer is opened. If no activity handles
            // that intent, only a toast is shown.
            try {
                val installIntent = Intent()
                installIntent.action = TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA
                startActivity(installIntent)
            } catch (e: ActivityNotFoundException) {
                showToastRes(ResourceIds2.tts_unavailable)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps the display awake for as long as this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The result comes back through ttsCheckLauncher into handleTtsCheckResult. Without a
        // handler for the check, speech is never set up.
        try {
            val checkIntent = Intent()
            checkIntent.action = TextToSpeech.Engine.ACTION_CHECK_TTS_DATA
            ttsCheckLauncher.launch(checkIntent)
        } catch (e: ActivityNotFoundException) {
            showToastRes(ResourceIds2.tts_unavailable)
        }

        setContent {
            BusTheme {
                Scaffold(
                    topBar = {
                        BusTopAppBar(
                            title = stringResource(id = ResourceIds2.arrival_timer_title),
                            actions = {
                                IconButton(onClick = { 
                                    routeViewModel.selectSpeakerOption() 
                                }) { 
                                    // The icon has no content description.
                                    Icon(Icons.Filled.Settings, null) 
                                }
                            }
                        )
                    }
                ) { innerPadding ->
                    val selectedOption by routeViewModel.optionState.collectAsStateWithLifecycle()
                    // Collects only while resumed, so new estimates stop arriving, and stop
                    // triggering speech, once the activity pauses.
                    val stopEstimatesState = routeViewModel.stopEstimates.collectAsStateWithLifecycle(
                        minActiveState = Lifecycle.State.RESUMED
                    )
                    // A local copy so the null check below can smart-cast it.
                    val stop : Stop? = stop
                    val stopEstimates = stopEstimatesState.value
                    // A value of -1 means no speech volume is stored, and the card then shows the
                    // stream's current volume instead.
                    val speechVolume by ttsViewModel.speechVolumeFlow.collectAsStateWithLifecycle()
                    val speechMode by ttsViewModel.speechModeFlow.collectAsStateWithLifecycle()

                    //Arrival Card Layout
                    if (stopEstimates != null && stop != null) {
                        // Composed only when both the stop and an estimate exist. Volume changes
                        // are saved to settings and applied to the music stream immediately.
                        ArrivalCard(
                            modifier = Modifier.padding(innerPadding),
                            stop = stop,
                            estimation = stopEstimates,
                            isLive = speakerEnabled,
                            volume = if (speechVolume == -1) audioManager?.currentVolume?:0 else speechVolume,
                            maxVolume = audioManager?.maxVolume?:0,
                            onGotoStopClicked = {
                                yi13nSend("arrival_timer_bus_route") {
                                    setSpaceId(analyticsPage)
                                }
                                if (routeViewModel.stopEstimates.value != null) {
                                    // Navigation happens only after an estimate has loaded.
                                    RouteActivityV2.startForStop(this@StopTimeCheckActivity, stop)
                                }
                            },
                            onVolumeChanged = { targetVolume ->
                                ttsViewModel.setSpeechVolume(targetVolume)
                                audioManager?.setVolume(targetVolume, AudioManager.FLAG_PLAY_SOUND)
                            }
                        )
                        // Runs after every successful recomposition of this branch, which is each
                        // time a new estimate is shown. That lets a when-changed session compare
                        // texts and a periodic session start its timer once text is available.
                        SideEffect {
                            ttsController?.resumeSession()
                        }
                    }
                    //settings layout
                    when (selectedOption) {
                        // The dialog stays visible while the view model reports SpeakerOption.
                        // onSpeechModeSelected clears that state, which closes it.
                        StopTimeCheckViewModel.StopTimeAction.SpeakerOption -> {
                            val dialogTitle = stringResource(id = ResourceIds2.speech_option_title)
                            val dialogNegativeButtonText = stringResource(id = ResourceIds2.cancel)
                            val dialogPositiveButtonText = stringResource(id = ResourceIds2.save)

                            // The preselected entry is speechMode.getPreferenceValue() used as a
                            // list index, so the order here must follow the preference values.
                            val options = persistentListOf(
                                stringResource(id = ResourceIds2.speech_option_when_changed),
                                stringResource(id = ResourceIds2.speech_option_every_15_seconds),
                                stringResource(id = ResourceIds2.speech_option_every_30_seconds)
                            )

                            DialogButtonBar(
                                title = dialogTitle,
                                negativeButtonText = dialogNegativeButtonText,
                                positiveButtonText = dialogPositiveButtonText,
                                dialogVisible = true,
                                options = options,
                                defaultOptionIndex = speechMode.getPreferenceValue(),
                                onSubmitClick = ::onSpeechModeSelected
                            )
                        }
                        // A null option means no dialog is shown.
                        null -> {}
                    }
                }
            }
        }
    }

    /**
     * A null value is a cancel. A non-null value is saved to settings and applied to the live
     * controller. In both cases the choice is logged and the dialog is closed.
     */
    private fun onSpeechModeSelected(value : Int?){
        value?.let {
            // setSpeechMode rebuilds the session, so a newly chosen when-changed mode speaks
            // immediately.
            SpeechMode.fromValue(it).also { selectedSpeechMode ->
                ttsViewModel.speechMode = selectedSpeechMode
                ttsController?.setSpeechMode(selectedSpeechMode)
            }
        }
        yi13nSend("arrival_timer_options") {
            setSpaceId(analyticsPage)
            extras {
                // Records "save" or "cancel" depending only on whether a value was submitted.
                putFromPathKey(EventParam.OPTIONS, if (value!=null) "save" else "cancel")
            }
        }
        // Clearing the option ends the SpeakerOption state and hides the dialog.
        routeViewModel.clearSelectedOption()
    }

    override fun onPause() {
        super.onPause()
        // Listeners are removed while the activity is not in the foreground and added again in
        // onResume.
        ttsViewModel.unregisterListeners()
        // restore the volume saved in onResume
        audioManager?.setVolume(savedVolume, 0)
    }

    /**
     * Registers listeners, logs the screen view, and swaps the stream volume for the speech
     * volume.
     */
    override fun onResume() {
        super.onResume()
        ttsViewModel.registerListeners()
        yi13nSendScreenView(Screen.ArrivalTimer){
            setSpaceId(analyticsPage)
        }
        audioManager?.let {
            // Captured before any change, so onPause can put back the user's own stream volume.
            savedVolume = it.currentVolume
            // Asks for the speech volume with the current volume passed as the alternative, then
            // sets the stream to it and stores it so the card's slider reflects it.
            val volumeSetting = ttsViewModel.getSpeechVolumeOr(it.currentVolume)
            it.setVolume(volumeSetting, 0)
            ttsViewModel.setSpeechVolume(volumeSetting)
        }
    }

    /**
     * Owns the speech engine and at most one speech session at a time. Lifecycle start resumes the
     * session, stop pauses it, and destroy releases the engine. Instances come only from
     * initialize.
     */
    class TtsController private constructor(
        private var speechMode : SpeechMode,
        private val speechProvider: SpeechProvider,
        private val useTaiwanLocale : Boolean,
        private val context : Context
    ) : DefaultLifecycleObserver {

        interface SpeechProvider {
            fun getSpeechText() : String
        }

        /**
         * Assigned by initialize and configured once its init callback succeeds. It becomes null
         * after release.
         */
        private var speechEngine : TextToSpeechWrapper? = null
        /**
         * Replaced on every setSpeechMode call. stopSession pauses it but does not clear it.
         */
        private var speaker : SpeechSession? = null

        /**
         * Shuts the engine down, calls stop on it, then drops the reference.
         */
        private fun releaseEngine(){
            speechEngine?.shutdown()
            speechEngine?.stop()
            speechEngine = null
        }

        /**
         * Uses a fixed pitch and rate of 1. The locale is Taiwan when useTaiwanLocale is set and
         * US otherwise.
         */
        private fun configureEngine(){
            speechEngine?.apply {
                setPitch(1f)
                setSpeechRate(1f)
                val useTaiwan = useTaiwanLocale
                setLanguage(if (useTaiwan) Locale.TAIWAN else Locale.US)
            }
        }

        /**
         * Used when a newer controller takes over, so this one goes quiet and frees its engine.
         */
        fun stopSession(){
            speaker?.pause()
            releaseEngine()
        }

        /**
         * Called on every recomposition that shows an estimate. Each session type decides whether
         * this results in speech.
         */
        fun resumeSession(){
            speaker?.refresh()
        }

        /**
         * The old session is paused and dropped before the new one is built. The new session
         * captures the engine as it is now, so a null engine gives a silent session.
         */
        fun setSpeechMode(newSpeechMode : SpeechMode){
            speaker?.pause()
            speaker = null
            speechMode = newSpeechMode
            when(newSpeechMode){
                SpeechMode.WHEN_CHANGED -> {
                    // The text fetched here becomes the session's lastText once its init has
                    // spoken the current text.
                    speechProvider.getSpeechText().let { newSpeech ->
                        speaker = WhenChangedSession(
                            initSpeech = newSpeech,
                            engine = speechEngine,
                            speechProvider = speechProvider,
                            context = context
                        )
                    }
                }
                // The 15 and 30 second modes differ only in the timer interval given to
                // PeriodicSession.
                SpeechMode.WHEN_15_SECONDS -> {
                    speaker = PeriodicSession(
                        intervalSeconds = 15,
                        engine = speechEngine,
                        speechProvider = speechProvider,
                        context = context
                    )
                }
                SpeechMode.WHEN_30_SECONDS -> {
                    speaker = PeriodicSession(
                        intervalSeconds = 30,
                        engine = speechEngine,
                        speechProvider = speechProvider,
                        context = context
                    )
                }
            }
        }

        /**
         * Restarting the session here makes a when-changed session repeat the current text and a
         * periodic session start speaking again at once.
         */
        override fun onStart(owner: LifecycleOwner) {
            super.onStart(owner)
            speaker?.resume()
        }

        /**
         * Pausing stops the timer where there is one and abandons audio focus.
         */
        override fun onStop(owner: LifecycleOwner) {
            super.onStop(owner)
            speaker?.pause()
        }

        /**
         * The engine is released only on destroy, so a stopped activity keeps its engine for when
         * it restarts.
         */
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            releaseEngine()
        }

        /**
         * Base for the two speech modes. It wraps the engine in a TtsReminderPlayer, which is null
         * when there is no engine, and then speaking and abandoning focus do nothing.
         */
        abstract class SpeechSession(
            engine : TextToSpeechWrapper?,
            private val speechProvider: SpeechProvider,
            context : Context
        ) {

            private val ttsSpeaker = engine?.let { TtsReminderPlayer(it, context) }

            fun stopEngine(){
                ttsSpeaker?.abandonFocus()
            }

            /**
             * Reads fresh text from the provider at call time and speaks it on the music stream,
             * skipping empty text.
             */
            fun speakCurrent(){
                speechProvider.getSpeechText().let { currentBusSpeech ->
                    if(!currentBusSpeech.isEmpty()){
                        ttsSpeaker?.speak(currentBusSpeech,  AudioManager.STREAM_MUSIC, false)
                    }
                }
            }

            abstract fun refresh()
            abstract fun pause()
            abstract fun resume()
        }

        /**
         * Speaks only when the provider's text differs from the last text recorded.
         */
        class WhenChangedSession(
            initSpeech : String,
            engine : TextToSpeechWrapper?,
            private val speechProvider: SpeechProvider,
            context : Context
        ) : SpeechSession(engine, speechProvider, context) {

            private var lastText : String = ""

            /**
             * Speaks first and then records initSpeech. Because both come from the same provider
             * moment, a following refresh with the same text stays silent. For example, after "3
             * min", a refresh returning "3 min" stays quiet while "2 min" is spoken.
             */
            init {
                speakCurrent()
                lastText = initSpeech
            }

            override fun refresh(){
                // speak only when the text differs from the last spoken one
                speechProvider.getSpeechText().let { currentBusSpeech ->
                    if(currentBusSpeech != lastText){
                        speakCurrent()
                        lastText = currentBusSpeech
                    }
                }
            }

            override fun pause(){
                stopEngine()
            }

            /**
             * Clearing lastText makes the next comparison succeed for any non-empty text, so the
             * current estimate is repeated after a restart. Empty text still matches "" and stays
             * silent.
             */
            override fun resume(){
                lastText = ""
                refresh()
            }
        }

        /**
         * Speaks the current text at a fixed interval on a java.util.Timer background thread,
         * starting as soon as non-empty text exists.
         */
        class PeriodicSession(
            private val intervalSeconds : Long,
            engine : TextToSpeechWrapper?,
            private val speechProvider: SpeechProvider,
            context : Context
        ) : SpeechSession(engine, speechProvider, context) {

            private var timer : Timer? = null

            init {
                startTimer()
            }

            private fun startTimer(){
                // only start when there is something to speak and no timer is running
                if(speechProvider.getSpeechText().length > 0 && timer == null){
                    stopTimer()
                    // For example, 15 seconds becomes 15000 ms. The first run has zero delay, so
                    // the text is spoken immediately and then every 15 s.
                    val mIntervalMs = intervalSeconds * 1000
                    val newTimer = Timer()
                    newTimer.scheduleAtFixedRate(object : TimerTask(){
                        override fun run() {
                           speakCurrent()
                        }
                    }, 0, mIntervalMs)
                    timer = newTimer
                }
            }

            /**
             * Cancels and purges the timer and clears it, so the next startTimer can schedule a
             * new one. Exceptions are swallowed.
             */
            private fun stopTimer(){
                try{
                    timer?.cancel()
                    timer?.purge()
                    timer = null
                }catch (e : Exception){
                    // Ignored
                }
            }

            /**
             * Repeated refreshes keep the existing schedule, because startTimer does nothing while
             * a timer is running.
             */
            override fun refresh(){
                startTimer()
            }

            /**
             * Once paused, the timer is gone, so the next resume or refresh starts a fresh
             * schedule with an immediate utterance.
             */
            override fun pause(){
                stopTimer()
                stopEngine()
            }

            override fun resume(){
                startTimer()
            }
        }

        companion object {

            /**
             * Suspends until TextToSpeechWrapper reports its init result for the requested engine
             * package. On success the engine is configured and the controller returned. On failure
             * a RuntimeException is thrown to the caller. The returned controller has no session
             * until setSpeechMode is called.
             */
            suspend fun initialize(
                context : Context,
                speechMode : SpeechMode,
                useTaiwanLocale: Boolean,
                speechProvider: SpeechProvider
            ) : TtsController = suspendCoroutine { cont ->
                val controller = TtsController(
                    speechMode = speechMode,
                    speechProvider = speechProvider,
                    useTaiwanLocale = useTaiwanLocale,
                    context = context
                )
                // The controller's engine reference is set before the callback can configure it,
                // so configureEngine finds it.
                controller.speechEngine = TextToSpeechWrapper(context, "com.google.android.tts") { success ->
                    if(success){
                        controller.configureEngine()
                        cont.resume(controller)
                    }else{
                        cont.resumeWithException(RuntimeException("Unable to init TTS"))
                    }
                }
            }
        }
    }
}
