/*
 * Carries an optional MigrationDialog deep-link action together with a positive-choice flag.
 */
package app.preference.dialog

data class PromoResult(val action: MigrationDialog.DeepLinkAction?, val positive: Boolean)
