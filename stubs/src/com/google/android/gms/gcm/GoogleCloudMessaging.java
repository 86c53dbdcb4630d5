/*
 * Stand-in for Google Cloud Messaging (play-services-gcm is not served, and GCM is a push service
 * that can't be reached from here): registration always fails as it does without the service.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        throw new IOException("SERVICE_NOT_AVAILABLE");
    }
}
