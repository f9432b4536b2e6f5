/*
 * Shows an about screen with no title bar; its version line is the R.string.v6 label followed by
 * the installed package's versionName.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.android.tback.R;

/**
 * 关于我们
 */

public class AboutUsActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a1);
        try {
            String versionName = getPackageManager().
                    getPackageInfo(getPackageName(),0).versionName;
            TextView versionInfo = findViewById(R.id.d7);
            versionInfo.setText(getString(R.string.v6)+versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
