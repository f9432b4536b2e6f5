/*
 * Bean for one payment record as the server sends it.
 */
package net.evnotec.tback.bean;

/**
 * A payment record; type 0 Alipay, 1 WeChat, 2 activation code.
 */
public class Order {
    private String tradeId;
    /**
     * Kept as the text the server sends, not parsed into a date.
     */
    private String gmtPayment;
    /**
     * BigDecimal keeps the amount exact, without the rounding that double would bring.
     */
    private java.math.BigDecimal amount;
    private int type;

    public Order() {
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public String getGmtPayment() {
        return gmtPayment;
    }

    public void setGmtPayment(String gmtPayment) {
        this.gmtPayment = gmtPayment;
    }

    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
