/**
 * Everything here is non-null unless it is marked Nullable.
 */
@FieldsAreNonnullByDefault
@ParametersAreNonnullByDefault
@MethodsReturnNonnullByDefault
package net.elrotro.cibot.entity;

import javax.annotation.ParametersAreNonnullByDefault;

import net.covers1624.quack.annotation.FieldsAreNonnullByDefault;
import net.covers1624.quack.annotation.MethodsReturnNonnullByDefault;
