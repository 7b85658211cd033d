/*
 * Error value passed to callbacks, holding an optional message, or an error code with its context.
 * getMessage returns null unless the message constructor was used.
 */
package se.garvera.play.network.callback;

import android.content.Context;

public class NetworkError {
    private String message;

    private int reserved1, reserved2;

    private int errorCode;
    private Context context;

    public NetworkError(int errorCode, Context context) {
        this.errorCode = errorCode;
        this.context = context;
    }

    public String getMessage() {
        return message;
    }

    public NetworkError() {
    }

    public NetworkError(String message) {
        this.message = message;
    }
}
