/*
 * Bound service that hands one TbAidl binder to client apps; the binder forwards speech and
 * refresh requests to TalkBackBridge and changes the screen reader's state through the running
 * TalkBackService instance. The service and the binder share the talkBackService and controller
 * fields. onCreate fills them if the screen reader is already running, setMode fetches them again
 * on every call, and isRunning fetches only when InputMethodReceiver.stopped is set. putSetting
 * accepts a caller only if its package name, id and signature digest match the "InputMethod"
 * section that AppVerifier reads.
 */
package net.evnotec.tback.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.talkback.controller.StateController;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.tback.Agency;
import net.evnotec.tback.BindStateCallback;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.aidl.TbAidl;
import net.evnotec.tback.receiver.InputMethodReceiver;
import net.evnotec.tback.util.AppVerifier;

public class TbServer extends Service {

    /**
     * These are the mode values setMode reads. Only 202, 203 and 204 have a case there, so any
     * other value, such as 201 or 205, changes nothing.
     */
    private static final int CMD_CODE_201 = 201;
    private static final int CMD_START_MODE = 202;
    private static final int CMD_ENABLE_FEATURE = 203;
    private static final int CMD_DISABLE_FEATURE = 204;
    private static final int CMD_CODE_205 = 205;
    private static final int CMD_CODE_206 = 206;
    private static final int CMD_CODE_207 = 207;
    private static final int CMD_CODE_208 = 208;
    /**
     * Public and static, so any class can read it. setMode sets it to true on the start command,
     * and nothing in this class sets it back to false.
     */
    public static boolean active = false;
    private StateController controller;
    private TalkBackService talkBackService;
    TbAidl.TbAidlStub binder = new TbAidl.TbAidlStub() {

        @Override
        public int queryIndex(String text, int mode) throws RemoteException {
            // The text and mode go to TalkBackBridge.speakWithMode unchanged, and its int result
            // is returned to the remote caller as is.
            return TalkBackBridge.speakWithMode(text, mode);
        }

        @Override
        public void refresh() throws RemoteException {
            TalkBackBridge.refreshTalkback();
        }

        @Override
        public boolean isRunning() throws RemoteException {
            // With no cached service this call always answers false, even when it picks up the
            // instance. Only a later call reports the state controller's active flag.
            if (talkBackService == null) {
                if (InputMethodReceiver.stopped) {
                    talkBackService = TalkBackService.getInstance();
                }
                return false;
            } else {
                return talkBackService.getStateController().isActive();
            }
        }

        @Override
        public void setMode(final int mode) throws RemoteException {
            // The service may have connected, or gone, since this one was created.
            talkBackService = TalkBackService.getInstance();
            if (talkBackService == null) {
                return;
            }
            controller = talkBackService.getStateController();
            // Start resumes the service controller. Enable and disable switch touch exploration
            // first and then set the state controller's active flag to match.
            switch (mode) {
                case CMD_START_MODE:
                    active = true;
                    talkBackService.getServiceController().resumeService();
                    break;
                case CMD_ENABLE_FEATURE:
                    talkBackService.enableTouchExploration();
                    controller.setActive(true);
                    break;
                case CMD_DISABLE_FEATURE:
                    talkBackService.disableTouchExploration();
                    controller.setActive(false);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean putSetting(String appName, String packageId, String is_auth) throws RemoteException {
            Map<String, String> sections = AppVerifier
                    .readApkInfoSection(TbServer.this, "InputMethod");
            Map<String, String> current = new HashMap<>();
            current.put("appName", appName);
            current.put("packageId", packageId);
            // The package id counts only when it is the calling app's own; the signature is that package's.
            PackageManager pm = getPackageManager();
            try {
                // A null package list for the uid, or a packageId the system does not know, ends
                // in the catch below and gives false.
                if (!Arrays.asList(pm.getPackagesForUid(Binder.getCallingUid())).contains(packageId)) {
                    return false;
                }
                PackageInfo caller = pm.getPackageInfo(packageId, PackageManager.GET_SIGNATURES);
                // Only the first entry of the signatures array is hashed. A package with two
                // signatures is compared on its first one alone.
                current.put("apkSignature", AuthUtils.md5Hex(caller.signatures[0].toByteArray()));
            } catch (Exception e) {
                return false;
            }
            return AppVerifier.matchesApkInfo(sections, current);
        }

        @Override
        public void registerCallback(BindStateCallback callback) throws RemoteException {

        }

        @Override
        public List<String> getItems() {
            // The list comes straight from Agency's clipboard texts, and the remote side receives
            // it as returned.
            return Agency.getInstance().getClipboardTexts();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client that binds gets the same binder object, so all clients share the cached
        // fields above.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance may still be null here if the screen reader has not started. Both binder
        // methods that need it look it up again later.
        talkBackService = TalkBackService.getInstance();
        if (talkBackService != null) {
            controller = talkBackService.getStateController();
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
