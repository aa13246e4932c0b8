/*
 * Checked exception that carries only a detail message, so callers must catch or declare it.
 */
package com.talnoto.laibao.exception;

public class SessionException extends Exception {
    public SessionException(String detailMessage) {
        super(detailMessage);
    }
}
