/*
 * Carries one asynchronous result of type T to onSuccess, or an error text to onError.
 */
package io.github.renmezo.easynews.resolver;

public interface DatabaseCallback<T> {
    void onSuccess(T result);
    void onError(String error);
}
