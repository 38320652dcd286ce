package pk.melvifen.app;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Renders a server-described screen as native Android views.
public class ScreenActivity extends Activity {
  private String path = "/";

  private static final class FilePart { String name; Uri uri; }

  private interface Field {
    boolean ok();
    void collect(List<String[]> out, List<FilePart> files);
  }

  // toggle chips for select options: one card per option, with an icon looked up
  // by its label and the label itself
  private Field toggleField(JSONObject f, LinearLayout host) {
    String name = f.optString("name");
    boolean req = f.optBoolean("required");
    // A "select" field always starts with an option picked when it has any, so only other types
    // can fail the required check in ok().
    boolean pick = f.optString("type").equals("select"); // dropdown → pre-select first
    fieldLabel(host, f.optString("label"), req);
    JSONArray opts = f.optJSONArray("options");
    List<String> vals = new ArrayList<>(), labs = new ArrayList<>();
    for (int i = 0; i < opts.length(); i++) {
      JSONArray o = opts.optJSONArray(i);
      if (o.optString(0).isEmpty()) continue; // skip options without a value
      vals.add(o.optString(0));
      labs.add(o.optString(1));
    }
    // A null value becomes "", which matches no option because empty-value options are skipped
    // above, so selected stays -1 unless pick applies.
    final String cur = f.isNull("value") ? "" : f.optString("value", "");
    // One-element arrays let the click listeners and the returned Field share and change the
    // selection.
    final int[] selected = { vals.indexOf(cur) };
    if (selected[0] < 0 && pick) selected[0] = 0; // dropdown default = first option
    LinearLayout row = Ui.row(this);
    final List<LinearLayout> btns = new ArrayList<>();
    final List<android.widget.TextView> txts = new ArrayList<>();
    final List<ImageView> icos = new ArrayList<>();
    final Runnable paint = new Runnable() { @Override public void run() {
      for (int j = 0; j < btns.size(); j++) {
        boolean on = j == selected[0];
        btns.get(j).setBackground(Ui.press(this_(), on
            ? Ui.round(this_(), Ui.BRAND, 16, 0)
            : Ui.round(this_(), Ui.FIELD, 16, Ui.LINE2), 16));
        btns.get(j).setElevation(on ? Ui.dp(this_(), 3) : 0);
        txts.get(j).setTextColor(on ? 0xFFFFFFFF : Ui.INK2);
        icos.get(j).setColorFilter(on ? 0xFFFFFFFF : Ui.BRAND_D);
      }
    }};
    for (int i = 0; i < vals.size(); i++) {
      final int pos = i;
      LinearLayout b = Ui.row(this);
      b.setGravity(Gravity.CENTER);
      int p = Ui.dp(this, 10), py = Ui.dp(this, 12);
      b.setPadding(p, py, p, py);
      ImageView ic = new ImageView(this);
      // The ImageView is always created and stored in icos, even when no icon is added, so paint
      // can index btns, txts and icos by the same position.
      String url = toggleIcon(labs.get(i));
      if (!url.isEmpty()) {
        Images.load(ic, url, Ui.dp(this, 22));
        b.addView(ic, Ui.lp(Ui.ic(this, 18), Ui.ic(this, 18)));
      }
      android.widget.TextView tv = Ui.text(this, labs.get(i), 14, Ui.INK2, Ui.BOLD);
      tv.setSingleLine(true);
      tv.setEllipsize(android.text.TextUtils.TruncateAt.END);
      b.addView(tv);
      Ui.margins(this, tv, url.isEmpty() ? 0 : 8, 0, 0, 0);
      b.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) { selected[0] = pos; paint.run(); }
      });
      b.setContentDescription(labs.get(i));
      row.addView(b, Ui.weight(1f));
      if (i > 0) Ui.margins(this, b, 10, 0, 0, 0);
      btns.add(b); txts.add(tv); icos.add(ic);
    }
    // Runs once so the initial selection is drawn before any click.
    paint.run();
    host.addView(row, Ui.match());
    return new Field() {
      public boolean ok() {
        boolean good = !req || selected[0] >= 0;
        if (!good) for (android.widget.TextView t : txts) t.setTextColor(Ui.RED);
        return good;
      }
      public void collect(List<String[]> out, List<FilePart> files) {
        // With pick and no usable options, selected is 0 while vals is empty, so the bounds check
        // keeps collect from failing.
        if (selected[0] >= 0 && selected[0] < vals.size())
          out.add(new String[] { name, vals.get(selected[0]) });
      }
    };
  }

  // amount in words, Indian numbering: "Rupees one lakh eight thousand…"
  static String amountWords(String raw) {
    // Grouping commas are dropped, so "1,08,000" parses as 108000.
    String s = raw == null ? "" : raw.replace(",", "").trim();
    if (s.isEmpty()) return "";
    double v;
    try { v = Math.floor(Double.parseDouble(s)); } catch (Exception e) { return ""; }
    long n = (long) v;
    // Amounts below one thousand, including negatives, get no words.
    if (n < 1000) return "";
    String[] ones = { "", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
        "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen",
        "eighteen", "nineteen" };
    String[] tens = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
    StringBuilder sb = new StringBuilder();
    // Crore is 10,000,000 and lakh is 100,000. For example, 1234567 gives 12 lakh, then 34
    // thousand, then 5 hundred, leaving 67: "Rupees twelve lakh thirty-four thousand five hundred
    // sixty-seven".
    long[] scale = { 10000000, 100000, 1000, 100 };
    String[] name = { "crore", "lakh", "thousand", "hundred" };
    for (int i = 0; i < 4; i++) {
      if (n / scale[i] > 0) {
        if (sb.length() > 0) sb.append(' ');
        sb.append(under100(n / scale[i], ones, tens)).append(' ').append(name[i]);
        n %= scale[i];
      }
    }
    // After the hundreds step the remainder is always below 100.
    if (n > 0) sb.append(' ').append(under100(n, ones, tens));
    return "Rupees " + sb.toString().trim();
  }
  /**
   * Despite the name, values of 100 or more are handled by recursion, e.g. 150 crore gives "one
   * hundred fifty crore".
   */
  private static String under100(long n, String[] ones, String[] tens) {
    if (n >= 100) return under100(n / 100, ones, tens) + " hundred"
        + (n % 100 > 0 ? " " + under100(n % 100, ones, tens) : "");
    if (n < 20) return ones[(int) n];
    return tens[(int) (n / 10)] + (n % 10 > 0 ? "-" + ones[(int) (n % 10)] : "");
  }

  // plain options become radio buttons; long lists of date-time slots become
  // day tabs with a grid of times under them
  private Field radioField(JSONObject f, LinearLayout host) {
    String name = f.optString("name");
    boolean req = f.optBoolean("required");
    JSONArray opts = f.optJSONArray("options");
    fieldLabel(host, f.optString("label"), req);
    // Stays null when the server sends no value, which is how ok() tells that nothing was chosen.
    final String[] chosen = { f.isNull("value") ? null : f.optString("value", null) };
    // No Field is returned without options; the label has already been added by this point.
    if (opts == null) return null;
    // Slot mode looks only at the first option. Every value is then assumed to start with
    // "yyyy-MM-dd HH:mm", because substring(0, 10) here and substring(11, 16) in showTimes depend
    // on that shape.
    if (opts.length() > 8 && opts.optJSONArray(0).optString(0).matches("\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}.*")) {
      // Insertion order keeps the day tabs in the server's order, so the first tab is the first
      // option's day.
      final LinkedHashMap<String, List<String>> days = new LinkedHashMap<>();
      for (int i = 0; i < opts.length(); i++) {
        String v = opts.optJSONArray(i).optString(0);
        String day = v.substring(0, 10);
        if (!days.containsKey(day)) days.put(day, new ArrayList<String>());
        days.get(day).add(v);
      }
      HorizontalScrollView hs = new HorizontalScrollView(this);
      hs.setHorizontalScrollBarEnabled(false);
      LinearLayout tabs = Ui.row(this);
      hs.addView(tabs);
      host.addView(hs, Ui.match());
      final LinearLayout times = Ui.col(this);
      host.addView(times, Ui.match());
      final List<android.widget.TextView> dayTabs = new ArrayList<>();
      for (final String day : days.keySet()) {
        android.widget.TextView t = Ui.text(this, dayLabel(day), 13.5f, Ui.INK, Ui.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(Ui.dp(this, 14), Ui.dp(this, 9), Ui.dp(this, 14), Ui.dp(this, 9));
        t.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) { showTimes(day, days.get(day), times, chosen, dayTabs, t); }
        });
        tabs.addView(t);
        Ui.margins(this, t, 0, 4, 8, 8);
        dayTabs.add(t);
      }
      // open on the first day and show its times
      String firstDay = days.keySet().iterator().next();
      // This always opens on the first day, even when the preset value falls on a later day.
      showTimes(firstDay, days.get(firstDay), times, chosen, dayTabs, dayTabs.get(0));
    } else {
      RadioGroup g = new RadioGroup(this);
      for (int i = 0; i < opts.length(); i++) {
        final JSONArray o = opts.optJSONArray(i);
        final RadioButton b = new RadioButton(this);
        b.setText(o.optString(1));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.049999f);
        b.setTextColor(Ui.INK);
        b.setButtonTintList(android.content.res.ColorStateList.valueOf(Ui.BRAND));
        b.setPadding(Ui.dp(this, 6), Ui.dp(this, 10), Ui.dp(this, 6), Ui.dp(this, 10));
        b.setId(View.generateViewId());
        // rounded field background for each choice
        b.setBackground(Ui.round(this, Ui.FIELD, 14, Ui.LINE));
        RadioGroup.LayoutParams p = new RadioGroup.LayoutParams(-1, -2);
        g.addView(b, p);
        ((ViewGroup.MarginLayoutParams) b.getLayoutParams()).setMargins(0, Ui.dp(this, 4), 0, Ui.dp(this, 4));
        // The button is checked before its listener is attached, so the preset does not fire it;
        // chosen already holds that value.
        if (o.optString(0).equals(chosen[0])) b.setChecked(true);
        b.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
          @Override public void onCheckedChanged(android.widget.CompoundButton v, boolean c) {
            // Only the newly checked button records its value; the unchecked one is ignored.
            if (c) chosen[0] = o.optString(0);
          }
        });
      }
      host.addView(g, Ui.match());
    }
    return new Field() {
      public boolean ok() {
        // A toast is shown here, unlike the toggle field, which turns its labels red.
        if (req && chosen[0] == null) { toast("Choose an option first"); return false; }
        return true;
      }
      public void collect(List<String[]> out, List<FilePart> files) {
        if (chosen[0] != null) out.add(new String[] { name, chosen[0] });
      }
    };
  }

  // highlights the active day tab and lays out that day's times, four to a row
  private void showTimes(String day, List<String> vals, LinearLayout times, String[] chosen,
      List<android.widget.TextView> tabs, android.widget.TextView active) {
    for (android.widget.TextView t : tabs) {
      boolean on = t == active;
      t.setBackground(Ui.round(this, on ? Ui.BRAND : Ui.CARD, 99, on ? 0 : Ui.LINE));
      t.setTextColor(on ? 0xFFFFFFFF : Ui.INK);
    }
    times.removeAllViews();
    // This list holds only this day's cells. A time chosen on another day stays in chosen and is
    // highlighted again when that day is reopened.
    final List<android.widget.TextView> grid = new ArrayList<>();
    LinearLayout cur = null;
    for (int i = 0; i < vals.size(); i++) {
      if (i % 4 == 0) { cur = Ui.row(this); times.addView(cur, Ui.match()); }
      final String v = vals.get(i);
      // Characters 11 to 16 of "yyyy-MM-dd HH:mm" are the "HH:mm" part.
      final android.widget.TextView c = Ui.text(this, v.substring(11, 16), 14, Ui.INK, Ui.BOLD);
      c.setGravity(Gravity.CENTER);
      c.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
      boolean on = v.equals(chosen[0]);
      c.setBackground(Ui.round(this, on ? Ui.GOLD : Ui.FIELD, 12, on ? 0 : Ui.LINE));
      c.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View x) {
          chosen[0] = v;
          for (android.widget.TextView o : grid) o.setBackground(
              Ui.round(ScreenActivity.this, Ui.FIELD, 12, Ui.LINE));
          c.setBackground(Ui.round(ScreenActivity.this, Ui.GOLD, 12, 0));
        }
      });
      grid.add(c);
      cur.addView(c, Ui.weight(1));
      Ui.margins(this, c, 3, 3, 3, 3);
    }
    // The last row is padded with empty weighted views so every cell keeps a quarter width. For
    // example, 6 times give 6 % 4 = 2, so two spacers are added; a multiple of 4 adds none.
    if (cur != null) for (int pad = vals.size() % 4; pad > 0 && pad < 4; pad++)
      cur.addView(new View(this), Ui.weight(1));
  }

  // "yyyy-MM-dd" → "Thu 9 Jul"; the input is returned as is if it can't be parsed
  private static String dayLabel(String yyyyMMdd) {
    try {
      Calendar c = Calendar.getInstance();
      // Calendar months are zero-based, hence the -1.
      c.set(Integer.parseInt(yyyyMMdd.substring(0, 4)),
          Integer.parseInt(yyyyMMdd.substring(5, 7)) - 1,
          Integer.parseInt(yyyyMMdd.substring(8, 10)));
      String[] dow = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
      String[] mon = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
      // DAY_OF_WEEK is 1 for Sunday, so subtracting 1 indexes dow.
      return dow[c.get(Calendar.DAY_OF_WEEK) - 1] + " " + c.get(Calendar.DAY_OF_MONTH) + " "
          + mon[c.get(Calendar.MONTH)];
    } catch (Exception e) { return yyyyMMdd; }
  }

  // opens a time, date, month or date-and-time picker that fills the field
  private void pickDate(final EditText target, final String type) {
    Calendar cal = Calendar.getInstance();
    if (type.equals("time")) {
      new android.app.TimePickerDialog(this,
          new android.app.TimePickerDialog.OnTimeSetListener() {
            @Override public void onTimeSet(android.widget.TimePicker v, int h, int m) {
              // Locale.US keeps ASCII digits whatever the device locale is.
              target.setText(String.format(java.util.Locale.US, "%02d:%02d", h, m));
            }
          }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show();
      return;
    }
    new android.app.DatePickerDialog(this,
        new android.app.DatePickerDialog.OnDateSetListener() {
          @Override public void onDateSet(android.widget.DatePicker v, int y, int mo, int d) {
            // DatePicker months are zero-based.
            String date = String.format(java.util.Locale.US, "%04d-%02d-%02d", y, mo + 1, d);
            if (type.equals("month")) { target.setText(date.substring(0, 7)); return; }
            // The field is filled only after a time is also picked, giving "yyyy-MM-ddTHH:mm"; the
            // time picker opens at 10:00.
            if (type.equals("datetime-local")) {
              new android.app.TimePickerDialog(ScreenActivity.this,
                  new android.app.TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(android.widget.TimePicker tv2, int h, int m) {
                      target.setText(date + String.format(java.util.Locale.US, "T%02d:%02d", h, m));
                    }
                  }, 10, 0, true).show();
            } else target.setText(date);
          }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
  }

  private void submit(JSONObject form, List<Field> fields, JSONObject submitBtn) {
    List<String[]> pairs = new ArrayList<>();
    List<FilePart> files = new ArrayList<>();
    for (Field f : fields) {
      // Validation stops at the first failing field and nothing is sent.
      if (!f.ok()) return;
      f.collect(pairs, files);
    }
    // the clicked submit button posts as a field too
    if (submitBtn != null && !submitBtn.isNull("name") && !submitBtn.optString("name").isEmpty()) {
      String v = submitBtn.isNull("value") ? "" : submitBtn.optString("value", "");
      pairs.add(new String[] { submitBtn.optString("name"), v });
    }
    String fa = form.optString("action", path);
    String action = Http.pathOf(resolve(fa.isEmpty() ? path : fa));
    // Only the exact lowercase "get" takes this branch; any other method posts.
    boolean isGet = form.optString("method", "get").equals("get");
    if (isGet) {
      StringBuilder q = new StringBuilder();
      for (String[] p : pairs) {
        if (q.length() > 0) q.append('&');
        q.append(Http.urlencode(p[0])).append('=').append(Http.urlencode(p[1]));
      }
      // Any query string already in the action is replaced by the form's fields.
      String url = action.split("\\?")[0] + (q.length() > 0 ? "?" + q : "");
      if (action.split("\\?")[0].equals(path.split("\\?")[0])) load("GET", url, null, null);
      else go(url);
      return;
    }
    try {
      // Multipart is used whenever a file was collected, even if enctype does not ask for it.
      if (files.isEmpty() && !form.optString("enctype").contains("multipart")) {
        StringBuilder body = new StringBuilder();
        for (String[] p : pairs) {
          if (body.length() > 0) body.append('&');
          body.append(Http.urlencode(p[0])).append('=').append(Http.urlencode(p[1]));
        }
        load("POST", action, body.toString().getBytes(StandardCharsets.UTF_8),
            "application/x-www-form-urlencoded; charset=utf-8");
        return;
      }
      String boundary = "----DUApp" + System.currentTimeMillis();
      java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
      for (String[] p : pairs) {
        bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"\r\n\r\n")
            .getBytes(StandardCharsets.UTF_8));
        bo.write(p[1].getBytes(StandardCharsets.UTF_8));
        bo.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      for (FilePart fp : files) {
        String ctype = getContentResolver().getType(fp.uri);
        if (ctype == null) ctype = "application/octet-stream";
        byte[] data = readUri(fp.uri, ctype);
        String fname = displayName(fp.uri);
        // readUri re-encodes images as JPEG, so the extension is changed to match, e.g.
        // "photo.png" becomes "photo.jpg"; a name without an extension gets ".jpg" appended.
        if (ctype.startsWith("image/") && data.length > 0
            && !fname.toLowerCase(java.util.Locale.ROOT).endsWith(".jpg"))
          fname = fname.replaceAll("\\.[A-Za-z0-9]+$", "") + ".jpg";
        if (ctype.startsWith("image/")) ctype = "image/jpeg"; // readUri re-encodes images as JPEG
        bo.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fp.name
            + "\"; filename=\"" + fname.replace("\"", "") + "\"\r\nContent-Type: " + ctype
            + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        bo.write(data);
        bo.write("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      bo.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      load("POST", action, bo.toByteArray(), "multipart/form-data; boundary=" + boundary);
    } catch (Exception e) {
      // Any failure while building the body, mostly while reading a file, is reported here and
      // nothing is posted.
      toast("Could not read the file: " + e.getMessage());
    }
  }

  // reads an upload; images are downsampled by powers of two and re-encoded as JPEG
  private byte[] readUri(Uri u, String ctype) throws Exception {
    java.io.InputStream in = getContentResolver().openInputStream(u);
    if (in == null) throw new Exception("cannot open");
    byte[] raw = Images.readAll(in);
    if (!ctype.startsWith("image/")) return raw;
    android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
    // This first pass reads only the dimensions, without decoding any pixels.
    o.inJustDecodeBounds = true;
    android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o);
    int sample = 1;
    while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= 1600) sample *= 2;
    android.graphics.BitmapFactory.Options o2 = new android.graphics.BitmapFactory.Options();
    o2.inSampleSize = sample;
    android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeByteArray(raw, 0, raw.length, o2);
    // Bytes that cannot be decoded are sent unchanged.
    if (bm == null) return raw;
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, out);
    return out.toByteArray(); // always JPEG (caller renames + retypes)
  }
  private String displayName(Uri u) {
    String n = null;
    try {
      // Query failures are ignored; the name then falls back to the last path segment, then to
      // "file".
      Cursor c = getContentResolver().query(u, new String[] { android.provider.OpenableColumns.DISPLAY_NAME }, null, null, null);
      if (c != null) { if (c.moveToFirst()) n = c.getString(0); c.close(); }
    } catch (Exception ignored) {}
    return n != null ? n : (u.getLastPathSegment() == null ? "file" : u.getLastPathSegment());
  }

}
