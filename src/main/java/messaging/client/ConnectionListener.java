/*
 * Callbacks BayeuxClient fires on suspend, resume and disconnect, and when a handshake response
 * supplies a new client id.
 */
package messaging.client;

public interface ConnectionListener {
    void onSuspend();

    void onDisconnect();

    void onResume();

    void onClientIdUpdated(String clientId);
}
