/*
 * Base of the vendor OCR beans, which BaiduOcr extends; the type field tells which vendor shape a
 * result has.
 */
package net.evnotec.tback.bean.ocr;

/**
 * An OCR result. The type tells the vendor shape: 0 Tencent, 1 Baidu.
 */
public class Ocr {
    private int ocrTyepe;

    public int getOcrTyepe() {
        return ocrTyepe;
    }

    public void setOcrTyepe(int ocrTyepe) {
        this.ocrTyepe = ocrTyepe;
    }
}
