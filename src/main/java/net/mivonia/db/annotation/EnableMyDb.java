/*
 * Turns on DAO proxying: putting it on a Spring configuration type makes Spring import
 * MyImportBeanDefinitionRegister into the context.
 */
package net.mivonia.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.mivonia.db.proxy.MyImportBeanDefinitionRegister;

import org.springframework.context.annotation.Import;

@Target(value = ElementType.TYPE)//可以放在什么地方
@Retention(value = RetentionPolicy.RUNTIME) //运行时可得，反射得到
@Documented //javadoc生成文档
@Inherited //继承
@Import(MyImportBeanDefinitionRegister.class)//扫描并通过cglib代理dao接口
public @interface EnableMyDb {
	/**
	 * Package names, an empty array by default, readable at runtime because of the RUNTIME
	 * retention.
	 */
	String[] basePackages() default {};
}
