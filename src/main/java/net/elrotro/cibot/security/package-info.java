/**
 * Marks fields, parameters and method return values in this package as non-null by default.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.elrotro.cibot.security;

import javax.annotation.ParametersAreNonnullByDefault;

import net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
