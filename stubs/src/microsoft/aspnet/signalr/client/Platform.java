/*
 * Stand-in for the SignalR Java client (no registry serves it): see ConnectionState.
 * The replacement needs nothing from the platform; the component is only kept.
 */
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;

public class Platform {
    private static AndroidPlatformComponent component;

    public static void loadPlatformComponent(AndroidPlatformComponent platformComponent) {
        component = platformComponent;
    }
}
