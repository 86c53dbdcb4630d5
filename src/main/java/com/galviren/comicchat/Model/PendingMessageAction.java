/*
 * Actions offered for a pending message, each with a display label and a numeric code: RESEND 1,
 * RETRY 2, CANCEL 3.
 */
package com.galviren.comicchat.Model;

public enum PendingMessageAction {
    RESEND ("Resend"),
    RETRY ("Retry Upload"),
    CANCEL ("Cancel");

    private final String pending_message_action;

    /**
     * RETRY's label differs from its name: it reads "Retry Upload".
     */
    PendingMessageAction(String action_type) {
        this.pending_message_action = action_type;
    }

    public String toString(){
        return this.pending_message_action;
    }

    public int getIntValue(){

        int result = 1;

        switch(this) {
            case RETRY:
                result = 2;
                break;
            case CANCEL:
                result = 3;
                break;
            case RESEND:
                result = 1;
        }

        return result;
    }
}
