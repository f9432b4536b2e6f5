/*
 * Bean for one product offered for sale, filled from the server's list.
 */
package net.evnotec.tback.bean;

/**
 * A product: a VIP package (weight = months) or a device-binding package.
 */
public class VipCombo {
    private int productId;
    private String subject;
    /**
     * The exact price, held as BigDecimal.
     */
    private java.math.BigDecimal amount;
    /**
     * For a VIP package, the number of months bought, e.g. 12 for a year.
     */
    private int weight;

    public VipCombo() {
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }
}
