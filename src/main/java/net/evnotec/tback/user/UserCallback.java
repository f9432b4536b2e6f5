/*
 * Callback interface that delivers either a text message or a UserInfo.
 */
package net.evnotec.tback.user;

import net.evnotec.tback.user.bean.UserInfo;

public interface UserCallback {
    void onMessage(String message);
    void onUserInfo(UserInfo info);
}
