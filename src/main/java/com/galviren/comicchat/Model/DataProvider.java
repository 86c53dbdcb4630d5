/*
 * Login provider linked to a user, stored as an int type code with its provider id and auth token.
 * getProviderType maps the code back to the enum.
 */
package com.galviren.comicchat.Model;

import com.google.gson.annotations.Expose;

public class DataProvider {
    public int Id;
    /*
        DataProvider types;
        0 - Email
        1 - Facebook
        2 - Google
        3 - Exchange
    */
    public DataProvider(){

    }

    /**
     * Stores the enum's code; for example, Google becomes 2.
     */
    public DataProvider(ProviderType ptype) {
        Type = ptype.getValue();
    }

    /**
     * Codes 1 to 3 map to Facebook, Google and Exchange. 0 and every other code, including 4, give
     * Email, so PhoneNumber is never returned from here.
     */
    public ProviderType getProviderType()
    {
        ProviderType result;
        switch (Type) {
            case 1:
                result = ProviderType.Facebook;
                break;
            case 2:
                result = ProviderType.Google;
                break;
            case 3:
                result = ProviderType.Exchange;
                break;
            case 0:
            default:
                result = ProviderType.Email;
                break;
        }
        return result;
    }

    @Expose
    public String ProviderId;

    @Expose
    public int Type;

    @Expose
    public String auth_token;
}
