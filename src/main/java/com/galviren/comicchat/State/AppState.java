/*
 * A process-wide facade over one ComixDatabase that the app uses to read and write the user,
 * device, avatars, contacts, conversations, participants, frames and pending messages. getInstance
 * must run once with a Context before any static method, because every static method goes through
 * _db and only the constructor sets it. Most writes are upserts: they try an update and create the
 * row when the update reports zero rows changed. The user and contact writes run on AsyncTask
 * threads, and a contact batch raises PubSubBus events when its last write finishes. The
 * pending-message methods match locally stored outgoing messages against frames, then delete them
 * or upload them again.
 */
package com.galviren.comicchat.State;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.galviren.comicchat.Model.ChatService.AvatarAttachment;
import com.galviren.comicchat.Model.ChatService.ChatAvatar;
import com.galviren.comicchat.Model.ChatService.ChatContact;
import com.galviren.comicchat.Model.ChatService.ChatDevice;
import com.galviren.comicchat.Model.ChatService.ChatMessage;
import com.galviren.comicchat.Model.ChatService.ChatParticipant;
import com.galviren.comicchat.Model.ChatService.ChatUser;
import com.galviren.comicchat.Model.ChatService.Conversation;
import com.galviren.comicchat.Model.ChatService.FrameAvatar;
import com.galviren.comicchat.Model.ChatService.FrameMetadata;
import com.galviren.comicchat.Model.ChatService.FrameResponse;
import com.galviren.comicchat.Model.DataProvider;
import com.galviren.comicchat.Model.ProviderType;
import com.galviren.comicchat.Model.Push.AndroidPushMessage;
import com.galviren.comicchat.PubSub.ChatEvent;
import com.galviren.comicchat.PubSub.PubSubBus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class AppState {

    /**
     * Created lazily by getInstance and never cleared, so one instance serves the whole process.
     */
    private static AppState ourInstance = null;
    /**
     * Static so the static methods can reach it; it stays null until the first getInstance call
     * runs the constructor.
     */
    private static ComixDatabase _db = null;
    /**
     * Public mutable flag shared with the rest of the app; nothing in this class reads or sets it.
     */
    public static boolean AwaitingFrame = false;


    /**
     * Synchronized so that two threads making the first call cannot both construct an instance and
     * replace _db; on later calls the Context argument is ignored.
     */
    public static synchronized AppState getInstance(Context c) {
        if (ourInstance != null) return ourInstance;

        ourInstance = new AppState(c);
        return ourInstance;
    }

    private AppState(Context c) {
        _db = new ComixDatabase(c);
    }

    /**
     * True when either the stored user or the stored device is absent.
     */
    public static boolean isNew() {
        return _db.readUser() == null || _db.readDevice() == null;
    }

    /**
     * A missing device counts as not verified.
     */
    public static boolean IsVerified() {
        ChatDevice dev = _db.readDevice();
        return (dev != null && dev.IsVerified);
    }

    public static ChatUser getUser() {

        return _db.readUser();
    }



    /**
     * Returns before the write is done, so a getUser call made right after may still see the old
     * values. The write is an upsert: updateUser returns the number of rows changed, and 0 means
     * no row existed yet, so one is created.
     */
    public static void updateUser(ChatUser user) {
        new AsyncTask<ChatUser, Void, Void>()
        {
            @Override
            protected Void doInBackground(ChatUser... chatUsers) {

                if (_db.updateUser(chatUsers[0]) == 0) {
                    _db.createUser(chatUsers[0]);
                }
                return null;
            }
        }.execute(user);
    }

    public static void removeProvidersOfType(ProviderType providerType) {
        _db.removeProvidersOfType(providerType);
    }

    public static ChatDevice getDevice() {
        return _db.readDevice();
    }

    /**
     * Same upsert as updateUser, but it runs on the calling thread.
     */
    public static void updateDevice(ChatDevice device) {
        if (_db.updateDevice(device) == 0) {
            _db.createDevice(device);
        }
    }

    /**
     * Gives an empty string rather than null when no user is stored.
     */
    public static String getUsername() {
        ChatUser user = _db.readUser();
        return user == null ? "" : user.Username;
    }



    public static int getAvatarCount() {
        return _db.getAvatarCount();
    }

    public static Cursor getAvatarsCursor() {
        return _db.getAvatarsCursor();
    }

    /**
     * Uses the stored user's DefaultAvatar id as the key for the avatar lookup.
     */
    public static ChatAvatar getMyAvatar() {
       Long id = getUser().DefaultAvatar;
        return _db.readAvatar(id);
    }

    public static ChatAvatar getAvatar(Long id) {
        return _db.readAvatar(id);
    }

    public static void setAvatar(ChatAvatar a) {
        if (_db.updateAvatar(a) == 0) {
            _db.createAvatar(a);
        }
    }

    public static ChatContact getContact(UUID uid) {
        return _db.readContact(uid);
    }

    /**
     * Starts one AsyncTask per contact, and all of them share a counter that begins at the list
     * size. Each task decrements the counter after its upsert, and only the task that brings it to
     * 0 raises the events. With 3 contacts the counter goes 3, 2, 1, 0, so only the last task to
     * finish fires. An empty list starts no tasks and raises no events.
     */
    public static void updateContacts(ArrayList<ChatContact> contacts, final ChatEvent event) {
        // Count of contact writes still outstanding in this batch; each batch has its own.
        final AtomicInteger contactProcessCount = new AtomicInteger(contacts.size());
        for(final ChatContact c : contacts) {

            new AsyncTask<Void, Void, Void>(){
                @Override
                protected Void doInBackground(Void... voids) {
                    if (_db.updateContact(c) == 0) {
                        _db.createContact(c);
                    }
                    if (contactProcessCount.decrementAndGet() < 1) {
                        // The event argument picks the completion path: USER_MATCH_COMPLETED is
                        // raised with the contact list; any other event reports a finished sync to
                        // AppController instead. CONTACTS_UPDATED follows in both cases.
                        if (event.equals(ChatEvent.USER_MATCH_COMPLETED)) {
                            PubSubBus.RaiseEvent(ChatEvent.USER_MATCH_COMPLETED, contacts);
                        } else {
                            AppController.getInstance().syncRequestCompleted();
                        }
                        PubSubBus.RaiseEvent(ChatEvent.CONTACTS_UPDATED, null);

                    }

                    return null;
                }
            }.execute();
        }


    }

    public static Cursor getContactCursor(CharSequence constraint, UUID excludedConversation) {

        return _db.getContactCursor(constraint, excludedConversation);
    }

    /**
     * Every stored participant is deleted first, so anyone no longer in c.Participants disappears.
     * Each remaining entry except the current user is then tagged with the conversation id and
     * upserted.
     */
    public static void updateParticipants(Conversation c) {
        // delete all participants first

        _db.deleteParticipants(c.UID);
        for(ChatParticipant cp : c.Participants) {
             UUID myId = getUser().UID;
            if (!cp.userKey.equals(myId)) {
                cp.conversationId = c.UID;
                if (_db.updateParticipant(cp, c.UID) == 0) {
                    _db.createParticipant(cp, c);
                }

            }

        }
    }

    public static HashSet<UUID> getAllConversationIds() {

        return _db.getAllConversationIds();
    }

    public static Conversation getConversation(UUID conversationId) {

        return _db.readConversation(conversationId);
    }

    public static int getConversationUnreadCount(UUID conversationId) {

        return _db.getConversationUnreadCount(conversationId);
    }

    public static ArrayList<ChatParticipant> getParticipants(UUID conversationId) {
        return _db.getParticipantsForConversation(conversationId);
    }

    public static Cursor getParticipantCursor(UUID conversationId) {
        Cursor c = _db.getParticipantsCursor(conversationId);
        return c;
    }

    public static int getFilteredContactCount(String filterText) {
        return _db.getContactCount(filterText);
    }

    public static ChatContact getFilteredContactOffset(int position, String filter) {
        return _db.getFilteredContactOffset(position, filter);
    }

    /**
     * Upsert: a new conversation row is created when the update changes nothing.
     */
    public static void updateConversation(Conversation c) {

        if (_db.updateConversation(c) == 0) {
            _db.createConversation(c);
        }
    }

    public static int markConversationViewed(UUID conversationId) {

        return _db.setFramesViewed(conversationId);
    }

    public static void removeConversation(UUID conversationId) {
        _db.deleteConversation(conversationId);
    }

    public static FrameResponse getFrame(Long frameId, boolean loadAvatars) {
        return _db.readFrame(frameId, loadAvatars);
    }

    public static byte[] getFrameImage(long id) { return _db.getFrameImage(id);}



    public static FrameMetadata readFrameMetadata(Long frameId) {
        return _db.readFrameMetadata(frameId);

    }

    public static AvatarAttachment getFrameAttachment(Long attachmentId) {
        return _db.readFrameAttachment(attachmentId);
    }

    public static void updateAttachment(AvatarAttachment attachment) {
        _db.updateAttachment(attachment);
    }

    public static FrameResponse getLastFrame(UUID conversationId) {
       return _db.readLastFrame(conversationId);
    }

    public static ChatMessage getLastMessage(long frameId) {
        return _db.getLastMessage(frameId);
    }

    /**
     * Upsert keyed on the frame; creates the frame when no stored row was updated.
     */
    public static void updateFrame(FrameResponse frameResponse) {
        if (_db.updateFrame(frameResponse) == 0) {
            _db.createFrame(frameResponse);
        }
    }

    public static int selectAllFrames(UUID conversationId, boolean selected, int limit) {

        return _db.frameSelectAll(conversationId, selected, limit);
    }

    public static int getSelectedFramesCount(UUID conversationId) {

        return _db.getSelectedFramesCount(conversationId);
    }

    public static ArrayList<Long> getSelectedFrames(UUID conversationId) {

        return _db.getSelectedFrameIds(conversationId);
    }

    /**
     * Runs on the calling thread, including decoding the bitmap from the file. For each stored
     * message of the conversation that has a frame, a message without Content is deleted. A
     * message whose content is not yet Uploaded is read from its LocalUri, scaled and handed to
     * AppController for upload.
     */
    public static void refreshPendingMessages(UUID conversationId) {
        ArrayList<ChatMessage> msgs = _db.readMessagesForConversation(conversationId);
        if (msgs != null) {
            for(ChatMessage cm : msgs){
                if (_db.haveFrameForMessage(cm.Id)) {
                    if (cm.Content == null) {
                        _db.deleteMessage(cm.Id);
                    } else {
                        if (!cm.Content.Uploaded) {
                            Bitmap b = BitmapFactory.decodeFile(cm.Content.LocalUri);
                            b = AppController.getInstance().scaleBitmapForUpload(b);
                            AppController.getInstance().uploadAttachment(b, cm.ConversationUID, cm);

                        }
                    }
                }
            }
        }
    }

    public static void removePendingMessage(long frameId) {
        _db.deleteMessage(frameId);
    }

    public static void cancelMessage(UUID messageId) {
        _db.deleteMessage(messageId);
    }

    /**
     * Looks only at avatars whose FriendKey is the current user. When such an avatar has no
     * attachment, each of its messages is deleted locally. Otherwise the stored pending copy is
     * read: a copy without content is deleted; a copy with content passes its LocalUri to the
     * incoming attachment, and is deleted only once that attachment IsReady. When no stored copy
     * exists, nothing happens.
     */
    public static void clearPendingMessages(FrameResponse frameResponse) {
        if (frameResponse.Metadata != null) {
            for (FrameAvatar fa : frameResponse.Metadata.Avatars) {

                if (fa.FriendKey.equals(getUser().UID)) {
                    for(ChatMessage cm : fa.Messages) {
                        if (fa.Attachment == null) {
                            _db.deleteMessage(cm.Id);
                        } else {
                            ChatMessage pendingMessage = _db.readMessage(cm.Id);
                            if (pendingMessage != null) {
                                if (pendingMessage.Content != null && fa != null && fa.Attachment != null) {
                                    // Carries the local file path onto the frame's attachment, so
                                    // the file can still be found after the pending record is
                                    // removed.
                                    fa.Attachment.LocalUri = pendingMessage.Content.LocalUri;
                                    if (fa.Attachment.IsReady) {
                                        // this attachment is OK and can be removed from local copy of pending message.
                                        _db.deleteMessage(cm.Id);
                                    }
                                } else {
                                    _db.deleteMessage(cm.Id);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static ChatMessage readPendingMessage(UUID messageId) {

        return _db.readPendingMessage(messageId);
    }

    /**
     * Acts only when a frame already holds this message. Its local file path is copied into the
     * frame's message before the duplicate pending row is deleted.
     */
    public static void clearAttachmentMessages(ChatMessage dupeMessage) {
        if (_db.haveFrameForMessage(dupeMessage.Id)) {
            if (dupeMessage.Content != null) {
                _db.addLocalUriToFrameMessage(dupeMessage.Id, dupeMessage.Content.LocalUri);
            }
            _db.deleteMessage(dupeMessage.Id);
        }
    }

    public static void addMessage(ChatMessage message) {
        _db.createMessage(message);
    }

    public static void updateMessage(ChatMessage message) {
        // Logs the message UID, so UID must not be null here.
        Log.i("Updating Message: ", message.UID.toString());
        _db.updateMessage(message);
    }

    public static void setAttachmentReady(AndroidPushMessage apm) {
        _db.markAttachmentReady(apm.FrameId, apm.MessageId);
    }

    /**
     * Takes the zero-based index of the newest frame and subtracts the unread count. With 10
     * frames and 3 unread: 10 becomes 9, and 9 − 3 = 6. With 0 frames the count stays 0.
     */
    public static int getLastUnreadFrameIndex(UUID conversationID) {
        Conversation con = _db.readConversation(conversationID);

        int count = _db.getFrameCountForConversation(conversationID);
        if (count > 0) {
            count--;
        }
        return count - con.UnreadCount;
    }

    /**
     * Compares each stored provider's integer Type with the enum's value; a null or empty provider
     * list yields false.
     */
    public static boolean hasProviderType(ProviderType providerType) {
        ArrayList<DataProvider> providerList = _db.readProviders();
        if (providerList != null && !providerList.isEmpty()) {
            for(DataProvider dp : providerList) {
                if (dp.Type == providerType.getValue()) return true;
            }
        }

        return false;
    }

    public static Cursor getFramesCursor(UUID conversationId) {

        return _db.getFramesCursorForConversation(conversationId);
    }

    public static Cursor getShareFramesCursor(UUID conversationId) {
        return _db.getShareFramesForConversation(conversationId);
    }

    public static Cursor getConversationsCursor(CharSequence filterText) {

        return _db.getConversationsCursor(filterText);
    }
}
