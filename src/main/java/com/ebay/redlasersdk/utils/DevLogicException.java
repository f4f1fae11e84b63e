/*
 * Unchecked exception that writes an error-level Android log entry at construction, using the
 * message itself or the wrapped cause's class and message.
 */
package com.ebay.redlasersdk.utils;

import android.util.Log;

public class DevLogicException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    public static final String TAG = "DevLogicException";

    public DevLogicException(String message) {
        super(message);
    	Log.e(TAG, "DevLogicException: " + message);

    }

    public DevLogicException(final Exception cause) {
        super(cause);
        Log.e(TAG, cause.getClass() + ": " + cause.getMessage());

    }
}
