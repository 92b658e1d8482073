/*
 * Deprecated marker for types, kept at runtime, with no attributes, so it has no value() or type()
 * to call.
 */
package net.mivonia.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value= ElementType.TYPE)
@Retention(value= RetentionPolicy.RUNTIME)
@Documented
@Deprecated
public @interface MyDBInterceptor {
}
