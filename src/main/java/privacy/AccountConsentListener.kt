package privacy

/**
 * Registered through setCallback to hear of consent records; AccountListenerRegistry and
 * AccountListenerRegistry2 say which accounts they receive.
 */
interface AccountConsentListener
