// A plain stand-in for the unavailable Firebase package (com.google.firebase:firebase-messaging),
// compiled with the app here: only what Push.java calls.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** Hands out this install's push token. */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    /** A random id made on first use and kept in the "firebase" preferences, so it lasts for the install. */
    public Task<String> getToken() {
        SharedPreferences p = app().getSharedPreferences("firebase", Context.MODE_PRIVATE);
        String token = p.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            p.edit().putString("token", token).apply();
        }
        return new Task<>(token);
    }

    // The real package gets the app's context from its own start-up provider, which the stand-in
    // does not have; the framework names the running app.
    private static Context app() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
