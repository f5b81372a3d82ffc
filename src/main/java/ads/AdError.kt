/*
 * Lists ad failure reasons, each pairing a numeric code with a message.
 */
package ads

enum class AdError(val code:Int, val message:String){
    DISABLED_AD(8000, "ads disabled"),
    NO_NETWORK(8001, "no network"),
    INTERNAL_ERROR(8002, "default internal error")}
