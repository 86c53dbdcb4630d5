/*
 * Service reply carrying a list of avatars next to the inherited Error field.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.ArrayList;

public class AvatarResponse extends ChatResponse {

    public ArrayList<ChatAvatar> Response;

}
