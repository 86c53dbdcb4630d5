/*
 * Stand-in for the SignalR Java client (no registry serves it): see ConnectionState.
 */
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {
    void onError(Throwable error);
}
