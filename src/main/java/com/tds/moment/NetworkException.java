/*
 * An exception for request failures that may carry a numeric code; the constructors without one
 * leave code at 0, which looks the same as an explicit 0.
 */
package com.tds.moment;

public class NetworkException extends Exception {
    public int code;
    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public NetworkException(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
