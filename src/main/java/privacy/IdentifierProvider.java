/*
 * Supplies identifiers as a string map of names to values.
 */
package privacy;

import java.util.Map;

public interface IdentifierProvider {
    Map<String, String> getIdentifiers();
}
