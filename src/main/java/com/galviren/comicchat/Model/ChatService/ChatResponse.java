/*
 * Base of the service response types, which add their payloads beside this shared Error field.
 */
package com.galviren.comicchat.Model.ChatService;

public class ChatResponse {

    public ChatError Error;

}
