/*
 * One chat message, optionally carrying rich media content.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

public class ChatMessage {

    public RichContent Content;

    public final UUID UID;

    public Long Id;

    public String Text;

    public int Emote;

    public int Type;

    public double Timezone;

    public UUID UserUID;

    public UUID ConversationUID;

    /**
     * Gives the message a fresh random UID; every other field keeps its default value.
     */
    public ChatMessage(){
        this.UID = UUID.randomUUID();
    }

    public ChatMessage(UUID messageId, long id, String text, int emote, UUID conversationUID, byte[] thumbData, String uri, int type, boolean uploaded){

        this.Id = id;

        this.UID = messageId;

        this.Text = text;

        this.Emote = emote;

        this.ConversationUID = conversationUID;

        // Rich content is built only when thumbnail bytes are given; without them the uri, type
        // and uploaded arguments are ignored and Content stays null.
        if (thumbData != null)
        {
            Content = new RichContent();
            Content.LocalUri = uri;
            Content.ThumbData = thumbData;
            Content.MediaType = type;
            Content.Uploaded = uploaded;
        }
    }
}
