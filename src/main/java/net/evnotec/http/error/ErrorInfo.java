/*
 * Immutable failure record that EvnotecHttpClient builds on its worker thread and hands to
 * HttpCallback.onError on the main thread.
 */
package net.evnotec.http.error;

/**
 * Why a request failed: the HTTP status (0 when no answer came) and a message.
 */
public class ErrorInfo {
    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
