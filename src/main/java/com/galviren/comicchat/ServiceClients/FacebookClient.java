/*
 * Fetches the logged-in Facebook user's friends as ChatContact objects, following the Graph API's
 * NEXT paging until no page remains. getFriends sends the first request with executeAndWait, and
 * its callback adds that page and hands the next request to processNextPage, which recurses page
 * by page into the same list. The Facebook session is a static field shared by all instances.
 */
package com.galviren.comicchat.ServiceClients;

import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.State.AppController;

import java.util.ArrayList;
import java.util.List;

public class FacebookClient {
    private final String TAG = "FacebookClient";
    /**
     * Static, so each new FacebookClient replaces the session every other instance uses.
     */
    private static Session session = null;

    public FacebookClient(Session fbsession) {
        session = fbsession;
    }

    public ArrayList<ChatContact> getFriends() {
        ArrayList<ChatContact> friends = null;
        try {
            friends = new ArrayList<ChatContact>();

            // A null session falls back to the active session opened from the cache.
            if (session == null) {
                session = Session.openActiveSessionFromCache(AppController.getInstance().getApplicationContext());
            }

            final ArrayList<ChatContact> f = friends;
            final Request.GraphUserListCallback listCallback = new Request.GraphUserListCallback() {
                @Override
                public void onCompleted(List<GraphUser> users, Response response) {
                    FacebookRequestError fer = response.getError();
                    // A request error is only logged; the page's users are still read after it.
                    if (fer != null) {
                        Log.e(TAG, fer.getErrorMessage());
                    }
                    for (GraphUser friend : users) {
                        f.add(new ChatContact(friend));
                    }

                    Request req = response.getRequestForPagedResults(Response.PagingDirection.NEXT);

                    if (req != null)
                    {
                        processNextPage(req, f);
                    }
                }
            };

            Request req = Request.newMyFriendsRequest(session, listCallback);

            req.executeAndWait();
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception drops the partial list, so null means failure while an empty list
            // means no friends were returned.
            friends = null;
        }

        return friends;
    }

    /**
     * Each call runs one page synchronously, adds its users and recurses for the next page; it
     * stops when a page has no user list or no next request.
     */
    private void processNextPage(Request request, List<ChatContact> friends)
    {
        Response response = request.executeAndWait();
        List<GraphUser> users = response.getGraphObjectListAs(GraphUser.class);

        if (users != null)
        {
            for (GraphUser friend : users) {
                friends.add(new ChatContact(friend));
            }

            Request req = response.getRequestForPagedResults(Response.PagingDirection.NEXT);

            if (req != null)
            {
                processNextPage(req, friends);
            }
        }
    }
}
