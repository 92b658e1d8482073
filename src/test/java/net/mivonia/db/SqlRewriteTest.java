/*
 * Tests, run with no database or Spring context, for how NamedSqlUtils and SqlUtils rewrite ?n and
 * ?name placeholders, drop optional bracketed groups and refuse bad input. They also cover the
 * object-to-map conversions in MyCallback and Test. NamedSqlUtils yields :name SQL with a
 * name-to-value map, while SqlUtils yields ? SQL with its values in placeholder order.
 */
package net.mivonia.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.mivonia.db.entities.User;
import net.mivonia.db.interceptlogic.MyCallback;

import org.junit.jupiter.api.Test;

/**
 * The rules the DAO jobs rest on, without a database.
 */
class SqlRewriteTest {

    private static void assertFails(String message, Runnable r) {
        // Checks both that a RuntimeException is thrown and that it carries exactly this message.
        assertEquals(message, assertThrows(RuntimeException.class, r::run).getMessage());
    }

    @Test
    void namedSqlUtilsRewrites() {
        NamedSqlUtils.User2 user2 = new NamedSqlUtils.User2();
        user2.put("_name", "张三");
        // With true and 2, ?1 and ?2 are spliced into the text as table names. ?_name is read from
        // the map in the third argument, so its group is kept and only the brackets go.
        NamedSqlUtils example = new NamedSqlUtils("select a.id, b.name from ?1 as a join ?2 as b (where a.id=?_name)?_name",
                new Object[]{"users", "fee", user2}, true, 2);
        assertEquals("select a.id, b.name from users as a join fee as b where a.id=:_name", example.getSql());
        assertEquals(Map.of("_name", "张三"), example.getArgs());

        // A null first argument drops the whole group together with its trailing ?1, leaving the
        // space before it.
        assertEquals("select * from users ", new NamedSqlUtils("select * from users (where name=?1)?1",
                new Object[]{null}, false, 0).getSql());

        NamedSqlUtils fromMap = new NamedSqlUtils("a=?x and b=?y", new Object[]{Map.of("x", 1, "y", 2)}, false, 0);
        assertEquals("a=:x and b=:y", fromMap.getSql());
        assertEquals(Map.of("x", 1, "y", 2), fromMap.getArgs());

        NamedSqlUtils fromBean = new NamedSqlUtils("select * from users (where name=?name)?name",
                new Object[]{new User(1, "x")}, false, 0);
        assertEquals("select * from users where name=:name", fromBean.getSql());
        // Only the bean properties that the SQL names enter the map: name, not id.
        assertEquals(Map.of("name", "x"), fromBean.getArgs());

        // Boxed and primitive arrays both become a List for the in-list.
        assertEquals(Map.of("1", List.of(1, 2)), new NamedSqlUtils("id in(?1)", new Object[]{new Integer[]{1, 2}}, false, 0).getArgs());
        assertEquals(Map.of("1", List.of(1, 2)), new NamedSqlUtils("id in(?1)", new Object[]{new int[]{1, 2}}, false, 0).getArgs());

        // Brackets that are not followed by ?n are plain text, so the outer pair stays; only the
        // group for the null ?1 goes.
        assertEquals("where (1=1  and name=:2)", new NamedSqlUtils("where (1=1 (and id=?1)?1 (and name=?2)?2)",
                new Object[]{null, "b"}, false, 0).getSql());
        // ?10 is read as placeholder ten, not as ?1 followed by 0, and only ?1 is taken as a table
        // name here.
        assertEquals("select * from users where a=:10", new NamedSqlUtils("select * from ?1 where a=?10",
                new Object[]{"users", 2, 3, 4, 5, 6, 7, 8, 9, 10}, true, 1).getSql());
    }

    @Test
    void namedSqlUtilsRefusesBadTableNames() {
        // Both an empty name and a name with spaces are refused.
        assertFails("sql占位符有问题", () -> new NamedSqlUtils("select * from ?1", new Object[]{""}, true, 1));
        assertFails("sql占位符有问题", () -> new NamedSqlUtils("select * from ?1", new Object[]{"users where 1=1"}, true, 1));
    }

    @Test
    void sqlUtils() {
        // The arguments are reordered to match the order of the placeholders in the text.
        SqlUtils swapped = new SqlUtils("a=?2 and b=?1", new Object[]{"x", "y"});
        assertEquals("a=? and b=?", swapped.getSql());
        assertArrayEquals(new Object[]{"y", "x"}, swapped.getArgs());

        SqlUtils dropped = new SqlUtils("select * from users (where name=?1)?1", new Object[]{null});
        assertEquals("select * from users ", dropped.getSql());
        assertEquals(0, dropped.getArgs().length);

        SqlUtils siblings = new SqlUtils("where (1=1 (and id=?1)?1 (and name=?2)?2)", new Object[]{null, "b"});
        assertEquals("where (1=1  and name=?)", siblings.getSql());
        assertArrayEquals(new Object[]{"b"}, siblings.getArgs());
        // A primitive int array becomes one quoted, comma-joined string.
        assertArrayEquals(new Object[]{"'1','2'"}, new SqlUtils("id in(?1)", new Object[]{new int[]{1, 2}}).getArgs());

        // A bare ? is refused. Placeholders count from 1, so with one argument both ?0 and ?2 are
        // out of range.
        assertFails("sql占位符有问题", () -> new SqlUtils("a=? and b=1", new Object[]{"x"}));
        assertFails("sql占位符数字大于参数数量", () -> new SqlUtils("a=?0", new Object[]{"x"}));
        assertFails("sql占位符数字大于参数数量", () -> new SqlUtils("a=?2", new Object[]{"x"}));
    }

    @Test
    void convert2MapArray() {
        // No database is touched here, so the callback gets null for its template.
        MyCallback callback = new MyCallback(null);
        Map<String, ?>[] fromArray = callback.convert2MapArray(new User[]{new User(1, "a")});
        assertEquals(1, fromArray[0].get("id"));
        assertEquals("a", fromArray[0].get("name"));
        Map<String, ?>[] fromList = callback.convert2MapArray(Arrays.asList(new User(2, "b")));
        assertEquals(2, fromList[0].get("id"));
        assertEquals("b", fromList[0].get("name"));
        // A single object that is neither an array nor a collection is refused.
        assertFails("参数不支持", () -> callback.convert2MapArray(new User(3, "c")));
    }

    @Test
    void object2MapReadsDeclaredFields() {
        assertEquals(Map.of("id", 7, "name", "x"), net.mivonia.db.Test.object2Map(new User(7, "x")));
    }
}
