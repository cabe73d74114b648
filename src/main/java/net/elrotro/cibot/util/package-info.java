/**
 * Marks fields, parameters and method return values across this package as non-null unless
 * annotated otherwise.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.elrotro.cibot.util;

import javax.annotation.ParametersAreNonnullByDefault;

import net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
