/*
 * Brings up the service the way a host does for this and other tests, and checks that a connected
 * service speaks a focused node and clears its static state on destroy. Connecting runs
 * onServiceConnected and then idles the main looper. The info-carrying variant first registers a
 * fake host connection that holds the service info. The static instance and state can also be
 * reset by reflection, so a later test starts with the service off.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TalkBackServiceTest {

    /** Connects the service the way the host does. */
    public static TalkBackService connect(ServiceController<TalkBackService> controller) {
        // create runs onCreate before onServiceConnected, the order the host uses.
        return connect(controller.create().get());
    }

    /** Forgets a service that an earlier test left connected, so the service is off. */
    public static void serviceOff() {
        // Clears, by reflection, the static fields whose values getInstance and getServiceState
        // report.
        ReflectionHelpers.setStaticField(TalkBackService.class, "instance", null);
        ReflectionHelpers.setStaticField(TalkBackService.class, "serviceState", 0);
    }

    /** Connects a created service. */
    public static TalkBackService connect(TalkBackService service) {
        service.onServiceConnected();
        // The idle runs the work posted during connect, so callers get a fully set-up service.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** Connects a new service through a host connection (connectionId) that keeps its service info. */
    public static TalkBackService connectWithInfo(AccessibilityServiceInfo info, int connectionId) {
        // getServiceInfo returns the caller's own object, and setServiceInfo copies only the flags
        // into it, so the caller sees the flags the service sets.
        AccessibilityInteractionClient.addConnection(connectionId, new IAccessibilityServiceConnection.Default() {
            @Override
            public AccessibilityServiceInfo getServiceInfo() {
                return info;
            }

            @Override
            public void setServiceInfo(AccessibilityServiceInfo newInfo) {
                info.flags = newInfo.flags;
            }
        }, false);
        TalkBackService service = Robolectric.buildService(TalkBackService.class).create().get();
        // AccessibilityService sends getServiceInfo and setServiceInfo through the connection
        // registered under mConnectionId. Setting it before connecting ties the service to the
        // fake connection.
        ReflectionHelpers.setField(service, "mConnectionId", connectionId);
        return connect(service);
    }

    @Test
    public void focusedNodeIsSpokenAndKeptAsRecognizedText() {
        ServiceController<TalkBackService> controller =
                Robolectric.buildService(TalkBackService.class);
        TalkBackService service = connect(controller);
        // A connected service becomes the static instance and reports the active state.
        assertSame(service, TalkBackService.getInstance());
        assertEquals(TalkBackService.SERVICE_STATE_ACTIVE, TalkBackService.getServiceState());

        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setText("确定");
        AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        shadowOf(event).setSourceNode(node);
        service.onAccessibilityEvent(event);

        assertEquals("确定",
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        assertEquals("确定", service.getFeedbackController().getRecognizedText().getText());

        // Destroying the service clears the static instance and sets the state back to 0.
        controller.destroy();
        assertNull(TalkBackService.getInstance());
        assertEquals(0, TalkBackService.getServiceState());
    }
}
