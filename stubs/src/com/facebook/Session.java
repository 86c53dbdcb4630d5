/*
 * Stand-in for Facebook's sign-in service, which is not rebuilt: a session opens at once, with no
 * login screen, for a stand-in account whose id and token are made up here.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Random;
import java.util.UUID;

public class Session {
    private static Session activeSession;

    final String userId;
    final String userName;
    private String accessToken;

    private Session(String userId, String userName, String accessToken) {
        this.userId = userId;
        this.userName = userName;
        this.accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static Session openActiveSessionFromCache(Context context) {
        return activeSession != null && activeSession.isOpened() ? activeSession : null;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI) {
        String id = String.valueOf(100000000000L + new Random().nextInt(Integer.MAX_VALUE));
        activeSession = new Session(id, "Stand-in " + id, UUID.randomUUID().toString());
        return activeSession;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return isOpened();
    }

    public boolean isOpened() {
        return accessToken != null;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        accessToken = null;
    }
}
