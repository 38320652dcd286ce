package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 11–13: forms, their files, and the sign-in screen, against a site on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Site site;

    @Before public void setUp() throws Exception {
        site = new Site();
    }

    @After public void tearDown() { site.close(); }

    private ScreenActivity open(String path, String json, String shows) {
        site.json(path, json);
        ScreenActivity a = Robolectric.buildActivity(ScreenActivity.class,
                new Intent(app, ScreenActivity.class).putExtra("path", path)).setup().get();
        Site.until(() -> Views.text(a).contains(shows));
        return a;
    }

    private static EditText edit(Activity a, String hint) {
        return Views.first(Views.root(a), EditText.class, e -> hint.equals(String.valueOf(e.getHint())));
    }

    /** How many requests with that method the site got whose uri starts with the prefix. */
    private long count(String method, String prefix) {
        synchronized (site.got) { return site.got.stream().filter(r -> r.method.equals(method) && r.uri.startsWith(prefix)).count(); }
    }

    /** Check boxes and radio buttons toggle in performClick with no listener, which Views.tap looks for. */
    private static void check(Activity a, String text) { Views.find(Views.root(a), text).performClick(); }

    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static boolean scrolls(View v) {
        for (ViewParent p = v.getParent(); p != null; p = p.getParent()) if (p instanceof ScrollView) return true;
        return false;
    }

    /** Job 11: every field type is drawn, and a confirmed POST sends them urlencoded with the pressed button. */
    @Test public void formDrawsEveryFieldTypeAndPostsThemWithThePressedButton() throws Exception {
        ScreenActivity a = open("/f/all", """
            {"title":"Details","blocks":[{"t":"form","method":"post","action":"/f/all","items":[
             {"type":"heading","text":"Your details"},{"type":"info","text":"We never share it"},
             {"type":"text","name":"name","label":"Name","required":true,"value":"Ali"},
             {"type":"number","name":"sum_insured","label":"Cover","value":"108000"},
             {"type":"tel","name":"phone","value":"03001234567","placeholder":"tel"},
             {"type":"email","name":"mail","value":"a@b.pk"},
             {"type":"password","name":"pw","value":"s3cret","placeholder":"pw"},
             {"type":"textarea","name":"note","value":"Hi there"},
             {"type":"checkbox","name":"agree","label":"I agree"},
             {"type":"radio","name":"g","label":"Gender","options":[["m","Male"],["f","Female"]]},
             {"type":"radio","name":"slot","label":"Visit","options":[["2025-07-10 09:00","a"],["2025-07-10 09:30","b"],
              ["2025-07-10 10:00","c"],["2025-07-10 10:30","d"],["2025-07-10 11:00","e"],["2025-07-11 09:00","f"],
              ["2025-07-11 10:00","g"],["2025-07-11 14:00","h"],["2025-07-11 15:00","i"]]},
             {"type":"select","name":"plan","value":"gold","options":[["basic","Basic"],["gold","Gold"]]},
             {"type":"date","name":"d","placeholder":"date"},{"type":"time","name":"t","placeholder":"time"},
             {"type":"month","name":"m","placeholder":"month"},{"type":"datetime-local","name":"dt","placeholder":"datetime-local"},
             {"type":"file","name":"doc","label":"Papers"},{"type":"hidden","name":"ref","value":"r1"},
             {"type":"link","text":"Read terms","href":"/terms"}],
             "buttons":[{"text":"Save","name":"do","value":"save","confirm":"Send it?"}]}]}""", "Your details");
        String shown = Views.text(a);
        for (String s : new String[]{"We never share it", "Name *", "Rupees one lakh eight thousand", "I agree", "Female",
                "Thu 10 Jul", "09:30", "Papers", "No file chosen", "Read terms  ›"}) assertTrue(s, shown.contains(s));
        assertEquals(InputType.TYPE_CLASS_PHONE, edit(a, "tel").getInputType());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, edit(a, "pw").getInputType());
        assertEquals("Gold", Views.first(Views.root(a), Spinner.class, s -> true).getSelectedItem());
        assertTrue(scrolls(Views.find(Views.root(a), "Save")));   // no sticky bar off the /buy/ and /pay/ paths

        check(a, "I agree");
        check(a, "Female");
        Views.tap(a, "Fri 11 Jul");
        Views.tap(a, "14:00");
        for (String p : new String[]{"date", "time", "month", "datetime-local"}) {
            edit(a, p).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            if (d instanceof DatePickerDialog) { ((DatePickerDialog) d).updateDate(2025, 6, 10); press(d, Dialog.BUTTON_POSITIVE); }
            d = ShadowDialog.getLatestDialog();
            if (d instanceof TimePickerDialog) { ((TimePickerDialog) d).updateTime(9, 5); press(d, Dialog.BUTTON_POSITIVE); }
        }
        assertEquals("2025-07-10T09:05", edit(a, "datetime-local").getText().toString());

        // The confirm text asks first: Cancel sends nothing, OK sends.
        Views.tap(a, "Save");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Send it?", shadowOf(ask).getMessage());
        press(ask, Dialog.BUTTON_NEGATIVE);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(0, count("POST", "/f/all"));
        Views.tap(a, "Save");
        press(ShadowAlertDialog.getLatestAlertDialog(), Dialog.BUTTON_POSITIVE);
        Site.until(() -> count("POST", "/f/all") > 0);
        Site.Req r = site.last("/f/all");
        assertEquals("application/x-www-form-urlencoded; charset=utf-8", r.type);
        assertEquals("name=Ali&sum_insured=108000&phone=03001234567&mail=a@b.pk&pw=s3cret&note=Hi there&agree=on&g=f"
                + "&slot=2025-07-11 14:00&plan=gold&d=2025-07-10&t=09:05&m=2025-07&dt=2025-07-10T09:05&ref=r1&do=save",
                URLDecoder.decode(r.body, StandardCharsets.UTF_8));
        assertEquals(1, count("POST", "/f/all"));

        Views.tap(a, "Read terms");
        assertEquals("/terms", shadowOf(a).getNextStartedActivity().getStringExtra("path"));
    }

    /** Required text, checkbox, select and radio each stop the submit; a GET form then sends its query. */
    @Test public void requiredFieldsStopTheSubmitAndAGetFormSendsAQuery() throws Exception {
        ScreenActivity a = open("/f/q", """
            {"title":"Find","blocks":[{"t":"form","action":"/f/q?old=1","items":[
             {"type":"text","name":"city","label":"City","required":true,"placeholder":"city"},
             {"type":"checkbox","name":"ok","label":"Sure","required":true},
             {"type":"select","name":"kind","required":true,"options":[["","Choose"],["a","A"]]},
             {"type":"radio","name":"r","required":true,"options":[["x","Ex"],["y","Why"]]}],
             "buttons":[{"text":"Search now","name":"go","value":"1"}]}]}""", "Search now");
        EditText city = edit(a, "city");
        city.setText("  ");
        Views.tap(a, "Search now");
        assertEquals("Required", String.valueOf(city.getError()));
        city.setText("Lahore");
        Views.tap(a, "Search now");
        assertEquals("!", String.valueOf(Views.find(Views.root(a), "Sure").getError()));
        check(a, "Sure");
        Views.tap(a, "Search now");                                 // the select still shows its empty choice
        assertNull(ShadowToast.getTextOfLatestToast());
        Views.first(Views.root(a), Spinner.class, s -> true).setSelection(1);
        Views.tap(a, "Search now");
        assertEquals("Choose an option first", ShadowToast.getTextOfLatestToast());
        check(a, "Why");
        Views.tap(a, "Search now");
        Site.until(() -> site.last("/f/q?") != null);
        assertEquals("/f/q?city=Lahore&ok=on&kind=a&r=y&go=1", site.last("/f/q?").uri);
        assertEquals(1, count("GET", "/f/q?"));
    }

    /** Jobs 11 and 12: a gallery photo and two picked papers go as multipart, the photo re-encoded as JPEG. */
    @Test public void chosenFilesAreShownAndSentMultipartWithImagesAsJpeg() throws Exception {
        ShadowContentResolver.registerProviderInternal("pics", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return u.getPath().endsWith(".pdf") ? "application/pdf" : "image/png"; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        Uri photo = Uri.parse("content://pics/photo.png"), p1 = Uri.parse("content://pics/a.pdf"), p2 = Uri.parse("content://pics/b.pdf");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ShadowContentResolver cr = shadowOf(app.getContentResolver());
        cr.registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        cr.registerInputStream(p1, new ByteArrayInputStream("%PDF-a".getBytes(StandardCharsets.UTF_8)));
        cr.registerInputStream(p2, new ByteArrayInputStream("%PDF-b".getBytes(StandardCharsets.UTF_8)));

        ScreenActivity a = open("/f/up", """
            {"title":"Claim","blocks":[{"t":"form","method":"post","action":"/f/up","items":[
             {"type":"text","name":"name","value":"Ali"},
             {"type":"file","name":"photo","label":"Photo","accept":"image/*"},
             {"type":"file","name":"docs","label":"Papers","accept":"application/pdf","multiple":true}],
             "buttons":[{"text":"Upload"}]}]}""", "Upload");
        ShadowActivity sa = shadowOf(a);
        TextView first = Views.find(Views.root(a), "📷");
        first.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);   // Gallery / files
        Intent pick = sa.getNextStartedActivityForResult().intent;
        assertEquals("image/*", pick.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
        sa.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));

        Views.first(Views.root(a), TextView.class, t -> t != first && t.getText().toString().startsWith("📷")).performClick();
        pick = sa.getNextStartedActivityForResult().intent;                 // no photo asked of a PDF field
        Intent inner = pick.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", inner.getType());
        assertTrue(inner.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Intent two = new Intent();
        two.setClipData(new ClipData("papers", new String[]{"application/pdf"}, new ClipData.Item(p1)));
        two.getClipData().addItem(new ClipData.Item(p2));
        sa.receiveResult(pick, Activity.RESULT_OK, two);
        String shown = Views.text(a);
        assertTrue(shown, shown.contains("✓ photo.png") && shown.contains("✓ a.pdf, b.pdf"));

        Views.tap(a, "Upload");
        Site.until(() -> count("POST", "/f/up") > 0);
        Site.Req r = site.last("/f/up");
        String boundary = r.type.substring("multipart/form-data; boundary=".length());
        String body = new String(r.raw, StandardCharsets.ISO_8859_1);
        assertTrue(body.startsWith("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nAli\r\n"));
        String head = "name=\"photo\"; filename=\"photo.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n";
        int at = body.indexOf(head) + head.length();
        assertTrue(body, at > head.length());
        assertEquals(0xFF, r.raw[at] & 0xFF);
        assertEquals(0xD8, r.raw[at + 1] & 0xFF);
        assertTrue(body.contains("name=\"docs\"; filename=\"a.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF-a\r\n--"));
        assertTrue(body.contains("name=\"docs\"; filename=\"b.pdf\"\r\nContent-Type: application/pdf\r\n\r\n%PDF-b\r\n--"
                + boundary + "--\r\n"));
    }

    /** Job 12: the camera asks for its permission, and a cancelled capture deletes the row made for it. */
    @Test public void cameraAsksPermissionAndACancelledCaptureIsRemoved() throws Exception {
        ScreenActivity a = open("/f/cam", """
            {"title":"Photo","blocks":[{"t":"form","method":"post","items":[{"type":"file","name":"pic","label":"Picture"}],
             "buttons":[{"text":"Send"}]}]}""", "Picture");
        ShadowActivity sa = shadowOf(a);
        Views.tap(a, "📷");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Camera
        ShadowActivity.PermissionsRequest ask = sa.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, ask.requestedPermissions[0]);
        // Refused: the files picker instead.
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Intent.ACTION_CHOOSER, sa.getNextStartedActivityForResult().intent.getAction());

        Views.tap(a, "📷");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ask = sa.getLastRequestedPermission();
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent cam = sa.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(String.valueOf(out), out.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));
        sa.receiveResult(cam, Activity.RESULT_CANCELED, null);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(out));
        assertTrue(Views.text(a).contains("No file chosen"));
    }

    /** Job 11: on /buy/ and /pay/ the primary button sits in the sticky bar; two options become a toggle. */
    @Test public void flowPagesPinTheirButtonAndSendToggleAndPillChoices() throws Exception {
        String flow = """
            {"title":"Buy","blocks":[{"t":"form","method":"post","items":[
             {"type":"select","name":"cover","label":"Cover","options":[["","Choose"],["comp","Comprehensive"],["tp","Third party"]]},
             {"type":"select","name":"city","label":"City","options":[["","Choose"],["lhr","Lahore"],["khi","Karachi"],["isb","Islamabad"]]}],
             "buttons":[{"text":"Continue","name":"step","value":"2"}]}]}""";
        ScreenActivity pay = open("/pay/car", flow, "Continue");
        assertFalse(scrolls(Views.find(Views.root(pay), "Continue")));
        ScreenActivity a = open("/buy/car", flow, "Continue");
        assertFalse(scrolls(Views.find(Views.root(a), "Continue")));
        Views.tap(a, "Third party");
        Views.tap(a, "Choose  ▾");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(Views.text(a).contains("Karachi  ▾"));
        Views.tap(a, "Continue");
        Site.until(() -> count("POST", "/buy/car") > 0);
        assertEquals("cover=tp&city=khi&step=2", site.last("/buy/car").body);
    }

    private static final String LOGIN = """
        {"title":"Log in","blocks":[{"t":"form","method":"post","action":"/login","items":[
         {"type":"hidden","name":"login_as","value":"customer"},{"type":"hidden","name":"next","value":"/home"},
         {"type":"tel","name":"username"},{"type":"password","name":"password"}],
         "buttons":[{"text":"Log in","name":"go","value":"1"}]}]}""";

    /** Job 13: the 14 login types, the choice kept for the next visit, and the screen's links. */
    @Test public void signInScreenOffersItsTypesAndLinks() throws Exception {
        ScreenActivity a = open("/login", LOGIN, "LOG IN AS");
        assertFalse(Views.text(a).contains("Service provider"));
        Views.tap(a, "More login types");
        String shown = Views.text(a);
        String[] types = {"Customer", "Agent", "Business partner", "Staff / admin", "Insurer", "Bank / wallet / telco", "Corporate",
                "Accounts", "Doctor", "Hospital", "Pharmacy", "Surveyor", "Workshop", "Service provider"};
        for (String t : types) assertTrue(t, shown.contains(t + "\n"));
        Views.tap(a, "Doctor");
        assertEquals("doctor", app.getSharedPreferences("app", Context.MODE_PRIVATE).getString("login_as", ""));
        assertTrue(Views.text(a).contains("Doctor login\n"));

        ShadowActivity sa = shadowOf(a);
        String[][] links = {{"Forgot password?", "/security/forgot"}, {"New account", "/register"},
                {"Continue as guest", "/?guest=1"}, {"Need help? WhatsApp us", "/contact"}};
        for (String[] l : links) {
            Views.tap(a, l[0]);
            assertEquals(l[0], l[1], sa.getNextStartedActivity().getStringExtra("path"));
        }
        Views.tap(a, "Agent");
        Views.tap(a, "New account");
        assertEquals("/sell-with-us", sa.getNextStartedActivity().getStringExtra("path"));

        ScreenActivity again = open("/login", LOGIN, "LOG IN AS");
        assertTrue(Views.text(again).contains("Agent login\n"));
    }

    /** Job 13 and job 9: the chosen type is sent, and a sign-in that changes the role restarts a fresh root screen. */
    @Test public void signInSendsTheTypeAndARoleChangeRestartsAsAFreshRoot() throws Exception {
        ScreenActivity.lastRole = "guest";
        site.json("POST /login", "{\"role\":\"customer\",\"path\":\"/home\",\"title\":\"Home\",\"blocks\":[{\"t\":\"p\",\"text\":\"Welcome back, Ali\"}]}");
        ScreenActivity a = open("/login", LOGIN, "LOG IN AS");
        Views.tap(a, "Log in  →");
        assertEquals("Required", String.valueOf(edit(a, "03XX XXXXXXX").getError()));
        Views.tap(a, "Agent");
        edit(a, "0345 1234567 or AG0002").setText(" AG0002 ");
        edit(a, "Password").setText("s3cret ");
        Views.tap(a, "Log in  →");
        Site.until(() -> count("POST", "/login") > 0);
        assertEquals("next=/home&username=AG0002&password=s3cret &login_as=agent&go=1",
                URLDecoder.decode(site.last("/login").body, StandardCharsets.UTF_8));
        assertEquals(1, count("POST", "/login"));

        Site.until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent fresh = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                fresh.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        ScreenActivity home = Robolectric.buildActivity(ScreenActivity.class, fresh).setup().get();
        assertTrue(Views.text(home).contains("Welcome back, Ali"));
        assertEquals(0, count("GET", "/home"));
        assertEquals("customer", ScreenActivity.lastRole);
    }
}
