/*
 * Launch entry that only opens ScreenActivity and finishes itself, so it never stays in the back
 * stack.
 */
package pk.melvifen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        startActivity(new Intent(this, ScreenActivity.class));
        finish();
    }
}
