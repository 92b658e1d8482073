/*
 * Declares user-table operations as an interface whose methods have no bodies, only annotations.
 * When MyCallback intercepts a call, it reads the SQL template and type string from the method's
 * annotation, builds the SQL and arguments through NamedSqlUtils, and picks the JDBC call from
 * that type. Overloads share one template so a bean, a map, an array or a list can feed the same
 * statement.
 */
package net.mivonia.db.dao;

import java.util.List;
import java.util.Map;

import net.mivonia.db.annotation.MyBatchUpdate;
import net.mivonia.db.annotation.MyCount;
import net.mivonia.db.annotation.MyDb;
import net.mivonia.db.annotation.MyInsertWithKey;
import net.mivonia.db.annotation.MyQueryForList;
import net.mivonia.db.annotation.MyQueryForMap;
import net.mivonia.db.annotation.MyTable;
import net.mivonia.db.annotation.MyUpdate;
import net.mivonia.db.entities.User;

@MyDb
public interface UserDao {
	/**
	 * Here ?1 sits where the table name goes and tn is the first argument; MyCallback passes isDTN
	 * true and tableAmount 1 to NamedSqlUtils, and takes the batch rows from the last argument,
	 * users.
	 */
	@MyTable(1)
	@MyBatchUpdate("insert into ?1 (name)values(:name)")
	int[] batchInsert(String tn, Map<String, Object>[] users);

	/**
	 * MyCallback turns the last argument into an array of maps, so :name and :id must appear as
	 * map keys or as names derived from bean getters.
	 */
	@MyBatchUpdate("update users set name=:name where id=:id")
	int[] batchUpdate(Map<String, ?>[] users);

	@MyBatchUpdate("update users set name=:name where id=:id")
	int[] batchUpdate(User[] users);

	@MyBatchUpdate("update users set name=:name where id=:id")
	int[] batchUpdate(List<User> users);

	@MyBatchUpdate("delete from users where id=:id")
	int[] batchDelete(Map<String, ?>[] users);

	/**
	 * The result is the value of the query's only column.
	 */
	@MyCount("select count(1) from users")
	long count();

	@MyCount("select count(1) from users where name=?1")
	long count(String name);

	@MyCount("select count(1) from users (where name=?name)?name")
	long count(User user);

	@MyCount("select count(1) from users (where name=?name)?name")
	long count(Map<String, Object> user);

	// 添加一条
	@MyInsertWithKey("insert into users(name) value(?1)")
	long insertWithKey(String name);

	@MyInsertWithKey("insert into users(name) value(?name)")
	long insertWithKey(User user);

	@MyInsertWithKey("insert into users(name) value(?name)")
	long insertWithKey(Map<String, Object> user);

	// 根据多种条件可选
	@MyQueryForMap("select * from users (where name in(?1))?1")
	Map<String, Object> queryForMap(String[] names);

	/**
	 * The markers run ?1 to ?4, one per argument, and the limit clause lists ?4 before ?3, the
	 * reverse of argument order.
	 */
	@MyTable(1)
	@MyQueryForList("select n.name from ?1 as n where 1=1  (and id in(?2))?2 limit ?4,?3")
	List<Map<String, Object>> query(String tn, Integer[] ids, Integer ps, Integer pn);

	@MyQueryForList("select * from users")
	List<Map<String, Object>> query();

	@MyQueryForList("select * from users (where name=?1)?1")
	List<Map<String, Object>> query(String name);

	/**
	 * User lies outside java.util, so each row becomes a new User filled through its setters.
	 */
	@MyQueryForList("select * from users (where name=?name)?name")
	List<User> query(User user);

	@MyQueryForList("select * from users (where name=?name)?name")
	List<Map<String, Object>> query(Map<String, Object> user);

	@MyQueryForList("select * from users (where id in(?1))?1")
	List<Map<String, Object>> query(Integer[] ids);

	/**
	 * The declared element type is the parameterised Map, so rows come back as maps unchanged.
	 */
	@MyQueryForList("select * from users (where id in(?1))?1")
	List<Map<String, Object>> query(@SuppressWarnings("rawtypes") List ids);

	// 根据多种条件可选

	@MyQueryForMap("select * from users")
	Map<String, Object> queryForMap1();

	@MyQueryForMap("select * from users (where name in(?1))?1")
	Map<String, Object> queryForMap1(String[] names);

	@MyQueryForMap("select * from users (where name=?1)?1")
	Map<String, Object> queryForMap1(String name);

	/**
	 * A User return type makes MyCallback copy the single row into a new User.
	 */
	@MyQueryForMap("select * from users (where name=?name)?name")
	User queryForMap1(User user);

	@MyQueryForMap("select * from users (where name=?name)?name")
	Map<String, Object> queryForMap1(Map<String, Object> user);

	@MyUpdate("update users set name=?1 (where id =?2)?2")
	int update(String name, Integer id);

	@MyUpdate("update users set name=?1 (where name in (?2))?2")
	int update(String name, String[] ids);

	/**
	 * The :id and :name values come from each User's getters, turned into map keys.
	 */
	@MyTable(1)
	@MyBatchUpdate("insert into ?1 (id,name)values(:id,:name)")
	int[] batchInsert(String tn, List<User> users);
	
}
