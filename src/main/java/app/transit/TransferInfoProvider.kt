/*
 * Describes a transfer provider with names in two languages and a logo.
 */
package app.transit

data class TransferInfoProvider(
    val id: Int,
    val type: Int,
    val nameZh: String,
    val nameEn: String,
    val logoUrl: String,
)
