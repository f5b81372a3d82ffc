/*
 * Pairs an account token with its account namespace.
 */
package app.debug

data class ShadowFaxAuthInfo(val accountToken: String, val accountNameSpace: String) {
    companion object {
        fun create(accountToken: String?, accountNameSpace: String?): ShadowFaxAuthInfo? {
            // Null or empty in either field gives null, e.g. token "abc" with an empty namespace.
            return if (accountNameSpace.isNullOrEmpty() || accountToken.isNullOrEmpty()) {
                null
            } else {
                ShadowFaxAuthInfo(accountToken, accountNameSpace)
            }
        }
    }
}
