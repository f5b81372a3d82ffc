/*
 * Turns alarm events from AlarmNotifier into things the user sees and hears: an ongoing custom
 * notification with cancel and remind buttons, spoken alarm text, and, when the alarm fires,
 * either AlarmActivity or a high-priority alert notification. The constructor registers the object
 * on the given lifecycle. onCreate starts building the text-to-speech engine and onDestroy shuts
 * it down. StateHolder tracks the engine's progress, and text requested before the engine is ready
 * waits in pendingSpeech until the init callback flushes it. The context is held weakly, and each
 * entry point returns early once the context is gone.
 */
package com.quatador.mobile.client.android.abu.bus.core.alarm

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import speech.SpeechReminder
import app.bus.repository.BikeStationRepository
import common.ChannelType
import common.FeatureFlags
import com.weltevio.bustracker.R
import com.weltevio.bustracker.activities.AlarmActivity
import app.util3.yi13nSendScreenView
import tts.TtsEngine
import tracking.PageName
import tracking.ScreenId
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * onCancelAlarm receives the alarm id when the alarm fires. onRemind receives the selected station
 * id, and only when the notification-alarm flag is on.
 */
class ServiceDelegate(
        private val onCancelAlarm: (alarmId: Int) -> Unit,
        private val onRemind: (stationId: Int) -> Unit,
        context: Context,
        lifecycle: Lifecycle) : AlarmNotifier.Listener, DefaultLifecycleObserver {
    /**
     * Holds only the latest text queued before initialization, so a second early request
     * overwrites the first one.
     */
    @Volatile private var pendingSpeech: String? = null
    /**
     * Both lateinit fields are assigned only in initTts. shutdownTts checks the state before
     * touching them, because reading an unassigned lateinit throws.
     */
    private lateinit var tts: TtsEngine
    private lateinit var ttsReminder: SpeechReminder

    private val contextRef = WeakReference(context)
    private val state = StateHolder()

    init {
        // A LifecycleRegistry catches a newly added observer up to the current state, so onCreate
        // still arrives if the lifecycle is already past CREATED.
        lifecycle.addObserver(this)
    }

    /**
     * The wear cancel action uses request code alarm.id with FLAG_CANCEL_CURRENT, so it is
     * separate from the phone notification's cancel intent, which uses alarm.id*10+4.
     */
    private fun buildWearableExtender(context: Context, alarm: AlarmNotifier): NotificationCompat.WearableExtender {
        val wearableAction: NotificationCompat.Action =
                NotificationCompat.Action.Builder(R.drawable.ic_alarm_cancel,
                        context.getString(R.string.alarm_cancel),
                        PendingIntent.getService(
                                context,
                                alarm.id,
                                AlarmService.helper.cancelIntent(context, alarm.id),
                                PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE))
                        .build()

        return NotificationCompat.WearableExtender().addAction(wearableAction)
    }

    private fun initTts() {
        val context = contextRef.get() ?: return
        // The move to Initializing makes the engine get built at most once, even if onCreate is
        // delivered again.
        if (state.state == StateHolder.InitState.NotInitialize) {
            state.state = StateHolder.InitState.Initializing
            tts = TtsEngine(context, "com.google.android.tts") { onTextToSpeechInit(it) }
            ttsReminder = SpeechReminder(tts, context.applicationContext)
        }
    }

    /**
     * This shares the object's lock with speakOrQueue, so a concurrent speak request waits until
     * the state and pendingSpeech are settled.
     */
    @Synchronized
    private fun onTextToSpeechInit(success: Boolean) {
        if (success) {
            try {
                tts.setSpeechRate(1f)
                tts.setPitch(1f)
                tts.setLanguage(if (FeatureFlags.isTaiwan()) Locale.TAIWAN else Locale.US)
                // The state must become Initialized before the flush. Otherwise speakOrQueue would
                // store the text again, and the next line would null it out, losing it.
                state.state = StateHolder.InitState.Initialized

                pendingSpeech?.let {
                    speakOrQueue(it)
                    pendingSpeech = null
                }
            } catch (e: Exception) {
                // After a failure the state never reaches Initialized, so any stored pendingSpeech
                // stays unspoken.
                state.state = StateHolder.InitState.InitializeFail
            }
        } else {
            state.state = StateHolder.InitState.InitializeFail
        }
    }

    private fun shutdownTts() {
        // Any created engine is stopped. Errors from stop or shutdown are ignored, and the
        // reminder is still cancelled.
        if (state.state != StateHolder.InitState.NotInitialize) {
            try {
                tts.stop()
                tts.shutdown()
            } catch (ignore: Exception) {
                // this possible to be raise. we are not interesting on this.
            }
            ttsReminder.cancel()
        }
    }

    @Synchronized private fun speakOrQueue(speech: String) {
        // Text arriving while the state is NotInitialize, Initializing or InitializeFail is stored
        // rather than spoken. After initialization, empty text is dropped.
        if (!state.isInitialized) {
            pendingSpeech = speech
        } else if (speech.isNotEmpty()) {
            ttsReminder.scheduleSpeech(speech, 3, true)
        }
    }

    override fun showNotification(alarm: AlarmNotifier, title: String, message: String) {
        val context = contextRef.get() ?: return
        // Each alarm gets its own request codes. For example, alarm 7 gives launch 73, cancel 74
        // and remind 75, posted under notification id 7.
        ChannelType.AlarmMainChannel.postNotification(context.applicationContext, alarm.id) { builder ->
            val launch = PendingIntent.getActivity(context,
                    alarm.id * 10 + 3,
                    AlarmService.helper.activityIntent(context, alarm, false),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val cancel = PendingIntent.getService(context,
                    alarm.id * 10 + 4,
                    AlarmService.helper.cancelIntent(context, alarm.id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val remind = PendingIntent.getService(context,
                    alarm.id * 10 + 5,
                    AlarmService.helper.remindIntent(context, alarm.id),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The enabled flag is read fresh from the repository each time the notification is
            // built, and it picks the speaker icon.
            val enable = BikeStationRepository(context).isAlarmEnabled(alarm.id)
            // The remind button is hidden only after a confirmed init failure. It stays visible
            // while the engine is still initializing.
            val canRemind = state.state != StateHolder.InitState.InitializeFail
            val speakerDrawable = if (enable) R.drawable.ic_speaker_on else R.drawable.ic_speaker_off

            val builderTemplate = RemoteViews(context.packageName, R.layout.notification_alarm)
                    .apply {
                        setTextViewText(R.id.alarm_title, title)
                        setTextViewText(R.id.alarm_message, message)
                        setOnClickPendingIntent(R.id.alarm_cancel, cancel)
                        setOnClickPendingIntent(R.id.alarm_remind, remind)
                        setImageViewResource(R.id.alarm_speaker, speakerDrawable)
                        setViewVisibility(R.id.alarm_remind, if (canRemind) View.VISIBLE else View.GONE)
                    }

            builder.setContentIntent(launch)
                    .setOngoing(true)
                    .setCustomContentView(builderTemplate)
                    .setSmallIcon(R.drawable.ic_alarm_ongoing)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .extend(buildWearableExtender(context, alarm))
                    .setCustomHeadsUpContentView(builderTemplate)
                    .setStyle(NotificationCompat.DecoratedCustomViewStyle())

            val notification = builder.build()
            // Re-posting under the same id updates the ongoing notification without sounding or
            // vibrating again.
            notification.flags = notification.flags or Notification.FLAG_ONLY_ALERT_ONCE
            notification
        }
    }

    override fun speakAlarm(alarm: AlarmNotifier, speech: String) {
        val context = contextRef.get() ?: return
        val enable = BikeStationRepository(context).isAlarmEnabled(alarm.id)
        // Speech is checked against the repository on every call, so disabling an alarm silences
        // later announcements without touching the queue.
        if (enable) {
            speakOrQueue(speech)
        }
    }

    override fun onAlarmFired(alarm: AlarmNotifier, title: String, message: String) {
        // This runs before the context check, so the caller's cancel happens even when the context
        // has been collected.
        onCancelAlarm(alarm.id)

        val context = contextRef.get() ?: return
        if (!FeatureFlags.Platform.useNotificationAlarm()) {
            // Run normal activity for normal usage.
            val newIntent = Intent(context, AlarmActivity::class.java).apply {
            // NEW_TASK is set because the context need not be an Activity. NO_HISTORY and
            // CLEAR_TOP keep the alarm screen from piling up on the back stack.
            flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("stop", alarm.stop)
                putExtra("title", title)
                putExtra("message", message)
            }

            context.startActivity(newIntent)
        } else {
            // Build a notification instead of starting the activity.
            val alarmAlertId = alarm.id * 10 + 3
            // The alert gets its own notification id, alarm.id + 10 (alarm 3 gives 13), so the
            // ongoing notification posted under alarm.id is not replaced.
            val alarmAlertNotificationId = alarm.id + 10
            val startAlarmActivityIntent = PendingIntent.getActivity(context,
                    alarmAlertId,
                    AlarmService.helper.activityIntent(context, alarm, true),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            // The delete intent uses request code alarm.id*10+5, for example 75 for alarm 7, and
            // tells the service which notification id to dismiss.
            val deleteIntent = PendingIntent.getService(context,
                    alarmAlertId + 2,
                    AlarmService.helper.dismissIntent(context, alarmAlertNotificationId),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            ChannelType.AlarmMainChannel.postNotification(context.applicationContext, alarmAlertNotificationId) { builder ->
                builder.setSmallIcon(R.drawable.ic_alarm_alert)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(startAlarmActivityIntent)
                        .setAutoCancel(true)
                        .setDeleteIntent(deleteIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build()
            }
            yi13nSendScreenView(PageName.ArrivalReminderV2) { setScreenId(ScreenId.ArrivalReminderViewV2) }

            val repository = BikeStationRepository(context)
            // The id passed to onRemind is the repository's current selection, not a field of the
            // fired alarm.
            val selectedStationId = repository.getSelection().id
            onRemind(selectedStationId)
        }
    }

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        initTts()
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        shutdownTts()
    }

    // Helper class holding the text-to-speech initialization state.
    private class StateHolder {
        /**
         * Writes are serialized by the synchronized setter, and volatile makes them visible to
         * unsynchronized readers such as isInitialized and showNotification.
         */
        @Volatile
        var state: InitState = InitState.NotInitialize
            @Synchronized set

        val isInitialized: Boolean
            get() = state == InitState.Initialized

        /**
         * The state moves forward only: NotInitialize, then Initializing, then either Initialized
         * or InitializeFail. Only InitializeFail hides the remind button.
         */
        enum class InitState {
            NotInitialize,
            Initializing,
            Initialized,
            InitializeFail
        }
    }
}
