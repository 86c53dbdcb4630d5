/*
 * Mutable holder of a Base64 file together with its conversation id and message id.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

public class FileObject {
    public String Base64File;
    public UUID ConversationId;
    public long MessageId;
}
