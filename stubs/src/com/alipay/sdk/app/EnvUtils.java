package com.alipay.sdk.app;

/**
 * Stand-in for the Alipay SDK's EnvUtils: only keeps the chosen environment.
 */
public class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static EnvEnum env = EnvEnum.ONLINE;

    /**
     * This only stores the value, which nothing here reads. In the SDK, SANDBOX sends payments to
     * Alipay's sandbox.
     */
    public static void setEnv(EnvEnum e) {
        env = e;
    }

}
