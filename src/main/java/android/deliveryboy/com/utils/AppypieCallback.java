/*
 * Exactly one of these methods runs for each request sent through OkHttpRequestClient.enqueue.
 */
package android.deliveryboy.com.utils;

/**
 * Answer to a server request, delivered on the main thread: the body text on success, the error
 * text on failure.
 */
public interface AppypieCallback<T> {

    void success(T response);

    void failure(String error);
}
