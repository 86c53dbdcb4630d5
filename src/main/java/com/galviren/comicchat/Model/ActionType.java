/*
 * Names the two chat action kinds, each with a display label and a numeric code (EMOTE 1, ATTACH
 * 2).
 */
package com.galviren.comicchat.Model;

public enum ActionType {
    EMOTE ("Emote"),
    ATTACH ("Attach");


    private final String action_type;

    ActionType(String action_type) {
        this.action_type = action_type;
    }

    public String toString(){
        return this.action_type;
    }

    public int getIntValue(){

        int result = 1;

        switch(this) {
            case ATTACH:
                result = 2;
                break;
            case EMOTE:
                result = 1;
        }

        return result;
    }
}
