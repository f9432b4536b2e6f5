/*
 * Holds a device IMEI; getEnimei runs SecurityUtils.encrypt again on every call, and nothing is
 * cached.
 */
package net.evnotec.authentication;

import net.evnotec.http.security.SecurityUtils;

/**
 * This device's identity: its IMEI, plain and encrypted as the server stores it.
 */
public class AuthInfo {
    private final String imei;

    public AuthInfo(String imei) {
        this.imei = imei;
    }

    public String getImei() {
        return imei;
    }

    public String getEnimei() {
        return SecurityUtils.encrypt(imei);
    }
}
