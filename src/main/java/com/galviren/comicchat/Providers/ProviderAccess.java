/*
 * Returns the friend list for a data provider, using the active Facebook session when the provider
 * type is Facebook. Any other provider type, or any exception while fetching, gives null, while a
 * Facebook account with no friends gives an empty list.
 */
package com.galviren.comicchat.Providers;

import com.facebook.Session;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.DataProvider;
import com.galviren.comicchat.ServiceClients.FacebookClient;

import java.util.ArrayList;

public class ProviderAccess {

    public static ArrayList<ChatContact> getFriends(DataProvider provider) {
        ArrayList<ChatContact> friends = null;
        try {
            switch (provider.getProviderType()) {
                case Facebook:
                {
                    Session s = Session.getActiveSession();

                    FacebookClient fbc = new FacebookClient(s);

                    friends = fbc.getFriends();

                    break;
                }
                default:
                    break;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return friends;
    }
}
