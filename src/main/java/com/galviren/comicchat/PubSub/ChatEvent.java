/*
 * Event names for PubSubBus: each constant is a key in the bus's handler map and carries a short
 * display string.
 */
package com.galviren.comicchat.PubSub;

public enum ChatEvent {
    INIT_COMPLETE("INIT"),
    DEVICE_VERIFY("Verified"),
    DEVICE_UPDATED("DeviceUpdated"),
    USER_UPDATED("UserUpdate"),
    AVATARS_UPDATED("AvatarsUpdated"),
    FRAME_UPDATED("FrameUpdated"),
    CONVERSATIONS_UPDATED("ConversationsUpdated"),
    CONVERSATION_LEAVE_COMPLETE("ConversationLeaveComplete"),
    CONVERSATION_CREATED("ConversationCreated"),
    CONTACTS_UPDATED("ContactsUpdated"),
    FACEBOOK_CONTACTS_UPDATED("FacebookContactsUpdated"),
    HIDE_KEYBOARD("HideKeyboard"),
    EMOTE_CHANGE("EmoteChange"),
    LOAD_STATE_COMPLETE("LoadStateComplete"),
    SHOW_FEEDBACK("ShowFeedback"),
    CLOSE_FEEDBACK("CloseFeedback"),
    NAVIGATE_INVITE("NavigateInvite"),
    INVITE_FRAME_UPDATED("InviteFrameUpdated"),
    INVITE_FRAME_NOTIFICATION("InviteFrameNotification"),
    UPLOAD_ATTACHMENT("UploadAttachment"),
    UPLOAD_COMPLETED("UploadCompleted"),
    UPLOAD_FAILED("UploadFailed"),
    MAIN_SEARCH("MainSearch"),
    USER_MATCH_COMPLETED("UserMatchCompleted"),
    SHARE_FRAME("ShareFrame"),
    VIEW_ATTACHMENT("ViewAttachment"),
    DOWNLOAD_COMPLETE("DownloadComplete"),
    SHARE_CONVERSATION_READY("ShareConversationReady"),
    MESSAGE_ACK("MessageAcknowledged"),
    AUTH_COMPLETED("AuthCompleted"),
    CONTACTS_SYNC_COMPLETED("ContactsSyncCompleted"),
    PENDING_MESSAGE_DELETED("PendingMessageDeleted"),
    INVITE_URL_REQUEST_COMPLETE("InviteUrlRequestComplete");

    /**
     * Returned by toString and logged by PubSubBus.RaiseEvent; the bus keys on the constant
     * itself, so this text has no effect on which handlers run.
     */
    private final String event;
    private ChatEvent(String event) {
        this.event = event;
    }

    /**
     * Overridden so logs show the short text given to each constant instead of its name, for
     * example FrameUpdated for FRAME_UPDATED.
     */
    @Override
    public String toString() {
        return event;
    }
}
