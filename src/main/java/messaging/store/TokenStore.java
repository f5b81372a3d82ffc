/*
 * Receives an auth token to keep; storage is left to implementations.
 */
package messaging.store;

public interface TokenStore {
    void saveAuthToken(String token);
}
