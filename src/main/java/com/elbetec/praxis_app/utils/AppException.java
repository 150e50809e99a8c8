/*
 * Unchecked exception carrying a numeric code, which stays 0 when the message-only constructor is
 * used.
 */
package com.elbetec.praxis_app.utils;

public class AppException extends RuntimeException {
    public int code = 0;

    public AppException(String message, int code) {
        super(message);
        this.code = code;
    }

    public AppException(String message) {
        super(message);
    }
}
