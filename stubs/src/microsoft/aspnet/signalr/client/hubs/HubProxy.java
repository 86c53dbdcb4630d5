/*
 * Stand-in for the SignalR Java client (no registry serves it): see HubConnection.
 * Delivers the server's calls to the subscribed object's public methods by name, the arguments
 * parsed with Gson into the parameter types, and carries invoke results back.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {
    private final HubConnection connection;
    private final String hubName;
    private final Gson gson = new Gson();
    private volatile Object handler;

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    public void subscribe(Object handler) {
        this.handler = handler;
    }

    public <E> SignalRFuture<E> invoke(Class<E> resultClass, String method, Object... args) {
        return connection.invoke(hubName, method, args, resultClass);
    }

    public SignalRFuture<Void> invoke(String method, Object... args) {
        return connection.invoke(hubName, method, args, Void.class);
    }

    void dispatch(String method, JsonArray args) throws Exception {
        Object target = handler;
        if (target == null) return;
        for (Method m : target.getClass().getMethods()) {
            Type[] types = m.getGenericParameterTypes();
            if (m.getName().equals(method) && types.length == args.size()) {
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = gson.fromJson(args.get(i), types[i]);
                }
                m.invoke(target, values);
                return;
            }
        }
    }
}
