package format

import app.settings.StationCodes

object RouteFormatter {
    /** "tpc,ntc" gives the two city names joined by "/"; blank codes are skipped. */
    fun formatProviders(providers: String): String =
        providers.split(",").map { it.trim().trim('\'') }.filter { it.isNotEmpty() }
            .joinToString("/") { StationCodes.getDisplayName(it) }
}
