package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String SEND = "/api/v1/app/push-token", FORGET = "/api/v1/app/push-token/forget";
    private Site site;
    private Context c;

    @Before public void up() throws Exception {
        site = new Site();
        c = RuntimeEnvironment.getApplication();
    }

    @After public void down() { site.close(); }

    /** How many requests to the uri carried the text. */
    private int count(String uri, String text) {
        int n = 0;
        synchronized (site.got) { for (Site.Req r : site.got) if (r.uri.equals(uri) && r.body.contains(text)) n++; }
        return n;
    }

    @Test public void tokenSentOnSignInAgainAfter12HoursAndForgottenOnSignOut() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Push.sync(c, "member");
        Site.until(() -> count(SEND, token) == 1);
        assertEquals("android", new JSONObject(site.last(SEND).body).getString("platform"));

        // The same role within 12 hours sends nothing.
        Push.sync(c, "member");
        // Signed out, the token is forgotten, once.
        Push.sync(c, "guest");
        Site.until(() -> count(FORGET, token) == 1);
        Push.sync(c, null);
        assertEquals(1, count(SEND, token));

        Push.sync(c, "member");
        Site.until(() -> count(SEND, token) == 2);
        // After 12 hours the same role is sent again.
        c.getSharedPreferences("app", 0).edit().putLong("push_at", System.currentTimeMillis() - 13L * 3600 * 1000).apply();
        Push.sync(c, "member");
        Site.until(() -> count(SEND, token) == 3);
        assertEquals(1, count(FORGET, token));
    }

    @Test public void newTokenIsSentOnlyWhileARoleIsOnRecord() {
        Push push = Robolectric.buildService(Push.class).create().get();
        push.onNewToken("before");
        Push.sync(c, "member");
        push.onNewToken("fresh");
        Site.until(() -> count(SEND, "fresh") == 1);
        assertEquals(0, count(SEND, "before"));
    }

    @Test public void messageIsShownAsANotification() {
        Push push = Robolectric.buildService(Push.class).create().get();
        push.onMessageReceived(new RemoteMessage(new HashMap<String, String>()));
        Map<String, String> d = new HashMap<>();
        d.put("key", "m1");
        d.put("title", "Payment received");
        d.put("href", "/payments/9");
        push.onMessageReceived(new RemoteMessage(d));
        ShadowNotificationManager nm = shadowOf(c.getSystemService(NotificationManager.class));
        assertEquals(1, nm.size());
        Notification n = nm.getNotification("m1".hashCode());
        assertEquals("Payment received", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("/payments/9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(ScreenActivity.EXTRA_PATH));
    }
}
