/*
 * Service reply carrying an array of conversations next to the shared Error field.
 */
package com.galviren.comicchat.Model.ChatService;

public class ConversationResponse extends ChatResponse {

    public Conversation[] Response;

}
