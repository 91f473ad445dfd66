package com.github.melrevia.exception;

/**
 * Carries a checked exception out of code that may not throw it.
 */
public class UncheckedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedRuntimeException(Throwable cause) {
        super(cause);
    }
}
