// Stand-in for the Embrace monitoring SDK (not served by any registry): severity levels only.
package io.embrace.android.embracesdk;

public enum Severity {
    INFO,
    WARNING,
    ERROR
}
