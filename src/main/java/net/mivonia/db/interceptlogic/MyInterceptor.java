/*
 * Runs annotated methods as SQL through a JdbcTemplate with positional arguments, acting as an AOP
 * Alliance interceptor. invoke finds the first declared annotation that is one of six statement
 * kinds. It has SqlUtils turn the template and arguments into SQL and an argument array, then
 * calls the matching helper. Batch statements skip SqlUtils and take rows straight from the first
 * argument. Results are returned as Spring gives them, with no bean conversion.
 */
package net.mivonia.db.interceptlogic;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.mivonia.db.SqlUtils;
import net.mivonia.db.annotation.MyBatchUpdate;
import net.mivonia.db.annotation.MyCount;
import net.mivonia.db.annotation.MyInsertWithKey;
import net.mivonia.db.annotation.MyQueryForList;
import net.mivonia.db.annotation.MyQueryForMap;
import net.mivonia.db.annotation.MyUpdate;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.AfterAdvice;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class MyInterceptor implements MethodInterceptor, AfterAdvice, Serializable {
    /**
     * Set only through field injection; the class has no constructor or setter for it.
     */
    @Autowired
    private JdbcTemplate jdbcTemplate;

    public Object invoke(MethodInvocation invocation) throws Throwable {
        Object[] parameters = invocation.getArguments();
        Method m = invocation.getMethod();
        Annotation[] as = m.getDeclaredAnnotations();
        // The first annotation matching a statement kind decides and returns at once; later
        // annotations are never examined.
        for (Annotation a : as) {
            if (a instanceof MyCount) {
                MyCount countV = (MyCount) a;
                String value = countV.value();
                // The Object[] from getArgs is passed as the varargs array itself, so its elements
                // become the positional parameters.
                SqlUtils sqlUtils = new SqlUtils(value, parameters);
                String sql = sqlUtils.getSql();
                Object[] args = sqlUtils.getArgs();
                return count(sql, args);
            }
            if (a instanceof MyBatchUpdate) {
                MyBatchUpdate batchUpdateV = (MyBatchUpdate) a;
                String value = batchUpdateV.value();
                List<Object[]> objects = null;
                // The template is used verbatim; the first argument must be a List of Object[]
                // rows, one row of positional values per batch entry, and with no arguments null
                // is passed.
                if (parameters.length != 0) {
                    objects = (List<Object[]>) parameters[0];
                }
                return batchUpdate(value, objects);
            }
            if (a instanceof MyInsertWithKey) {
                MyInsertWithKey aWithKey = (MyInsertWithKey) a;
                String value = aWithKey.value();
                SqlUtils sqlUtils = new SqlUtils(value, parameters);
                String sql = sqlUtils.getSql();
                Object[] args = sqlUtils.getArgs();
                return updateWithKey(sql, args);
            }
            if (a instanceof MyUpdate) {
                MyUpdate aUpdate = (MyUpdate) a;
                String value = aUpdate.value();
                SqlUtils sqlUtils = new SqlUtils(value, parameters);
                String sql = sqlUtils.getSql();
                Object[] args = sqlUtils.getArgs();
                return update(sql, args);
            }
            if (a instanceof MyQueryForList) {
                MyQueryForList qList = (MyQueryForList) a;
                String value = qList.value();
                SqlUtils sqlUtils = new SqlUtils(value, parameters);
                String sql = sqlUtils.getSql();
                Object[] args = sqlUtils.getArgs();
                return queryForList(sql, args);
            }
            if (a instanceof MyQueryForMap) {
                MyQueryForMap qm = (MyQueryForMap) a;
                String value = qm.value();
                SqlUtils sqlUtils = new SqlUtils(value, parameters);
                String sql = sqlUtils.getSql();
                Object[] args = sqlUtils.getArgs();
                return queryForMap(sql, args);
            }
        }
        // Reached only when no annotation is a statement kind; any annotation then present, such
        // as MyTable or Deprecated, causes the exception, and a method with no annotations returns
        // the string "wp".
        if (as.length > 0) {
            throw new RuntimeException("不支持的注解");
        }
        // 无注解
        return "wp";
    }

    public Object queryForList(String sql, Object... parameters) {
        // A null or empty array selects the overloads without parameters.
        if (isArrayNullOrEmpty(parameters)) {
            return jdbcTemplate.queryForList(sql);
        } else {
            // Prints the arguments to standard output before each parameterised list query.
            System.out.println(Arrays.asList(parameters));
            return jdbcTemplate.queryForList(sql, parameters);
        }
    }

    /**
     * Spring's queryForMap needs exactly one row.
     */
    public Object queryForMap(String sql, Object... parameters) {
        if (isArrayNullOrEmpty(parameters)) {
            return jdbcTemplate.queryForMap(sql);
        } else {
            return jdbcTemplate.queryForMap(sql, parameters);
        }
    }

    public Object count(String sql, Object... parameters) {
        // Keeps the last column's value; with a one-column count query that is the count.
        Map resmap = (Map) queryForMap(sql, parameters);
        final Object[] objects = new Object[1];
        resmap.forEach(new BiConsumer() {
                           // 取结果列的值
                           public void accept(Object o, Object o2) {
                               objects[0] = o2;
                           }
                       }
        );
        return objects[0];
    }

    public int update(String sql, Object... parameters) {
        if (isArrayNullOrEmpty(parameters)) {
            return jdbcTemplate.update(sql);
        } else {
            return jdbcTemplate.update(sql, parameters);
        }
    }

    /**
     * Each Object[] is one batch entry; the result holds one update count per entry.
     */
    public int[] batchUpdate(String sql, List<Object[]> parameters) {
        return jdbcTemplate.batchUpdate(sql, parameters);
    }

    public Object updateWithKey(String sql, Object... parameters) {
        PreparedStatementCreator psc = new PreparedStatementCreator() {
            public PreparedStatement createPreparedStatement(Connection con) throws SQLException {
                // RETURN_GENERATED_KEYS makes the driver report keys for the KeyHolder; values
                // bind from index 1 in array order, so parameters[0] fills the first placeholder.
                PreparedStatement pst = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
                for (int i = 0; i < parameters.length; i++) {
                    pst.setObject(i + 1, parameters[i]);
                }
                return pst;
            }
        };
        KeyHolder generatedKeyHolde = new GeneratedKeyHolder();
        jdbcTemplate.update(psc, generatedKeyHolde);
        // A statement that returns no key leaves number null, and longValue then throws
        // NullPointerException.
        Number number = generatedKeyHolde.getKey();
        return number.longValue();
    }


    private boolean isArrayNullOrEmpty(Object[] objs) {
        if (objs == null || objs.length == 0) {
            return true;
        } else {
            return false;
        }
    }

    public static void main(String[] args) {
        // Builds SqlUtils for a sample template with a null first argument and 2 as the second.
        SqlUtils sqlUtils = new SqlUtils("select * from users where ( id in ((?1) )?1 and ) ?1  (name = ?2)?2", new Object[]{null, 2});
    }

}
