/*
 * Reply holding a list of contacts in Result, plus the shared Error field.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.ArrayList;

public class FindFriendResponse extends ChatResponse {

    public ArrayList<ChatContact> Result;

}
