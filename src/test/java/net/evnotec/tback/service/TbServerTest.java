/*
 * Talks to the TbServer binder as another process would, through raw parcels. It checks that the
 * binder speaks text through the connected TalkBackService, returns clipboard contents, sets a
 * mode, and answers 0 to code 4 for the given package. The second test sets the mode before any
 * service exists and again after one connects. Both tests go through call, which writes the
 * interface token and arguments and reads past the reply's exception.
 */
package net.evnotec.tback.service;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.marvin.talkback.TalkBackService;

import java.util.HashMap;

import net.evnotec.tback.util.AppVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TbServerTest {

    @Test
    public void boundClientSpeaksReadsClipsSwitchesModesAndIsRefusedBySettings() throws RemoteException {
        TalkBackService service = connect(Robolectric.buildService(TalkBackService.class));
        ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "剪贴内容"));
        // Lets the clipboard change reach listeners on the main looper before the binder is asked
        // for clips.
        shadowOf(Looper.getMainLooper()).idle();
        IBinder binder = Robolectric.buildService(TbServer.class).create().get().onBind(new Intent());

        // Another process reaches the binder only through parcels: codes 0-6 from FIRST_CALL_TRANSACTION.
        assertEquals(1, call(binder, 0, "输入法的话", 0).readInt());
        assertEquals("输入法的话", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(call(binder, 6).createStringArrayList().contains("剪贴内容"));

        // Code 3 sets a value that code 2 reads back: after 204 it reads 0, after 203 it reads 1.
        call(binder, 3, 204);
        assertEquals(0, call(binder, 2).readInt());
        call(binder, 3, 203);
        assertEquals(1, call(binder, 2).readInt());

        assertEquals(0, call(binder, 4, "com.example.ime", "com.example.ime", "").readInt());
        assertFalse(AppVerifier.matchesApkInfo(null, new HashMap<>()));
    }

    @Test
    public void setModeReachesAServiceConnectedLater() throws RemoteException {
        IBinder binder = Robolectric.buildService(TbServer.class).create().get().onBind(new Intent());
        // Sent once with no service connected and again after one connects; the second call must
        // reach the new service and leave its state controller inactive.
        call(binder, 3, 204);
        TalkBackService service = connect(Robolectric.buildService(TalkBackService.class));
        call(binder, 3, 204);
        assertFalse(service.getStateController().isActive());
    }

    /** Sends one call with its int and string arguments and returns the reply, past its exception. */
    private static Parcel call(IBinder binder, int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        // Must match the descriptor the binder checks; the generated AIDL stub's enforceInterface
        // throws on any other.
        data.writeInterfaceToken("net.evnotec.tback.aidl.TbAidl");
        for (Object arg : args) {
            if (arg instanceof Integer) {
                data.writeInt((Integer) arg);
            } else {
                data.writeString((String) arg);
            }
        }
        Parcel reply = Parcel.obtain();
        binder.transact(IBinder.FIRST_CALL_TRANSACTION + code, data, reply, 0);
        // Rethrows an exception the server wrote into the reply; only after this is the reply
        // positioned at the return value.
        reply.readException();
        return reply;
    }
}
