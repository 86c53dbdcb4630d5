/*
 * Two boolean chat settings, both false until set.
 */
package com.galviren.comicchat.Model.ChatService;

public class ChatPreferences {

    public boolean IsPrivate;

    public boolean MysteryEnabled;

}
