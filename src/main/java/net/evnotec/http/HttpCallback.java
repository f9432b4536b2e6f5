/*
 * Receives the outcome of one EvnotecHttpClient request on the main thread; exactly one of the two
 * methods is called per request.
 */
package net.evnotec.http;

import net.evnotec.http.error.ErrorInfo;

/**
 * Result of an asynchronous request of {@link EvnotecHttpClient}, delivered on the main thread.
 */
public interface HttpCallback {
    void onSuccess(ResponseResult responseResult);

    void onError(ErrorInfo errorInfo);
}
