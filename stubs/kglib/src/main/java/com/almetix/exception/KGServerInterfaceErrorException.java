package com.almetix.exception;

/**
 * Stand-in for the maker's exception: a server interface answered with an error.
 */
public class KGServerInterfaceErrorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KGServerInterfaceErrorException(String message) {
        super(message);
    }
}
