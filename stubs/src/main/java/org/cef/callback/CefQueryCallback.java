package org.cef.callback;

/** Stand-in for JCEF's query callback: the answer to a page's query. */
public interface CefQueryCallback {
    void success(String response);

    void failure(int errorCode, String errorMessage);
}
