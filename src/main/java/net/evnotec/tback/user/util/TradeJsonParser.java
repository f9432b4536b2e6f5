/*
 * Maps JSON text onto the TradeResponse and ResultSet beans with fastjson, one direct parseObject
 * call per type.
 */
package net.evnotec.tback.user.util;

import com.alibaba.fastjson.JSON;

import net.evnotec.tback.user.bean.pay.ResultSet;
import net.evnotec.tback.user.bean.pay.TradeResponse;

public class TradeJsonParser {

    public static TradeResponse parseTradeResponse(String json) {
        return JSON.parseObject(json, TradeResponse.class);
    }

    public static ResultSet parseResultSet(String json) {
        return JSON.parseObject(json, ResultSet.class);
    }
}
