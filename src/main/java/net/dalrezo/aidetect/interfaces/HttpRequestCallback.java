/*
 * Outcome of an asynchronous request: onFailure carries the exception and onResponse the typed
 * response.
 */
package net.dalrezo.aidetect.interfaces;

public interface HttpRequestCallback<T> {
    void onFailure(Exception exception);
    void  onResponse(T responseObject);
}
