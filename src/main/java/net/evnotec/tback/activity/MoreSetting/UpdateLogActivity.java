/*
 * Shows the app's version name and then the update-log entries from an array resource, one styled
 * row each, in a full-screen layout without a title bar.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tback.R;

public class UpdateLogActivity extends Activity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestFeature before setContentView, so this order must stay.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.an);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Building in onResume rather than onCreate refreshes the rows each time the screen
        // returns.
        showUpdateLog();
    }

    private void showUpdateLog() {
        TextView versionTextView = findViewById(R.id.fa);
        try {
            // The version name is formatted into the acb string. If the package lookup fails, the
            // trace is printed and the text stays as the layout set it.
            versionTextView.setText(getString(R.string.acb, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        LinearLayout logLayout = findViewById(R.id.fb);
        // The rows are laid anew each time the screen comes back, not added to the last ones.
        logLayout.removeAllViews();
        String[] logs = getResources().getStringArray(R.array.ak);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        for (String log : logs) {
            TextView logTextview = new TextView(this);
            logTextview.setLayoutParams(params);
            // The two full-width spaces indent the start of each entry.
            logTextview.setText("　　" + log);
            logTextview.setTextSize(22);
            logTextview.setTextColor(Color.WHITE);
            logTextview.setPadding(10, 10, 10, 10);
            logLayout.addView(logTextview);
        }
    }
}
