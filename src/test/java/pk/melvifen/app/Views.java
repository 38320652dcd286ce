package pk.melvifen.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/** Reads what a screen shows and taps its views by their text, as a user does. */
final class Views {
    private Views() {}

    static View root(Activity a) { return a.getWindow().getDecorView(); }

    /** The texts shown, in view order, one a line. */
    static String text(View v) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : texts(v)) if (t.getText().length() > 0) sb.append(t.getText()).append('\n');
        return sb.toString();
    }

    static String text(Activity a) { return text(root(a)); }

    /** The first shown TextView whose text holds s. */
    static TextView find(View v, String s) {
        for (TextView t : texts(v)) if (t.getText().toString().contains(s)) return t;
        return null;
    }

    /** The first shown view of that class, depth first, that passes the check. */
    static <T extends View> T first(View v, Class<T> k, Predicate<T> ok) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (k.isInstance(v) && ok.test(k.cast(v))) return k.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), k, ok);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the view with that text, or its nearest clickable parent. */
    static void tap(Activity a, String s) {
        View v = find(root(a), s);
        if (v == null) throw new AssertionError("nothing shows \"" + s + "\" in:\n" + text(a));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static List<TextView> texts(View v) {
        List<TextView> out = new ArrayList<>();
        walk(v, out);
        return out;
    }

    private static void walk(View v, List<TextView> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), out);
    }
}
