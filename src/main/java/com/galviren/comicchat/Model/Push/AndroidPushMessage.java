/*
 * Plain data holder for a push notice; SignalR.AttachmentReady receives one from the server.
 */
package com.galviren.comicchat.Model.Push;

import java.util.UUID;

public class AndroidPushMessage {
	public UUID ConversationId;
	public long FrameId;
	public long MessageId;
	public int Count;
	public String Description;
	
	public AndroidPushMessage() {	
	}
}
