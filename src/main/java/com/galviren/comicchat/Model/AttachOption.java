/*
 * Lists the kinds of attachment, each with a display label and a drawable for its icon.
 */
package com.galviren.comicchat.Model;

import com.galviren.comicchat.R;

public enum AttachOption {

    PHOTO ("Photo"),
    VIDEO ("Video"),
    AUDIO ("Audio");


    private final String option;

    AttachOption(String option) {
        this.option = option;
    }

    public String toString(){
        return this.option;
    }

    /**
     * Every constant has its own case, so the generic attachment icon is used only for a constant
     * added without a case.
     */
    public int getImageResource(){
        int result = 0;
        switch(this){

            case PHOTO:
                result = R.drawable.attachphoto;
                break;
            case AUDIO:
                result = R.drawable.attachaudio;
                break;
            case VIDEO:
                result = R.drawable.attachvideo;
                break;

            default:
                result = R.drawable.attachment;
                break;
        }

        return result;
    }
}
