/*
 * Callback contract for reporting a failed network operation.
 */
package se.garvera.play.network.callback;

public interface ErrorCallback {
    void onError(NetworkError networkError);
}
