/*
 * A mutable bean with a no-argument constructor and a getter and setter per field, the shape a
 * reflective JSON binder fills from the server's reply.
 */
package net.evnotec.tback.user.bean.pay;

/**
 * The server's WeChat prepay answer, handed to PayReq.
 */
public class WeChatPayRep {
    /**
     * All five fields start null and stay so until set; nothing here checks that a reply supplied
     * them before they are handed on.
     */
    private String partnerid;
    private String prepayid;
    private String noncestr;
    private String timeStamp;
    private String sign;

    public WeChatPayRep() {
    }

    public String getPartnerid() {
        return partnerid;
    }

    public void setPartnerid(String partnerid) {
        this.partnerid = partnerid;
    }

    public String getPrepayid() {
        return prepayid;
    }

    public void setPrepayid(String prepayid) {
        this.prepayid = prepayid;
    }

    public String getNoncestr() {
        return noncestr;
    }

    public void setNoncestr(String noncestr) {
        this.noncestr = noncestr;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
