/*
 * Exercises Live, the updates-feed checker, against a local Site serving FEED. The background Job
 * posts one notification per new item, and keys already announced are not announced again after
 * being swiped away. Seen keys are stored per account, given by the feed's who field. A failed
 * check returns null and keeps Live.last, an announced item is spoken through Fx, and a signed-in
 * ScreenActivity schedules the job and asks once for notification permission. feed builds the JSON
 * bodies, and reset clears private static fields so process-wide state does not carry between
 * tests.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    private static final String FEED = "/api/v1/app/updates";
    private Site site;
    private Context c;

    @Before public void up() throws Exception {
        site = new Site();
        c = RuntimeEnvironment.getApplication();
    }

    @After public void down() { site.close(); }

    /**
     * Builds a feed whose sig is the item count and whose items are claims keyed by each argument.
     * For example, feed("a","k1") gives one item titled "Title k1" with text "Your claim k1 was
     * submitted" linking to /claims/k1. Keys are inserted as written, so they must not contain
     * quotes.
     */
    private static String feed(String who, String... keys) {
        StringBuilder items = new StringBuilder();
        for (String k : keys) {
            if (items.length() > 0) items.append(',');
            items.append("{\"key\":\"").append(k).append("\",\"kind\":\"claim\",\"title\":\"Title ").append(k)
                 .append("\",\"text\":\"Your claim ").append(k).append(" was submitted\",\"href\":\"/claims/").append(k).append("\"}");
        }
        return "{\"sig\":\"" + keys.length + "\",\"who\":\"" + who + "\",\"items\":[" + items + "]}";
    }

    private ShadowNotificationManager notes() { return shadowOf(c.getSystemService(NotificationManager.class)); }

    @Test public void backgroundJobAnnouncesEachNewItemOnce() {
        site.json(FEED, feed("a", "k1", "k2"));
        // onStartJob gets null parameters and returns true, meaning work goes on after it returns,
        // so the test waits until the job reports itself finished.
        Live.Job job = Robolectric.buildService(Live.Job.class).create().get();
        assertTrue(job.onStartJob(null));
        Site.until(() -> shadowOf(job).getIsJobFinished());
        assertEquals(2, notes().size());
        // Notifications use the item key's hashCode as their id, so each key has one slot.
        Notification n = notes().getNotification("k1".hashCode());
        assertEquals("Title k1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your claim k1 was submitted", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("/claims/k1", open.getStringExtra(ScreenActivity.EXTRA_PATH));
        assertEquals("/claims/k2", shadowOf(notes().getNotification("k2".hashCode()).contentIntent)
                .getSavedIntent().getStringExtra(ScreenActivity.EXTRA_PATH));
        // unread counts feed items not yet marked seen, here both.
        assertEquals(2, Live.unread);

        // Swiped away, the items stay unread but are not announced again; a new item is announced alone.
        c.getSystemService(NotificationManager.class).cancelAll();
        // An announcing check still returns the feed but posts nothing for k1 and k2, which were
        // announced before even though they are still unread.
        assertNotNull(Live.check(c, true));
        assertEquals(0, notes().size());
        // k3 is the only new key, so one notification is posted, while unread grows to all three.
        site.json(FEED, feed("a", "k3", "k1", "k2"));
        Live.check(c, true);
        assertEquals(1, notes().size());
        assertNotNull(notes().getNotification("k3".hashCode()));
        assertEquals(3, Live.unread);
    }

    @Test public void seenIsKeptPerAccountAndTheScreensSyncAnnouncesNothing() throws Exception {
        site.json(FEED, feed("a", "k1", "k2"));
        // With false, check stores and returns the feed and counts unread but posts no
        // notification.
        JSONObject f = Live.check(c, false);
        assertSame(f, Live.last);
        assertEquals(2, Live.unread);
        assertEquals(0, notes().size());
        assertFalse(Live.isSeen(c, "k1"));

        // Marking items seen for account a clears unread, and a later announcing check posts
        // nothing.
        Live.markAllSeen(c, f.getJSONArray("items"), "a");
        assertEquals(0, Live.unread);
        assertTrue(Live.isSeen(c, "k1"));
        Live.check(c, true);
        assertEquals(0, Live.unread);
        assertEquals(0, notes().size());

        // Another account on this phone starts with its items unseen.
        site.json(FEED, feed("b", "k1", "k2"));
        Live.check(c, false);
        assertEquals(2, Live.unread);
        assertFalse(Live.isSeen(c, "k1"));
        // With null items, markAllSeen for b still zeroes unread but records nothing: k1 stays
        // unseen for b.
        Live.markAllSeen(c, null, "b");
        assertEquals(0, Live.unread);
        assertFalse(Live.isSeen(c, "k1"));
    }

    @Test public void failedCheckGivesNullAndKeepsTheLastFeed() {
        site.json(FEED, feed("a", "k1"));
        JSONObject f = Live.check(c, false);
        // A 500 reply makes check return null while Live.last still holds the earlier feed object.
        site.page(FEED, 500, "application/json", "{\"status\":500}".getBytes());
        assertNull(Live.check(c, false));
        assertSame(f, Live.last);
        // With no server set, check also returns null.
        Http.setServer("");
        assertNull(Live.check(c, false));
    }

    /**
     * Sets a private static field by reflection; name must be a declared static field of k, or
     * getDeclaredField throws.
     */
    private static void reset(Class<?> k, String name, Object value) throws Exception {
        Field f = k.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test public void anAnnouncedItemSpeaksItsShortLine() throws Exception {
        Fx.lang = "en";
        Fx.setEnabled(c, true);
        // With the engine cleared, notifyItem creates a new TextToSpeech, which the test finds and
        // initialises by hand. The spoken text is Fx's short line for the item text, not the text
        // itself.
        reset(Fx.class, "tts", null);
        reset(Fx.class, "ttsReady", false);
        Live.notifyItem(c, new JSONObject().put("key", "k9").put("title", "Claim").put("text", "Your claim was submitted"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Your claim has been submitted successfully.", shadowOf(tts).getLastSpokenText());
    }

    /** A signed-in screen schedules the background job (with a network, periodic) and its channel, and asks for notifications once. */
    @Test public void aSignedInScreenSchedulesTheJobAndAsksForNotificationsOnce() throws Exception {
        // askedNotify is static and is cleared so this test sees the first permission request.
        reset(ScreenActivity.class, "askedNotify", false);
        site.json("/", "{\"role\":\"customer\",\"path\":\"/\",\"blocks\":[]}");
        ActivityController<ScreenActivity> a = Robolectric.buildActivity(ScreenActivity.class, new Intent(c, ScreenActivity.class)).setup();
        // Scheduling is checked only once the fetch of / has reported the customer role.
        Site.until(() -> "customer".equals(ScreenActivity.lastRole));
        List<JobInfo> jobs = c.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(Live.Job.class.getName(), jobs.get(0).getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, jobs.get(0).getNetworkType());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(1, notes().getNotificationChannels().size());
        // The first resume came before the role was known.
        assertNull(shadowOf(a.get()).getLastRequestedPermission());
        // Pausing and resuming runs resume again now that the role is known, and this resume asks
        // for POST_NOTIFICATIONS.
        a.pause().resume();
        ShadowActivity.PermissionsRequest r = shadowOf(a.get()).getLastRequestedPermission();
        assertEquals(7702, r.requestCode);
        assertEquals(List.of("android.permission.POST_NOTIFICATIONS"), List.of(r.requestedPermissions));
        // A second screen does not ask again, because askedNotify, set by the first request, is
        // static and shared by all screens.
        ScreenActivity again = Robolectric.buildActivity(ScreenActivity.class, new Intent(c, ScreenActivity.class)).setup().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
    }
}
