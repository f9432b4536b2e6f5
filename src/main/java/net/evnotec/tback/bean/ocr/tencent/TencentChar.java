/*
 * Bean holding one recognized character as a String.
 */
package net.evnotec.tback.bean.ocr.tencent;

/**
 * One character of a recognized item.
 */
public class TencentChar {
    private String character;

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
