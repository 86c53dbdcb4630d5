/*
 * Holds one frame's avatars in a final list that starts empty.
 */
package com.galviren.comicchat.Model.ChatService;

import java.util.ArrayList;

public class FrameMetadata {

    public final ArrayList<FrameAvatar> Avatars;

    public FrameMetadata(){
        Avatars = new ArrayList<FrameAvatar>();
    }

}
