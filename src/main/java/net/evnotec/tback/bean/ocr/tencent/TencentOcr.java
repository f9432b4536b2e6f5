/*
 * Holds an OCR answer on top of Ocr as a list of recognized items. The list starts empty, so
 * reading it before setItems never gives null.
 */
package net.evnotec.tback.bean.ocr.tencent;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.bean.ocr.Ocr;

/**
 * Tencent's answer: the recognized lines under "items".
 */
public class TencentOcr extends Ocr {
    private List<TencetWord> items = new ArrayList<>();

    public List<TencetWord> getItems() {
        return items;
    }

    public void setItems(List<TencetWord> items) {
        this.items = items;
    }
}
