package pk.melvifen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.Typeface;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test public void stringsAndAssetFontsComeFromTheBuild() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("Example Care", c.getString(R.string.app_name));
        Ui.fonts(c);
        // The asset font replaced the system one.
        assertNotSame(Typeface.create("sans-serif-black", Typeface.NORMAL), Ui.BLACK);
    }
}
