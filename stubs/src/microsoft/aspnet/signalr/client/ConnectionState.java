/*
 * Stand-in for the SignalR Java client (no registry serves it): a small working replacement,
 * written from the calls in ServiceClients/SignalR.java, that speaks the stub chat server's own
 * long-polling protocol (stubs/server), not SignalR's.
 */
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
