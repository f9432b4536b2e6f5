/*
 * Carries one payment response string, stored in a field named after the key
 * alipay_trade_app_pay_response, with an empty constructor plus accessors for filling it after
 * construction.
 */
package net.evnotec.tback.user.bean.pay;

/**
 * 支付返回响应体
 */

public class TradeResponse {

    private String alipay_trade_app_pay_response;

    public TradeResponse() {
    }

    public TradeResponse(String alipay_trade_app_pay_response) {
        this.alipay_trade_app_pay_response = alipay_trade_app_pay_response;
    }

    public String getAlipay_trade_app_pay_response() {
        return alipay_trade_app_pay_response;
    }

    public void setAlipay_trade_app_pay_response(String alipay_trade_app_pay_response) {
        this.alipay_trade_app_pay_response = alipay_trade_app_pay_response;
    }
}
