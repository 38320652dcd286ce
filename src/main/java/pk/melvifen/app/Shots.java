/*
 * Holds the static state of a run that opens each screen in a server-sent plan, pictures it and
 * uploads the picture. fetchPlan() loads the name and path pairs. open() starts ScreenActivity on
 * plan[idx] in a fresh task, as a guest. picture() turns a laid-out view into a JPEG, and send()
 * posts it with the run's code. active() holds only while code and plan are set and idx points
 * into the plan.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class Shots {

    static String code;
    static String[][] plan;   // each row: name, path on the site
    static int idx = -1;      // which screen the picture is for right now
    static int sent = 0;
    static JSONArray menu;
    static JSONArray tabs;

    private Shots() {
    }

    static boolean active() {
        return code != null && plan != null && idx >= 0 && idx < plan.length;
    }

    static void reset() {
        code = null;
        plan = null;
        idx = -1;
        sent = 0;
        Http.guest = false;
    }

    static String[][] fetchPlan() throws Exception {
        Http.Res res = Http.get(Http.abs("/api/v1/app/present-shots"));
        JSONObject body = res.json();
        // A non-200 answer, an unreadable body or an empty list each throw, and getString throws
        // for a row missing name or path, so a returned plan has at least one full row.
        if (res.code != 200 || body == null) {
            throw new Exception("server did not answer");
        }
        JSONArray arr = body.optJSONArray("shots");
        if (arr == null || arr.length() == 0) {
            throw new Exception("no screens to picture");
        }
        String[][] out = new String[arr.length()][2];
        for (int i = 0; i < arr.length(); i++) {
            JSONObject x = arr.getJSONObject(i);
            out[i][0] = x.getString("name");
            out[i][1] = x.getString("path");
        }
        return out;
    }

    static void open(Activity from) {
        Http.guest = true;
        // NEW_TASK together with CLEAR_TASK replaces the whole stack with the screen to picture,
        // and overridePendingTransition(0, 0) turns off the switch animation.
        from.startActivity(new Intent(from, ScreenActivity.class)
                .putExtra(ScreenActivity.EXTRA_ROOT, true)
                .putExtra(ScreenActivity.EXTRA_PATH, plan[idx][1])
                .putExtra("shot", plan[idx][0])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        from.overridePendingTransition(0, 0);
    }

    static byte[] picture(View view) {
        int w = view.getWidth();
        int h = view.getHeight();
        // A view that is not yet laid out has zero size and gives null.
        if (w <= 0 || h <= 0) {
            return null;
        }
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        // The white fill goes down first so that see-through parts of the view come out white in
        // the JPEG.
        cv.drawColor(Color.WHITE);
        view.draw(cv);
        Bitmap small = bmp;
        if (w > 720) {
            // Wider views are scaled to 720 px wide keeping the ratio. For example, 1080 × 2400
            // gives round(2400 × 720 / 1080) = 1600, so the result is 720 × 1600 at JPEG quality
            // 85.
            int nh = Math.round(h * 720f / w);
            small = Bitmap.createScaledBitmap(bmp, 720, nh, true);
            bmp.recycle();
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 85, bos);
        small.recycle();
        return bos.toByteArray();
    }

    static String send(String name, byte[] data) {
        // Returns null on success and otherwise a message: the server's error text, or else the
        // status code, or "no connection" when the request throws.
        try {
            Http.Res res = Http.post(Http.abs("/api/v1/app/present-shot/" + name
                    + "?code=" + Http.urlencode(code)), data, "image/jpeg");
            JSONObject body = res.json();
            if (res.code == 200 && body != null && body.optBoolean("ok")) {
                return null;
            }
            return body != null && !body.optString("error").isEmpty()
                    ? body.optString("error")
                    : "the server said no (" + res.code + ")";
        } catch (Exception e) {
            return "no connection";
        }
    }
}
