/*
 * Raises an alarm by sound, vibration or both, picked from the saved alarm type each time start is
 * called. Vibration runs on a java.util.Timer and sound on one looping player, and stop tears both
 * down.
 */
package app.misc

import app.settings.SettingsHelper
import app.settings.SettingsHelper.AlarmType
import app.util3.getVibrator
import app.util3.vibratePattern
import context.ApplicationContextRegistry
import media.LoopingMediaPlayer
import java.util.Timer
import java.util.TimerTask

class Notifier {

	private var ringtonePlayer: LoopingMediaPlayer? = null
	/**
	 * Replaced on each vibration start, because a cancelled Timer cannot schedule tasks again.
	 */
	private var timer = Timer()
	private fun stopRingtone() {
		// Failures while stopping are ignored, so stop and a restart of the ringtone always go
		// ahead.
		try {
			ringtonePlayer?.stopAndRelease()
		}
		catch (_: Exception) {
		}
	}

	private fun cancelTimer() = timer.cancel()

	private fun startRingtone() {
		// Stopping first means at most one player is ever held and playing.
		stopRingtone()
		ringtonePlayer = LoopingMediaPlayer(ApplicationContextRegistry.applicationContext)
		ringtonePlayer?.start()
	}

	private fun startVibration() {
		cancelTimer()
		timer = Timer()
		// The first buzz fires at once and then one every 3000 ms until the timer is cancelled.
		timer.scheduleAtFixedRate(VibrateTask(), 0, 3_000)
	}

	fun stop() {
		cancelTimer()
		stopRingtone()
	}

	fun start() {
		when (SettingsHelper(ApplicationContextRegistry.applicationContext).alarmType) {
			AlarmType.Ringtone -> startRingtone()
			AlarmType.Vibrate -> startVibration()
			AlarmType.RingtoneAndVibrate -> {
				startVibration()
				startRingtone()
			}
		}
	}

	private class VibrateTask : TimerTask() {

		override fun run() {
			// The pattern waits 0 ms, buzzes for 500 ms and then pauses for 500 ms.
			ApplicationContextRegistry.applicationContext.getVibrator().vibratePattern(longArrayOf(0, 500, 500))
		}
	}

	companion object
}
