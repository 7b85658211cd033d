package se.garvera.play.network.callback;

/**
 * Notifies the caller of an API call with its result on success,
 * or with a {@link NetworkError} on failure.
 */
public abstract class ResultCallback<T> implements ErrorCallback {
    /**
     * The fetch methods call either this or onError, never both.
     */
    public abstract void onSuccess(T result);
    @Override
    public abstract void onError(NetworkError networkError);
}
