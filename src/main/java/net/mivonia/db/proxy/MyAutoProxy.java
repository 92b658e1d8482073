/*
 * Auto-proxy creator that wraps only beans whose class directly declares @MyDb. Each of those
 * beans gets, as its only advice, the one NamedMyInterceptor passed to the constructor. The
 * constructor rejects an interceptor whose own class does not carry @MyDBInterceptor.
 */
package net.mivonia.db.proxy;

import java.lang.annotation.Annotation;

import net.mivonia.db.annotation.MyDBInterceptor;
import net.mivonia.db.annotation.MyDb;
import net.mivonia.db.interceptlogic.NamedMyInterceptor;

import org.springframework.aop.TargetSource;
import org.springframework.aop.framework.autoproxy.AbstractAutoProxyCreator;
import org.springframework.beans.BeansException;

public class MyAutoProxy extends AbstractAutoProxyCreator {
    // 具体的处理切面
    NamedMyInterceptor namedMyInterceptor;
    public MyAutoProxy(NamedMyInterceptor namedMyInterceptor) {
        // 带有注解才处理，比较关键
        Annotation annotation = namedMyInterceptor.getClass().getDeclaredAnnotation(MyDBInterceptor.class);
        if (annotation == null) {
            throw new RuntimeException("未找到 @MyDBInterceptor注解的实例");
        }
        this.namedMyInterceptor = namedMyInterceptor;
    }

    @Override
    protected boolean shouldSkip(Class<?> beanClass, String beanName) {
        if (super.shouldSkip(beanClass, beanName)){
            return true;
        }
        // getDeclaredAnnotation ignores annotations inherited from a superclass, so a subclass of
        // a @MyDb class is skipped unless it repeats the annotation.
        Annotation mydb = beanClass.getDeclaredAnnotation(MyDb.class);
        if(mydb == null){
            return true;
        }
        return false;
    }

    @Override
    protected Object[] getAdvicesAndAdvisorsForBean(Class<?> beanClass, String beanName, TargetSource customTargetSource)
            throws BeansException {
        return new Object[] {namedMyInterceptor};
    }


}
