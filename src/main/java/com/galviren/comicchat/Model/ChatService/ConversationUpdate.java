/*
 * Package-private record pairing a conversation id with a frame id, a time value, a frame URI and
 * a topic.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

class ConversationUpdate {
    public UUID UID;
    public long FrameId;
    public long When;
    public String FrameUri;
    public String Topic;
}
