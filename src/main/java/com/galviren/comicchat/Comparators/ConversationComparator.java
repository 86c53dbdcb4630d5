/*
 * Sorts conversations in ascending order of their LastUpdated field, using that field's own
 * compareTo.
 */
package com.galviren.comicchat.Comparators;

import com.galviren.comicchat.Model.ChatService.Conversation;

import java.util.Comparator;

class ConversationComparator implements Comparator<Conversation>
{
    public int compare(Conversation left, Conversation right) {
        return left.LastUpdated.compareTo(right.LastUpdated);
    }
}
