/*
 * Bean for Baidu's OCR reply, a list of Word entries.
 */
package net.evnotec.tback.bean.ocr.baidu;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.bean.ocr.Ocr;

/**
 * Baidu's answer: the recognized lines under "words_result".
 */
public class BaiduOcr extends Ocr {
    /**
     * Starts as an empty list, so a reply without "words_result" still reads as empty; the setter
     * can still store null.
     */
    private List<Word> words_result = new ArrayList<>();

    public List<Word> getWords_result() {
        return words_result;
    }

    public void setWords_result(List<Word> words_result) {
        this.words_result = words_result;
    }
}
