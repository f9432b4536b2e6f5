/*
 * Bean pairing a tag name with its usage count, tagNumber, which stays 0 until set.
 */
package net.evnotec.tback.bean;

/**
 * A user tag and how often it is used.
 */
public class CustomTag {
    private String tagName;
    private int tagNumber;

    public CustomTag() {
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public int getTagNumber() {
        return tagNumber;
    }

    public void setTagNumber(int tagNumber) {
        this.tagNumber = tagNumber;
    }
}
