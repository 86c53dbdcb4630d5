/*
 * Comic frame from the service, holding its image as bytes or as Base64 text, optional metadata of
 * avatars and their messages, and view and selection flags. getFileName builds a share file name
 * from the frame's newest message. getBitmap and getMutableBitmap decode ImageData. A frame built
 * from Base64 text has no bytes until popImageDataFromBase64 runs, so the decoders return null
 * before that call.
 */
package com.galviren.comicchat.Model.ChatService;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.UUID;

public class FrameResponse extends ChatResponse
{

    /**
     * Characters replaced with underscores in generated file names: path separators, whitespace
     * controls, NUL, wildcards and other symbols.
     */
    private static final char[] ILLEGAL_CHARACTERS = { '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

    public final long FrameId;

    public final UUID ConversationId;

    public final int Version;

    /**
     * With no metadata or no messages, the name is comiXchat_<FrameId>.jpg. Otherwise the text of
     * the message with the largest Id across all avatars is shortened and cleaned, then followed
     * by the current time in milliseconds. For example, the text "hi?" gives
     * comiXchat_hi__<millis>.jpg.
     */
    public String getFileName()
    {
        if (Metadata == null)
            return String.format("comiXchat_%s.jpg", FrameId);

        ChatMessage top = null;
        for (FrameAvatar fa : Metadata.Avatars)
        {
            for (ChatMessage cm : fa.Messages)
            {
                // The Ids are boxed Longs compared with <, so a message with a null Id throws when
                // it is unboxed.
                if (top == null || top.Id < cm.Id)
                    top = cm;
            }
        }

        if (top == null)
            return String.format("comiXchat_%s.jpg", FrameId);

        String ts = String.valueOf(System.currentTimeMillis());
        String result = "comiXchat_%s_" + ts + ".jpg";

        // Text longer than 100 characters is cut to its first 99, so a 150-character text keeps
        // 99; text of exactly 100 stays whole. A null Text throws here.
        String cleanText = top.Text;
        if (cleanText.length() > 100)
            cleanText = top.Text.substring(0, 99);

        for (int i = 0; i < ILLEGAL_CHARACTERS.length; i++)
            cleanText = cleanText.replace(ILLEGAL_CHARACTERS[i], '_');

        return String.format(result, cleanText);
    }

    public String getFileDescription()
    {
        return String.format("comiXchat frame share #%s", FrameId);
    }

    public byte[] ImageData;

    /**
     * Without bytes the result is null; otherwise each call decodes a new, immutable Bitmap.
     */
    public Bitmap getBitmap()
    {
        if (ImageData == null)
            return null;

        return BitmapFactory.decodeByteArray(ImageData, 0, ImageData.length);
    }

    public Bitmap getMutableBitmap()
    {
        if (ImageData == null)
            return null;

        BitmapFactory.Options option = new BitmapFactory.Options();
        // inMutable makes the decoded Bitmap editable, for example so a Canvas can draw on it.
        option.inMutable = true;
        return BitmapFactory.decodeByteArray(ImageData, 0, ImageData.length, option);
    }

    public String Base64ImageData;

    /**
     * Fills ImageData only when text is present; null or empty text leaves ImageData unchanged.
     * Android's Base64.decode throws IllegalArgumentException on malformed input.
     */
    public void popImageDataFromBase64()
    {
        if (!(Base64ImageData == null || Base64ImageData.isEmpty()))
            ImageData = Base64.decode(Base64ImageData, android.util.Base64.DEFAULT);
    }

    public FrameResponse(long frameId, UUID conversationId, byte[] data, int version, boolean viewed)
    {
        FrameId = frameId;
        ConversationId = conversationId;
        ImageData = data;
        Version = version;
        Viewed = viewed;

    }

    /**
     * Keeps the image as Base64 text only; ImageData stays null until popImageDataFromBase64 runs.
     */
    public FrameResponse(long frameId, UUID conversationId, String base64data, int version)
    {
        FrameId = frameId;
        ConversationId = conversationId;
        Base64ImageData = base64data;
        Version = version;
        Viewed = false;
    }

    public FrameMetadata Metadata;

    private String getFullLengthFrameId(long frameId){

        // Left-pads the id with zeros to 19 digits.
        String result = String.valueOf(frameId);
        // 19 is the digit count of Long.MAX_VALUE, so every non-negative long fits: 42 becomes
        // "0000000000000000042".
        int numDigits = 19;
        while (result.length() < numDigits)
        {
            result = String.format("0%s", result);
        }

        return result;
    }

    public boolean Viewed;

    public boolean IsSelected;

    /**
     * True when at least one avatar has an attachment marked ready. False when the metadata or its
     * avatar list is missing or empty, or when no attachment is ready.
     */
    public boolean hasReadyAttachment()
    {
        if (Metadata == null || Metadata.Avatars == null || Metadata.Avatars.size() < 1)
            return false;

        boolean result = false;

        for (FrameAvatar fa : Metadata.Avatars)
        {
            if (fa.Attachment != null && fa.Attachment.IsReady)
                result = true;
        }

        return result;
    }

}
