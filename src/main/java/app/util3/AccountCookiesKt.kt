package app.util3

import app.logging.AppLogger
import com.quatador.mobile.platform.phoenix.core.Account2 as IAccount
import java.util.IllegalFormatException

/**
 * Builds a cookie string (`"Y=...;T=...;"`) from the account's
 * session cookies. Returns null if any required cookie is missing.
 */
fun IAccount.buildCookieHeader(): String? {
    return formatCookies(this, "Y=%s;T=%s;", arrayOf("Y", "T"))
}

private fun formatCookies(
    account: IAccount,
    format: String,
    names: Array<String>
): String? {
    val values = names.mapNotNull { name ->
        account.cookies.firstOrNull { it.name == name }?.value
    }
    return try {
        String.format(format, *values.toTypedArray())
    } catch (e: IllegalFormatException) {
        AppLogger.errorThrowable("IAccountExtensions", e)
        null
    }
}
