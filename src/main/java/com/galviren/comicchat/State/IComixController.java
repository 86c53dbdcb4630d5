/*
 * Declares how a chat contact is invited into a conversation, given an invitee id.
 */
package com.galviren.comicchat.State;

import com.galviren.comicchat.Model.ChatService.ChatContact;

import java.util.UUID;

interface IComixController {

    void inviteToConversation(ChatContact chatContact, UUID inviteeId);
}
