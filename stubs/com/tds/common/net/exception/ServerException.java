// Stand-in for the TDS common library's com.tds.common.net.exception.ServerException: an HTTP answer with an error status.
package com.tds.common.net.exception;

public class ServerException extends RuntimeException {
    public final int statusCode;
    public final String message;
    public final String responseBody;

    public ServerException(int statusCode, String message, String responseBody) {
        super(message);
        this.statusCode = statusCode;
        this.message = message;
        this.responseBody = responseBody;
    }
}
