/*
 * Copies the fields declared directly on an object's class, static ones included, into a map from
 * field name to value by reflection; inherited fields are not read, and a field whose read throws
 * IllegalAccessException is printed and left out.
 */
package net.mivonia.db;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Test {

    public static Map<String, Object> object2Map(Object o) {
        Map<String,Object> map = new HashMap<>();
        Field[] fileds = o.getClass().getDeclaredFields();
        for (Field field : fileds) {
            // 权限设置为可以反射
            field.setAccessible(true);

            String name = field.getName();
            try {
                Object v = field.get(o);
                map.put(name, v);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

}
