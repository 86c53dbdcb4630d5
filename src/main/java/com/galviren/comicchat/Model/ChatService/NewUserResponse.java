package com.galviren.comicchat.Model.ChatService;

/**
 * Represents a response when a new user is created.
 */
public class NewUserResponse extends ChatResponse
{
    /**
     * The newly created user.
     */
    public NewUser Response;

}
