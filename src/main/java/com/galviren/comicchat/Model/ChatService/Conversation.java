/*
 * Conversation record. @Expose marks the fields that Gson includes when it is set to require that
 * annotation. getTopic returns the stored topic, or builds one from participant names, loading the
 * participants from AppState when none are held. Unread count, last emote and old frames are local
 * fields without @Expose.
 */
package com.galviren.comicchat.Model.ChatService;

import com.google.gson.annotations.Expose;
import com.galviren.comicchat.Model.Emote;
import com.galviren.comicchat.State.AppState;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.UUID;

public class Conversation {

    @Expose
    public UUID UID;

    @Expose
    public String Topic;

    /**
     * Returns Topic when it is non-empty. Otherwise it joins the non-null participant names with
     * ", " in list order, so the names A, null, B give "A, B". With no participants the result is
     * the empty string.
     */
    public String getTopic() {

        if (Topic != null && !Topic.isEmpty())
            return Topic;

        // Without a topic, the participants' names are listed instead.
        String result = "";

        // Loaded only when the field is null, as after the five-argument constructor, and stored
        // back so later calls reuse the list.
        if (Participants == null)
            Participants = AppState.getParticipants(UID);

        if (Participants != null && !Participants.isEmpty()) {
            for (ChatParticipant cp : Participants) {
                if (cp.username != null) {
                    if (!result.isEmpty()) {
                        result = result + ", ";
                    }
                    result = result + cp.username;
                }
            }
        }
        return result;
    }

    @Expose
    public Long LastUpdated;

    @Expose
    public long TotalFrames;

    @Expose
    public long Avatar;

    @Expose
    public long LastFrame;

    @Expose
    public ArrayList<FrameResponse> NewFrames;

    @Expose
    public ArrayList<ChatParticipant> Participants;

    public ArrayList<Long> OldFrames;

    public Emote LastEmote;

    public int UnreadCount;

    public Conversation () {

        Participants = new ArrayList<ChatParticipant>();
        new TreeMap<Long, Integer>();
        Topic = "";
        LastEmote = Emote.NEUTRAL;
    }

    /**
     * avatarId is unboxed, so a null value throws. Participants stays null here until getTopic
     * loads it.
     */
    public Conversation (UUID conversationId, String topic, Long lastUpdated, Long avatarId, long frame) {

        this.UID = conversationId;
        this.Topic = topic;
        this.LastUpdated = lastUpdated;
        this.LastFrame = frame;
        this.Avatar = avatarId;
        LastEmote = Emote.NEUTRAL;

    }
 }
