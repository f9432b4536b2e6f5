/*
 * Hosts a preference screen, added as a fragment filling the activity's content area, that links
 * to several sub-setting screens and manages two switches. The explore-by-touch switch does not
 * persist itself. Turning it on goes straight to setExploreByTouchRequested, while turning it off
 * first asks for confirmation. Either way, the switch flips here only when TalkBack's service is
 * not active. The confirmation dialog survives pause and recreation through the exploreDialog
 * field and a saved flag.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.support.v4.os.BuildCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ListView;

import com.android.tback.R;
import com.android.utils.LogUtils;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.fragments.TouchExplorationFragment;
import net.evnotec.tback.util.PreferenceHelper;

/**
 * 设置界面
 *
 */
public class MoreSettingActivity extends Activity {

  private static final String TAG = "MoreSettingActivity";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getFragmentManager()
        .beginTransaction()
        .add(android.R.id.content, new MoreSettingFragment())
        .commit();
  }

  public static class MoreSettingFragment extends TouchExplorationFragment {

    private static final String EXPLORE_DIALOG_ACTIVE_KEY = "exploreDialogActive";

    /**
     * Non-null while the turn-off confirmation is pending; kept across onPause so onResume can
     * show it again.
     */
    private AlertDialog exploreDialog;

    @Override
    public View onCreateView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = super.onCreateView(inflater, container, savedInstanceState);

      // Dark list styling; the empty ViewStub footer adds one entry with no content after the last
      // preference.
      final ListView list = view.findViewById(android.R.id.list);
      list.setBackgroundColor(Color.parseColor("#000000"));
      list.setDivider(getResources().getDrawable(R.drawable.a9));
      ViewStub viewStub = new ViewStub(inflater.getContext());
      list.addFooterView(viewStub);

      return view;
    }

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // With no host activity the method returns early, so no preferences are added.
      if (getActivity() == null) {
        return;
      }

      // From Android N on, these preferences use device-protected storage, which is readable
      // before the user first unlocks the device.
      if (BuildCompat.isAtLeastN()) {
        getPreferenceManager().setStorageDeviceProtected();
      }
      addPreferencesFromResource(R.xml.l);

      bindSettingScreens();

      hideSensorPreferenceIfMissing();
      setupExploreByTouchPreference();
    }

    private void bindSettingScreens() {

      bindActivityPreference(R.string.a8r, ShortcutMenuSettingActivity.class);
      bindActivityPreference(R.string.a8f, NavigationMenuSettingActivity.class);
      bindActivityPreference(R.string.a8g, OcrSelectorActivity.class);
      bindActivityPreference(R.string.a9f, TranslateApiSettingActivity.class);
      bindActivityPreference(R.string.a96, SuspendResumeSettingActivity.class);
      bindActivityPreference(R.string.a7f, DeveloperSettingActivity.class);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
      super.onViewStateRestored(savedInstanceState);

      // Only rebuilds the dialog; the onResume that follows shows it.
      if (savedInstanceState != null && savedInstanceState.getBoolean(EXPLORE_DIALOG_ACTIVE_KEY)) {
        exploreDialog = createExploreDialog();
      }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // True means a confirmation was pending, even if onPause had dismissed it.
      outState.putBoolean(EXPLORE_DIALOG_ACTIVE_KEY, exploreDialog != null);
    }

    @Override
    public void onResume() {
      super.onResume();

      if (exploreDialog != null) {
        exploreDialog.show();
      }
    }

    @Override
    public void onPause() {
      super.onPause();

      if (exploreDialog != null) {
        exploreDialog.dismiss();
      }
    }

    private void hideSensorPreferenceIfMissing() {
      final Activity activity = getActivity();
      if (activity == null) {
        return;
      }

      final SensorManager sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
      // Without a proximity sensor, the R.string.a50 switch is set unchecked; the row itself stays
      // on screen.
      if (sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) == null) {
        final TwoStatePreference turnScreenOffThroughSensor =
            (TwoStatePreference) getPreferenceById(R.string.a50);
        if (turnScreenOffThroughSensor != null) {
          turnScreenOffThroughSensor.setChecked(false);
        }
      }
    }

    private void setupExploreByTouchPreference() {
      final TwoStatePreference explorePreference =
          (TwoStatePreference) getPreferenceById(R.string.a3i);
      if (explorePreference == null) {
        return;
      }

      // Not persisted, so toggling the switch never writes its own key; only
      // setExploreByTouchRequested stores the state.
      explorePreference.setPersistent(false);

      syncTouchExplorationPref();

      explorePreference.setOnPreferenceChangeListener(preferenceChangeListener);
    }

    private final Preference.OnPreferenceChangeListener preferenceChangeListener =
        new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Turning off returns false, so the switch stays on until the dialog's positive button
            // is pressed. Turning on applies only when setExploreByTouchRequested returns true.
            if (!Boolean.TRUE.equals(newValue)) {
              exploreDialog = createExploreDialog();
              exploreDialog.show();
              return false;
            } else {
              return setExploreByTouchRequested(true);
            }
          }
        };

    private AlertDialog createExploreDialog() {
      Activity activity = getActivity();
      if (activity == null) {
        // Returns null when detached; onViewStateRestored then stores null, so no dialog is
        // pending.
        return null;
      }

      DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              exploreDialog = null;
            }
          };
      DialogInterface.OnClickListener negativeListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              exploreDialog = null;
            }
          };
      DialogInterface.OnClickListener positiveListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              exploreDialog = null;
              // Unchecks the switch by hand, because the change listener rejected the original
              // change; with TalkBack active the switch is left unchanged.
              if (setExploreByTouchRequested(false)) {
                ((TwoStatePreference) getPreferenceById(R.string.a3i)).setChecked(false);
              }
            }
          };
      return new AlertDialog.Builder(activity)
          .setTitle(R.string.as)
          .setMessage(R.string.ap)
          .setNegativeButton(android.R.string.cancel, negativeListener)
          .setPositiveButton(android.R.string.yes, positiveListener)
          .setOnCancelListener(cancelListener)
          .create();
    }

    /**
     * Stores the request under both the R.string.a3h preference and the sp_key_explore_by_touch
     * key. Returns true only when TalkBack's service is not active, telling the caller it may
     * update the switch now. When the service is active, it is asked to enable or disable touch
     * exploration, and false is returned so the switch is not changed here.
     */
    private boolean setExploreByTouchRequested(boolean requested) {
      Log.i(TAG, "tback_log setTouchExplorationRequested =" + requested);
      final Activity activity = getActivity();
      if (activity == null) {
        return false;
      }

      SharedPrefUtils.putBooleanPref(
          SharedPrefUtils.getSharedPreferences(activity),
          getResources(),
          R.string.a3h,
          requested);
      PreferenceHelper.setBoolean(
          getActivity(),
          "sp_key_explore_by_touch",
          requested
      );

      if (!TalkBackService.isServiceActive()) {
        return true;
      }

      // getInstance is null-checked on both branches; if the service reports active but has no
      // instance, nothing is called and false is still returned.
      if (requested && TalkBackService.getInstance() != null) {
        TalkBackService.getInstance().enableTouchExploration();
      } else if (TalkBackService.getInstance() != null) {
        TalkBackService.getInstance().disableTouchExploration();
      }

      LogUtils.log(
          this,
          Log.DEBUG,
          "TalkBack active, waiting for EBT request to take effect",
          new Object[0]);

      return false;
    }
  }
}
