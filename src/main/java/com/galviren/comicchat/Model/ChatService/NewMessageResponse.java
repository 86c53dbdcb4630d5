package com.galviren.comicchat.Model.ChatService;

/**
 * Represents a response to new message submission
 */
public class NewMessageResponse extends ChatResponse
{
    /**
     * The Id of the newly created frame
     */
    public Long Id;

    /**
     * When the frame was received by the server
     */
    public String ReceiveTime;

}
