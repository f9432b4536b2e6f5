/*
 * One setting entry for backup and restore, filled or written out as a bean.
 */
package net.evnotec.tback.bean;

/**
 * One backed-up setting: its key, value and value type.
 */
public class BackupItem {
    private int type;
    private String key;
    /**
     * Declared as Object so one item can carry any kind of value; type records which kind it is.
     */
    private Object value;

    public BackupItem() {
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
