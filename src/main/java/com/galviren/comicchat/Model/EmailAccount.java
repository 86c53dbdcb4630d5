/*
 * Wraps an Android Account's name and type and derives a ProviderType from the type string.
 */
package com.galviren.comicchat.Model;

import android.accounts.Account;

public class EmailAccount {
    private final String name;
    private final String type;
    private final ProviderType providerType;

    public EmailAccount(Account account) {

        name = account.name;
        type = account.type;

        // Only exact type matches pick Google, Facebook or Exchange; any other account type
        // becomes Email.
        if (type.equals("com.google")) {
            providerType = ProviderType.Google;
        } else if (type.equals("com.facebook.auth.login")) {
            providerType = ProviderType.Facebook;
        } else if (type.equals("com.google.android.exchange")) {
            providerType = ProviderType.Exchange;
        } else {
            providerType = ProviderType.Email;
        }
    }

    /**
     * Keeps the given type string as it is but always classes the account as Email, whatever that
     * string is.
     */
    public EmailAccount(String acc_name, String acc_type){

        name = acc_name;
        type = acc_type;

        providerType = ProviderType.Email;
    }
}
