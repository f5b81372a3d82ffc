/*
 * One form field; newRequest adds each pair to a POST form body.
 */
package app.network2

data class NameValuePair(val name: String, val value: String)
