/*
 * Defines the five emotes, each with a display label, a drawable and a numeric code.
 */
package com.galviren.comicchat.Model;

import com.galviren.comicchat.R;

public enum Emote {
    NEUTRAL ("Neutral"),
    HAPPY ("Happy"),
    ANGRY ("Angry"),
    SURPRISED ("Surprised"),
    SAD ("Sad");


    private final String emotion;

    Emote(String emotion) {
        this.emotion = emotion;
    }

    public String toString(){
       return this.emotion;
    }

    /**
     * Each constant has its own drawable; NEUTRAL shares the default branch.
     */
    public int getImageResource(){
        int result = 0;
        switch(this){

            case HAPPY:
                result = R.drawable.emohappy;
                break;
            case ANGRY:
                result = R.drawable.emoangry;
                break;
            case SAD:
                result = R.drawable.emosad;
                break;
            case SURPRISED:
                result = R.drawable.emosurprised;
                break;
            case NEUTRAL:
            default:
                result = R.drawable.emoneutral;
                break;
        }

        return result;
    }

    /**
     * The codes are NEUTRAL 1, HAPPY 2, ANGRY 3, SURPRISED 4, SAD 5. They do not follow
     * declaration order: SAD comes before SURPRISED in the codes, so ordinal() plus one gives
     * different numbers for those two.
     */
    public int getIntValue(){

        int result = 1;

        switch(this) {
            case HAPPY:
                result = 2;
                break;
            case ANGRY:
                result = 3;
                break;
            case SAD:
                result = 5;
                break;
            case SURPRISED:
                result = 4;
                break;
            case NEUTRAL:
                result = 1;
        }

        return result;
    }

}
