// Stand-in for Paper's ServerException (called members only).
package com.destroystokyo.paper.exception;

public class ServerException extends Exception {
    public ServerException(String message) { super(message); }
    public ServerException(String message, Throwable cause) { super(message, cause); }
    public ServerException(Throwable cause) { super(cause); }
}
