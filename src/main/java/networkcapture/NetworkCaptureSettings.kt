/*
 * Exposes a Java-static switch that forwards the capture flag to ExperimentValue.
 */
package networkcapture

object NetworkCaptureSettings {

    @JvmStatic
    fun setCaptureEnabled(enabled: Boolean) {
        ExperimentValue.setEnabled(enabled)
    }
}
