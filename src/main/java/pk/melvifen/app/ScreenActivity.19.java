package pk.melvifen.app;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders a screen's form fields: inputs, selects, checkbox, radio, hidden,
 *  file pickers and informational text. */
public class ScreenActivity extends Activity {

  private String path = "/";
  private LinearLayout body;
  // Bar pinned to the bottom of the screen.
  private LinearLayout sticky;
  private boolean stickyTaken;

  private static final class FilePart { String name; Uri uri; }

  private final class FileField implements Field {
    String name; boolean required, multiple; String accept; TextView label;
    List<Uri> uris = new ArrayList<>();
    @Override public void collect(List<String[]> out, List<FilePart> files) {
      // Each chosen Uri becomes its own FilePart under the same name, so a multiple field with
      // three files yields three parts.
      for (Uri u : uris) { FilePart p = new FilePart(); p.name = name; p.uri = u; files.add(p); }
    }
    /**
     * A required file field is satisfied by at least one chosen file.
     */
    @Override public boolean ok() { return !required || !uris.isEmpty(); }
    void show() {
      if (uris.isEmpty()) { label.setText("No file chosen"); label.setTextColor(Ui.MUTED); }
      else {
        StringBuilder n = new StringBuilder();
        for (Uri u : uris) { if (n.length() > 0) n.append(", "); n.append(displayName(u)); }
        label.setText("✓ " + n); label.setTextColor(Ui.BRAND_D);
      }
    }
  }

  /** Common contract: add values and files to the given lists, and validate. */
  private interface Field {
    void collect(List<String[]> out, List<FilePart> files);
    boolean ok();
  }

  private Field drawField(JSONObject f, LinearLayout col) {
    String type = f.optString("type", "text");
    // Draws one field into col and returns its Field, or null for display-only types (heading,
    // info, link, block), which add no values and need no validation.
    final String name = f.isNull("name") ? "" : f.optString("name", "");
    final boolean required = f.optBoolean("required");
    String rawLabel = f.optString("label", "");
    switch (type) {
      case "hidden": {
        final String v = f.optString("value", "");
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          // A hidden field with an empty name contributes nothing.
          if (!name.isEmpty()) out.add(new String[]{name, v}); }
          @Override public boolean ok() { return true; } };
      }
      case "file": {
        fieldLabel(col, rawLabel.isEmpty() ? "File" : rawLabel, required);
        final FileField ff = new FileField();
        ff.name = name; ff.required = required; ff.multiple = f.optBoolean("multiple");
        ff.accept = f.optString("accept", "");
        LinearLayout fr = Ui.row(this);
        final TextView pick = Ui.button(this, "📷  Photo / file", "secondary");
        pick.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.599999f);
        fr.addView(pick);
        ff.label = Ui.text(this, "", 13f, Ui.MUTED, Ui.REG);
        ff.label.setPadding(Ui.dp(this, 10f), 0, 0, 0);
        fr.addView(ff.label, Ui.weight(1f));
        ff.show();
        pick.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { chooseFile(ff); } });
        col.addView(fr, Ui.match());
        return ff;
      }
      case "heading": {
        TextView h = Ui.text(this, f.optString("text"), 17f, Ui.INK, Ui.BOLD);
        col.addView(h, Ui.match()); Ui.margins(this, h, 0, 10, 0, 2); return null;
      }
      case "info": {
        TextView info = Ui.text(this, f.optString("text"), f.optBoolean("small") ? 12.5f : 14f,
            f.optBoolean("small") ? Ui.MUTED : Ui.INK2, Ui.REG);
        col.addView(info, Ui.match()); Ui.margins(this, info, 0, 4, 0, 4); return null;
      }
      case "link": {
        final String href = f.optString("href");
        TextView link = Ui.text(this, f.optString("text") + "  ›", 14f, Ui.BRAND_D, Ui.BOLD);
        link.setPadding(0, Ui.dp(this, 6f), 0, Ui.dp(this, 6f));
        link.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { go(href); } });
        col.addView(link, Ui.match()); return null;
      }
      case "checkbox": {
        final CheckBox cb = new CheckBox(this);
        cb.setText(rawLabel.isEmpty() ? name : rawLabel);
        cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.049999f); cb.setTextColor(Ui.INK);
        cb.setChecked(f.optBoolean("checked"));
        cb.setButtonTintList(ColorStateList.valueOf(Ui.BRAND));
        col.addView(cb, Ui.match());
        // As in an HTML form, the value defaults to "on", and an unchecked box adds no pair at
        // all.
        final String v = f.optString("value", "on");
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          if (cb.isChecked()) out.add(new String[]{name, v}); }
          @Override public boolean ok() {
            if (required && !cb.isChecked()) { cb.setError("!"); return false; }
            return true; } };
      }
      case "block":
        return null;
      case "radio":
        return radioField(f, col);
      case "select": {
        fieldLabel(col, rawLabel, required);
        JSONArray opts = f.optJSONArray("options");
        final List<String> vals = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        int selIdx = 0;
        if (opts != null) for (int i = 0; i < opts.length(); i++) {
          JSONArray o = opts.optJSONArray(i);
          vals.add(o.optString(0)); texts.add(o.optString(1));
          // The last option whose value equals "value" is selected; if none match, the first
          // option (index 0) is.
          if (o.optString(0).equals(f.optString("value"))) selIdx = i;
        }
        final Spinner sp = new Spinner(this, Spinner.MODE_DIALOG);
        ArrayAdapter<String> a = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, texts);
        a.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(a); sp.setSelection(selIdx); sp.setPrompt(rawLabel);
        sp.setBackground(Ui.round(this, Ui.FIELD, 14f, Ui.LINE2));
        sp.setPadding(Ui.dp(this, 6f), Ui.dp(this, 4f), Ui.dp(this, 6f), Ui.dp(this, 4f));
        col.addView(sp, Ui.lp(LinearLayout.LayoutParams.MATCH_PARENT,
            Ui.dp(this, 50f)));
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          int i = sp.getSelectedItemPosition();
          // The bounds check covers an empty option list, where getSelectedItemPosition returns
          // -1.
          if (i >= 0 && i < vals.size()) out.add(new String[]{name, vals.get(i)}); }
          @Override public boolean ok() {
            int i = sp.getSelectedItemPosition();
            // An option with an empty value counts as "nothing chosen" for a required select.
            return !required || (i >= 0 && i < vals.size() && !vals.get(i).isEmpty()); } };
      }
      default: {
        fieldLabel(col, rawLabel, required);
        final EditText e = input(f.optString("value", ""), f.optString("placeholder", ""));
        if (type.equals("textarea")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
              | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
          // At least two lines are shown, so rows 0 or 1 still give 2; with no "rows" the default
          // is 3.
          e.setMinLines(Math.max(2, f.optInt("rows", 3)));
          e.setGravity(Gravity.TOP | Gravity.START);
        } else if (type.equals("number")) {
          e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (type.equals("tel") || "tel".equals(f.optString("inputmode"))
            || "numeric".equals(f.optString("inputmode"))) {
          // The tel type or inputmode tel opens the phone keypad; inputmode numeric alone opens
          // the plain number keypad.
          e.setInputType(type.equals("tel") || "tel".equals(f.optString("inputmode"))
              ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_CLASS_NUMBER);
        } else if (type.equals("email")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (type.equals("password")) {
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else if (type.equals("date") || type.equals("time") || type.equals("datetime-local")
            || type.equals("month")) {
          // Not focusable, so tapping opens the picker instead of the soft keyboard.
          e.setFocusable(false);
          e.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { pickDate(e, type); } });
        } else {
          // Plain text is also the fallback for any type not matched above.
          e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
          e.setSingleLine(true);
        }
        if (f.optBoolean("readonly")) e.setEnabled(false);
        e.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        if (type.equals("date") || type.equals("datetime-local") || type.equals("month") || type.equals("time")) {
          FrameLayout wrap = new FrameLayout(this);
          // 44dp of right padding keeps text clear of the icon, which takes 20dp plus a 14dp right
          // margin (34dp).
          e.setPadding(e.getPaddingLeft(), e.getPaddingTop(), Ui.dp(this, 44f), e.getPaddingBottom());
          wrap.addView(e, new FrameLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
          ImageView ic = new ImageView(this);
          Images.load(ic, type.equals("time") ? "/static/img/glyph/clock.png"
              : "/static/img/glyph/calendar.png", Ui.dp(this, 22f));
          ic.setColorFilter(Ui.BRAND_D);
          FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(
              Ui.dp(this, 20f), Ui.dp(this, 20f),
              Gravity.END | Gravity.CENTER_VERTICAL);
          ip.rightMargin = Ui.dp(this, 14f);
          wrap.addView(ic, ip);
          col.addView(wrap, Ui.match());
        } else col.addView(e, Ui.match());
        // Spell out money amounts in words below the field.
        if (type.equals("number") && name.toLowerCase(Locale.ROOT)
            .matches(".*(value|sum|amount|price|cover|salary|income|budget).*")) {
          final TextView words = Ui.text(this, "", 12f, Ui.BRAND_D, Ui.MED);
          words.setPadding(Ui.dp(this, 4f), Ui.dp(this, 4f), Ui.dp(this, 4f), 0);
          col.addView(words, Ui.match());
          TextWatcher tw = new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            @Override public void afterTextChanged(Editable s) {
              String w = amountWords(s.toString());
              words.setText(w); words.setVisibility(w.isEmpty() ? View.GONE : View.VISIBLE); }};
          // Runs once right away so a prefilled amount shows its words before any edit.
          e.addTextChangedListener(tw); tw.afterTextChanged(e.getText());
        }
        return new Field() { @Override public void collect(List<String[]> out, List<FilePart> files) {
          if (!name.isEmpty()) out.add(new String[]{name, e.getText().toString()}); }
          @Override public boolean ok() {
            // Whitespace-only input counts as empty for a required field.
            if (required && e.getText().toString().trim().isEmpty()) { e.setError("Required"); return false; }
            return true; } };
      }
    }
  }

  private void clearSticky() {
    // stickyTaken is reset even when no bar is showing; views and padding are reset only if the
    // bar was visible.
    stickyTaken = false;
    if (sticky != null && sticky.getVisibility() == View.VISIBLE) {
      sticky.removeAllViews(); sticky.setVisibility(View.GONE);
      // Restores a 28dp bottom inset once the bar no longer covers the end of the body.
      body.setPadding(body.getPaddingLeft(), body.getPaddingTop(), body.getPaddingRight(),
          Ui.dp(this, 28f));
    }
  }

  private boolean inFlow() {
    // A null path is treated as empty, which is in neither flow.
    String p = path == null ? "" : path;
    return p.startsWith("/buy/") || p.startsWith("/pay/");
  }

  private static boolean isInput(JSONObject f) {
    if (f == null) return false;
    String t = f.optString("type", "text");
    // Any type not listed here, including unknown ones, counts as an input.
    return !(t.equals("hidden") || t.equals("info") || t.equals("heading")
        || t.equals("link") || t.equals("block"));
  }

  private static boolean hasLabels(JSONArray fields) {
    if (fields == null) return false;
    for (int i = 0; i < fields.length(); i++) {
      JSONObject f = fields.optJSONObject(i);
      // A label of only whitespace does not count.
      if (isInput(f) && !f.optString("label").trim().isEmpty()) return true;
    }
    return false;
  }

  /** Timeline row with a left rail; returns its content column. */
  private LinearLayout timelineCell(LinearLayout parent, boolean last) {
    LinearLayout row = Ui.row(this);
    row.setGravity(Gravity.TOP);
    FrameLayout rail = new FrameLayout(this);
    if (!last) {
      View line = new View(this);
      line.setBackgroundColor(Ui.dark
          ? mix(Ui.BRAND, Ui.CARD, 0.55f) : mix(Ui.BRAND, 0xFFFFFFFF, 0.7f));
      FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
          Ui.dp(this, 2f), -1, Gravity.CENTER_HORIZONTAL);
      // 34dp places the line just below the dot, which sits 6dp down and is 28dp tall.
      lp.topMargin = Ui.dp(this, 34f);
      rail.addView(line, lp);
    }
    TextView dot = Ui.text(this, "✎", 14f, Ui.BRAND_D, Ui.BLACK);
    dot.setGravity(Gravity.CENTER);
    dot.setBackground(Ui.round(this, Ui.BRAND_T, 99f,
        Ui.dark ? Color.TRANSPARENT : mix(Ui.BRAND, 0xFFFFFFFF, 0.6f)));
    FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(
        Ui.dp(this, 28f), Ui.dp(this, 28f), Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    dp.topMargin = Ui.dp(this, 6f);
    rail.addView(dot, dp);
    row.addView(rail, Ui.lp(Ui.dp(this, 34f), -1));
    LinearLayout content = Ui.col(this);
    // The last cell gets a 4dp bottom gap, the others 12dp.
    content.setPadding(Ui.dp(this, 10f), 0, 0, Ui.dp(this, last ? 4f : 12f));
    row.addView(content, Ui.weight(1f));
    parent.addView(row, Ui.match());
    return content;
  }

  /** Two valued options → toggle; other selects → pill picker; else the plain field. */
  private Field flowField(JSONObject f, LinearLayout parent) {
    String t = f.optString("type", "text");
    JSONArray opts = f.optJSONArray("options");
    int n = opts == null ? 0 : opts.length();
    int labeled = 0;
    // Only options with a non-empty value are counted; a placeholder such as ["", "Choose"] is
    // not.
    for (int i = 0; i < n; i++) if (!opts.optJSONArray(i).optString(0).isEmpty()) labeled++;
    // For example, ["","Choose"], ["a","A"], ["b","B"] gives n = 3 and labeled = 2, so a toggle is
    // used; four options with two values do not qualify.
    if ((t.equals("select") || t.equals("radio")) && labeled == 2 && n <= 3) {
      // Exactly two options with a value (options with an empty value are not counted).
      return toggleField(f, parent);
    }
    // A radio that does not qualify for a toggle falls through to drawField, as does a select with
    // no options.
    if (t.equals("select") && n > 0) return pillSelect(f, parent);
    return drawField(f, parent);
  }

  /** Label text, with a red asterisk when required. */
  private final class SpannableLabel {
    final CharSequence text;
    SpannableLabel(String raw, boolean req) {
      if (!req) { text = raw; return; }
      SpannableString s = new SpannableString(raw + " *");
      s.setSpan(new ForegroundColorSpan(Ui.RED),
          raw.length() + 1, raw.length() + 2, 0);
      text = s;
    }
  }
  private SpannableLabel labelFor(String raw, boolean req) { return new SpannableLabel(raw, req); }

  /**
   * A full-width row with the label on the left and a rounded pill on the right
   * that opens a single-choice dialog of the options.
   */
  private Field pillSelect(JSONObject f, LinearLayout parent) {
    final String name = f.optString("name");
    final boolean required = f.optBoolean("required");
    final String label = f.optString("label", "");
    final JSONArray opts = f.optJSONArray("options");
    final List<String> vals = new ArrayList<>();
    final List<String> texts = new ArrayList<>();
    int sel = 0;
    // flowField calls this only when the option list is non-empty.
    for (int i = 0; i < opts.length(); i++) {
      JSONArray o = opts.optJSONArray(i);
      vals.add(o.optString(0)); texts.add(o.optString(1));
      if (o.optString(0).equals(f.optString("value"))) sel = i;
    }
    // A one-element array lets the dialog listener and the returned Field share and change the
    // selection.
    final int[] selected = {sel};

    LinearLayout row = Ui.row(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setMinimumHeight(Ui.dp(this, 40f));
    TextView lbl = Ui.text(this, "", 14f, Ui.INK, Ui.BOLD);
    lbl.setText(labelFor(label, required).text);
    lbl.setMaxLines(2);
    row.addView(lbl, Ui.weight(1f));

    final TextView pill = Ui.text(this, "", 13.5f, Ui.BRAND_D, Ui.BOLD);
    pill.setSingleLine(true);
    pill.setEllipsize(TextUtils.TruncateAt.END);
    // The pill is at most half the screen width, e.g. 540px on a 1080px display; longer text is
    // cut with an ellipsis.
    pill.setMaxWidth((int) (getResources().getDisplayMetrics().widthPixels * 0.5f));
    pill.setPadding(Ui.dp(this, 14f), Ui.dp(this, 8f),
        Ui.dp(this, 12f), Ui.dp(this, 8f));
    pill.setBackground(Ui.press(this, Ui.round(this, Ui.BRAND_T, 99f,
        Ui.dark ? Color.TRANSPARENT : mix(Ui.BRAND, 0xFFFFFFFF, 0.65f)), 99f));
    final Runnable show = new Runnable() {
      @Override public void run() {
        // An option with empty text shows "Choose", as does an empty list.
        String t = texts.isEmpty() ? "" : texts.get(selected[0]);
        pill.setText((t.isEmpty() ? "Choose" : t) + "  ▾");
      }
    };
    show.run();
    pill.setContentDescription(label);
    pill.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        new AlertDialog.Builder(ScreenActivity.this)
            .setTitle(label.isEmpty() ? "Choose" : label)
            .setSingleChoiceItems(texts.toArray(new String[0]), selected[0],
                new DialogInterface.OnClickListener() {
                  @Override public void onClick(DialogInterface d, int w) {
                    // Picking an item updates the selection and pill text; Cancel leaves both
                    // unchanged.
                    selected[0] = w; show.run(); d.dismiss();
                  }})
            .setNegativeButton("Cancel", null).show();
      }
    });
    row.addView(pill);
    Ui.margins(this, pill, 10, 0, 0, 0);
    parent.addView(row, Ui.match());
    Ui.margins(this, row, 0, 4, 0, 0);

    return new Field() {
      @Override public void collect(List<String[]> out, List<FilePart> fp) {
        if (selected[0] >= 0 && selected[0] < vals.size())
          out.add(new String[]{name, vals.get(selected[0])});
      }
      @Override public boolean ok() {
        boolean good = !required || (selected[0] >= 0 && selected[0] < vals.size()
            && !vals.get(selected[0]).isEmpty());
        // A failed check turns the pill text red.
        if (!good) { pill.setTextColor(Ui.RED); }
        return good;
      }
    };
  }

  /** Glyph path for an option, chosen by keywords in its text; empty if none matches. */
  private String toggleIcon(String val) {
    // Checks run in order and the first match wins.
    String v = val.toLowerCase(Locale.ROOT);
    if (v.contains("takaful") || v.contains("shariah")) return "/static/img/glyph/mosque.png";
    if (v.contains("conventional") || v.contains("comprehensive")) return "/static/img/glyph/shield.png";
    if (v.contains("third")) return "/static/img/glyph/car.png";
    if (v.equals("yes") || v.startsWith("yes")) return "/static/img/glyph/check.png";
    // "female" and "woman" are tested before "male" and "man" because they contain those words.
    if (v.contains("female") || v.contains("woman")) return "/static/img/glyph/female.png";
    if (v.contains("male") || v.contains("man")) return "/static/img/glyph/user.png";
    if (v.contains("family")) return "/static/img/glyph/family.png";
    return "";
  }
}
