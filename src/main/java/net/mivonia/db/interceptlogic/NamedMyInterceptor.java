/*
 * Runs SQL declared in annotations on the intercepted methods. invoke reads the method's
 * annotations from the MyTable annotation package, taking an operation type and raw SQL from them,
 * or a table count for MyTable. It passes these and the call's arguments to NamedSqlUtils, then
 * dispatches on the operation type to a helper that makes one call on the injected
 * NamedParameterJdbcTemplate. The intercepted method's own body never runs, because
 * invocation.proceed() is not called; the helper's result is returned in its place.
 */
package net.mivonia.db.interceptlogic;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mivonia.db.NamedSqlUtils;
import net.mivonia.db.annotation.MyDBInterceptor;
import net.mivonia.db.annotation.MyTable;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.AfterAdvice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

@MyDBInterceptor
public class NamedMyInterceptor implements MethodInterceptor, AfterAdvice, Serializable {
    /**
     * This is the only state the interceptor holds, and it is shared by every invocation.
     */
    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {

        Object[] parameters = invocation.getArguments();
        Method method = invocation.getMethod();

        // 判断方式上的注解
        Annotation[] annotations = method.getDeclaredAnnotations();
        boolean dynamicTable = false;
        int tableAmount = 0;
        String opeType = null;
        String rawSql = null;
        // Annotations from other packages, such as @Deprecated, are skipped. If several
        // non-MyTable annotations are present, the last one read wins.
        for (Annotation annotation : annotations) {
            if (!MyTable.class.getPackageName().equals(annotation.annotationType().getPackageName())) {
                continue;
            }
            // Every annotation in that package must declare both value() and type(), or
            // getDeclaredMethod throws NoSuchMethodException. The methods are looked up and
            // invoked reflectively because the annotation types differ.
            Class annoClaz = annotation.getClass();
            Method valueM = annoClaz.getDeclaredMethod("value");
            Method typeM = annoClaz.getDeclaredMethod("type");
            String annType = (String) typeM.invoke(annotation);
            Object annV = valueM.invoke(annotation);
            if ("MyTable".equals(annType)) {
                // @MyTable动态数据表注解，前置处理
                dynamicTable = true;
                // For MyTable, value() is an int count of tables rather than SQL, and it is only
                // passed on to NamedSqlUtils.
                tableAmount = (int) annV;
            } else {
                opeType = annType;
                rawSql = (String) annV;
            }
        }

        // 对sql做预处理
        NamedSqlUtils namedSqlUtils = new NamedSqlUtils(rawSql, parameters, dynamicTable, tableAmount);
        String handledSql = namedSqlUtils.getSql();
        HashMap<String, Object> args = namedSqlUtils.getArgs();

        switch (opeType) {
            case "MyUpdate":
                return update(handledSql, args);
            case "MyCount":
                return count(handledSql, args);
            case "MyQueryForList":
                return queryForList(handledSql, args);
            case "MyQueryForMap":
                return queryForMap(handledSql, args);
            case "MyInsertWithKey":
                return updateWithKey(handledSql, args);
            case "MyBatchUpdate":
                // Batch values come straight from the last method argument, which must be a Map
                // array; with no arguments, null is passed to batchUpdate.
                Map<String, ?>[] batchValues = null;
                if (parameters.length != 0) {
                    batchValues = (Map<String, ?>[]) parameters[parameters.length - 1];
                }
                return batchUpdate(handledSql, batchValues);
            default:
                throw new RuntimeException("不支持的注解");
        }

    }

    public Object queryForList(String sql, Map<String, Object> map) {
        return jdbcTemplate.queryForList(sql, map);
    }

    public Object queryForMap(String sql, Map<String, Object> map) {
        return jdbcTemplate.queryForMap(sql, map);
    }

    /**
     * The query runs through queryForMap, so it must return exactly one row. The method returns
     * the value of the last column visited, so for SELECT COUNT(*) the result is the single
     * column's value.
     */
    public Object count(String sql, Map<String, Object> map) {
        Map resmap = (Map) queryForMap(sql, map);

        final Object[] objects = new Object[1];
        resmap.forEach(new BiConsumer(){
            @Override
            public void accept(Object o, Object o2) {
                objects[0] = o2;
            }
        });
        return objects[0];
    }

    public int update(String sql, Map<String, Object> map) {
        return jdbcTemplate.update(sql, map);
    }

    public int[] batchUpdate(String sql, Map<String, ?>[] batchValues) {
        return jdbcTemplate.batchUpdate(sql, batchValues);
    }

    /**
     * Runs an insert with a GeneratedKeyHolder and returns the single generated key as a long.
     */
    public Object updateWithKey(String sql, Map<String, ?> paramMap) {
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource(paramMap);
        KeyHolder generatedKeyHolde = new GeneratedKeyHolder();
        jdbcTemplate.update(sql, sqlParameterSource, generatedKeyHolde);
        Number number = generatedKeyHolde.getKey();
        return number.longValue();
    }
}
