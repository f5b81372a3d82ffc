/*
 * Builds analytics events and passes them to one listener kept in the companion object. initialize
 * sets the listener. newEventBuilder starts an event, chained put calls add parameters, and send
 * or sendError delivers it. Both delivery methods do nothing while no listener is set, so events
 * sent before initialize are dropped. buildEventName derives an event name from a link key and a
 * phase.
 */
package privacy

import android.content.Context
import android.net.Uri

class PrivacyLogger {
    companion object {
        private fun hasEventListener(): Boolean {
            return eventListener != null
        }

        /**
         * Example: key "dashboard" with SUCCESS gives "privacy_dashboard_success". Key "terms"
         * with FAILURE gives "privacy_prepare_terms_link_failure". Non-dashboard keys are inserted
         * exactly as given, case included.
         */
        fun buildEventName(key: String, type: EventType): String {
            val isDashboard = key.equals("dashboard", true)
            
            return when (type) {
                EventType.PREPARE -> if (isDashboard) 
                    "privacy_prepare_dashboard" 
                else 
                    "privacy_prepare_${key}_link"
                EventType.SUCCESS -> if (isDashboard) 
                    "privacy_dashboard_success" 
                else 
                    "privacy_prepare_${key}_link_success"
                EventType.FAILURE -> if (isDashboard) 
                    "privacy_dashboard_failure" 
                else 
                    "privacy_prepare_${key}_link_failure"
            }
        }

        /**
         * Written by initialize and read by every builder's send and sendError.
         */
        private var eventListener: EventListener? = null

        /**
         * The first call that passes a non-null listener keeps it. A null argument leaves the
         * field unset, so a later call can still set it. Once a listener is set, a further call
         * throws only if PrivacyUtils.isDisabled() is true, and that method always returns false,
         * so later calls are ignored.
         */
        @Synchronized
        fun initialize(listener: EventListener?) {
            if (!hasEventListener()) {
                eventListener = listener
            } else if (hasEventListener() && PrivacyUtils.isDisabled()) {
                throw IllegalStateException("You can init logger only once!")
            }
        }

        fun newEventBuilder(): EventBuilder {
            return EventBuilder()
        }

    }

    enum class EventType {
        PREPARE,
        SUCCESS,
        FAILURE
    }

    interface EventListener {
        fun onEvent(eventName: String?, eventParams: MutableMap<String, String?>)
        fun onErrorEvent(eventName: String?, eventParams: MutableMap<String, String?>)
    }

    class EventBuilder {
        /**
         * Each builder has its own map. Values may be null, for example an exception with no
         * message.
         */
        private val params = HashMap<String, String?>()

        fun putPrivacyNoticeUri(uri: Uri): EventBuilder {
            params["ca_privacy_notice_uri"] = uri.toString()
            return this
        }

        fun putDashboardUri(uri: Uri): EventBuilder {
            params["dashboard_uri"] = uri.toString()
            return this
        }

        fun putDoNotSellUri(uri: Uri): EventBuilder {
            params["do_not_sell_uri"] = uri.toString()
            return this
        }

        fun putDuration(duration: Long): EventBuilder {
            params["duration"] = duration.toString()
            return this
        }

        fun putErrorCode(errorCode: Int): EventBuilder {
            params["ecode"] = errorCode.toString()
            return this
        }

        /**
         * The same message is stored under both error_message and error_desc.
         */
        fun putErrorMessage(errorMessage: String?): EventBuilder {
            params["error_message"] = errorMessage
            params["error_desc"] = errorMessage
            return this
        }

        fun putGucCookie(guc: String): EventBuilder {
            params["guc_cookie"] = guc
            return this
        }

        fun putGuid(guid: String?): EventBuilder {
            // Example: "DEVICE" is stored as "DEVICE" with its case kept, while null or any other
            // value is stored as "user".
            params["guid"] = when ("device".equals(guid, true)) {
                true -> guid
                else -> "user"
            }
            return this
        }

        fun putPartnerConsentUri(uri: Uri): EventBuilder {
            params["partner_consent_page_uri"] = uri.toString()
            return this
        }

        fun putResponse(response: String): EventBuilder {
            params["response"] = response
            return this
        }

        fun putResponseCode(code: Int): EventBuilder {
            params["response_code"] = code.toString()
            return this
        }

        fun putTrapUri(uri: Uri): EventBuilder {
            params["trap_uri"] = uri.toString()
            return this
        }

        fun putUri(uri: String): EventBuilder {
            params["uri"] = uri
            return this
        }

        fun putYourPrivacyChoicesUri(uri: Uri): EventBuilder {
            params["your_privacy_choices_uri"] = uri.toString()
            return this
        }

        /**
         * A null context drops the event. App info and the device locale are added just before
         * dispatch and overwrite any parameters of the same name. The listener receives this
         * builder's own map, so a second send repeats every parameter gathered so far.
         */
        fun send(context: Context?, eventName: String?) {
            context?.let {
                if (hasEventListener()) {
                    params.putAll(DeviceIdentifiers.getAppInfoParams(it))
                    params[PrivacyConstants.DEVICE_LOCALE] = DeviceIdentifiers.getLocale()
                    eventListener?.onEvent(eventName, params)
                }
            }
        }

        /**
         * Needs no context and adds no app info or locale. The parameters go to onErrorEvent
         * instead of onEvent.
         */
        fun sendError(eventName: String?) {
            if (hasEventListener()) {
                eventListener?.onErrorEvent(eventName, params)
            }
        }

        fun sendException(context: Context, eventName: String, exception: Exception) {
            // Only PrivacyNetwork.NetworkException adds an ecode. Every exception contributes its
            // message, which may be null, before the event goes through send.
            if (exception is PrivacyNetwork.NetworkException) {
                putErrorCode(exception.getCode())
            }
            putErrorMessage(exception.message)
            send(context, eventName)
        }

        companion object
    }
}
