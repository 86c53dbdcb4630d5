package com.galviren.comicchat.Model.ChatService;

import android.util.Base64;

import com.google.gson.annotations.Expose;

/**
 * An object that represents the rich media information of a chat request.  Does not apply to all requests
 */

public class RichContent
{

    /**
     * The Name of the Media to Store
     */
    @Expose
    public String MediaName;

    /**
     * The RichMediaType of the media to store
     */
    @Expose
    public int MediaType;

    /**
     * The Base64 encoded string that represents the media to store
     */
    @Expose
    public String Base64MediaBytes;

    /**
     * The byte array that is the thumbnail for the media to store
     */
    public byte[] ThumbData;

    /**
     * Was the frame successfully uploaded to the server?
     */
    public Boolean Uploaded;

    /**
     * The local URI of the resource
     */
    public String LocalUri;

    public RichContent() {
    }

    public void prepareForXfer(String mediaName) {
        if (ThumbData != null) {
            MediaName = mediaName;
            Base64MediaBytes = Base64.encodeToString(ThumbData, Base64.DEFAULT);
        }
    }
}
