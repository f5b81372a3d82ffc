/*
 * Builds one URL or file name by joining baseUrl, the region value read from selection, a language
 * suffix and an optional extension.
 */
package app.bus.api

import app.settings.AppEnvironment
import app.settings.SettingsHelper

data class UrlGenerator(
    val baseUrl: String = "",
    val selection: CacheReader? = null,
    val extension: String? = null,
    val withLang: Boolean = true, val targetLocale: SettingsHelper.AppLocale? = null
) {
    fun buildUrl(): String {
        // An explicit locale wins; otherwise the app language is used only when withLang is set
        val lang = when(targetLocale) {
            SettingsHelper.AppLocale.English -> "_en"
            SettingsHelper.AppLocale.Chinese -> "_zh"
            null -> if(withLang) { if(AppEnvironment.isChinese()) "_zh" else "_en" } else { "" }
        }

        // An empty or null extension adds no dot, and a null selection adds nothing; e.g. baseUrl
        // a/, no selection, withLang true in Chinese and extension md5 give a/_zh.md5.
        return if(extension.isNullOrEmpty()) {
            baseUrl + (selection?.read(AppEnvironment.region) ?: "") + lang
        } else {
            baseUrl + (selection?.read(AppEnvironment.region) ?: "") + lang + "." + extension
        }
    }

    companion object {
    }
}
