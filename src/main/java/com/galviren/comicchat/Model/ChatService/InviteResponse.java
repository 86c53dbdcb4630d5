package com.galviren.comicchat.Model.ChatService;

/**
 * Url is the link returned for an invite.
 */
public class InviteResponse extends ChatResponse {
    public String Url;
}
