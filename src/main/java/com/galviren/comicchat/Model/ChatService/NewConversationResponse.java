package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

/**
 * ConversationId identifies the conversation the service created.
 */
public class NewConversationResponse extends ChatResponse {
    public UUID ConversationId;
}
