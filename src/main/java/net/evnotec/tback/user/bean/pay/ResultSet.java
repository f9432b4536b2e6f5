/*
 * Holds the timestamp of a parsed payment response as unparsed text; DateUtils.parseDate can turn
 * it into a Date.
 */
package net.evnotec.tback.user.bean.pay;

/**
 * The Alipay app-pay response body; timestamp is yyyy-MM-dd HH:mm:ss.
 */
public class ResultSet {
    private String timestamp;

    public ResultSet() {
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
