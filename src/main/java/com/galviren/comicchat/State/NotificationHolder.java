/*
 * A package-private holder with a public notification builder field; the constructor does not set
 * that field.
 */
package com.galviren.comicchat.State;

import android.support.v4.app.NotificationCompat;

import com.galviren.comicchat.Model.ChatService.ChatMessage;

class NotificationHolder {

    public NotificationCompat.Builder notifyBuilder;

    public NotificationHolder(ChatMessage chatMessage) {
    }
}
