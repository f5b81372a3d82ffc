/*
 * Turns bus-arrival alarm events into notifications, spoken reminders and, when the alarm fires,
 * either a full-screen alarm activity or a high-priority notification. A host lifecycle drives
 * text-to-speech: creation starts the engine and destruction stops it. Speech requested before the
 * engine is ready is held in one pending slot and spoken from the init callback. Context is held
 * only weakly, so every entry point quietly does nothing once it has been collected. The two
 * notification builders live in the companion object and read the notifier's TTS state to decide
 * which buttons to show.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import app.analytics2.Screen
import app.analytics2.ScreenView
import app.analytics2.SpaceId
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.weltevio.bustracker.activities.AlarmActivity
import java.lang.ref.WeakReference
import java.util.Locale
import media.TtsReminderPlayer
import resources.R
import app.settings.AppEnvironment
import app.settings.NotificationChannel2
import app.settings.SettingsHelper
import app.util3.yi13nSendScreenView
import tts.TextToSpeechWrapper

/**
 * Implements the alarm callbacks and observes the given lifecycle; onCancelAlarm receives an alarm
 * id and onRemind receives the configured alarm duration code.
 */
class TtsAlarmNotifier(
    private val onCancelAlarm: (Int) -> (Unit),
    private val onRemind: (Int) -> (Unit),
    context: Context,
    lifecycle: Lifecycle
) : AlarmTask.Listener, DefaultLifecycleObserver {

    /**
     * Assigned only inside initTts, so any use before onCreate, or after an early return there,
     * throws.
     */
    private lateinit var ttsReminder: TtsReminderPlayer
    private lateinit var tts : TextToSpeechWrapper

    /**
     * Holds only the most recent unspoken text; a second request made before init finishes
     * overwrites the first.
     */
    @Volatile
    private var pendingSpeech : String? = null

    /**
     * Weak so the notifier does not keep an activity or service alive after its lifecycle ends.
     */
    private val contextRef = WeakReference(context)



    /**
     * The setter is synchronized and the field volatile, so builders on other threads read the
     * latest state without taking the notifier lock.
     */
    private class StateHolder{
        enum class State{
            NotInitialize,Initializing,Initialized,InitializeFail
        }
        @Volatile
        @set:Synchronized
        var state = State.NotInitialize

        // False while Initializing as well as after failure, which is why speak defers rather than
        // drops text.
        val isInitialized : Boolean
            get() = state == State.Initialized
    }

    private val state = StateHolder()

    /**
     * If the lifecycle is already created, addObserver replays onCreate, so TTS starts here
     * immediately.
     */
    init {
        lifecycle.addObserver(this)
    }


    /**
     * Runs at most once per instance: after any attempt the state is no longer NotInitialize, and
     * shutdownTts does not reset it, so a failed or stopped engine is never restarted.
     */
    @Synchronized
    private fun initTts(){
        val context = contextRef.get() ?: return
        if (state.state != StateHolder.State.NotInitialize) return

        state.state = StateHolder.State.Initializing

        // Initialisation is asynchronous; the result arrives later in onTextToSpeechInit.
        tts = TextToSpeechWrapper(context, "com.google.android.tts", ::onTextToSpeechInit)

        val appContext = context.applicationContext

        ttsReminder = TtsReminderPlayer(tts, appContext)
    }

    /**
     * Shares the monitor with initTts and speak, so the callback cannot interleave with a speak
     * call that is deferring text.
     */
    @Synchronized
    private fun onTextToSpeechInit(isSuccess : Boolean){
        if(isSuccess) {
            try {
                tts.setPitch(1.0f)
                tts.setSpeechRate(1.0f)
                val defaultLocale = if (AppEnvironment.isChinese()) {
                    Locale.TAIWAN
                } else {
                    Locale.US
                }
                tts.setLanguage(defaultLocale)
                state.state = StateHolder.State.Initialized

                // With nothing pending, the method ends here with the state already Initialized.
                val speech = pendingSpeech ?: return

                // State is now Initialized, so this speak call plays the text instead of storing
                // it again.
                speak(speech) // speak the pending speech

                pendingSpeech = null
            }catch (e : Exception){
                // Any failure while configuring the engine marks initialisation as failed, which
                // hides the speech button in reminder notifications.
                state.state = StateHolder.State.InitializeFail
            }
        }
        else{
            state.state = StateHolder.State.InitializeFail
        }
    }

    @Synchronized
    private fun shutdownTts(){
        // Only the engine is checked; the reminder player is assigned right after it in initTts.
        if(::tts.isInitialized){
            try {
                tts.stop()
                tts.shutdown()
            }catch(e : Exception){ }
            // Runs even if stop or shutdown threw, because that exception is swallowed.
            ttsReminder.abandonFocus()
        }
    }

    /**
     * Empty text is ignored once TTS is ready, but before that even empty text replaces the
     * pending speech.
     */
    @Synchronized
    private fun speak(speech: String){
        if(!state.isInitialized) {
            pendingSpeech = speech
            return
        }

        if (speech.length > 0) {
            ttsReminder.speak(speech, AudioManager.STREAM_MUSIC, true)
        }
    }




    override fun showReminder(alarm: AlarmTask, title: String, message: String) {
        val context = contextRef.get() ?: return
        val appContext = context.applicationContext
        // The notification is posted under the alarm's own id, so reposting for the same alarm
        // replaces it.
        NotificationChannel2.AlarmMainChannel.showNotification(appContext, alarm.id) { builder ->
            buildReminderNotification(alarm, context, this, title, message, builder)
        }
    }

    override fun speakReminder(alarm: AlarmTask, speech : String) {
        val context = contextRef.get() ?: return
        val settings = SettingsHelper(context)
        // Speech is a per-alarm setting; when it is off, nothing is spoken or queued.
        if (settings.isAlarmSpeechEnabled(alarm.id)) {
            speak(speech)
        }
    }

    /**
     * Cancellation happens before the context check, so it happens even when the context is gone.
     */
    override fun triggerAlarm(alarm: AlarmTask, title: String, message: String) {
        // cancel the alarm firstly to prevent alarm retrigger if there is any error afterwards
        onCancelAlarm(alarm.id)

        val context = contextRef.get()?:return


        // Outside internal builds the alarm shows an activity and stops here, and onRemind is not
        // called.
        if(!AppEnvironment.isInternalBuild){
            val intent = Intent(context, AlarmActivity::class.java)
            intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_NO_HISTORY)
            intent.putExtra("stop", alarm.stop)
            intent.putExtra("title", title)
            intent.putExtra("message", message)
            context.startActivity(intent)
            return
        }



        // For alarm id 7 this gives notification id 17 and request-code base 70, so the call and
        // stop intents use 73 and 75.
        val replacementAlarmId = alarm.id + 10
        val id = alarm.id * 10
        val callIntent = AlarmService.routeIntent(context, alarm, true)
        val callPendingIntent = PendingIntent.getActivity(
            context, id + 3, callIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // The stop action is given the replacement notification id rather than the alarm id.
        val stopIntent = AlarmService.cancelRemindIntent(context, replacementAlarmId)
        val stopPendingIntent = PendingIntent.getService(
            context, id + 5, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val appContext = context.applicationContext


        NotificationChannel2.AlarmMainChannel.showNotification(appContext, replacementAlarmId) { builder ->
            buildCallNotification(title,message, callPendingIntent, stopPendingIntent, builder)
        }


        // The block sets the space id on the screen-view event.
        yi13nSendScreenView(Screen.ArrivalReminderV2) {
            trackArrivalScreen(this)
        }


        // The stored duration setting is passed to onRemind as its code, not as the enum itself.
        val duration = SettingsHelper(context).alarmDuration.code
        onRemind(duration)
    }

    /**
     * Adds a wearable cancel action; FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent,
     * so the action always carries a fresh one.
     */
    private fun createCancelAction(context: Context, alarm: AlarmTask): NotificationCompat.WearableExtender {
        val cancelIntent = AlarmService.cancelIntent(context, alarm.id)
        val cancelPendingIntent = PendingIntent.getService(
            context, alarm.id, cancelIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_delete,
            context.getString(R.string.btn_cancel),
            cancelPendingIntent
        ).build()
        return NotificationCompat.WearableExtender().addAction(action)
    }


    /**
     * Starts TTS when the owning lifecycle is created.
     */
    override fun onCreate(owner : LifecycleOwner){
        super.onCreate(owner)
        initTts()
    }

    /**
     * Releases the engine and audio focus when the owning lifecycle ends.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        shutdownTts()
    }



    companion object {
        /**
         * Request codes follow alarm.id * 10 plus 3, 4 and 5, so alarm 7 uses 73, 74 and 75.
         */
        @JvmStatic
        private fun buildReminderNotification(
            alarm: AlarmTask,
            context: Context, notifier : TtsAlarmNotifier,
            title: String,
            message: String,
            builder: NotificationCompat.Builder
        ): Notification {
            val id = alarm.id * 10
            val contentIntent = AlarmService.routeIntent(context, alarm, false)
            val contentPendingIntent = PendingIntent.getActivity(
                context, id + 3, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val cancelIntent = AlarmService.cancelIntent(context, alarm.id)
            val cancelPendingIntent = PendingIntent.getService(
                context, id + 4, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val snoozeIntent = AlarmService.speechIntent(context, alarm.id)
            val snoozePendingIntent = PendingIntent.getService(
                context, id + 5, snoozeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val isSpeechEnabled = SettingsHelper(context).isAlarmSpeechEnabled(alarm.id)
            // True while TTS is still initializing as well as when it is ready; only a failed init
            // counts as false.
            val isTtsInitialized = notifier.state.state != StateHolder.State.InitializeFail
            val recentIconRes =
                if (isSpeechEnabled) R.drawable.ic_notification_recent_01 else R.drawable.ic_notification_recent_00
            val collapsedView = RemoteViews(context.packageName, R.layout.notification_reminder)
            collapsedView.setTextViewText(R.id.text_title, title)
            collapsedView.setTextViewText(R.id.text_message, message)
            collapsedView.setOnClickPendingIntent(R.id.item_snooze, cancelPendingIntent)
            collapsedView.setOnClickPendingIntent(R.id.item_cancel, snoozePendingIntent)
            collapsedView.setImageViewResource(R.id.image_recent, recentIconRes)
            // The speech toggle is hidden only after TTS initialization has failed.
            collapsedView.setViewVisibility(
                R.id.item_cancel,
                if (isTtsInitialized) View.VISIBLE else View.GONE
            )
            // The notification is ongoing, so the user cannot swipe it away; the same cancel
            // intent is also sent when the system deletes it.
            builder.setContentIntent(contentPendingIntent)
                .setOngoing(true)
                .setCustomContentView(collapsedView)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .extend(notifier.createCancelAction(context, alarm))
                .setCustomBigContentView(collapsedView)
                .setStyle(NotificationCompat.DecoratedCustomViewStyle())
                .setDeleteIntent(cancelPendingIntent)
            val notification = builder.build()
            // Lets repeated posts under the same id update the content without sounding or
            // vibrating again.
            notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            return notification
        }
        private fun trackArrivalScreen(screen: ScreenView) {
            screen.setSpaceId(SpaceId.ArrivalReminderViewV2)
        }

        /**
         * Builds the firing-time notification, which closes when tapped and sends the stop intent
         * when dismissed.
         */
        @JvmStatic
        private fun buildCallNotification(
            title: String,
            message: String,
            callPendingIntent: PendingIntent,
            stopPendingIntent: PendingIntent,
            builder: NotificationCompat.Builder
        ): Notification {
            return builder
                .setSmallIcon(R.drawable.ic_flat_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(callPendingIntent)
                .setAutoCancel(true)
                .setDeleteIntent(stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build()
        }
    }

}
