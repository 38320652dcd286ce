package pk.melvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders one screen of the app. */
public class ScreenActivity extends Activity {

  private LinearLayout tabs;

  private FrameLayout midWrap; // holds the WhatsApp button
  private TextView waFab;
  private boolean stickyTaken;

  private String path = "/";
  private String mode = "";

  private FileField pendingFile;
  private Uri cameraUri;

  /** Picks which photo/file to use — camera or gallery/files — then fills the field. */
  private void chooseFile(final FileField f) {
    pendingFile = f;
    // Any non-empty accept value that never mentions "image" skips the camera/gallery choice,
    // since a photo would not match it. An empty accept still offers both.
    if (!f.accept.isEmpty() && !f.accept.contains("image")) { // non-image accept → files only
      launchPicker(false);
      return;
    }
    new AlertDialog.Builder(this)
        .setTitle("Photo / file")
        .setItems(new String[] {"📷  Camera", "🖼  Gallery / files"}, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface d, int which) {
            if (which == 0) {
              if (checkSelfPermission(android.Manifest.permission.CAMERA)
                  != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Request code 32 is handled in onRequestPermissionsResult, which launches the
                // camera only if the grant came back. A denial falls through to the file picker
                // instead.
                requestPermissions(new String[] { android.Manifest.permission.CAMERA }, 32); // camera permission request
              } else launchPicker(true);
            } else launchPicker(false);
          }
        })
        .show();
  }

  private void launchPicker(boolean camera) {
    try {
      if (camera) {
        // The MediaStore row is created before the capture so the camera app has a target URI to
        // write into. If the capture is cancelled, onActivityResult deletes the row again.
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.Images.Media.DISPLAY_NAME, "umbrella_" + System.currentTimeMillis() + ".jpg");
        cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        cameraUri = getContentResolver()
            .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
        Intent cam = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cam.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        cam.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cam, 31); // file/photo pick request
      } else {
        // Cleared so a later gallery result cannot fall back to an earlier camera URI.
        cameraUri = null;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE);
        String acc = pendingFile.accept;
        if (acc.contains("pdf") && !acc.contains("image")) pick.setType("application/pdf");
        else if (acc.startsWith("image")) pick.setType("image/*");
        else pick.setType("*/*");
        if (pendingFile.multiple) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(Intent.createChooser(pick, null), 31);
      }
    } catch (Exception e) {
      toast(Ui.str(this, R.string.no_app));
    }
  }

  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    super.onActivityResult(req, res, data);
    if (req == 31 && pendingFile != null) {
      if (res == RESULT_OK) {
        // A single-file field keeps only the newest pick; a multiple field appends to what it
        // already has.
        if (!pendingFile.multiple) pendingFile.uris.clear();
        // Multi-select results arrive as ClipData, so that is checked before getData(). A camera
        // capture usually returns neither, so the pre-created cameraUri is used last.
        if (data != null && data.getClipData() != null) {
          for (int i = 0; i < data.getClipData().getItemCount(); i++)
            pendingFile.uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data != null && data.getData() != null) {
          pendingFile.uris.add(data.getData());
        } else if (cameraUri != null) {
          pendingFile.uris.add(cameraUri);
        }
        pendingFile.show();
      } else if (cameraUri != null) {
        try { getContentResolver().delete(cameraUri, null, null); } catch (Exception ignore) { }
      }
      // Reset on every result for code 31 so the next pick starts without a camera target.
      cameraUri = null;
    }
  }

  @Override
  public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
    super.onRequestPermissionsResult(req, perms, results);
    // Grant result drives the mode: true opens the camera, false opens the file picker.
    if (req == 32)
      launchPicker(results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
  }

  /** A form field that selects one or more files (camera / gallery). */
  private final class FileField implements Field {
    String name, accept;
    boolean multiple, required;
    List<Uri> uris = new ArrayList<Uri>();
    TextView label;

    public void collect(List<String[]> textOut, List<FilePart> fileOut) {
      for (Uri u : uris) {
        // Every chosen URI becomes its own part under the same field name.
        FilePart fp = new FilePart(); fp.name = name; fp.uri = u; fileOut.add(fp);
      }
    }
    /**
     * Only a required field with no files fails.
     */
    public boolean ok() { return !required || !uris.isEmpty(); }
    void show() {
      if (uris.isEmpty()) { label.setText("No file chosen"); label.setTextColor(Ui.MUTED); }
      else {
        StringBuilder sb = new StringBuilder();
        for (Uri u : uris) { if (sb.length() > 0) sb.append(", "); sb.append(displayName(u)); }
        label.setText("✓ " + sb); label.setTextColor(Ui.BRAND_D);
      }
    }
  }

  void go(String url) {
    Fx.tap(this);
    if (url == null || url.isEmpty() || "null".equals(url)) return;
    if (url.startsWith("#")) return;
    if (url.startsWith("tel:") || url.startsWith("mailto:") || url.startsWith("sms:")
        || url.startsWith("geo:") || url.startsWith("whatsapp:")) {
      outside(Uri.parse(url)); return;
    }
    String full = resolve(url);
    // Only a fragment after the first character is stripped; a leading "#" already returned above.
    int hash = full.indexOf('#');
    String noHash = hash > 0 ? full.substring(0, hash) : full;
    // Listed social/messaging hosts open in an outside app; other external sites
    // open in the in-app WebView.
    if (!Http.sameSite(noHash)) {
      Uri u = Uri.parse(noHash);
      String host = u.getHost() == null ? "" : u.getHost();
      if (host.equals("wa.me") || host.endsWith("whatsapp.com") || host.contains("google.")
          || host.endsWith("jit.si") || host.endsWith("youtube.com") || host.equals("play.google.com")
          || host.endsWith("facebook.com") || host.endsWith("instagram.com") || host.endsWith("linkedin.com")
          || host.endsWith("tiktok.com") || host.equals("youtu.be") || host.equals("fb.com")) {
        outside(u);
      } else {
        openWeb(noHash);
      }
      return;
    }
    String target = Http.pathOf(noHash);
    // Linking to the page already shown reloads it in place rather than stacking a copy of this
    // activity.
    if (target.equals(path) || (target.equals("/") && path.equals("/"))) {
      load("GET", target, null, null);
      return;
    }
    // Paths the native renderer leaves to the WebView.
    if (WebActivity.webOnly(target)) { openWeb(noHash); return; }
    startActivity(new Intent(this, ScreenActivity.class).putExtra("path", target));
  }

  private String resolve(String href) {
    // Relative hrefs resolve against the current page's absolute URL. If either URL is malformed,
    // the href is made absolute on its own.
    try { return new URL(new URL(Http.abs(path)), href).toString(); }
    catch (Exception e) { return Http.abs(href); }
  }

  private void outside(Uri u) {
    // NEW_TASK keeps the external app out of this app's back stack. If no app handles the scheme,
    // a toast is shown instead.
    try { startActivity(new Intent(Intent.ACTION_VIEW, u).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    catch (ActivityNotFoundException e) { toast(Ui.str(this, R.string.no_app)); }
  }

  private void openWeb(String url) {
    Http.toWebView();
    startActivity(new Intent(this, WebActivity.class).putExtra("url", url));
  }

  // ------------------------------------------------------------------ bottom tabs

  private void drawTabs(JSONArray arr) {
    tabs.removeAllViews();
    if (arr == null || arr.length() == 0) { tabs.setVisibility(View.GONE); return; }
    tabs.setVisibility(View.VISIBLE);

    // Five or fewer items use the fixed bottom bar; longer menus use the pill bar below.
    if (arr.length() <= 5) { drawTabs85(arr); return; }

    for (int i = 0; i < arr.length(); i++) {
      final JSONObject t = arr.optJSONObject(i);
      if (t == null) continue;
      final String tp = t.optString("path");
      // In menu mode only the "@menu" entry is highlighted; otherwise the highlight comes from the
      // current path.
      boolean sel = "menu".equals(mode) ? tp.equals("@menu") : isCurrent(tp);

      LinearLayout pill = Ui.row(this);
      pill.setGravity(Gravity.CENTER);
      pill.setPadding(Ui.dp(this, sel ? 6 : 0), Ui.dp(this, 4), Ui.dp(this, sel ? 14 : 0), Ui.dp(this, 4));

      // The money entry in third place gets a vivid chip; the other icons get a glass
      // chip in dark mode or a tinted chip otherwise.
      boolean hero = t.optString("icon").contains("money") && i == 2;
      FrameLayout iconWrap = new FrameLayout(this);
      // In the pill bar the hero chip applies only when the money icon sits at index 2. TINT
      // cycles through six colors by position.
      iconWrap.setBackground(hero ? vividChip(Ui.pc("#F59E0B"), 99)
          : (Ui.dark ? glass3d(99, false) : Ui.iconChip(this, Ui.TINT[i % 6])));
      iconWrap.setElevation(Ui.dp(this, 3));
      ImageView iv = new ImageView(this);
      Images.load(iv, t.optString("icon"), Ui.dp(this, 30));
      colorGlyph(null, iv, t.optString("icon"), i);
      FrameLayout.LayoutParams il = new FrameLayout.LayoutParams(Ui.ic(this, 24), Ui.ic(this, 24), Gravity.CENTER);
      il.bottomMargin = Ui.dp(this, 2);
      iconWrap.addView(iv, il);
      pill.addView(iconWrap, Ui.lp(Ui.ic(this, 38), Ui.ic(this, 38)));
      pill.setContentDescription(t.optString("label"));

      if (sel) {
        TextView lbl = Ui.text(this, t.optString("label"), 12.5f, Color.WHITE, Ui.BLACK);
        lbl.setEllipsize(TextUtils.TruncateAt.END);
        lbl.setSingleLine(true);
        pill.addView(lbl);
        Ui.margins(this, lbl, 7, 0, 0, 0);
        // The selected tab expands into a raised brand-colored pill with its label.
        pill.setBackground(Ui.surface3d(this, 99, mix(Ui.BRAND, Color.WHITE, 0.15f),
            Ui.BRAND, mix(Ui.BRAND, Color.BLACK, 0.45f), 0));
        pill.setElevation(Ui.dp(this, 4));
      } else {
        pill.setBackground(Ui.press(this, Ui.round(this, Color.TRANSPARENT, 99, 0), 99));
      }

      pill.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openTab(tp); }
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          0, Ui.dp(this, 50), sel ? 2.5f : 1f);
      tabs.addView(pill, lp);
      Ui.margins(this, pill, 2, 0, 2, 0);
    }
    tabs.setGravity(Gravity.CENTER_VERTICAL);
  }

  /** Bottom bar for five or fewer tabs: icon with its label underneath; the money
   *  entry's badge rises above the rail. */
  private void drawTabs85(JSONArray arr) {
    // The hero badge floats above the rail; let it draw outside the bar's bounds instead
    // of being clipped flat against the divider line.
    tabs.setClipChildren(false);
    tabs.setClipToPadding(false);
    // The parent must also stop clipping, or the badge raised 16dp would be cut off at the bar's
    // top edge.
    if (tabs.getParent() instanceof ViewGroup) ((ViewGroup) tabs.getParent()).setClipChildren(false);
    for (int i = 0; i < arr.length(); i++) {
      final JSONObject t = arr.optJSONObject(i);
      if (t == null) continue;
      final String tp = t.optString("path");
      final boolean sel = "menu".equals(mode) ? tp.equals("@menu") : isCurrent(tp);
      final boolean hero = t.optString("icon").contains("money");

      final LinearLayout item = Ui.col(this);
      item.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
      item.setClipChildren(false);

      final FrameLayout icon = new FrameLayout(this);
      ImageView iv = new ImageView(this);
      Images.load(iv, t.optString("icon"), Ui.dp(this, 40));
      if (hero) {
        // Money entry: raised gold badge with a white rim.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] { Ui.pc("#FFD45C"), Ui.pc("#F5B70A") });
        bg.setCornerRadius(Ui.dp(this, 18));
        bg.setStroke(Ui.dp(this, 3), Color.WHITE);
        icon.setBackground(bg);
        icon.setElevation(Ui.dp(this, 8));
        icon.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 34), Ui.dp(this, 34), Gravity.CENTER));
        item.addView(icon, Ui.lp(Ui.dp(this, 58), Ui.dp(this, 58)));
        // Translation does not move the layout slot, so the badge's 58dp space stays in the rail
        // while it is drawn higher.
        icon.setTranslationY(-Ui.dp(this, 16)); // peek the hero above the rail
      } else {
        icon.addView(iv, new FrameLayout.LayoutParams(Ui.dp(this, 28), Ui.dp(this, 28), Gravity.CENTER));
        item.addView(icon, Ui.lp(Ui.dp(this, 34), Ui.dp(this, 30)));
        if (sel) icon.setScaleX(1.12f); // gentle size cue for the selected tab
        if (sel) icon.setScaleY(1.12f);
      }

      String lbl = t.optString("label");
      int lblColor = (sel || hero) ? (hero ? Ui.pc("#8A5A00") : Ui.BRAND)
          : (Ui.dark ? Ui.pc("#C9D5EE") : Ui.pc("#24365E"));
      TextView caption = Ui.text(this, lbl, 11.5f, lblColor, (sel || hero) ? Ui.BLACK : Ui.BOLD);
      caption.setSingleLine(true);
      caption.setEllipsize(TextUtils.TruncateAt.END);
      caption.setGravity(Gravity.CENTER);
      item.addView(caption, Ui.lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      if (hero) {
        // Sit just under the raised icon inside the rail.
        caption.setTranslationY(-Ui.dp(this, 12));
      } else {
        Ui.margins(this, caption, 0, 2, 0, 0);
      }

      item.setContentDescription(t.optString("label"));
      item.setBackground(Ui.press(this, Ui.round(this, Color.TRANSPARENT, 16, 0), 16));
      item.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) { openTab(tp); }
      });
      tabs.addView(item, new LinearLayout.LayoutParams(0, Ui.dp(this, 58), 1f));
    }
    // Bottom gravity lines up captions of the 58dp hero item and the shorter items along the rail.
    tabs.setGravity(Gravity.BOTTOM);
  }

  // ---------------------------------------------------------------- WhatsApp button

  private void showWaFab(JSONObject data) {
    if (midWrap == null) return;
    String wa = data.optString("wa", "");
    JSONObject u = data.optJSONObject("user");
    // A top-level "role" wins; the user's role is used only when that key is absent.
    String role = data.optString("role", u == null ? "" : u.optString("role"));
    // Shown only with a WhatsApp link, for customers or anonymous users, when no sticky bar
    // claimed the spot, and outside login/register.
    boolean show = !wa.isEmpty() && (u == null || role.isEmpty() || "customer".equals(role))
        && !stickyTaken && !path.startsWith("/login") && !path.startsWith("/register");
    // The button is built once per activity; later calls only rebind its target and visibility.
    if (waFab == null) {
      waFab = Ui.text(this, "", 1f, Color.WHITE, Ui.BOLD);
      waFab.setContentDescription("WhatsApp us");
      GradientDrawable c = new GradientDrawable();
      c.setShape(GradientDrawable.OVAL);
      c.setColor(Ui.pc("#25D366"));
      c.setStroke(Ui.dp(this, 2), Color.WHITE);
      waFab.setBackground(Ui.press(this, c, 99));
      waFab.setElevation(Ui.dp(this, 10));
      waFab.setGravity(Gravity.CENTER);
      waFab.setText("💬");
      waFab.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 19.8f);
      FrameLayout.LayoutParams fab = new FrameLayout.LayoutParams(
          Ui.dp(this, 56), Ui.dp(this, 56),
          Gravity.BOTTOM | Gravity.END);
      fab.setMargins(0, 0, Ui.dp(this, 16), Ui.dp(this, 18));
      midWrap.addView(waFab, fab);
    }
    // Rebound on every call so a tap follows the most recent "wa" value.
    waFab.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) { go(wa); }
    });
    waFab.setVisibility(show ? View.VISIBLE : View.GONE);
  }

  // ---------------------------------------------------------------------- utilities

  private boolean isCurrent(String tab) {
    // Pseudo-tabs such as "@menu" never match a path.
    if (tab == null || tab.startsWith("@")) return false;
    String p = path.split("\\?")[0], t = tab.split("\\?")[0];
    // Every path starts with "/", so the root tab matches only the root exactly. Other tabs
    // prefix-match, so "/orders" is current on "/orders/5".
    if (t.equals("/")) return p.equals("/");
    return p.startsWith(t);
  }

  private void openTab(String tab) {
    Fx.tap(this);
    // Fresh root task per tab switch.
    Intent i = new Intent(this, ScreenActivity.class)
        .putExtra("root", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    if ("@menu".equals(tab)) i.putExtra("mode", "menu");
    else i.putExtra("path", tab);
    startActivity(i);
    // Suppresses the transition so switching tabs looks like staying on one screen.
    overridePendingTransition(0, 0);
  }
}
