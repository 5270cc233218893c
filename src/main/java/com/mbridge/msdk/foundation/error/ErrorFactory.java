/*
 * Creates each LoadError from a code and a message, nothing more.
 */
package com.mbridge.msdk.foundation.error;

public final class ErrorFactory {

    private ErrorFactory() {
    }

    public static LoadError create(int code, String message) {
        return new LoadError(code, message);
    }
}
