/*
 * Spring Boot tests that run each DAO job against the configured database. Every test starts from
 * an empty users table and seeds rows with known ids. UserDao and MarkedDao come from the
 * container. MyInterceptor and NamedMyInterceptor are built with new and autowired by hand, then
 * wrapped around a DAO interface or a @MyDb class to check that they run the same SQL.
 */
package net.mivonia.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import net.mivonia.db.annotation.MyCount;
import net.mivonia.db.annotation.MyDb;
import net.mivonia.db.annotation.MyQueryForList;
import net.mivonia.db.dao.UserDao;
import net.mivonia.db.entities.User;
import net.mivonia.db.interceptlogic.MyInterceptor;
import net.mivonia.db.interceptlogic.NamedMyInterceptor;
import net.mivonia.db.proxy.MyAutoProxy;
import net.mivonia.db.service.TestTransactional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Each job of UserDao, TestTransactional, MyInterceptor and MyAutoProxy against the database, each
 * starting from an empty users table.
 */
@SpringBootTest
class DbApplicationTests {
    @Autowired
    UserDao userDao;
    @Autowired
    TestTransactional testTransactional;
    @Autowired
    JdbcTemplate jdbcTemplate;
    @Autowired
    AutowireCapableBeanFactory beanFactory;
    @Autowired
    MarkedDao markedDao;

    /** Registered like UserDao: another annotation before the SQL one, and a setter that takes a primitive. */
    @MyDb
    public interface MarkedDao {
        @Deprecated
        @MyCount("select count(1) from users where name=?1")
        long count(String name);

        @MyQueryForList("select id from users order by id")
        List<PrimitiveId> ids();
    }

    public static class PrimitiveId {
        /**
         * Filled through setId(long), so the value read from the id column has to reach a
         * primitive; the ids come back as 1L, 2L and 3L.
         */
        long id;

        public void setId(long id) {
            this.id = id;
        }
    }

    @BeforeEach
    void emptyTable() {
        // Only rows are removed, so generated ids need not restart at 1; the insert test therefore
        // compares against the keys it receives.
        jdbcTemplate.update("delete from users");
    }

    /** Inserts the names with ids 1, 2, ... */
    private void given(String... names) {
        for (int i = 0; i < names.length; i++) {
            // Ids are given explicitly, so given("a", "b") after the delete yields the rows (1, a)
            // and (2, b).
            jdbcTemplate.update("insert into users(id, name) values(?, ?)", i + 1, names[i]);
        }
    }

    private List<Map<String, Object>> rows() {
        return jdbcTemplate.queryForList("select id, name from users order by id");
    }

    private static List<Object> ids(List<Map<String, Object>> rows) {
        return rows.stream().map(row -> row.get("id")).toList();
    }

    @Test
    void insertWithKeyReturnsTheGeneratedId() {
        long a = userDao.insertWithKey("a");
        long b = userDao.insertWithKey(new User(null, "b"));
        long c = userDao.insertWithKey(Map.<String, Object>of("name", "c"));
        // Rows come back with Integer ids, so the long keys are cast to int for Map equality.
        assertEquals(List.of(Map.of("id", (int) a, "name", "a"), Map.of("id", (int) b, "name", "b"),
                Map.of("id", (int) c, "name", "c")), rows());
    }

    @Test
    void countDropsTheWhereGroupOnANullName() {
        // With names a, b, b: no filter counts 3, name b counts 2 whether passed as a String or a
        // User, name a in a map counts 1, and a User with a null name drops the where group and
        // counts all 3.
        given("a", "b", "b");
        assertEquals(3, userDao.count());
        assertEquals(2, userDao.count("b"));
        assertEquals(1, userDao.count(Map.<String, Object>of("name", "a")));
        assertEquals(2, userDao.count(new User(null, "b")));
        assertEquals(3, userDao.count(new User()));
        // This is the same SQL as count(String), but @Deprecated comes first, so the SQL
        // annotation has to be found among other annotations.
        assertEquals(2, markedDao.count("b"));
    }

    @Test
    void queryForList() {
        given("a", "b", "c");
        List<User> users = userDao.query(new User(null, "b"));
        assertEquals(1, users.size());
        assertEquals(2, users.get(0).getId());
        assertEquals("b", users.get(0).getName());
        // An id array binds to an in-list and picks ids 1 and 3 out of three rows.
        assertEquals(List.of(1, 3), ids(userDao.query(new Integer[]{1, 3})));
        assertEquals(List.of(1L, 2L, 3L), markedDao.ids().stream().map(p -> p.id).toList());
        assertEquals(List.of(2), ids(userDao.query(List.of(2))));
        assertEquals(List.of(1, 2, 3), ids(userDao.query((String) null)));
        assertEquals(List.of(Map.of("name", "b")), userDao.query("users", new Integer[]{1, 2, 3}, 1, 1));
        // A table name with a semicolon is refused with the same message that SqlRewriteTest
        // expects for bad table names.
        RuntimeException e = assertThrows(RuntimeException.class, () -> userDao.query("users;drop", null, 1, 0));
        assertEquals("sql占位符有问题", e.getMessage());
    }

    @Test
    void queryForMap() {
        given("a", "b");
        // The overloads differ by return type: a String argument gives a column map, while a User
        // argument gives a filled User.
        assertEquals(Map.of("id", 2, "name", "b"), userDao.queryForMap1("b"));
        User user = userDao.queryForMap1(new User(null, "a"));
        assertEquals(1, user.getId());
        assertEquals("a", user.getName());
        assertEquals(Map.of("id", 2, "name", "b"), userDao.queryForMap(new String[]{"b"}));
    }

    @Test
    void update() {
        given("a", "b", "c");
        assertEquals(1, userDao.update("x", 2));
        // Rows named a or c both match, so two rows are updated; since row 2 was renamed x above,
        // the table ends as y, x, y.
        assertEquals(2, userDao.update("y", new String[]{"a", "c"}));
        assertEquals(List.of(Map.of("id", 1, "name", "y"), Map.of("id", 2, "name", "x"), Map.of("id", 3, "name", "y")),
                rows());
    }

    @Test
    @SuppressWarnings("unchecked")
    void batchUpdateGivesOneCountPerRow() {
        given("a", "b");
        assertArrayEquals(new int[]{1, 1}, userDao.batchInsert("users", new Map[]{Map.of("name", "c"), Map.of("name", "d")}));
        assertArrayEquals(new int[]{1}, userDao.batchInsert("users", List.of(new User(10, "e"))));
        assertArrayEquals(new int[]{1, 1}, userDao.batchUpdate(new User[]{new User(1, "a1"), new User(2, "b1")}));
        assertArrayEquals(new int[]{1}, userDao.batchUpdate(List.of(new User(10, "e1"))));
        assertArrayEquals(new int[]{1}, userDao.batchUpdate(new Map[]{Map.of("id", 1, "name", "a2")}));
        assertArrayEquals(new int[]{1}, userDao.batchDelete(new Map[]{Map.of("id", 2)}));
        // Trace: the table starts as a(1) and b(2). The inserts add c, d and e(10). The updates
        // turn 1 into a1, 2 into b1 and 10 into e1, then 1 into a2. Deleting id 2 removes b1,
        // which leaves a2, c, d, e1.
        assertEquals(List.of("a2", "c", "d", "e1"), jdbcTemplate.queryForList("select name from users order by name", String.class));
    }

    @Test
    void transactionIsRolledBack() {
        RuntimeException e = assertThrows(RuntimeException.class, testTransactional::test);
        assertEquals("intended execption", e.getMessage());
        // An empty table after the exception shows that nothing the failed call wrote was kept.
        assertEquals(List.of(), rows());
    }

    @Test
    void myInterceptorRunsPositionalSql() {
        given("a", "b");
        MyInterceptor interceptor = new MyInterceptor();
        // The interceptor is built with new, so it gets its dependencies only through this call.
        beanFactory.autowireBean(interceptor);
        UserDao dao = (UserDao) new ProxyFactory(UserDao.class, interceptor).getProxy();
        // Renaming row 1 to b makes two rows named b, which the next count sees.
        assertEquals(1, dao.update("b", 1));
        assertEquals(2, dao.count("b"));
        assertEquals(2, ((MarkedDao) new ProxyFactory(MarkedDao.class, interceptor).getProxy()).count("b"));
    }

    @MyDb
    static class NameCounter {
        @Deprecated
        @MyCount("select count(1) from users where name=?1")
        public long count(String name) {
            // Returning -1 shows whether the body ran; the proxied call has to return the SQL
            // count instead.
            return -1;
        }
    }

    @Test
    void myAutoProxyRunsTheAnnotatedSql() {
        given("a", "a", "b");
        NamedMyInterceptor interceptor = new NamedMyInterceptor();
        beanFactory.autowireBean(interceptor);
        MyAutoProxy autoProxy = new MyAutoProxy(interceptor);
        autoProxy.setBeanFactory(beanFactory);
        // The plain instance is replaced by what the post-processor returns. That object runs the
        // @MyCount SQL, so the names a, a, b give 2.
        NameCounter counter = (NameCounter) autoProxy.postProcessAfterInitialization(new NameCounter(), "nameCounter");
        assertEquals(2, counter.count("a"));
    }
}
