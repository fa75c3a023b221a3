/*
 * Tests StupidQL end to end against a fresh H2 database in MySQL mode for each test. Each database
 * has a user_account table whose column defaults (age 7, note 'n0', created 'auto') show which
 * bean fields the library writes. UserAccount takes its name property from Base, where it maps to
 * full_name, and uses @Info flags to change how fields are inserted, updated and mapped. The tests
 * cover SQL templates and marks, fetch variants, inserts, updates and deletes, transactions,
 * quoting, naming and error cases.
 */
package org.v2u.stupidql;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.v2u.stupidql.StupidQL.Info;
import org.v2u.stupidql.StupidQL.StupidException;

class StupidQLTest {

    public static class Base {
        @Info(name = "full_name")
        private String name;
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    public static class UserAccount extends Base {
        private Long id;
        private Integer age;
        /**
         * With update = false, updates leave this column unchanged. In the update test it stays
         * "a" even though the bean carries "changed".
         */
        @Info(update = false)
        private String userCode;
        /**
         * With ignoreNull = false, a null here is written as SQL NULL instead of being skipped, so
         * on insert the column default 'n0' does not apply.
         */
        @Info(ignoreNull = false)
        private String note;
        /**
         * With insert = false, inserts skip this column, so the database default 'auto' is stored.
         * Updates still write it.
         */
        @Info(insert = false)
        private String created;
        /**
         * With exists = false, the field is never sent to the database, because the table has no
         * matching column.
         */
        @Info(exists = false)
        private String extra = "no such column";

        public UserAccount() {
        }

        UserAccount(String name, Integer age, String userCode, String note) {
            setName(name);
            this.age = age;
            this.userCode = userCode;
            this.note = note;
            // Every bean built this way carries a value for created, which shows that insert drops
            // it and update writes it.
            this.created = "set by the bean";
        }

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public Integer getAge() { return age; }
        public void setAge(Integer age) { this.age = age; }
        public String getUserCode() { return userCode; }
        public void setUserCode(String userCode) { this.userCode = userCode; }
        public String getNote() { return note; }
        public void setNote(String note) { this.note = note; }
        public String getCreated() { return created; }
        public void setCreated(String created) { this.created = created; }
        public String getExtra() { return extra; }
    }

    /**
     * The class-level name overrides the table name that would otherwise come from the class name.
     */
    @Info(name = "people")
    public static class Person {
    }

    /**
     * A new number for each setUp gives each test its own named database. Because
     * DB_CLOSE_DELAY=-1 keeps databases alive, a shared name would carry rows from one test into
     * the next.
     */
    private static final AtomicInteger DB_COUNT = new AtomicInteger();

    private StupidQL q;

    @BeforeEach
    void setUp() {
        JdbcDataSource ds = new JdbcDataSource();
        ds.setURL("jdbc:h2:mem:test" + DB_COUNT.incrementAndGet()
                + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1");
        q = StupidQL.init(ds);
        q.addRaw("create table user_account (id bigint auto_increment primary key,"
                + " full_name varchar(50), age int default 7, user_code varchar(10),"
                + " note varchar(10) default 'n0', created varchar(20) default 'auto', photo varbinary(8))").update();
    }

    private UserAccount read(Long id) {
        // fetchBean returns null when no row matches.
        return q.select("user_account", "id = ?", id).fetchBean(UserAccount.class);
    }

    private long count() {
        return q.add("select count(*) from user_account").fetchScalar(Long.class);
    }

    @Test
    void templates() {
        // @{1} becomes a quoted identifier, #{2} expands the array into one placeholder for each
        // element (?,?), and {3} is pasted in as raw text. Each fragment ends with a space.
        StupidQL s = q.add("select full_name from @{1} where id in (#{2}) and {3}",
                "user_account", new Long[]{1L, 2L}, "age > 0");
        assertEquals("select full_name from `user_account` where id in (?,? ) and age > 0 ",
                s.getSql());
        assertArrayEquals(new Object[]{1L, 2L}, s.getParams());
        assertEquals("SQL: select full_name from `user_account` where id in (?,? ) and age > 0 #[1, 2]",
                s.toString());

        q.insert(new UserAccount("Ann", 30, "a", null));
        UserAccount ann = read(1L);
        // #{u.name} follows a path through the map and then the bean property. Only the add and
        // addRaw calls with true contribute SQL. The list in addRaw supplies both of its elements
        // as parameters, which gives the four parameters in order.
        StupidQL named = q.add("select id from user_account where full_name = #{u.name}", StupidQL.mapOf("u", ann))
                .add(true, "and age = #{age}", ann)
                .add(false, "and 1 = 0")
                .addRaw(true, "and id in (?)", Arrays.asList(1L, 2L))
                .addRaw(false, "and 1 = 0");
        assertArrayEquals(new Object[]{"Ann", 30, 1L, 2L}, named.getParams());
        assertEquals(1L, named.fetchScalar(Long.class));

        // reset returns an empty builder and leaves named with all four of its parameters.
        StupidQL reset = named.reset();
        assertEquals("", reset.getSql());
        assertEquals(0, reset.getParams().length);
        assertEquals(4, named.getParams().length);
    }

    @Test
    void marks() {
        // The second mark with the name cols replaces the first one's content "*" with "? as x"
        // and its parameter 5.
        StupidQL s = q.addRaw("select").mark("cols", "*").addRaw("from t").mark("cols", "#{1} as x", 5);
        assertEquals("select  ? as x from t ", s.getSql());
        assertArrayEquals(new Object[]{5}, s.getParams());
        // fields fills the cols mark that select leaves for the column list.
        assertEquals("select  id, age from `user_account` ", q.select("user_account").fields("id", "age").getSql());

        UserAccount ann = new UserAccount("Ann", 30, "a", null);
        ann.setId(1L);
        q.insert(ann);
        // Inserting the same primary key again fails, and the IGNORE mark turns the next attempt
        // into insert ignore, so the table still holds one row.
        assertThrows(StupidException.class, () -> q.insert(ann));
        q.addInsert(ann).mark(StupidQL.IGNORE, "ignore").insert();
        assertEquals(1, count());
    }

    @Test
    void selectAndRead() {
        q.addRaw("insert into user_account (full_name, age, user_code) values"
                + " ('Ann', 30, 'a'), ('Bob', 30, 'b'), ('Cid', 40, 'c')").update();

        List<UserAccount> all = q.select("user_account").add("order by id").fetchBeans(UserAccount.class);
        assertEquals(3, all.size());
        assertEquals("Ann", all.get(0).getName());
        assertEquals("a", all.get(0).getUserCode());
        // created was not set by the insert, so it reads back the default 'auto'.
        assertEquals("auto", all.get(0).getCreated());

        assertEquals("Bob", read(2L).getName());
        assertNull(read(9L));
        assertEquals("Cid", q.select("user_account").fetchBeanMap(UserAccount.class, UserAccount::getId).get(3L).getName());
        // The ages are 30, 30 and 40, so the group for 30 holds two beans.
        Map<Integer, List<UserAccount>> byAge = q.select("user_account").fetchBeanGroup(UserAccount.class, UserAccount::getAge);
        assertEquals(2, byAge.get(30).size());
        assertEquals(3, q.select("user_account").fetchMaps().size());
        assertEquals("Cid", q.select("user_account", "age > ?", 35).fetchMap().get("full_name"));
        assertEquals(3L, count());
        assertEquals(Arrays.asList("Ann", "Bob"),
                q.select("user_account", "age = 30 order by id").fetch(new ColumnListHandler<String>("full_name")));
    }

    @Test
    void insert() throws Exception {
        // Insert returns the generated key. The null age is skipped, so the default 7 applies.
        assertEquals(1L, q.insert(new UserAccount("Ann", null, "a", null)));
        UserAccount ann = read(1L);
        assertEquals(7, ann.getAge());
        assertNull(ann.getNote());
        assertEquals("auto", ann.getCreated());

        // The camelCase map key resolves to full_name. The map has no note, so the column default
        // 'n0' is kept.
        assertEquals(2L, q.insert("user_account", StupidQL.mapOf("fullName", "Map")));
        UserAccount fromMap = read(2L);
        assertEquals("Map", fromMap.getName());
        assertEquals("n0", fromMap.getNote());
        assertEquals(3L, q.insert("user_account", new UserAccount("Bob", 1, "b", "x")));
        assertEquals(4L, q.addInsert(new UserAccount("Cid", 2, "c", "x")).insert());
        assertEquals(5L, q.addInsert(new UserAccount("Dan", 3, "d", "x")).insert(Long.class));
        assertEquals("Dan", read(5L).getName());

        // Many entity classes with their own base classes, each pair defined by a fresh class loader.
        byte[] base = Files.readAllBytes(Paths.get(getClass().getResource("StupidQLTest$Base.class").toURI()));
        byte[] sub = Files.readAllBytes(Paths.get(getClass().getResource("StupidQLTest$UserAccount.class").toURI()));
        // Each loop defines a new, separate pair of classes, and the class info for each must
        // still include the inherited name property.
        for (int i = 0; i < 200; i++) {
            Class<?> type = new ClassLoader(getClass().getClassLoader()) {
                Class<?> define() {
                    // Base is defined first, so that resolving UserAccount's superclass finds this
                    // loader's copy through findLoadedClass before asking the parent loader.
                    defineClass(null, base, 0, base.length);
                    return defineClass(null, sub, 0, sub.length);
                }
            }.define();
            assertTrue(StupidQL.getCachedClassInfo(type).containsKey("name"));
        }
    }

    @Test
    void insertBatch() {
        List<UserAccount> beans = Arrays.asList(new UserAccount("Ann", null, "a", "x"), new UserAccount("Bob", 2, "b", "y"));
        // insertBatch returns the generated keys in the order of the beans.
        assertEquals(Arrays.asList(1L, 2L), q.addInsertBatch(beans).insertBatch());
        List<Map<String, Object>> maps = Arrays.asList(StupidQL.mapOf("full_name", "Cid"), StupidQL.mapOf("full_name", "Dan"));
        assertEquals(Arrays.asList(3L, 4L), q.addInsertBatch("user_account", maps).insertBatch(Long.class));
        assertEquals("Bob", read(2L).getName());
        assertEquals(2, read(2L).getAge());
        assertEquals("Dan", read(4L).getName());
    }

    @Test
    void update() {
        Long id = q.insert(new UserAccount("Ann", 30, "a", "x"));
        UserAccount change = new UserAccount("Bea", null, "changed", null);
        // The null age is skipped and keeps 30, userCode is not updated, the null note is written
        // as NULL, and created is overwritten.
        assertEquals(1, q.update(change, "id = ?", id));
        UserAccount bea = read(id);
        assertEquals("Bea", bea.getName());
        assertEquals(30, bea.getAge());
        assertEquals("a", bea.getUserCode());
        assertNull(bea.getNote());
        assertEquals("set by the bean", bea.getCreated());

        assertEquals(1, q.update("user_account", new UserAccount("Cat", 31, null, "y"), "id = ?", id));
        assertEquals("Cat", read(id).getName());
        assertEquals(1, q.addRaw("update user_account set age = ? where id = ?", 40, id).update());
        assertEquals(40, read(id).getAge());
        assertEquals(1, q.update("user_account", StupidQL.mapOf("photo", new byte[]{1, 2}), "id = ?", id));
        // A byte array is bound to the varbinary column and read back as byte[].
        assertArrayEquals(new byte[]{1, 2}, (byte[]) q.select("user_account", "id = ?", id).fetchMap().get("photo"));
    }

    @Test
    void delete() {
        q.addInsertBatch(Arrays.asList(new UserAccount("Ann", 1, "a", "x"), new UserAccount("Bob", 2, "b", "y"),
                new UserAccount("Cid", 3, "c", "z"))).insertBatch();
        assertEquals(1, q.delete("user_account", "id = ?", 2L));
        assertNull(read(2L));
        assertEquals(1, q.addRaw("delete from user_account where age = ?", 3).delete());
        assertEquals(1L, count());
    }

    @Test
    void transaction() {
        // transaction returns the callback's result, and getTxConn works only inside it.
        assertEquals("done", q.transaction(tx -> {
            assertNotNull(tx.getTxConn());
            tx.insert(new UserAccount("Ann", 1, "a", "x"));
            return "done";
        }));
        // The exception from the callback comes back as a StupidException and Bob's insert is
        // rolled back, so one row remains.
        assertThrows(StupidException.class, () -> q.transaction(tx -> {
            tx.insert(new UserAccount("Bob", 2, "b", "y"));
            throw new IllegalStateException("fails");
        }));
        assertEquals(1L, count());
    }

    @Test
    void quoting() {
        // Each dot-separated part is quoted on its own, and a quote character inside a name is
        // doubled.
        assertEquals("`db`.`user`", q.quote("db.user"));
        assertEquals("`a``b`", q.quote("a`b"));
        StupidQL dq = q.setQuoter(StupidQL.makeQuoter("\""));
        assertEquals("\"a\"\"b\"", dq.quote("a\"b"));
        // With double-quote quoting, the lower-case schema name public still resolves because of
        // DATABASE_TO_LOWER.
        dq.insert("public.user_account", new UserAccount("Ann", 1, "a", "x"));
        assertEquals("Ann", dq.select("public.user_account").fetchBean(UserAccount.class).getName());
    }

    @Test
    void naming() {
        // A run of capitals ending before a capital-plus-lowercase pair is split from it, and
        // digits stay attached to the word before them.
        assertEquals("html_parser", StupidQL.toSnake("HTMLParser"));
        assertEquals("user_id2", StupidQL.toSnake("userId2"));
        assertEquals("user_account", q.getTableName(new UserAccount()));
        assertEquals("people", q.getTableName(new Person()));

        q.addRaw("create table ua (id bigint auto_increment primary key, full_name varchar(50), note varchar(10))").update();
        // The strategy receives the simple class name. Here UserAccount maps to ua, so the insert
        // below lands in ua and user_account stays empty.
        StupidQL ua = q.namingStrategy(s -> s.equals("UserAccount") ? "ua" : StupidQL.toSnake(s));
        assertEquals("ua", ua.add("select 1").getTableName(new UserAccount()));
        UserAccount bean = new UserAccount();
        bean.setName("Ann");
        assertEquals(Long.valueOf(1), ua.transaction(tx -> tx.insert(bean)));
        assertEquals("Ann", q.select("ua").fetchMap().get("full_name"));
        assertEquals(0L, count());
    }

    @Test
    void errors() {
        // One value for two ? placeholders, a #{2} with only one argument, a missing map key, and
        // fields without a cols mark are each rejected.
        assertThrows(StupidException.class, () -> q.addRaw("a = ? and b = ?", 1));
        assertThrows(IllegalArgumentException.class, () -> q.add("a = #{2}", 1));
        assertThrows(IllegalArgumentException.class, () -> q.add("a = #{b}", StupidQL.mapOf("c", 1)));
        assertThrows(StupidException.class, () -> q.addRaw("select *").fields("id"));

        q.addInsertBatch(Arrays.asList(new UserAccount("Ann", 1, "a", "x"), new UserAccount("Ann", 1, "b", "y"))).insertBatch();
        // fetchBean fails when more than one row matches, and fetchBeanMap fails on the duplicate
        // name key.
        assertThrows(StupidException.class, () -> q.select("user_account").fetchBean(UserAccount.class));
        assertThrows(StupidException.class,
                () -> q.select("user_account").fetchBeanMap(UserAccount.class, UserAccount::getName));

        // An empty batch is rejected, as is insertBatch after a single addInsert.
        assertThrows(StupidException.class, () -> q.addInsertBatch(Collections.emptyList()));
        assertThrows(StupidException.class, () -> q.addInsert(new UserAccount()).insertBatch());

        assertThrows(StupidException.class, () -> q.getTxConn());
        // A nested transaction is refused, and the reason is kept as the cause.
        StupidException nested = assertThrows(StupidException.class,
                () -> q.transaction(tx -> tx.transaction(inner -> 1)));
        assertEquals("Nested transactions are not allowed", nested.getCause().getMessage());

        assertThrows(StupidException.class, () -> q.quote(null));
        assertThrows(StupidException.class, () -> q.quote(" "));
        // mapOf needs key and value pairs, so an odd number of arguments fails.
        assertThrows(IllegalArgumentException.class, () -> StupidQL.mapOf("a"));
    }
}
