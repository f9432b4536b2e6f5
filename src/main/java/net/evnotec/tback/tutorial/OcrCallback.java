/*
 * Receives the result of one recognition run, as a single Ocr object per call.
 */
package net.evnotec.tback.tutorial;

import net.evnotec.tback.bean.ocr.Ocr;

public interface OcrCallback {

    void onOcrResult(Ocr ocr);

}
