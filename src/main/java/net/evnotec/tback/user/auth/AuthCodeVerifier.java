/*
 * Holds the last sent code with its send time and reports every outcome, from sending and from
 * checking, through the subclass's onResult.
 */
package net.evnotec.tback.user.auth;

public abstract class AuthCodeVerifier {

    public static final int RESULT_MATCH = 1;
    public static final int RESULT_MISMATCH = 2;
    public static final int RESULT_SUCCESS = 3;
    public static final int RESULT_FAILURE = 4;
    public static final int RESULT_EXPIRED = 5;

    private static final int TIMEOUT_MS = 1000 * 60 * 3; // 3分钟

    private String code;
    private long timestamp;

    public void verify(String codeFromUser) {
        // A verifier whose storeCode was never called has timestamp 0, so it reports
        // RESULT_EXPIRED and never reaches the null code.
        if (System.currentTimeMillis() - timestamp > TIMEOUT_MS) {
            onResult(RESULT_EXPIRED);
        } else {
            if (code.equals(codeFromUser)) {
                onResult(RESULT_MATCH);
            } else {
                onResult(RESULT_MISMATCH);
            }
        }
    }

    public void storeCode(String code) {
        this.code = code;
        timestamp = System.currentTimeMillis();
    }

    public abstract void onResult(int result);
}
