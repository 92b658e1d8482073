/*
 * Not a statement kind: MyCallback reads value as tableAmount and turns on dynamic table naming
 * for NamedSqlUtils.
 */
package net.mivonia.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 表名动态拼接
 */
@Target(value= ElementType.METHOD)
@Retention(value= RetentionPolicy.RUNTIME)
public @interface MyTable {
	int value() default 0;
	String type() default "MyTable";
}
