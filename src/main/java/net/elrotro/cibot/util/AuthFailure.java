package net.elrotro.cibot.util;

/**
 * Thrown when a caller's credentials do not pass a check; the message says which.
 */
public class AuthFailure extends RuntimeException {

    /**
     * Unchecked, so it passes through methods with no throws clause.
     */
    public AuthFailure(String message) {
        super(message);
    }
}
