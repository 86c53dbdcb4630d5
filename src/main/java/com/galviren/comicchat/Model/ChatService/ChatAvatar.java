/*
 * Avatar record whose identity fields are fixed at construction, with raw image bytes that are
 * decoded into a Bitmap on demand.
 */
package com.galviren.comicchat.Model.ChatService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ChatAvatar
{
    public final long Id;
    public final int Version;
    public final String Name;
    public final String IconUri;

    public boolean IsLocked;

    public double Price;

    public byte[] ImageData;

    public Bitmap getBitmap()
    {
        // With no bytes there is nothing to decode, so the result is null; otherwise each call
        // decodes a new Bitmap.
        if (ImageData == null)
            return null;

        return BitmapFactory.decodeByteArray(ImageData, 0, ImageData.length);
    }

    /**
     * The id arrives as a boxed Long and is unboxed into the final field, so a null id throws
     * NullPointerException.
     */
    public ChatAvatar(Long id, String name, String uri, byte[] data, int version)
    {
        Id = id;
        Name = name;
        IconUri = uri;
        ImageData = data;
        Version = version;
    }

}
