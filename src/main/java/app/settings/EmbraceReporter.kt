/*
 * Forwards app logging and session data to the Embrace SDK singleton, as the Logger2 sink and
 * through extra helpers. start2 must run before setUser or getDeviceId2 have any effect. Until
 * then setUser does nothing and getDeviceId2 returns an empty string. isTrackingAllowed lets
 * callers decide whether to start at all.
 */
package app.settings

import android.content.Context
import app.config.RemoteConfig
import app.estimation.AppPreferences
import com.quatador.mobile.platform.phoenix.core.Account2 as c2_2
import io.embrace.android.embracesdk.Embrace
import io.embrace.android.embracesdk.Severity
import logging.LogSeverity
import logging.Logger2

object EmbraceReporter : Logger2 {

    override fun setSessionProperty(key: String, value: String) {
        Embrace.getInstance().addSessionProperty(key, value, false)
    }

    override fun logException(th: Throwable, severity: LogSeverity) {
        Embrace.getInstance().logException(th, severity.toEmbraceSeverity())
    }

    override fun leaveBreadcrumb(breadcrumb: String) {
        Embrace.getInstance().addBreadcrumb(breadcrumb)
    }

    fun setUser(account: c2_2?) {
        if (!isStarted2()) return

        if (account != null) {
            Embrace.getInstance().setUserIdentifier(account.getGuid())
        } else {
            Embrace.getInstance().clearUserIdentifier()
        }
    }

    fun getDeviceId2(): String =
        if (!isStarted2()) ""
        else Embrace.getInstance().deviceId

    fun start2(appContext: Context) =
        Embrace.getInstance().start(appContext)

    /**
     * Enabled logging always blocks tracking. Otherwise, either the remote switch or the local
     * preference turns it on: logging off, remote off, preference on gives true.
     */
    fun isTrackingAllowed(): Boolean =
        !AppEnvironment.isLoggingEnabled &&
                (RemoteConfig.isEmbraceEnabled || AppPreferences.enableEmbrace)

    fun isStarted2(): Boolean =
        Embrace.getInstance().isStarted

    fun logWarning2(message: String) =
        Embrace.getInstance().logWarning(message)

    fun endAppStartup2() =
        Embrace.getInstance().endAppStartup()

    /**
     * The enum constant's name is the moment key, so endMoment2 must get the same moment and
     * identifier to close the matching start.
     */
    fun startMoment2(moment: Moment, identifier: String? = null, properties: Map<String, Any>? = null) {
        Embrace.getInstance().startMoment(moment.name, identifier, properties)
    }

    fun endMoment2(moment: Moment, identifier: String? = null, properties: Map<String, Any>? = null) {
        Embrace.getInstance().endMoment(moment.name, identifier, properties)
    }

    /**
     * Five levels fold onto three: FATAL reports as ERROR and DEBUG as INFO. As a when expression,
     * this must cover every LogSeverity case to compile.
     */
    private fun LogSeverity.toEmbraceSeverity() = when (this) {
        LogSeverity.FATAL -> Severity.ERROR
        LogSeverity.ERROR -> Severity.ERROR
        LogSeverity.WARNING -> Severity.WARNING
        LogSeverity.INFO -> Severity.INFO
        LogSeverity.DEBUG -> Severity.INFO
    }

    enum class Moment {
        ROUTE_PAGER_DISPLAY
    }
}
