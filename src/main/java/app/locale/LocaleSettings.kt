package app.locale

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

/**
 * 語言切換工具類別。
 *
 * 透過 AppCompatDelegate.setApplicationLocales 切換 App 內語言。
 */
object LocaleSettings {

    /** 切換為繁體中文（App 內 UI 改用 zh-TW）。 */
    @JvmStatic
    fun setTraditionalChinese() {
        // Applies app-wide through AppCompat; running activities are recreated to show the new
        // locale.
        applyLocale(LocaleListCompat.forLanguageTags("zh-TW"))
    }

    /** 切換為英文（App 內 UI 改用 en）。 */
    @JvmStatic
    fun setEnglish() {
        applyLocale(LocaleListCompat.forLanguageTags("en"))
    }

    /** 將指定的語言清單套用為 App 語言。 */
    private fun applyLocale(locales: LocaleListCompat) {
        // The list replaces any earlier app locale choice.
        AppCompatDelegate.setApplicationLocales(locales)
    }
}
