// A plain stand-in for the unavailable Firebase package (com.google.firebase:firebase-messaging),
// compiled with the app here: only what Push.java calls.
package com.google.firebase.messaging;

import java.util.Map;

/** One incoming push message: its data map. */
public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) { this.data = data; }

    public Map<String, String> getData() { return data; }
}
