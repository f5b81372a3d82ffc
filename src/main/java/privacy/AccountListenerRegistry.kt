/*
 * Extends AccountConsentListener with a method for registering a PrivacyChoice.
 */
package privacy

interface AccountListenerRegistry : AccountConsentListener {
    fun addListener(choice: PrivacyChoice)
}
