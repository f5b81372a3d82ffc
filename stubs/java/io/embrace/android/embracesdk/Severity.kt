// Stand-in for the Embrace monitoring SDK (not served by any registry): severity levels only.
package io.embrace.android.embracesdk

enum class Severity {
    INFO,
    WARNING,
    ERROR
}
