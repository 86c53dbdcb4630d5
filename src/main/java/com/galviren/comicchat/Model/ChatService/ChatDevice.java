/*
 * Describes this device to the chat service. init fills in the identity, OS, model and platform
 * fields from the platform APIs. The verification fields and UID are not touched by init and stay
 * at their defaults until other code sets them.
 */
package com.galviren.comicchat.Model.ChatService;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Date;
import java.util.UUID;

public class ChatDevice {
    public UUID UID;

    // Unique device identifier.
    public String DUID;
    public double AppVersion;
    public String OSVersion;
    public String Platform;
    public int PlatformType;
    public String DeviceModel;
    public String Endpoint;
    public String VerificationId;
    public Date VerificationTime;
    public boolean IsVerified;

    public void init(int version, Context context){
        // The ANDROID_ID value from Settings.Secure, read through the context's content resolver.
        this.DUID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The int version is widened to a double.
        this.AppVersion = version;
        this.OSVersion = Build.VERSION.RELEASE;
        this.Platform = "Android";
        this.PlatformType = 1;
        this.DeviceModel = Build.MODEL;
        this.Endpoint = "";
    }
}
