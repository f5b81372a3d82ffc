/*
 * Same contract as AccountListenerRegistry: a consent listener that also accepts PrivacyChoice
 * registrations.
 */
package privacy

interface AccountListenerRegistry2 : AccountConsentListener {

    fun addListener(choice: PrivacyChoice)
}
