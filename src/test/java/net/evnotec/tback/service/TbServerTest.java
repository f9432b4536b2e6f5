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
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.aidl.TbAidl;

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
        shadowOf(Looper.getMainLooper()).idle();
        final IBinder binder = Robolectric.buildService(TbServer.class).create().get().onBind(new Intent());
        // Another process sees the binder only through parcels, so the client goes through the proxy.
        TbAidl client = TbAidl.TbAidlStub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return binder.transact(code, data, reply, flags);
            }
        });

        assertEquals(1, client.queryIndex("输入法的话", 0));
        assertEquals("输入法的话", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertTrue(client.getItems().contains("剪贴内容"));

        client.setMode(204);
        assertFalse(client.isRunning());
        client.setMode(203);
        assertTrue(client.isRunning());

        assertFalse(client.putSetting("com.example.ime", "com.example.ime", ""));
    }
}
