/*
 * Immutable holder for one attachment file, carried as Base64 text with its name and conversation
 * id.
 */
package com.galviren.comicchat.Model;

import java.util.UUID;

public class ChatAttachment {
    public final String Base64File;
    public final UUID ConversationId;
    public final String Name;

    public ChatAttachment(String name, String file, UUID convo, long messageId){
        Name = name;
        ConversationId = convo;
        Base64File = file;
    }
}
