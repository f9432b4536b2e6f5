/*
 * Bean for one recognized text run with its box and characters.
 */
package net.evnotec.tback.bean.ocr.baidu;

import java.util.ArrayList;
import java.util.List;

/**
 * One recognized word or line with its box and its characters.
 */
public class Word {
    private String words;
    private Location location;
    /**
     * Starts empty, so a word without per-character data still has a list to iterate.
     */
    private List<Char> chars = new ArrayList<>();

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public List<Char> getChars() {
        return chars;
    }

    public void setChars(List<Char> chars) {
        this.chars = chars;
    }
}
