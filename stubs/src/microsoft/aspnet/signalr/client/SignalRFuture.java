/*
 * Stand-in for the SignalR Java client (no registry serves it): see ConnectionState.
 * A future that the connection completes when a start or an invoke ends.
 */
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CompletableFuture;

public class SignalRFuture<V> extends CompletableFuture<V> {

    public boolean errorWasTriggered() {
        return isCompletedExceptionally();
    }
}
