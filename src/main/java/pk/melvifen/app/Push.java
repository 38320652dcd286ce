/*
 * Keeps the server told of this device's push token for the signed-in role, and passes incoming
 * data messages to Live.notifyItem. sync() takes the current role. send() stores the token, role
 * and time in the "app" preferences before posting. onNewToken reuses the stored role, so a
 * rotated token is reported only after a role has been synced. Each request runs on its own
 * thread, and its response is not read.
 */
package pk.melvifen.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class Push extends FirebaseMessagingService {

    private static final String P_TOKEN = "push_token";
    private static final String P_ROLE = "push_role";
    private static final String P_AT = "push_at";

    @Override public void onNewToken(String token) {
        Context c = getApplicationContext();
        String role = c.getSharedPreferences("app", Context.MODE_PRIVATE).getString(P_ROLE, "");
        // An empty stored role means nothing is synced or the role was forgotten, so a new token
        // is not sent in that case.
        if (!role.isEmpty()) send(c, token, role);
    }

    @Override public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        if (d == null || d.isEmpty()) return;
        try {
            JSONObject it = new JSONObject();
            // Only these five keys are copied, and a missing one becomes an empty string; messages
            // with no data were already dropped above.
            for (String k : new String[]{"key", "title", "text", "href", "kind"}) {
                it.put(k, d.containsKey(k) ? d.get(k) : "");
            }
            Live.notifyItem(getApplicationContext(), it);
        } catch (Exception ignored) {
        }
    }

    public static void sync(final Context c, final String role) {
        SharedPreferences p = c.getSharedPreferences("app", Context.MODE_PRIVATE);
        String last = p.getString(P_ROLE, "");
        // A guest or empty role clears the stored role and asks the server to forget the last
        // token. This happens only once, since the next call finds the role already empty.
        if (role == null || role.isEmpty() || "guest".equals(role)) {
            if (!last.isEmpty()) {
                String old = p.getString(P_TOKEN, "");
                p.edit().putString(P_ROLE, "").apply();
                if (!old.isEmpty()) post(c, "/api/v1/app/push-token/forget", old);
            }
            return;
        }
        long age = System.currentTimeMillis() - p.getLong(P_AT, 0);
        // The window is 12 × 3,600 × 1,000 = 43,200,000 ms. The same role synced 3 hours ago
        // returns here, while a new role, or one synced 13 hours ago, fetches the token and sends
        // it.
        if (role.equals(last) && age < 12L * 3600 * 1000) return;
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                    new OnCompleteListener<String>() {
                        @Override public void onComplete(Task<String> t) {
                            if (t.isSuccessful() && t.getResult() != null) {
                                send(c, t.getResult(), role);
                            }
                        }
                    });
        } catch (Exception ignored) {
        }
    }

    private static void send(Context c, String token, String role) {
        // The time is stored before the request runs, so the 12-hour window restarts whatever the
        // request's outcome.
        c.getSharedPreferences("app", Context.MODE_PRIVATE).edit()
                .putString(P_TOKEN, token).putString(P_ROLE, role)
                .putLong(P_AT, System.currentTimeMillis()).apply();
        post(c, "/api/v1/app/push-token", token);
    }

    private static void post(final Context c, final String path, final String token) {
        // Runs on a new thread, because Android forbids network calls on the main thread.
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    Http.init(c);
                    // With no server base address set, there is nothing to post to.
                    if (Http.base.isEmpty()) return;
                    JSONObject body = new JSONObject();
                    body.put("token", token);
                    body.put("platform", "android");
                    body.put("version", BuildConfig.VERSION_NAME);
                    Http.request("POST", Http.abs(path),
                            body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
                } catch (Exception ignored) {
                }
            }
        }).start();
    }
}
