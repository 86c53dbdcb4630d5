/*
 * Stand-in for the SignalR Java client (no registry serves it): see ConnectionState.
 */
package microsoft.aspnet.signalr.client.http.android;

public class AndroidPlatformComponent {
}
