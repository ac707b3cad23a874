/*
 * App-facing listener for one print job. Pause, resume and cancel each report a success flag, and
 * the two onError overloads differ only in whether a page index comes with the code.
 */
package com.melbebex.www.jcprintersdk.callback;

import java.util.HashMap;

/** Events of one print job. */
public interface PrintCallback {
    /** pageIndex is 1-based; quantityIndex counts the copies of that page done so far. */
    void onProgress(int pageIndex, int quantityIndex, HashMap<String, Object> map);

    void onError(int errorCode);

    void onError(int errorCode, int pageIndex);

    void onCancelJob(boolean success);

    /** The SDK can take the next page: the app answers with commitImageData. */
    void onBufferFree(int pageIndex, int total);

    void onPause(boolean success);

    void onResume(boolean success);

    void onPausing();
}
