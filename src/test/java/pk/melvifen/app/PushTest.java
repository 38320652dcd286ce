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
        Http.init(c);
        Http.setServer(site.url());
    }

    @After public void down() { site.close(); }

    private int count(String uri) {
        int n = 0;
        synchronized (site.got) { for (Site.Req r : site.got) if (r.uri.equals(uri)) n++; }
        return n;
    }

    @Test public void tokenSentOnSignInAgainAfter12HoursAndForgottenOnSignOut() throws Exception {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        Push.sync(c, "member");
        Site.until(() -> count(SEND) == 1);
        JSONObject body = new JSONObject(site.last(SEND).body);
        assertEquals(token, body.getString("token"));
        assertEquals("android", body.getString("platform"));

        // The same role within 12 hours sends nothing; after them it is sent again.
        Push.sync(c, "member");
        c.getSharedPreferences("app", 0).edit().putLong("push_at", System.currentTimeMillis() - 13L * 3600 * 1000).apply();
        Push.sync(c, "member");
        Site.until(() -> count(SEND) == 2);

        Push.sync(c, "guest");
        Site.until(() -> count(FORGET) == 1);
        assertEquals(token, new JSONObject(site.last(FORGET).body).getString("token"));
        Push.sync(c, null);
        Push.sync(c, "member");
        Site.until(() -> count(SEND) == 3);
        assertEquals(1, count(FORGET));
    }

    @Test public void newTokenIsSentOnlyWhileARoleIsOnRecord() throws Exception {
        Push push = Robolectric.buildService(Push.class).create().get();
        push.onNewToken("before");
        Push.sync(c, "member");
        push.onNewToken("fresh");
        Site.until(() -> site.last(SEND) != null && site.last(SEND).body.contains("fresh"));
        synchronized (site.got) { for (Site.Req r : site.got) assertEquals(-1, r.body.indexOf("before")); }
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
