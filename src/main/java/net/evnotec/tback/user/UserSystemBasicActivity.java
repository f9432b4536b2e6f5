/*
 * Base activity that removes the window title bar and stores the application context for
 * subclasses.
 */
package net.evnotec.tback.user;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

public class UserSystemBasicActivity extends Activity {
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this call comes right
        // after super.onCreate.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        context = getApplicationContext();
    }

    protected void setup() {
    }
}
