/*
 * Passes the user's privacy choices to the comScore SDK. The init block registers the tracker as
 * the consent store's callback, so each choice arrives through addListener, goes through dispatch
 * to notifyAnalytics and, once comScore has started, is written as persistent labels on the
 * publisher configuration before a hidden event is sent. If comScore has not started, the choice
 * only triggers an asynchronous start when TrackingManager allows it.
 */
package analytics

import android.content.Context
import com.comscore.Analytics
import com.comscore.ClientConfiguration
import com.comscore.Configuration
import privacy.AccountListenerRegistry2
import privacy.ConsentManager
import privacy.PrivacyChoice
import privacy.PrivacyManager2

class ComscoreTracker(private val context: Context) : AccountListenerRegistry2 {

  init {
    // Registering in init means choices are delivered from construction onward; getSettings and
    // hasConsent look the store up again through the same getStoreFor call.
    getStoreFor(context).setCallback(this)
  }

  override fun addListener(choice: PrivacyChoice) {
    dispatch(choice = choice)
  }

  companion object {
    private const val configUnavailableLabel = "comScore_publisherConfig_not_available"
  }

  /**
   * A store without a config gives an empty map, which getSellPersonalInformationFlag treats as
   * "0".
   */
  fun getSettings(): Map<String, String> = getStoreFor(context).getConfig()?.getConsentRecordMap() ?: emptyMap()

  // "1" only when the user opted in and, where consent is required, the IAB consent allows it
  fun getSellPersonalInformationFlag(): String {
    val settings = getSettings()
    if (settings.isNotEmpty() && settings.containsKey("sellPersonalInformation")) {
      // The comparison ignores case, so "OPTEDIN" also counts; any other value leaves the flag
      // false.
      val flag = settings.get("sellPersonalInformation").equals("optedIn", ignoreCase = true)
      // Example: with {sellPersonalInformation: optedIn} and a GDPR-jurisdiction config, the
      // result depends on IabConsent.isIabConsentGranted for that same map; outside that
      // jurisdiction the result is "1".
      if (flag && hasConsent()) {
        return if (IabConsent.isIabConsentGranted(settings)) "1" else "0"
      } else if (flag) {
        return "1"
      }
    }
    return "0"
  }

  fun getStoreFor(context: Context): PrivacyManager2 = ConsentManager.getInstance(context)

  fun getConfiguration(): Configuration = Analytics.getConfiguration()

  /**
   * A null config counts as false.
   */
  fun hasConsent(): Boolean = getStoreFor(context = context).getConfig()?.isGdprJurisdiction() == true

  fun notifyAnalytics(event: PrivacyChoice?) {
    if (TrackingManager.comscoreStarted) {
      val publisherConfig: ClientConfiguration? = getConfiguration().getPublisherConfiguration("YOUR_PUBLISHER_ID")
      if (publisherConfig != null) {
        // A null event keeps the flag at "0" without reading the settings.
        var piFlag = "0"
        if (event != null) {
          piFlag = getSellPersonalInformationFlag()
        }
        val labels = HashMap<String, String>()
        labels.put("cs_ucfr", piFlag)
        publisherConfig.addPersistentLabels(labels)
        // The user parameters are built from the same flag, and both label sets are added before
        // notifyHiddenEvent is called.
        val tagParams = TrackingManager.buildUserParams(piFlag)
        publisherConfig.addPersistentLabels(tagParams)
        Analytics.notifyHiddenEvent()
      } else {
        // Without a publisher configuration no labels are set, and a custom event named by
        // configUnavailableLabel is sent.
        Analytics2.trackCustomEvent(configUnavailableLabel, null, false)
      }
    } else {
      // comScore is not running yet: start it if it is enabled and initialized
      if (TrackingManager.comscoreEnabled && TrackingManager.isInitialized()) {
        TrackingManager.startComscoreAsync()
      }
    }
  }

  fun dispatch(choice: PrivacyChoice?) {
    notifyAnalytics(event = choice)
  }
}
