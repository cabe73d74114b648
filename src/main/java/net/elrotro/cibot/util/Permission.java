/*
 * The two grants a user can hold, parsed by constant name.
 */
package net.elrotro.cibot.util;

public enum Permission {

    UPLOAD,
    ADMIN
    ;
}
