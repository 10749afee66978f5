// Stand-in for Google Cloud Messaging (play-services-gcm; not served by any registry): register() hands out a device
// token made from the sender id, the device's ANDROID_ID and the package name, so the app's registration path runs.
package com.google.android.gms.gcm;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        // This stub makes a new object per call, whereas Play services returns one shared
        // instance.
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = TextUtils.join(",", senderIds) + ":" + androidId + ":" + context.getPackageName();
        return "APA91b" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString().replace("-", "");
    }
}
