package net.evnotec.tback.bean.microsoft;

/**
 * The answer of the Azure OCR call; no member of it is read.
 */
public class OCR {
}
