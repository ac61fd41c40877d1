package com.almetix.exception;

/**
 * Stand-in for the maker's exception: an SM2 signature or its signer failed verification.
 */
public class KGErrorSm2VerifyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KGErrorSm2VerifyException(String message) {
        super(message);
    }
}
