// A plain stand-in for the unavailable Firebase package (com.google.firebase:firebase-messaging),
// compiled with the app here: only what Push.java calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The push service's base: subclasses are told of a new token and of incoming messages. */
public class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
