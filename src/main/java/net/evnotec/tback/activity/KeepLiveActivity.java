/*
 * An activity with no layout that ends itself as soon as it is created.
 */
package net.evnotec.tback.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened at boot while the service runs: starting a screen puts the app in the foreground for a
 * moment, which keeps the system from killing it. It shows nothing and closes itself.
 */
public class KeepLiveActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calling finish in onCreate means the activity goes straight to destruction without ever
        // reaching onResume.
        finish();
    }
}
