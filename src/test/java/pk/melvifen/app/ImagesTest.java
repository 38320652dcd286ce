/*
 * Checks Images against a local Site serving one 400×200 PNG. A load into an ImageView is decoded
 * to the requested width, and a second load of the same path comes from memory without a new
 * request. A view reused for another path before the first result arrives must not end up showing
 * the earlier picture.
 */
package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImagesTest {
    @Test public void aPictureArrivesDownSampledThenComesFromMemory() throws Exception {
        Bitmap src = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (Site site = new Site()) {
            site.page("/static/a.png", 200, "image/png", png.toByteArray());
            Images.init(RuntimeEnvironment.getApplication());
            ImageView v = new ImageView(RuntimeEnvironment.getApplication());
            // The 100 is the target width, so the 400-pixel source arrives 100 wide; the drawable
            // appears later, hence the wait.
            Images.load(v, "/static/a.png", 100);
            Site.until(() -> v.getDrawable() != null);
            assertEquals(100, ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth());

            ImageView again = new ImageView(RuntimeEnvironment.getApplication());
            Images.load(again, "/static/a.png", 100);
            // The drawable is already set when load returns and site.got still holds one request,
            // so the bitmap came from memory.
            assertNotNull(again.getDrawable());
            assertEquals(1, site.got.size());

            // A view reused for another picture before the first arrives keeps the newer one.
            ImageView reused = new ImageView(RuntimeEnvironment.getApplication());
            Images.load(reused, "/static/a.png", 50);
            // The sleep and main-looper idle give any pending result time to land; the view must
            // still be empty afterwards, so the earlier load did not overwrite the later request.
            Images.load(reused, "null", 50);
            Thread.sleep(300);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            assertNull(reused.getDrawable());
        }
    }
}
