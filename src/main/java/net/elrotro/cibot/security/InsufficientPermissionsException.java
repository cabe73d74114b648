/*
 * Unchecked exception carrying the Permission that a caller lacked.
 */
package net.elrotro.cibot.security;

import net.elrotro.cibot.util.Permission;

public final class InsufficientPermissionsException extends RuntimeException {

    /**
     * The needed permission; no message text is set, so handlers read this field.
     */
    public final Permission required;

    public InsufficientPermissionsException(Permission required) {
        this.required = required;
    }
}
