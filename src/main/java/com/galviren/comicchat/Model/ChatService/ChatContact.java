/*
 * Contact from a friend search or built from a Facebook Graph user, which can be turned into a
 * conversation participant.
 */
package com.galviren.comicchat.Model.ChatService;

import com.facebook.model.GraphUser;
import com.galviren.comicchat.Model.ContactType;

import java.util.UUID;

public class ChatContact {

    public String Username;
    public String ContactId;
    public int ProviderType;

    public String Id;

    public UUID FriendKey;

    /**
     * Final and left at zero by every constructor except the friend-key one.
     */
    public final long Avatar;

    public ChatContact(){
        this.Avatar = 0;
    }

    public ChatContact(UUID friendKey, String username, Long avatar){
        this.FriendKey = friendKey;
        this.Username = username;
        this.Avatar = avatar;
    }

    /**
     * Copies only the avatar and the friend key; the participant's username and conversation id
     * stay null.
     */
    public ChatParticipant toParticipant(){

        ChatParticipant result = new ChatParticipant();

        result.avatar = this.Avatar;
        result.userKey = this.FriendKey;

        return result;

    }

    public ChatContact(GraphUser gu){
        this.Username = gu.getName();
        // Stores ContactType.Facebook's code, 1, as the provider type.
        this.ProviderType = ContactType.Facebook.getValue();
        this.Id = gu.getId();
        this.Avatar = 0;
    }
}
