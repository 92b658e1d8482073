/*
 * Marks a single-row query; MyCallback returns the row as a map, or copies it into the declared
 * return bean through setters.
 */
package net.mivonia.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value= ElementType.METHOD)
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface MyQueryForMap {
	String value();
	String type() default "MyQueryForMap";
}
