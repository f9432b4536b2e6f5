/*
 * Carries the server's reply envelope. The no-argument constructor and setters let fastjson fill
 * it in EvnotecHttpClient, which also builds one directly for raw SMS answers.
 */
package net.evnotec.http;

/**
 * The server's answer envelope: {code, result, str}. result is often JSON text that callers
 * parse again; str is a message for the user.
 */
public class ResponseResult {
    /**
     * True when the server reports success; through isCode and setCode its JSON key is "code".
     */
    private boolean code;
    private String result;
    private String str;

    public ResponseResult() {
    }

    public ResponseResult(boolean code, String result, String str) {
        this.code = code;
        this.result = result;
        this.str = str;
    }

    public boolean isCode() {
        return code;
    }

    public void setCode(boolean code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    @Override
    public String toString() {
        // Used for logging; null fields print as "null".
        return "code:" + code + " result:" + result + " str:" + str;
    }
}
