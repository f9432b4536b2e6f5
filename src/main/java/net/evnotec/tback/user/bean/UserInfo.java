/*
 * Holds one user account as a serializable value object: identity, contact, password, balance,
 * membership end time, device fields and login state. Constructors chain toward the nine-argument
 * one, which fills the fields and derives the membership flag from endTime. For example, new
 * UserInfo() passes null phone and password through to userId 0 and isLogin false. isVip()
 * recomputes that flag from endTime on each call, so a flag set with setVip lasts only until the
 * next isVip() call. copy() and equals() build and compare instances field by field.
 */
package net.evnotec.tback.user.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户信息
 */

public class UserInfo implements Serializable {
    // 用户id
    private int userId;
    // 用户电话
    private String phone;
    // 用户密码
    private String enpassword;
    // 用户昵称
    private String nickName;
    // 账户余额
    private int accountBalance;
    // QQ
    private String qq;
    // 会员到期时间
    private Date endTime;
    // 设备硬件号
    private String enimei;
    // 手机型号
    private String model;
    // 是否已经登录
    private boolean isLogin;
    // 是否是会员
    private boolean isVip;
    // 设备绑定数量
    private int bingCount;

    public UserInfo() {
        this(null, null);
    }

    public UserInfo(String phone, String enpassword) {
        this(phone, enpassword, null, null, null, null, null);
    }

    /**
     * Sets only the six given fields; endTime, the device fields and both flags keep their
     * defaults of null or false.
     */
    public UserInfo(int userId, String phone, String enpassword, String nickName, String qq,
                    int accountBalance) {
        this.userId = userId;
        this.phone = phone;
        this.enpassword = enpassword;
        this.nickName = nickName;
        this.qq = qq;
        this.accountBalance = accountBalance;
    }

    public UserInfo(String phone, String enpassword, String nickName, String qq,
                    Date endTime, String enimei, String model) {
        this(0, phone, enpassword, nickName, qq, endTime, enimei, model);
    }

    public UserInfo(int userId, String phone, String enpassword, String nickName, String qq,
                    Date endTime, String enimei, String model) {
        this(userId, phone, enpassword, nickName, qq, endTime, enimei, model, false);
    }

    /**
     * Delegates the shared fields to the nine-argument constructor, then adds bingCount, which no
     * other constructor sets.
     */
    public UserInfo(int userId, String phone, String enpassword, String nickName, String qq,
                    Date endTime, String enimei, String model, boolean isLogin, int bingCount) {
        this(userId, phone, enpassword, nickName, qq, endTime, enimei, model, isLogin);
        this.bingCount = bingCount;
    }

    public UserInfo(int userId, String phone, String enpassword, String nickName, String qq,
                    Date endTime, String enimei, String model, boolean isLogin) {
        this.userId = userId;
        this.phone = phone;
        this.enpassword = enpassword;
        this.nickName = nickName;
        this.qq = qq;
        this.endTime = endTime;
        this.enimei = enimei;
        this.model = model;
        this.isLogin = isLogin;
        // Membership is active only while endTime lies after the current moment: an endTime one
        // day ahead gives true, one a second ago gives false, and null gives false.
        this.isVip = (endTime != null) ? endTime.after(new Date(System.currentTimeMillis())) : false;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Recomputes the stored flag from endTime, overwriting any value given to setVip, so the
     * answer follows the clock and not what was last stored.
     */
    public boolean isVip() {
        isVip = (endTime != null) ? endTime.after(new Date(System.currentTimeMillis())) : false;
        return isVip;
    }

    public int getAccountBalance() {
        return accountBalance;
    }

    public void setAccountBalance(int accountBalance) {
        this.accountBalance = accountBalance;
    }

    /**
     * Stores the flag as given; it holds only until the next isVip() call replaces it from
     * endTime.
     */
    public void setVip(boolean vip) {
        isVip = vip;
    }

    public String getEnpassword() {
        return enpassword;
    }

    public void setEnpassword(String enpassword) {
        this.enpassword = enpassword;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }

    public Date getEndTime() {
        return endTime;
    }

    /**
     * Does not refresh the membership flag; it is updated when isVip() is next called.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getEnimei() {
        return enimei;
    }

    public void setEnimei(String enimei) {
        this.enimei = enimei;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public int getBingCount() {
        return bingCount;
    }

    public void setBingCount(int bingCount) {
        this.bingCount = bingCount;
    }

    /**
     * Builds the copy through the ten-argument constructor, so the copy's membership flag is
     * recomputed from endTime at copy time and not taken from this object.
     */
    public UserInfo copy() {
        return new UserInfo(userId, phone, enpassword, nickName, qq,
                endTime, enimei, model, isLogin, bingCount);
    }

    @Override
    public String toString() {
        // Leaves out accountBalance, endTime and the membership flag.
        return "userId:" + this.userId +
                " phone:" + this.phone +
                " enpassword:" + this.enpassword +
                " nickName:" + this.nickName +
                " qq:" + this.qq +
                " enimei:" + this.enimei +
                " model:" + this.model +
                " bingCount:" + this.bingCount +
                " isLogin:" + this.isLogin;
    }

    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two nulls as equal, so absent strings on both sides match.
        if (o == null || !(o instanceof UserInfo)) return false;
        UserInfo u = (UserInfo) o;
        // Compares the stored membership flag without recomputing it. When this endTime is null,
        // endTime is skipped, so any endTime on the other object matches.
        return this.userId == u.userId
                && TextUtils.equals(this.enimei, u.enimei)
                && TextUtils.equals(this.phone, u.phone)
                && TextUtils.equals(this.nickName, u.nickName)
                && TextUtils.equals(this.qq, u.qq)
                && TextUtils.equals(this.enpassword, u.enpassword)
                && this.bingCount == u.bingCount
                && this.isVip == u.isVip
                && (this.endTime == null || this.endTime.equals(u.endTime));
    }
}
