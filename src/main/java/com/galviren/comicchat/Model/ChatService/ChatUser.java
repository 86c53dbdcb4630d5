/*
 * User account record. The constructor starts the provider list empty rather than null, so callers
 * can add providers straight away.
 */
package com.galviren.comicchat.Model.ChatService;

import com.galviren.comicchat.Model.DataProvider;

import java.util.ArrayList;
import java.util.UUID;

public class ChatUser
{

    public UUID UID;
    public String Username;
    public String Email;
    public String image_url;
    public long DefaultAvatar;
    public ArrayList<DataProvider> providers;

    public ChatUser(){
        providers = new ArrayList<DataProvider>();
    }

}
