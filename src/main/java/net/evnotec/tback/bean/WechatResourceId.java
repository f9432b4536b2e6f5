/*
 * Bean for one pair that maps a role in WeChat's interface to the view id that fills it.
 */
package net.evnotec.tback.bean;

/**
 * A WeChat view id the server names: widgetKey is its role, widgetValue the id.
 */
public class WechatResourceId {
    private String widgetKey;
    private String widgetValue;

    public WechatResourceId() {
    }

    public String getWidgetKey() {
        return widgetKey;
    }

    public void setWidgetKey(String widgetKey) {
        this.widgetKey = widgetKey;
    }

    public String getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(String widgetValue) {
        this.widgetValue = widgetValue;
    }
}
