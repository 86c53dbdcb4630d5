/*
 * Stand-in for the SignalR Java client (no registry serves it): see ConnectionState.
 */
package microsoft.aspnet.signalr.client;

public interface StateChangedCallback {
    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
