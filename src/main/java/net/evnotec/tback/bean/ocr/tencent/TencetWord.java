/*
 * Bean for one recognized item, read and written only through plain getters and setters with no
 * checks. The words list starts empty, so it can be looped over before setWords runs; itemstring
 * and itemcoord stay null until they are set.
 */
package net.evnotec.tback.bean.ocr.tencent;

import java.util.ArrayList;
import java.util.List;

/**
 * One recognized item: its text, its box and its characters.
 */
public class TencetWord {
    private String itemstring;
    private Cord itemcoord;
    private List<TencentChar> words = new ArrayList<>();

    public String getItemstring() {
        return itemstring;
    }

    public void setItemstring(String itemstring) {
        this.itemstring = itemstring;
    }

    public Cord getItemcoord() {
        return itemcoord;
    }

    public void setItemcoord(Cord itemcoord) {
        this.itemcoord = itemcoord;
    }

    public List<TencentChar> getWords() {
        return words;
    }

    public void setWords(List<TencentChar> words) {
        this.words = words;
    }
}
