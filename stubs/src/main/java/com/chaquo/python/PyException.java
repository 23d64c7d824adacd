// Replacement for Chaquopy's com.chaquo.python.PyException: an exception raised inside a module call.
package com.chaquo.python;

public class PyException extends RuntimeException {
    public PyException(String message, Throwable cause) { super(message, cause); }
}
