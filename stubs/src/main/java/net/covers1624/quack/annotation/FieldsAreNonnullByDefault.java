/*
 * Stand-in for the Quack library's annotation of the same name, which is not fetched here.
 * Written from its uses in this project: on a package, it makes all fields non-null by default.
 */
package net.covers1624.quack.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import javax.annotation.Nonnull;
import javax.annotation.meta.TypeQualifierDefault;

@Documented
@Nonnull
@TypeQualifierDefault (ElementType.FIELD)
@Retention (RetentionPolicy.RUNTIME)
@Target ({ ElementType.PACKAGE, ElementType.TYPE })
public @interface FieldsAreNonnullByDefault {
}
