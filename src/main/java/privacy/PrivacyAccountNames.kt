/*
 * Two further names for PrivacyAccount; all three are one type.
 */
package privacy

typealias Account2 = PrivacyAccount

typealias Account = PrivacyAccount
