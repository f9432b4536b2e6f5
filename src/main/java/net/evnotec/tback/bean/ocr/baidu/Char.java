/*
 * Bean for one recognized character and its box.
 */
package net.evnotec.tback.bean.ocr.baidu;

/**
 * One character with its box; its JSON key is "char".
 */
public class Char {
    /**
     * Named ch because char is a Java keyword; the accessors getChar and setChar give the bean
     * property the name "char".
     */
    private String ch;
    private Location location;

    public String getChar() {
        return ch;
    }

    public void setChar(String ch) {
        this.ch = ch;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }
}
