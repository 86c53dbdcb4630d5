/*
 * Mutable conversation participant with an avatar id, user key, name and conversation id; the
 * three-argument constructor leaves conversationId null.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

public class ChatParticipant {

    public long avatar;

    public UUID userKey;

    public UUID conversationId;

    public String username;

    public ChatParticipant(){

    }

    public ChatParticipant(UUID userKey, String username, long avatar){
        this.avatar = avatar;
        this.userKey = userKey;
        this.username = username;
    }
}
