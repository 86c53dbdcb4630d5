/*
 * Error code and message; ChatResponse carries one in its Error field.
 */
package com.galviren.comicchat.Model.ChatService;

public class ChatError {

    public int Code;

    public String Message;

}
