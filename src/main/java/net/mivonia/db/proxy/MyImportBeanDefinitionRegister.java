/*
 * Registers one Spring bean for each interface marked @MyDb. It looks under the basePackages of
 * @EnableMyDb on the importing class, or under that class's own package when the list is empty.
 * Each definition gets an instance supplier instead of a class to construct, so the cglib proxy is
 * built only when the container first creates the bean. The BeanFactory kept by setBeanFactory is
 * read only inside createProxy, so it must be set before any such bean is created.
 */
package net.mivonia.db.proxy;

import java.util.Map;

import net.mivonia.db.annotation.EnableMyDb;
import net.mivonia.db.annotation.MyDb;
import net.mivonia.db.interceptlogic.MyCallback;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * 扫描 @MyDb 注解的dao接口，为每个接口注册一个cglib代理的bean，方法调用交给 MyCallback 执行
 */
public class MyImportBeanDefinitionRegister implements ImportBeanDefinitionRegistrar, BeanFactoryAware {
    private BeanFactory beanFactory;

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        Map<String, Object> attrs = importingClassMetadata.getAnnotationAttributes(EnableMyDb.class.getName());
        String[] basePackages = (String[]) attrs.get("basePackages");
        if (basePackages.length == 0) {
            // 未指定包时扫描 @EnableMyDb 所在类的包
            basePackages = new String[]{ClassUtils.getPackageName(importingClassMetadata.getClassName())};
        }
        // 只要接口
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                // The default check turns interfaces away, so this override is needed for any DAO
                // to be found; it also rejects every class, even one marked @MyDb.
                return beanDefinition.getMetadata().isInterface();
            }
        };
        // The scanner was built with default filters off, so this is its only include filter.
        scanner.addIncludeFilter(new AnnotationTypeFilter(MyDb.class));
        for (String basePackage : basePackages) {
            for (BeanDefinition candidate : scanner.findCandidateComponents(basePackage)) {
                Class<?> daoClass = ClassUtils.resolveClassName(candidate.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                // For example, net.mivonia.db.dao.UserDao is registered as userDao, and the lambda
                // defers createProxy until the bean is created.
                registry.registerBeanDefinition(StringUtils.uncapitalize(daoClass.getSimpleName()),
                        BeanDefinitionBuilder.genericBeanDefinition((Class<Object>) daoClass, () -> createProxy(daoClass)).getBeanDefinition());
            }
        }
    }

    // NamedParameterJdbcTemplate 在注册时还不存在，创建代理时再取
    private Object createProxy(Class<?> daoClass) {
        Enhancer enhancer = new Enhancer();
        // Enhancer treats an interface given here as one to implement, so the proxy is a new class
        // implementing the DAO, with its calls sent to the single callback.
        enhancer.setSuperclass(daoClass);
        enhancer.setCallback(new MyCallback(beanFactory.getBean(NamedParameterJdbcTemplate.class)));
        return enhancer.create();
    }
}
