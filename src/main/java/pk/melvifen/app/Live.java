package pk.melvifen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The site's updates feed (GET /api/v1/app/updates): the bell's count, the updates screen, and
 * system notifications for new items, checked in the foreground by ScreenActivity's ticker and in
 * the background by this class's job. Seen and announced keys are kept in the "app" prefs per
 * account (the feed's "who"), so another account starts unseen.
 */
final class Live {
    private Live() {}

    private static final String CHANNEL = "updates";
    private static final int JOB_ID = 4101;
    private static final String P_SEEN = "live_seen:", P_TOLD = "live_told:";

    /** The latest feed, null until a check succeeded. */
    static JSONObject last;
    /** How many items of the latest feed are unseen. */
    static int unread;

    /**
     * Blocking; called off the main thread. Synchronized, since the ticker and the background job
     * may check at once in one process and would otherwise both announce the same item.
     */
    static synchronized JSONObject check(Context c, boolean notify) {
        if (Http.base.isEmpty()) return null;
        JSONObject feed;
        try {
            Http.Res r = Http.get(Http.abs("/api/v1/app/updates"));
            feed = r.code < 400 ? r.json() : null;
        } catch (Exception e) {
            return null;
        }
        if (feed == null) return null;
        String who = feed.optString("who", null);
        JSONArray items = feed.optJSONArray("items");
        Set<String> seen = keys(c, P_SEEN, who), told = keys(c, P_TOLD, who);
        Set<String> now = new HashSet<>();
        // Set first, so notifyItem records what it tells for this feed's account.
        last = feed;
        int n = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it == null) continue;
            String key = it.optString("key");
            now.add(key);
            if (seen.contains(key)) continue;
            n++;
            if (notify && !told.contains(key)) notifyItem(c, it);
        }
        // Every item of this feed is now seen or announced; keys that left the feed are dropped.
        if (notify) prefs(c).edit().putStringSet(P_TOLD + who, now).apply();
        unread = n;
        return feed;
    }

    static boolean isSeen(Context c, String key) {
        return keys(c, P_SEEN, last == null ? null : last.optString("who", null)).contains(key);
    }

    /** Opening the updates screen: every shown item counts as seen. */
    static void markAllSeen(Context c, JSONArray items, String who) {
        unread = 0;
        if (items == null) return;
        Set<String> seen = keys(c, P_SEEN, who);
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.optJSONObject(i);
            if (it != null) seen.add(it.optString("key"));
        }
        prefs(c).edit().putStringSet(P_SEEN + who, seen).apply();
    }

    static void notifyItem(Context c, JSONObject item) {
        String title = item.optString("title"), text = item.optString("text");
        int id = item.optString("key").hashCode();
        Intent open = new Intent(c, ScreenActivity.class)
                .putExtra(ScreenActivity.EXTRA_PATH, item.optString("href", "/"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One request code per item: PendingIntents that differ only in extras would be merged,
        // and every notification would open the newest href.
        PendingIntent tap = PendingIntent.getActivity(c, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, CHANNEL) : new Notification.Builder(c);
        b.setSmallIcon(R.drawable.ic_notify).setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(tap).setAutoCancel(true);
        c.getSystemService(NotificationManager.class).notify(id, b.build());
        String line = Fx.shortLine(title + " " + text);
        if (line != null) Fx.say(c, line);
        // Told, so a pushed item is not announced again by the next check.
        String who = last == null ? null : last.optString("who", null);
        Set<String> told = keys(c, P_TOLD, who);
        told.add(item.optString("key"));
        prefs(c).edit().putStringSet(P_TOLD + who, told).apply();
    }

    static void channel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        c.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** Scheduling again would restart the period, so a job already pending is left alone. */
    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js.getPendingJob(JOB_ID) != null) return;
        // 15 minutes is the shortest period the system allows.
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(c, Job.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(15 * 60 * 1000L)
                .build());
    }

    /** A null role is not known yet (the first page has not come back), so it is not taken as a sign-out. */
    static void pushSync(Context c, String role) {
        if (BuildConfig.PUSH && role != null) Push.sync(c, role);
    }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences("app", Context.MODE_PRIVATE); }

    /** A copy: the set prefs hand out must not be changed. */
    private static Set<String> keys(Context c, String kind, String who) {
        return new HashSet<>(prefs(c).getStringSet(kind + who, new HashSet<String>()));
    }

    /** The background check. The process may be fresh, so the server and session are read first. */
    public static class Job extends JobService {
        @Override public boolean onStartJob(final JobParameters p) {
            final Context c = getApplicationContext();
            new Thread(new Runnable() {
                @Override public void run() {
                    Http.init(c);
                    check(c, true);
                    jobFinished(p, false);
                }
            }).start();
            return true;
        }

        @Override public boolean onStopJob(JobParameters p) { return false; }
    }
}
