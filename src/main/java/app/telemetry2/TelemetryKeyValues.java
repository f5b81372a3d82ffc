/*
 * Adds no members; it gives KeyValueContainer a type in this package, which logClick takes.
 */
package app.telemetry2;

import com.yahoo.uda.yi13n.internal.KeyValueContainer;

public class TelemetryKeyValues extends KeyValueContainer {
}
