/*
 * One avatar in a frame: its id, optional X/Y position, attachment, user and messages. The message
 * list starts empty.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.ArrayList;
import java.util.UUID;

public class FrameAvatar {

    public long Id;

    public Double X;

    public Double Y;

    public AvatarAttachment Attachment;

    public String Username;

    public UUID FriendKey;

    public ArrayList<ChatMessage> Messages;

    public FrameAvatar(){
        Messages = new ArrayList<ChatMessage>();
    }

}
