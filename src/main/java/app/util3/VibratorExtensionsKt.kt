@file:JvmName("VibratorExtensionsKt")

package app.util3

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import app.logging.AppLogger

/**
 * Get the default vibrator.
 */
fun Context.getVibrator(): Vibrator {
    // VibratorManager exists only from API 31 (S); older releases expose the Vibrator directly as
    // a system service.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // For newer versions, use VibratorManager and get the default vibrator
        val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
        vibratorManager.defaultVibrator
    } else {
        // For older versions, use the vibrator directly
        getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }
}

/**
 * Perform a one-shot vibration with the given duration.
 * Handles API level differences for modern Android versions.
 */
fun Vibrator.vibrateOneShot(duration: Long) {
    try {
        // Devices without vibration hardware are skipped silently instead of calling vibrate.
        if (this.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // createOneShot rejects durations of zero or less, so the value is floored at 1
                // ms; for example, 0 becomes 1.
                this.vibrate(
                    VibrationEffect.createOneShot(duration.coerceAtLeast(1), VibrationEffect.DEFAULT_AMPLITUDE)
                )
            } else {
                @Suppress("DEPRECATION")
                this.vibrate(duration.coerceAtLeast(1))
            }
        }
    } catch (e: Exception) {
        // Any exception, such as a rejected argument, is logged and never rethrown to the caller.
        AppLogger.errorWithCause("VibratorExtension", "Error while vibrating", e)
    }
}

/**
 * Perform a vibration with the given pattern.
 * Handles API level differences for modern Android versions.
 */
fun Vibrator.vibratePattern(pattern: LongArray, repeat: Int = -1) {
    try {
        if (this.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // repeat is an index into pattern, and -1 plays it once; an out-of-range index is
                // rejected and lands in the catch below.
                this.vibrate(
                    VibrationEffect.createWaveform(pattern, repeat)
                )
            } else {
                @Suppress("DEPRECATION")
                this.vibrate(pattern, repeat)
            }
        }
    } catch (e: Exception) {
        AppLogger.errorWithCause("VibratorExtension", "Error while vibrating", e)
    }
}
