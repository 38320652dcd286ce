/*
 * Runs a three-page intro built in code. The shared page field decides what show() draws: the
 * colour, art, text and page dots, plus language chips on the last page only. The Skip label, the
 * next button and horizontal flings on the top area all move between pages by calling show(). On
 * the last page the button calls done(), which saves the onboarded flag and the chosen language,
 * hands the language to ScreenActivity through its static pendingLang, and finishes.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class OnboardActivity extends Activity {

    /**
     * ART and the rows of TEXT are read with the same page index, 0 to 2, and each TEXT row holds
     * the title, the body and the top area's background colour. The literals 2 and 3 used
     * elsewhere assume exactly three pages.
     */
    private static final int[] ART = {R.drawable.d3_stethoscope, R.drawable.d3_moneywings, R.drawable.d3_shield};
    private static final String[][] TEXT = {
            {"See a doctor from home", "Video or clinic visits, e-prescriptions and medicines delivered — all in one app.", "#E8F0FF"},
            {"Earn 20–40% on every sale", "Join free, sell from your phone, earnings go straight to your wallet.", "#FFF5D1"},
            {"Protect your family", "Health, car, bike, life and Takaful — live prices from many companies in 30 seconds.", "#E0F7FC"},
    };
    private FrameLayout top;
    private ImageView art;
    private TextView title;
    private TextView body;
    private LinearLayout dots;
    private LinearLayout langs;
    private TextView next;
    private int page = 0;
    /**
     * Language code picked on the last page; "en" is saved if no chip is ever tapped.
     */
    private String lang = "en";

    @Override protected void onCreate(Bundle b) {
        setTheme(Ui.apply(this));
        super.onCreate(b);
        Http.init(this);
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(Ui.PAGE);
        top = new FrameLayout(this);
        art = new ImageView(this);
        top.addView(art, new FrameLayout.LayoutParams(Ui.dp(this, 200), Ui.dp(this, 200), Gravity.CENTER));
        TextView skip = Ui.text(this, "Skip", 15, Ui.MUTED, Ui.BOLD);
        skip.setPadding(Ui.dp(this, 20), Ui.dp(this, 16), Ui.dp(this, 20), Ui.dp(this, 16));
        // Skip goes to the last page rather than finishing, so the language choice is still
        // offered.
        skip.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { show(2); } });
        top.addView(skip, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Both halves have zero height and split the space by weight, so the top gets 1.1 / 2.1 of
        // it, about 52 percent.
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.1f));
        LinearLayout bottom = Ui.col(this);
        bottom.setPadding(Ui.dp(this, 28), Ui.dp(this, 26), Ui.dp(this, 28), Ui.dp(this, 28));
        dots = Ui.row(this);
        bottom.addView(dots);
        title = Ui.text(this, "", 27, Ui.INK, Ui.BLACK);
        bottom.addView(title, Ui.match());
        Ui.margins(this, title, 0, 18, 0, 8);
        body = Ui.text(this, "", 16, Ui.MUTED, Ui.REG);
        bottom.addView(body, Ui.match());
        langs = Ui.row(this);
        bottom.addView(langs, Ui.match());
        Ui.margins(this, langs, 0, 16, 0, 0);
        View fill = new View(this);
        // The weighted filler takes the spare height, which pushes the button to the bottom.
        bottom.addView(fill, new LinearLayout.LayoutParams(1, 0, 1));
        next = Ui.button(this, "›", "primary");
        next.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (page < 2) show(page + 1);
                else done();
            }
        });
        bottom.addView(next, Ui.match());
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        root.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override public WindowInsets onApplyWindowInsets(View v, WindowInsets i) {
                // Pads the root by the status and navigation bar sizes so the content does not sit
                // under them; the insets are returned unconsumed.
                v.setPadding(0, i.getSystemWindowInsetTop(), 0, i.getSystemWindowInsetBottom());
                return i;
            }
        });
        final GestureDetector swipe = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            // The down event has to be claimed: onTouch returns the detector's answer, and a false
            // on down would stop the rest of the gesture, and so onFling, from arriving.
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx and dy are fling speeds. A mostly vertical fling is ignored, a leftward one
                // (negative dx) goes forward and a rightward one goes back. For example, dx -1500
                // and dy 200 on page 0 shows page 1. A fling past either end changes nothing but
                // still counts as handled.
                if (Math.abs(dx) <= Math.abs(dy)) return false;
                if (dx < 0 && page < 2) show(page + 1);
                else if (dx > 0 && page > 0) show(page - 1);
                return true;
            }
        });
        top.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) { return swipe.onTouchEvent(e); }
        });
        show(0);
    }

    private void show(int p) {
        page = p;
        top.setBackgroundColor(Color.parseColor(TEXT[p][2]));
        art.setImageResource(ART[p]);
        // Each time a page is shown, the art starts invisible at 70 percent size and grows in over
        // 380 ms.
        art.setScaleX(0.7f); art.setScaleY(0.7f); art.setAlpha(0f);
        art.animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(380).start();
        title.setText(TEXT[p][0]);
        body.setText(TEXT[p][1]);
        body.setVisibility(View.VISIBLE);
        title.setAlpha(0f); title.animate().alpha(1f).setDuration(300).start();
        // The dots are rebuilt on every call: the current page gets a 26 dp pill and the others
        // get 8 dp dots.
        dots.removeAllViews();
        for (int i = 0; i < 3; i++) {
            View d = new View(this);
            d.setBackground(Ui.round(this, i == p ? Ui.BRAND : Ui.LINE, 99, 0));
            dots.addView(d, Ui.lp(Ui.dp(this, i == p ? 26 : 8), Ui.dp(this, 8)));
            Ui.margins(this, d, 0, 0, 6, 0);
        }
        langs.removeAllViews();
        if (p == 2) {
            final String[][] options = {{"en", "English"}, {"ru", "Roman Urdu"}, {"ur", "اردو"}};
            for (int i = 0; i < 3; i++) {
                final String[] o = options[i];
                TextView chip = Ui.text(this, o[1], 14, lang.equals(o[0]) ? Ui.ON_INK : Ui.INK, Ui.BOLD);
                chip.setGravity(Gravity.CENTER);
                chip.setPadding(Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10), Ui.dp(this, 10));
                chip.setBackground(Ui.round(this, lang.equals(o[0]) ? Ui.INK : Ui.CARD, 99,
                        lang.equals(o[0]) ? 0 : Ui.LINE));
                chip.setOnClickListener(new View.OnClickListener() {
                    // Tapping a chip stores its code and redraws page 2, which restyles the chips
                    // and replays the page animation.
                    @Override public void onClick(View v) { lang = o[0]; show(2); }
                });
                langs.addView(chip, Ui.weight(1));
                Ui.margins(this, chip, 0, 0, 8, 0);
            }
            // The button shows a check on the last page, where a tap calls done(), and an arrow on
            // the other pages.
            next.setText("✓");
        } else {
            next.setText("›");
        }
    }

    private void done() {
        getSharedPreferences("app", MODE_PRIVATE).edit().putBoolean("onboarded", true).putString("lang", lang).apply();
        ScreenActivity.pendingLang = lang;
        startActivity(new Intent(this, ScreenActivity.class));
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }
}
