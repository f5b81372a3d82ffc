/*
 * Runs bus-stop arrival alarms as a started service. Each intent carries an integer "action"
 * extra: 1 creates an alarm, 2 cancels one, 3 silences one, 4 toggles speech, 5 cancels all, and 6
 * dismisses the arrival reminder. The static factory methods build those intents, and
 * onStartCommand sends each one to a synchronized handler that works on the alarm map keyed by id.
 * Alarms report back through the AlarmListener callbacks: an update refreshes that alarm's own
 * notification, a speak request goes to text-to-speech, and a firing removes the alarm and then
 * shows either a reminder notification or an alarm activity. Text-to-speech starts lazily on the
 * first create action, and speech asked for before its init callback is held until init succeeds.
 */
package com.weltevio.bustracker.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import c.d.f.z.h_2;
import common.ReminderController;
import common.platform.system.NotificationChannelType;
import common.platform.system.ServiceMode;
import common.platform.system.util.Analytics;
import common.platform.system.util.ForegroundServices;
import common.platform.system.util.ServiceLauncher;
import common.platform.system.util.Toasts;
import common.platform.tracking.TrackingEvent;
import common.platform.tracking.TrackingView;
import common.speech.Speaker;

import com.weltevio.bustracker.activities.AlarmActivity;
import com.weltevio.bustracker.activities.RouteActivityV2;
import com.weltevio.bustracker.utils.AppSettings;
import app.estimation.AppPreferences;
import com.weltevio.bustracker.models.Alarm;
import com.weltevio.bustracker.models.BusStop;
import com.yahoo.mobile.client.share.logging.Log;

import java.util.Locale;

import kotlin.Unit;
import nexti.android.bustaipei.R;

public class AlarmService extends Service implements Alarm.AlarmListener, TextToSpeech.OnInitListener {
    private static final String logTag = AlarmService.class.getCanonicalName();
    /**
     * Ids start at 100000 and go up by one per created alarm. Because the counter is static, it
     * keeps counting across service instances in the same process. Notification request codes are
     * derived from these ids by multiplying by 10, so id 100000 yields codes from 1000003 upward.
     */
    private static int alarmIdCounter = 100000;

    /**
     * Running alarms keyed by the id given to attach. Apart from its creation in onCreate, it is
     * read and written only inside synchronized methods.
     */
    private h_2<Integer, Alarm> alarms;
    private NotificationManagerCompat notificationManager;

    /**
     * Moves from NotInitialize to Initializing on the first create action, then to Initialized or
     * InitializeFail in onInit. Nothing moves it out of InitializeFail, so a failed engine is
     * never created a second time.
     */
    private TtsState ttsState = new TtsState();
    private TextToSpeech tts;
    private Speaker speaker = null;
    /**
     * Holds the most recent message asked for before the engine was ready. Only one message is
     * kept: a newer request overwrites it, and onInit clears it when it replays it.
     */
    private String pendingSpeech;
    private ReminderController reminderHelper;

    private static class TtsState {
        enum InitState {
            NotInitialize,
            Initializing,
            Initialized,
            InitializeFail,
        }
        private InitState state = InitState.NotInitialize;
        public InitState getState() {
            return state;
        }
        boolean isInitialized() {
            return state == InitState.Initialized;
        }
        synchronized public void setState (InitState newState) {
            state = newState;
        }
    }


    /**
     * Silences the alarm but leaves it in the map, so stopIfIdle only stops anything when the map
     * was already empty. An unknown id skips the silence step.
     */
    private synchronized void stopAlarm(int id) {
        Alarm alarm = alarms.get(id);
        if (alarm != null) {
            alarm.silence();
        }
        stopIfIdle();
    }

    /**
     * Reposts the foreground notification under the fixed id 1000000000. It runs on each create
     * action, on each speech toggle and after text-to-speech init, so the speech button always
     * matches the current state.
     */
    private synchronized void updateForegroundNotification() {
        ForegroundServices.startWithNotification(this, 1000000000, NotificationChannelType.AlarmMainChannel,
                this::buildForegroundNotification);
    }

    /**
     * In foreground mode this only removes the foreground notification and the service keeps
     * running. Otherwise it cancels every notification the app has shown, including reminders, and
     * stops the service.
     */
    private synchronized void stopIfIdle() {
        if (alarms.size() == 0) {
            alarms.clear();
            if (ServiceMode.Companion.isForegroundEnabled()) {
                stopForeground(true);
            } else {
                notificationManager.cancelAll();
                stopSelf();
            }
        }
    }

    /**
     * A missing "alarmId" extra gives -1, which matches no alarm, so only the notification cancel
     * and the idle check run. The toast is shown in every case.
     */
    private synchronized void handleCancelIntent(Intent intent) {
        int alarmId = intent.getIntExtra("alarmId", -1);
        cancelAlarmById(alarmId);
        Toasts.show(this, R.string.alarm_toast_cancel);
    }

    /**
     * Every alarm is cancelled and its notification removed before the map is cleared, so the
     * stopIfIdle call that follows always finds the map empty.
     */
    private synchronized void cancelAllAlarms() {
        for (Alarm a : alarms.values()) {
            if (a == null) {
                continue;
            }
            a.cancel();
            notificationManager.cancel(a.getId());
        }
        alarms.clear();
        stopIfIdle();
    }

    /**
     * Not synchronized; it is also called from the delayed reminder thread that onAlarmFired
     * starts.
     */
    private void resetReminder() {
        reminderHelper.dismiss();
        stopIfIdle();
    }

    /**
     * Type 0 builds a timed alarm from "seconds", which is -10000 when startOngoingAlarm sent it.
     * Type 1 builds a radius alarm, with the radius defaulting to 500 when absent. Any other type,
     * or a missing stop, creates nothing and shows no toast.
     */
    private synchronized void createAlarm(Intent intent) {
        Alarm a = null;
        int type = intent.getIntExtra("type", -1);
        switch(type) {
            case 0: {
                BusStop targetStop = (BusStop)intent.getParcelableExtra("stop");
                if (targetStop != null) {
                    a = Alarm.createTimedAlarm(this, targetStop, intent.getIntExtra("seconds", -1));
                }
            } break;
            case 1: {
                BusStop targetStop = (BusStop)intent.getParcelableExtra("stop");
                if (targetStop != null) {
                    double lon = intent.getDoubleExtra("lon", -1);
                    double lat = intent.getDoubleExtra("lat", -1);
                    a = Alarm.createRadiusAlarm(this, targetStop, lon, lat, intent.getIntExtra("radius", 500));
                }
            } break;
        }
        if (a != null) {
            // Post-increment: the first alarm gets 100000 and the counter becomes 100001.
            addAlarm(alarmIdCounter++, a);
            Toasts.show(this, R.string.alarm_toast_create);
        }
    }

    /**
     * Flips the stored preference, asks every alarm to refresh its speech, then reposts the
     * foreground notification so the volume icon swaps. The toast reads the preference after the
     * flip, so it reports the new state.
     */
    private synchronized void toggleSpeech() {
        AppPreferences pref = new AppPreferences(this);
        pref.setSpeechEnabled(!pref.isSpeechEnabled());
        for (Alarm a : alarms.values()) {
            a.refreshSpeech();
        }
        updateForegroundNotification();
        Toasts.show(this, pref.isSpeechEnabled() ? R.string.alarm_toast_speech_on : R.string.alarm_toast_speech_off);
    }

    /**
     * Silencing keeps the alarm tracked; only a cancel removes it from the map.
     */
    private synchronized void dismissAlarm(Intent intent) {
        int alarmId = intent.getIntExtra("alarmId", -1);
        stopAlarm(alarmId);
    }

    /**
     * The map removal and the notification cancel run even when no alarm has this id. The
     * notification id is the same alarm id that onAlarmUpdated posts under.
     */
    private synchronized void cancelAlarmById(int alarmId) {
        Alarm alarm = alarms.get(alarmId);
        if (alarm != null) {
            alarm.cancel();
        }
        alarms.remove(alarmId);
        notificationManager.cancel(alarmId);
        stopIfIdle();
    }

    /**
     * attach receives the id and this service before start runs, so the alarm is set up before it
     * can call back. It is then stored under getId() rather than under the parameter.
     */
    private synchronized void addAlarm(int alarmId, Alarm newAlarm) {
        if (newAlarm == null) {
            return;
        }
        newAlarm.attach(alarmId, this);
        newAlarm.start();
        alarms.put(newAlarm.getId(), newAlarm);
    }

    /**
     * Action 5, which runs cancelAllAlarms.
     */
    public static Intent cancelAllIntent(Context context) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("action", 5);
        return i;
    }

    /**
     * Action 2: cancels the alarm with this id and shows a toast.
     */
    public static Intent cancelIntent(Context context, int id) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("action", 2);
        i.putExtra("alarmId", id);
        return i;
    }

    /**
     * Action 6: dismisses the reminder. The id is written into the intent, but resetReminder does
     * not read it.
     */
    public static Intent cancelReminderIntent(Context context, int id) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("action", 6);
        i.putExtra("alarmId", id);
        return i;
    }



    /**
     * The request code is the alarm id. FLAG_CANCEL_CURRENT replaces any earlier pending intent
     * with that code before the watch action is built.
     */
    private synchronized NotificationCompat.WearableExtender buildWearableCancel(Alarm alarm) {
        Intent cancelIntent = cancelIntent(this, alarm.getId());
        PendingIntent pcancelIntent = PendingIntent.getService(this, alarm.getId(),
                cancelIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Action cancelAction =
                new NotificationCompat.Action.Builder(R.drawable.ic_close_black_24dp,
                        getString(R.string.wearable_alarm_cancel), pcancelIntent).build();
        return new NotificationCompat.WearableExtender().addAction(cancelAction);
    }

    /**
     * Tapping an alarm's notification opens the route screen for that alarm's stop.
     */
    public static Intent routeIntent(Context context, Alarm alarm) {
        return RouteActivityV2.newIntent(context, alarm.getStop());
    }

    public static Intent speechToggleIntent(Context context) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("action", 4);
        return i;
    }

    /**
     * Action 3: silences the alarm without removing it.
     */
    public static Intent dismissIntent(Context context, int id) {
        Intent i = new Intent(context, AlarmService.class);
        i.putExtra("action", 3);
        i.putExtra("alarmId", id);
        return i;
    }

    /**
     * The speech button sends action 4 and the cancel-all button sends action 5. Fixed request
     * codes 1000000001 and 1000000002 keep the two pending intents apart. The speech button stays
     * hidden until text-to-speech is initialized.
     */
    private Notification buildForegroundNotification(NotificationCompat.Builder builder) {
        Intent speech = speechToggleIntent(this);
        PendingIntent pspeech = PendingIntent.getService(this, 1000000001, speech, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent cancel = cancelAllIntent(this);
        PendingIntent pcancel = PendingIntent.getService(this, 1000000002, cancel, PendingIntent.FLAG_UPDATE_CURRENT);
        AppPreferences pref = new AppPreferences(this);
        int resId = pref.isSpeechEnabled() ? R.drawable.ic_volume_up_black_24dp : R.drawable.ic_volume_off_black_24dp;
        RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification_main);
        remote.setOnClickPendingIntent(R.id.button_speech, pspeech);
        remote.setOnClickPendingIntent(R.id.button_cancelall, pcancel);
        remote.setImageViewResource(R.id.button_speech, resId);
        remote.setViewVisibility(R.id.button_speech, ttsState.isInitialized() ? View.VISIBLE : View.GONE);
        Notification notification = builder.setOngoing(true)
                .setContent(remote)
                .setSmallIcon(2131232135)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();
        // Keeps the frequent reposts of this notification from alerting the user again.
        notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return notification;
    }

    /**
     * Clears notifications left over from an earlier instance. On API 26 and above it enters the
     * foreground right away under id 903, before any command arrives.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.f(logTag, "AlarmService created.");
        alarms = new h_2<>();
        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.cancelAll();
        pendingSpeech = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForegroundServices.startDefault(this, 903, NotificationChannelType.ForegroundServiceChannel);
        }
        reminderHelper = new ReminderController();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is what a restart after START_STICKY delivers. The map is new and empty by
        // then, so stopIfIdle leaves the foreground or stops the service.
        if(intent != null) {
            int action = intent.getIntExtra("action", -1);
            switch(action) {
                case 1: {
                    // Create the new alarm, update notification.
                    updateForegroundNotification();
                    // The foreground notification is posted before the new alarm starts.
                    createAlarm(intent);
                    // Initialize tts engine if needed.
                    if (ttsState.getState() == TtsState.InitState.NotInitialize) {
                        // Only the first create action builds an engine. This service is its init
                        // listener, so onInit arrives later with the result.
                        ttsState.setState(TtsState.InitState.Initializing);
                        tts = new TextToSpeech(this, this, "com.google.android.tts");
                    }
                } break;
                case 2: {
                    handleCancelIntent(intent);
                } break;
                case 6: {
                    resetReminder();
                } break;
                case 5: {
                    cancelAllAlarms();
                } break;
                case 3: {
                    dismissAlarm(intent);
                } break;
                case 4: {
                    toggleSpeech();
                } break;
                // Unknown or missing actions are ignored.
                default:
                    break;
            }
        } else {
            stopIfIdle();
        }
        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    synchronized private void speak(String message) {

        if (tts == null) {
            return;
        }
        if (speaker == null) {
            speaker = new Speaker(tts, getApplicationContext());
        }
        if (ttsState.isInitialized()) {
            if (message != null && message.length() > 0) {
                speaker.speak(message, AudioManager.STREAM_MUSIC, true);
            }
        } else {
            pendingSpeech = message;
        }
    }

    @Override
    public void onSpeakRequested(Alarm alarm, String message) {
        AppPreferences pref = new AppPreferences(this);
        if (pref.isSpeechEnabled()) {
            speak(message);
        }
    }

    @Override
    public void onAlarmFired(Alarm alarm, String title, String content) {
        cancelAlarmById(alarm.getId());
        if (ServiceMode.Companion.isForegroundEnabled()) {
            // Example for id 100000: request code and reminder notification 1000005. The
            // same cancel intent handles both tapping and swiping the notification.
            int reminderAlarmId = (alarm.getId() * 10) + 5;
            int reminderNotificationId = reminderAlarmId;
            Intent cancelIntent = cancelReminderIntent(this, reminderNotificationId);
            PendingIntent pcancelIntent = PendingIntent.getService(this, reminderAlarmId,
                    cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Tapping or swiping the reminder sends action 6. Auto-cancel removes the notification
            // on tap.
            NotificationChannelType.AlarmMainChannel.notify(getApplicationContext(), reminderNotificationId, (builder) ->
                            builder.setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(pcancelIntent)
                            .setAutoCancel(true)
                            .setDeleteIntent(pcancelIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build());

            Analytics.logEvent(TrackingEvent.ArrivalReminderV2, (r) -> {
                r.setView(TrackingView.ArrivalReminderViewV2);
                return Unit.INSTANCE;
            });
            // The reminder is shown and is later dismissed by resetReminder, either from the
            // notification or from the delayed task below.
            reminderHelper.show();
            AppPreferences pref = new AppPreferences(this);
            int seconds = pref.getReminderSeconds();

            // A new thread is started for each firing. quitSafely ends it after the single task
            // has run.
            HandlerThread handler = new HandlerThread("cancelRemind");
            handler.start();
            android.os.Handler h = new android.os.Handler(handler.getLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetReminder();
                    handler.quitSafely();
                }
            }, seconds * 1000);
        } else {
            Intent actI = new Intent(this, AlarmActivity.class);
            actI.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            actI.putExtra("stop", alarm.getStop());
            actI.putExtra("title", title);
            actI.putExtra("message", content);
            startActivity(actI);
        }
    }

    @Override
    public void onAlarmUpdated(Alarm alarm, String smallText, String bigText) {
        NotificationChannelType.AlarmMainChannel.notify(getApplicationContext(), alarm.getId(), (builder) -> {
            int baseId = alarm.getId() * 10;
            int routeFlag = baseId + 3;
            int cancelFlag = baseId + 4;
            PendingIntent proute = PendingIntent.getActivity(this, routeFlag, routeIntent(this, alarm),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent pcancel = PendingIntent.getService(this, cancelFlag, cancelIntent(this, alarm.getId()),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification_tracker);
            remote.setTextViewText(R.id.text_title, smallText);
            remote.setTextViewText(R.id.text_subtitle, bigText);
            remote.setOnClickPendingIntent(R.id.button_cancel, pcancel);

            // The notification is swipeable only for alarms whose seconds are -10000, the value
            // startOngoingAlarm sends. Every other alarm shows an ongoing notification.
            Notification notification = builder.setContentIntent(proute)
                    .setOngoing(alarm.getSeconds() != -10000)
                    .setCustomContentView(remote)
                    .setSmallIcon(2131232134)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .extend(buildWearableCancel(alarm))
                    .build();
            notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
            return notification;
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            try {
                tts.stop();
                tts.shutdown();
            } catch (Exception ex) {
                // We tried, what can we do.
            }
        }
        if (speaker != null) {
            speaker.release();
        }
        Log.f(logTag, "AlarmService destroyed.");
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            ttsState.setState(TtsState.InitState.InitializeFail);
            return;
        }
        if (tts != null) {
            try {
                tts.setPitch((float) 1.0);
                tts.setSpeechRate((float) 1.0);
                // The language is Taiwan Chinese when the app locale is Chinese, and US English
                // otherwise.
                tts.setLanguage(AppSettings.isChineseLocale() ? Locale.TAIWAN : Locale.US);
                ttsState.setState(TtsState.InitState.Initialized);
                if (pendingSpeech != null) {
                    String message = pendingSpeech;
                    pendingSpeech = null;
                    speak(message);
                }
                // Update foreground to reflect capability of speech
                updateForegroundNotification();
            } catch (Exception ex) {
                ttsState.setState(TtsState.InitState.InitializeFail);
            }
        }
    }

    /**
     * Sends action 1 with type 1. The longitude and latitude are read back with -1 as their
     * default.
     */
    public static void startRadiusAlarm(Context context, BusStop targetStop, double longitude, double latitude, int radius) {
        Intent alarm = new Intent(context, AlarmService.class);
        alarm.putExtra("type", 1);
        alarm.putExtra("action", 1);
        alarm.putExtra("stop", targetStop);
        alarm.putExtra("lon", longitude);
        alarm.putExtra("lat", latitude);
        alarm.putExtra("radius", radius);
        ServiceLauncher.start(context, alarm);
    }

    /**
     * Converts minutes to seconds, for example 5 minutes becomes 300 seconds.
     */
    public static void startTimedAlarm(Context context, BusStop targetStop, int minutes) {
        Intent alarm = new Intent(context, AlarmService.class);
        alarm.putExtra("type", 0);
        alarm.putExtra("action", 1);
        alarm.putExtra("stop", targetStop);
        alarm.putExtra("seconds", minutes * 60);
        ServiceLauncher.start(context, alarm);
    }

    /**
     * Sends the marker value -10000 as seconds; onAlarmUpdated checks for it to make the
     * notification swipeable.
     */
    public static void startOngoingAlarm(Context context, BusStop targetStop) {
        Intent alarm = new Intent(context, AlarmService.class);
        alarm.putExtra("type", 0);
        alarm.putExtra("action", 1);
        alarm.putExtra("stop", targetStop);
        alarm.putExtra("seconds", -10000);
        ServiceLauncher.start(context, alarm);
    }
}
