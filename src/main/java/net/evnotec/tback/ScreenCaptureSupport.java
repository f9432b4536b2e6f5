/*
 * Decides availability solely from DeviceConfig's model check; nothing is cached here, so each
 * call asks again.
 */
package net.evnotec.tback;

/**
 * Whether the screen can be captured through MediaProjection on this device. The tutorial reads
 * the capture from ScreenShotService on exactly these devices.
 */
public class ScreenCaptureSupport {
    public static boolean isAvailable() {
        return DeviceConfig.isModelSupported();
    }
}
