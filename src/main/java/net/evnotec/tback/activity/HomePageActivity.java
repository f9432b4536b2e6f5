/*
 * Hosts the home screen: a ViewPager of three fragment pages that can be switched by swiping or by
 * three bottom tab buttons, with switchTab keeping the tab text colours and an accessibility
 * announcement in step with the page. On creation it initialises the HTTP client and the user
 * manager, builds the pages, and refreshes the user info from the server when the user is logged
 * in but no info is held. It then checks for updates and, when no TalkBackService instance exists,
 * sets up screenshot support. That uses media projection where available, or otherwise a
 * picture-saving service plus a storage permission request. lastIndex and currentIndex are shared
 * by the page listener and the click handler, and that listener is attached only between onResume
 * and onPause.
 */
package net.evnotec.tback.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.android.tback.R;
import com.baidu.mobstat.StatService;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.tback.ScreenCaptureSupport;
import net.evnotec.tback.fragments.AnnouncementFragment;
import net.evnotec.tback.fragments.MainSettingFragment;
import net.evnotec.tback.fragments.UserCenterFragment;
import net.evnotec.tback.user.UserCallback;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.tutorial.SavePictureListenerService;
import net.evnotec.tback.tutorial.ScreenShotService;
import net.evnotec.tback.tutorial.TipManager;
import net.evnotec.tback.util.ToastUtils;
import net.evnotec.tback.util.UpdateManager;
import net.evnotec.tback.util.VersionChecker;

/**
 * 首页
 */
public class HomePageActivity extends FragmentActivity implements OnClickListener {

    private static final String TAG = "HomePageActivity";

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * passed on to the superclass.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    /**
     * Holds a single permission, so a full grant comes back as a grantResults array of length 1,
     * which is what onRequestPermissionsResult checks for.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    private ViewPager viewPager;

    /**
     * Indexed the same way as fragments: position 0, 1 or 2 names both a page and its button, in
     * the order set in initViews.
     */
    private Button[] tabButtons;

    /**
     * Filled by initFragments before the adapter is created; list order fixes each page's index.
     */
    private List<Fragment> fragments;

    // 上一个页面的下标
    private int lastIndex = -1;

    /**
     * 当前页面的下标
     */
    private int currentIndex;

    /**
     * Assigned only inside checkScreenCapture, when TalkBackService.getInstance() is null; the
     * permission and projection result handlers show their tips through it.
     */
    private TipManager tipManager;

    /**
     * Keeps the tabs in step with swipes: the old currentIndex is saved as lastIndex before
     * switchTab recolours the buttons.
     */
    private OnPageChangeListener pageChangeListener = new OnPageChangeListener() {

        @Override
        public void onPageSelected(int selected) {
            lastIndex = currentIndex;
            currentIndex = selected;
            viewPager.setCurrentItem(selected);
            switchTab(lastIndex, currentIndex);

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestFeature has to come before setContentView, because the framework rejects window
        // features requested after content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a9);
        // Starts statistics collection, which is then paired with StatService.onResume and
        // StatService.onPause in the lifecycle methods below.
        StatService.start(getApplicationContext());
        // EvnotecHttpClient and UserManager are set up before refreshUserInfo, which uses UserManager
        // and UserApi. initFragments must run before initViews because the adapter reads
        // fragments.size().
        EvnotecHttpClient.init(getApplicationContext());
        UserManager.getInstance().init(getApplicationContext());
        initFragments();
        initViews();
        refreshUserInfo();
        checkUpdate();
        checkScreenCapture();
    }

    /**
     * 检测屏幕快照权限状态
     */
    private void checkScreenCapture() {
        // Screenshot support and its tips are set up only when no TalkBackService instance is
        // running; otherwise the method does nothing.
        if (TalkBackService.getInstance() == null) {
            tipManager = TipManager.getInstance(this.getApplicationContext());
            tipManager.show(getString(R.string.ac8));
            // With projection support, ScreenShotService is started; if its instance is not yet
            // available, the user is asked to allow capture, and the answer arrives in
            // onActivityResult with code 100.
            if (ScreenCaptureSupport.isAvailable()) {
                startService(new Intent(getApplicationContext(),ScreenShotService.class));
                if (ScreenShotService.getInstance() == null ) {
                    requestScreenCapture();
                    tipManager.show(getString(R.string.ac5));
                } else {
                    tipManager.show(getString(R.string.abq));
                }
            }else {
                // Without projection, falls back to the picture-saving service, which needs read
                // access to external storage; from Android M on that permission is granted at
                // runtime.
                startSavePictureService();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    int permissionCheck = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
                    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                        // The user's answer arrives in onRequestPermissionsResult under
                        // REQUEST_EXTERNAL_STORAGE.
                        ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                        tipManager.show(getString(R.string.ac6));
                    }else {
                        tipManager.show(getString(R.string.abs));
                    }
                }else {
                    tipManager.show(getString(R.string.abs));
                }
            }
        }
    }

    /**
     * 权限请求处理
     * @param requestCode 请求码
     * @param permissions 请求权限的名称
     * @param grantResults 请求结果 {@link PackageManager#PERMISSION_GRANTED 成功} 或 {@link PackageManager#PERMISSION_DENIED 失败}.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            Log.i(TAG, "Received response for External storage permission request.");
            // Only a single granted entry counts as success; an empty result array, as on an
            // interrupted request, goes to the denied branch.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.i(TAG, "EXTERNAL_STORAGE permission has now been granted. Showing preview.");
                tipManager.show(getString(R.string.abv));
                tipManager.show(getString(R.string.abs));
            } else{
                Log.i(TAG, "EXTERNAL_STORAGE permission was NOT granted.");
                tipManager.show(getString(R.string.abu));
            }
        }else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 返回处理结果
     * @param requestCode 请求码
     * @param resultCode 结果码
     * @param data 数据
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 matches the code passed by requestScreenCapture; a cancelled prompt returns a result
        // other than RESULT_OK and shows no tip.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // Hands the grant Intent returned by the system prompt to ScreenShotService for
                // capturing.
                ScreenShotService.setProjectionData(data);
                tipManager.show(getString(R.string.abp));
                tipManager.show(getString(R.string.abq));
            }
        }
    }

    /**
     * 打开屏幕快照服务
     */
    @RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
    private void requestScreenCapture() {
        // This initiates a prompt dialog for the user to confirm screen projection.
        MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // The user's choice comes back through onActivityResult with request code 100.
        startActivityForResult(
                projectionManager.createScreenCaptureIntent(),
                100);
    }

    private void openAccessibilitySettings() {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        startActivity(intent);
    }

    /**
     * 检测新版本
     */
    private void checkUpdate() {
        // Any exception from the version check or the update manager is swallowed, so a failed
        // check never stops onCreate.
        try {
            VersionChecker versionChecker = new VersionChecker(this);
            versionChecker.check();
            UpdateManager updateManager = new UpdateManager(this);
            updateManager.checkUpdate(true);
        } catch (Exception e) {
        }
    }

    /**
     * 初始化 Fragment
     */
    private void initFragments() {
        // Order sets the page indices 0, 1 and 2, which must match the tabButtons order in
        // initViews and the case values in onClick.
        fragments = new ArrayList<Fragment>();
        fragments.add(new MainSettingFragment());
        fragments.add(new AnnouncementFragment());
        fragments.add(new UserCenterFragment());
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        viewPager = findViewById(R.id.du);
        Button settingTabButton = findViewById(R.id.dv);
        Button announcementTabButton = findViewById(R.id.dw);
        Button userCenterTabButton = findViewById(R.id.dx);
        // 初始化底部导航栏各个按钮
        tabButtons = new Button[]{settingTabButton, announcementTabButton, userCenterTabButton};
        viewPager.setAdapter(new HomePagerAdapter(getSupportFragmentManager()));
        settingTabButton.setOnClickListener(this);
        announcementTabButton.setOnClickListener(this);
        userCenterTabButton.setOnClickListener(this);
        // Page 0 starts selected with blue text; the other buttons keep their layout colour until
        // switchTab turns them white.
        currentIndex = 0;
        viewPager.setCurrentItem(currentIndex);
        settingTabButton.setTextColor(Color.BLUE);
    }

    /**
     * 处理用户信息
     */
    private void refreshUserInfo() {
        // A server call is made only for a logged-in user without cached info; the callback stores
        // the returned user with its login flag set, or shows the error text in a toast.
        if (UserManager.isLogin()) {
            final UserManager userManager = UserManager.getInstance();
            if (!userManager.hasUserInfo()) {
                UserApi.loginOrRegister(UserManager.getUserInfo(), true, new UserCallback() {

                    @Override
                    public void onUserInfo(UserInfo userInfo) {
                        userInfo.setLogin(true);
                        userManager.updateUser(userInfo);
                    }

                    @Override
                    public void onMessage(String errorDesc) {
                        ToastUtils.show(HomePageActivity.this, errorDesc);
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the listener is registered only once per resume
        // and swipes update the tabs only in the foreground.
        viewPager.addOnPageChangeListener(pageChangeListener);
        StatService.onResume(this.getApplicationContext());
    }

    /**
     * 打开截取图片服务
     */
    private void startSavePictureService() {
        // Starts the service only when no instance of it is running.
        if(SavePictureListenerService.getInstance() == null){
            startService(new Intent(HomePageActivity.this, SavePictureListenerService.class));
        }
    }

    /**
     * 关闭截图服务
     */
    private void stopSavePictureService() {
        stopService(new Intent(HomePageActivity.this, SavePictureListenerService.class));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The event still goes to super, so Back keeps its normal behaviour after the service is
        // stopped.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            stopSavePictureService();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // lastIndex is saved before currentIndex changes so switchTab can whiten the old button;
        // an unknown view id leaves currentIndex as it was, so both indices end up equal.
        lastIndex = currentIndex;
        switch (id) {
            case R.id.dv:
                currentIndex = 0;
                break;
            case R.id.dw:
                currentIndex = 1;
                break;
            case R.id.dx:
                currentIndex = 2;
                break;
            default:
                break;
        }
        // Setting the pager item also fires onPageSelected while the listener is registered; since
        // currentIndex already holds the new page, that runs switchTab again with both indices
        // equal.
        switchTab(lastIndex, currentIndex);
    }

    /**
     * previousIndex is the previous tab and currentIndex the new one. Both must be 0..2.
     */
    private void switchTab(int previousIndex, int currentIndex) {
        // The old button is whitened first, so when both indices are equal, for example 1 and 1,
        // that button still ends up blue.
        tabButtons[previousIndex].setTextColor(Color.WHITE);
        tabButtons[currentIndex].setTextColor(Color.BLUE);
        viewPager.setCurrentItem(currentIndex);
        // Speaks the new tab's label through accessibility services after the switch.
        tabButtons[currentIndex].announceForAccessibility(tabButtons[currentIndex].getText().toString());
    }

    @Override
    protected void onPause() {
        super.onPause();
        viewPager.removeOnPageChangeListener(pageChangeListener);
        StatService.onPause(this.getApplicationContext());
    }

    /**
     * Serves pages straight from the fragments list, so getCount and getItem both depend on
     * initFragments having filled it.
     */
    private class HomePagerAdapter extends FragmentPagerAdapter {

        public HomePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

    }
}
