/*
 * Mutable record of a file attached to an avatar in a frame, with a ready flag.
 */
package com.galviren.comicchat.Model.ChatService;

public class AvatarAttachment {
    public String Filename;
    public String LocalUri;
    public long MessageId;
    public int Type;
    public boolean IsReady;
}
