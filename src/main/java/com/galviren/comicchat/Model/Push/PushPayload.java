package com.galviren.comicchat.Model.Push;

import java.util.UUID;

/**
 * Object to deserialize the payload of push messages
 *
 */
class PushPayload {
    public UUID ConversationId;
    public long FrameId;
    public long MessageId;

    /**
     * A deserializer can use this empty constructor before filling the public fields.
     */
    public PushPayload() {

    }
}
