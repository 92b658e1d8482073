/*
 * Runs annotated DAO methods as SQL through Spring's NamedParameterJdbcTemplate whenever cglib
 * routes a proxied call into intercept. intercept collects the annotation's SQL template and type
 * string, plus any MyTable setting. It hands these with the call arguments to NamedSqlUtils, then
 * dispatches by type to one of the JDBC helpers. Query rows come back as maps and, when the method
 * declares a bean return or element type, Map2Object copies them into new beans. Batch arguments
 * go the other way: object2Map turns beans into maps.
 */
package net.mivonia.db.interceptlogic;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.mivonia.db.NamedSqlUtils;
import net.mivonia.db.annotation.MyTable;

import org.springframework.beans.BeanUtils;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;

public class MyCallback implements MethodInterceptor {
    /**
     * Shared by every intercepted call; each helper below delegates to it.
     */
    private NamedParameterJdbcTemplate jdbcTemplate;


    public MyCallback(NamedParameterJdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }



    /**
     * Example: query(tn, ids, ps, pn) carries MyTable(1) and MyQueryForList, so isDTN becomes
     * true, tableAmount 1, annoType "MyQueryForList" and aValue its template, in whichever order
     * the two annotations appear.
     */
    public Object intercept(Object o, Method method, Object[] parameters, MethodProxy methodProxy) throws Throwable {
        Annotation[] as = method.getDeclaredAnnotations();
        boolean isDTN = false;
        int tableAmount = 0;


        String annoType = null;
        String aValue = null;

        for (Annotation annotation : as) {
            // 跳过其他包的注解，如 @Deprecated
            if (!MyTable.class.getPackageName().equals(annotation.annotationType().getPackageName())) {
                continue;
            }
            // annotation.getClass() is the runtime proxy class, which declares the annotation's
            // methods; every annotation reaching here needs value() and type(), and MyTable's int
            // value comes back boxed as Integer.
            Class clazz = annotation.getClass();
            Method valueMethod = clazz.getDeclaredMethod("value");
            Method typeMethod = clazz.getDeclaredMethod("type");
            String type = (String) typeMethod.invoke(annotation);
            Object valueObj = valueMethod.invoke(annotation);
            if ("MyTable".equals(type)) {
                isDTN = true;
                tableAmount = (Integer) valueObj;
            } else {
                // If several non-MyTable annotations are present, the last one iterated sets
                // annoType and aValue.
                annoType = type;
                aValue = (String) valueObj;
            }
        }
        NamedSqlUtils sqlUtils = new NamedSqlUtils(aValue, parameters, isDTN, tableAmount);
        // get调用前的sql
        String sql = sqlUtils.getSql();
        // get调用前的所有参数
        HashMap<String, Object> objectHashMap = sqlUtils.getArgs();
        // Dispatch uses the annotation's type string, not its Java class, so these labels must
        // equal the type defaults.
        switch (annoType) {
            case "MyCount":
                return count(sql, objectHashMap);
            case "MyUpdate":
                return update(sql, objectHashMap);
            case "MyInsertWithKey":
                return updateWithKey(sql, objectHashMap);
            case "MyBatchUpdate":
                // Rows come from the last argument converted to maps, not from getArgs; with no
                // arguments a null array is passed on.
                Map<String, ?>[] ms = null;
                if (parameters.length != 0) {
                    ms = convert2MapArray(parameters[parameters.length - 1]);
                }
                return batchUpdate(sql, ms);
            case "MyQueryForList":
                List<Map<String, Object>> maps = (List<Map<String, Object>>) queryForList(sql, objectHashMap);
                // The generic return type decides conversion: List<User> yields Users, while a raw
                // List, List<Map<...>> or a java.util element type yields the maps as they are.
                Type type = method.getGenericReturnType();

                //非参数化返回值直接返回 eg:List
                if (!(type instanceof ParameterizedType)) {
                    return maps;
                } else {
                    ParameterizedType parameterizedType = (ParameterizedType) type;
                    Type[] realTypes = parameterizedType.getActualTypeArguments();
                    // 返回的参数有且仅有一个
                    if (realTypes.length != 1) {
                        return maps;
                    }
                    Type realType = realTypes[0];
                    // 元素类型为Class
                    if (realType instanceof Class) {
                        Class<?> realClass = (Class<?>) realType;
                        // 返回值为自定义类
                        if (!realClass.getTypeName().startsWith("java.util")) {
                            List<Object> res = new ArrayList<>(maps.size());

                            for (Map<String, Object> map : maps) {
                                // The element class needs an accessible no-argument constructor
                                // for newInstance.
                                Object target = realClass.newInstance();
                                Map2Object(target, map);
                                res.add(target);
                            }
                            return res;
                        }
                        // 返回值为map
                        else {
                            return maps;
                        }
                        // 元素类型为参数化类型，如Map<String, Object>
                    } else {
                        return maps;
                    }
                }
            case "MyQueryForMap":
                Map<String, Object> map = (Map<String, Object>) queryForMap(sql, objectHashMap);
                // getReturnType gives the erased class, e.g. User for queryForMap1(User), or Map
                // for the map variants.
                type = method.getReturnType();
                //返回值为class
                if(!(type instanceof Class)) {
                    return map;
                }else {
                    Class<?> typeClass = (Class<?>)type;
                    if(typeClass.getTypeName().startsWith("java.util")){
                        return map;
                    }
                    // 返回值不属于java.util包
                    else {
                        //把map转变成返回值类型的对象
                        Object targetObj = typeClass.newInstance();
                        // Columns without a matching setter, and null values, leave the bean's
                        // fields at their defaults.
                        Map2Object(targetObj,map);
                        return targetObj;
                    }
                }
            default:
                throw new RuntimeException("不支持的注解");
        }
    }


    public Object queryForList(String sql, Map<String, Object> args) {
        return jdbcTemplate.queryForList(sql, args);
    }

    /**
     * Spring's queryForMap expects exactly one row and throws
     * IncorrectResultSizeDataAccessException otherwise.
     */
    public Object queryForMap(String sql, Map<String, Object> args) {
        return jdbcTemplate.queryForMap(sql, args);
    }

    public Object count(String sql, Map<String, Object> args) {
        // The visitor keeps the last entry's value; for a one-column query such as select count(1)
        // that is the count, in whatever Number type the driver returns.
        Map resmap = (Map) queryForMap(sql, args);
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

    public int update(String sql, Map<String, Object> args) {
        return jdbcTemplate.update(sql, args);
    }

    /**
     * Each map is one batch entry whose keys fill the :name placeholders; the result holds one
     * update count per entry.
     */
    public int[] batchUpdate(String sql, Map<String, ?>[] args) {
        return jdbcTemplate.batchUpdate(sql, args);
    }

    public Object updateWithKey(String sql, Map<String, ?> paramMap) {
        SqlParameterSource sqlParameterSource = new MapSqlParameterSource(paramMap);
        KeyHolder generatedKeyHolde = new GeneratedKeyHolder();
        jdbcTemplate.update(sql, sqlParameterSource, generatedKeyHolde);
        // getKey expects a single key; when the statement yields none, number is null and
        // longValue throws NullPointerException.
        Number number = generatedKeyHolde.getKey();
        return number.longValue();
    }

    // 将对象中的get.. 方法名，和值存入map中
    private static Map<String, Object> object2Map(Object o) {
        // Keys are property names: getName gives "name", getURL gives "uRL", and the inherited
        // getClass adds a "class" entry, since getMethods includes inherited public methods.
        Map<String, Object> map = new HashMap<>();
        Class<?> clazz = o.getClass();
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            //参数数量不为0或不是get方法，skip
            int paramCount = m.getParameterCount();
            String methodName = m.getName();
            // Excluding the bare name get guarantees substring(3) below is never empty.
            if (paramCount != 0 || methodName.length() <= 3 || !methodName.startsWith("get")) {
                continue;
            }
            try {
                char[] keys = methodName.substring(3).toCharArray();
                char c0 = keys[0];
                if (c0 >= 'A' && c0 <= 'Z') {
                    c0 += 32;
                    keys[0] = c0;
                }
                // A getter that fails or is inaccessible is printed and left out of the map.
                Object value = m.invoke(o);
                map.put(new String(keys), value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Only the batch path calls this. The first element alone decides the branch: if it is a Map
     * the input is reused as maps, otherwise each element goes through object2Map.
     */
    public Map<String, ?>[] convert2MapArray(Object parameter) {
        Map<String, ?>[] res = null;
        Class<?> clzz = parameter.getClass();
        // array
        if (clzz.isArray()) {
            Object[] objs = (Object[]) parameter;
            // An empty array has no first element, so it takes the bean branch and yields an empty
            // Map array.
            Object obj0 = objs.length > 0 ? objs[0] : null;
            if (obj0 instanceof Map) {
                res = (Map<String, ?>[]) parameter;
            } else {
                Map[] mapsTarget = new Map[objs.length];
                for (int i = 0; i < objs.length; i++) {
                    // 将元素（对象）转成map集合
                    mapsTarget[i] = object2Map(objs[i]);
                }
                res = mapsTarget;
            }
            // List
        } else if (parameter instanceof List) {
            List<Object> objs = (List<Object>) parameter;
            // 集合中元素
            Object o0 = objs.isEmpty() ? null : objs.get(0);
            if (o0 instanceof Map) {
                res = objs.toArray(new Map[objs.size()]);
            } else {
                Map<String, Object>[] arr = new Map[objs.size()];
                for (int i = 0; i < objs.size(); i++) {
                    arr[i] = object2Map(objs.get(i));
                }
                res = arr;
            }
        } else {
            // Anything other than an array or a List is rejected here.
            throw new RuntimeException("参数不支持");
        }
        return res;
    }


    /**
     * Column "name" becomes setName and column "user_id" becomes setUser_id, so column labels must
     * match setter names with only the first letter capitalised.
     */
    private <T> T Map2Object(T target, Map<String, Object> map) {
        Class<?> clazz = target.getClass();
        Set<String> keys = map.keySet();
        for (String key : keys) {
            Object value = map.get(key);
            char[] c = key.toCharArray();
            if (c.length == 0) {
                continue;
            }
            // 空值无法确定set方法的参数类型，跳过
            if (value == null) {
                continue;
            }
            char char0 = c[0];
            if (char0 >= 'a' && char0 <= 'z') {
                char0 -= 32;
                c[0] = char0;
            }
            String setMethodName = "set" + new String(c);
            // 按名称查找set方法，值转换成其参数类型，如 Integer 转 long
            try {
                // Among methods with this name, the one taking the fewest parameters is picked, so
                // overloads resolve to a single setter.
                Method method = BeanUtils.findMethodWithMinimalParameters(clazz, setMethodName);
                if (method == null) {
                    throw new NoSuchMethodException(clazz.getName() + "." + setMethodName);
                }
                // A failed conversion raises a runtime exception from the conversion service,
                // which these catches do not handle.
                method.invoke(target, DefaultConversionService.getSharedInstance().convert(value, method.getParameterTypes()[0]));
            } catch (NoSuchMethodException e) {
                // A missing setter is printed and the column skipped, and the rest of the row is
                // still copied.
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        return target;
    }
}
