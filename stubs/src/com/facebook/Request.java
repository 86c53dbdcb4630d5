/*
 * Stand-in for Facebook's sign-in service (see com.facebook.Session): the stand-in account has no
 * friends, and /me answers that account.
 */
package com.facebook;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserListCallback listCallback;
    private final GraphUserCallback userCallback;

    private Request(Session session, GraphUserListCallback listCallback, GraphUserCallback userCallback) {
        this.session = session;
        this.listCallback = listCallback;
        this.userCallback = userCallback;
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, null, callback);
    }

    public Response executeAndWait() {
        boolean open = session != null && session.isOpened();
        Response response = new Response(open ? null : new FacebookRequestError("No open session"));
        if (listCallback != null) {
            // Friends always come back empty here; the SDK fetches them from the Graph API.
            listCallback.onCompleted(new ArrayList<GraphUser>(), response);
        }
        if (userCallback != null) {
            final Session s = session;
            // The user comes from the session's made-up id and name, not the Graph API.
            userCallback.onCompleted(!open ? null : new GraphUser() {
                @Override
                public String getId() {
                    return s.userId;
                }

                @Override
                public String getName() {
                    return s.userName;
                }
            }, response);
        }
        return response;
    }
}
