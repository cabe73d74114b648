/**
 * Treats fields, parameters and method return values in the root package as non-null unless marked
 * otherwise.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.elrotro.cibot;

import javax.annotation.ParametersAreNonnullByDefault;

import net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
