package com.galviren.comicchat.Model.ChatService;

import java.util.UUID;

/**
 * Carries the device and user keys, preferences, starting name and avatar for a new chat user.
 * NewUserResponse returns it.
 */
public class NewUser
{

    /**
     * Initializes a new instance of the NewUser class
     */
    public NewUser()
    {

    }

    /**
     * The device driving the chat connection
     */
    public UUID deviceKey;


    /**
     * The user that the chat belongs to
     */
    public UUID userKey;

    /**
     * The user's preferences.
     */
    public ChatPreferences preferences;


    /**
     * The initial preferred username for the user
     */
    public String username;


    /**
     * The initial default avatar for the user
     */
    public int defaultAvatar;

    /**
     * Defaults to false when not set.
     */
    public boolean isVerified;
}
