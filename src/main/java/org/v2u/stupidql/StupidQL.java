package org.v2u.stupidql;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.dbutils.BasicRowProcessor;
import org.apache.commons.dbutils.BeanProcessor;
import org.apache.commons.dbutils.QueryRunner;
import org.apache.commons.dbutils.ResultSetHandler;
import org.apache.commons.dbutils.RowProcessor;
import org.apache.commons.dbutils.handlers.BeanListHandler;
import org.apache.commons.dbutils.handlers.ColumnListHandler;
import org.apache.commons.dbutils.handlers.MapHandler;
import org.apache.commons.dbutils.handlers.MapListHandler;
import org.apache.commons.dbutils.handlers.ScalarHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"DuplicatedCode", "unused", "UnusedReturnValue"})
public class StupidQL {

    // Mark names used by the insert and select builders.
    public static final String IGNORE = "*IGNORE";
    public static final String FIELDS = "*FIELDS";

    /**
     * StupidQL Annotation for mapping database entity.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.TYPE})
    public @interface Info {
        /**
         * Column name when the field name doesn't match.  Default is empty.
         */
        String name() default "";

        /**
         * If false, '#exists' field will not be used. <br/> Default is true.
         */
        boolean exists() default true;

        /**
         * If false, '#update' field will not be used. <br/> Default is true.
         */
        boolean update() default true;

        /**
         * If false, '#insert' field will not be used. <br/> Default is true.
         */
        boolean insert() default true;

        /**
         * If true, null field will be ignored on bean properties to Map
         * conversion  <br/> (beanToColumnMap).  Default is true.
         */
        boolean ignoreNull() default true;
    }

    // An optional "#" or "@" prefix, then a key in braces, such as "#{1}", "@{table}" or "{name}".
    // The key ends at the first "}".
    private static final Pattern FORMAT_PH_PATTERN
            = Pattern.compile("([#@]?)\\{([^}]+?)}");

    private static final Pattern INT_PATTERN
            = Pattern.compile("^\\d+$");

    private static final Pattern ABBR_TO_WORD
            = Pattern.compile("([A-Z]+)([A-Z][a-z])");

    private static final Pattern CAMEL_TO_SNAKE
            = Pattern.compile("([a-z\\d])([A-Z])");

    // Maps each class to its field names and their Info, filled by getCachedClassInfo.
    private static final Map<Class<?>, Map<String, Info>> CLASS_INFO_CACHE
            = new ConcurrentHashMap<>();

    private static final Logger log = LoggerFactory.getLogger(StupidQL.class);

    /**
     * Creates a new StupidQL instance with the provided data source.
     *
     * @param ds The data source to be used for database connections and
     *           operations.
     * @return A new StupidQL instance configured with the given data source.
     */
    public static StupidQL init(DataSource ds) {
        return new StupidQL(ds);
    }


    /**
     * Initializes a new StupidQL instance with a provided database connection.
     *
     * @param conn the database connection to be used for operations
     * @return a new StupidQL instance configured with the given connection
     */
    protected StupidQL init(Connection conn) {
        StupidQL stupidQL = copy();
        stupidQL.runner = new QueryRunner();
        // The runner has no data source, so selectConn can only hand out this connection. Query
        // parts built so far carry over.
        stupidQL.txConn = conn;
        return stupidQL;
    }

    /**
     * The SQL query's parts.  If the size of parts is zero, it means the query
     * is not initialized.
     */
    protected final List<String> queryParts;

    /**
     * The SQL query's binding values, which correspond to each query part.
     */
    protected final List<List<Object>> bindValues;

    /**
     * The batch params for each SQL execution.
     */
    protected Object[][] batchBindValues;

    /**
     * All marks to query.
     */
    protected final Map<String, Integer> marks;

    /**
     * The current connection within transaction.  This variable will never
     * change before committed or rolled back.
     */
    protected Connection txConn;

    protected Function<String, String> quoter;

    /**
     * The query runner for database operations.  This variable can change
     * before committing a transaction.
     */
    protected QueryRunner runner;

    private Function<String, String> namingStrategy;

    protected StupidQL(DataSource ds) {
        queryParts = new ArrayList<>();
        bindValues = new ArrayList<>();
        marks = new HashMap<>();
        batchBindValues = null;
        txConn = null;
        // Identifiers are quoted with backticks by default, and setQuoter replaces the quoter.
        quoter = StupidQL.makeQuoter("`");
        runner = new QueryRunner(ds);
        namingStrategy = StupidQL::toSnake;
    }

    /**
     * Retrieves the SQL query string.
     *
     * @return The SQL query string, its parts joined with spaces.
     */
    public String getSql() {
        return String.join(" ", queryParts);
    }

    /**
     * Gets the parameters for the current query.
     *
     * @return an array of parameters
     */
    public Object[] getParams() {
        // Values are flattened in part order, matching the "?" markers in getSql.
        List<Object> result = new ArrayList<>();
        for (List<Object> vals : bindValues) {
            result.addAll(vals);
        }
        return result.toArray();
    }

    /**
     * Resets the current StupidQL instance to its initial state.
     *
     * @return a new StupidQL instance with its query parts, bind values, marks,
     * and batch bind values cleared, effectively resetting the state.
     */
    public StupidQL reset() {
        // Keeps the transaction connection and quoter, and clears only the query state.
        StupidQL stupidQL = copy();
        stupidQL.queryParts.clear();
        stupidQL.bindValues.clear();
        stupidQL.marks.clear();
        stupidQL.batchBindValues = null;
        return stupidQL;
    }

    /**
     * Retrieves the current transaction connection.
     *
     * @return the transaction {@link Connection} object
     * @throws StupidException if not currently in a transaction context
     */
    public Connection getTxConn() {
        // Only instances created inside transaction() carry a connection.
        if (txConn == null) {
            throw new StupidException("Not in a transaction context");
        }
        return txConn;
    }

    /**
     * Selects a connection based on the current context. If a transaction
     * connection is available, it returns that; otherwise, it retrieves a new
     * connection from the data source.
     *
     * @return a Connection object
     * @throws SQLException if there is an error obtaining a connection
     */
    protected Connection selectConn() throws SQLException {
        if (this.txConn != null) {
            return this.txConn;
        }

        // Inside a transaction the runner has no data source, so only txConn can be used there.
        if (this.runner.getDataSource() != null) {
            return this.runner.getDataSource().getConnection();
        }

        throw new StupidException("Unable to obtain database connection");
    }

    @FunctionalInterface
    interface ConnectionCallback<T> {
        /**
         * Executes a database operation using the given connection.
         *
         * @param conn the database connection to use
         * @return the result of the database operation
         * @throws SQLException if an SQL error occurs during the operation
         */
        T execWithConn(Connection conn) throws SQLException;
    }

    /**
     * Executes a database operation within the context of a connection,
     * handling connection acquisition and release automatically.
     *
     * @param action a lambda expression that defines the database operation to
     *               perform
     * @param <T>    the return type of the database operation
     * @return the result of the database operation
     */
    private <T> T execute(ConnectionCallback<T> action) {
        Connection conn = null;
        try {
            conn = selectConn();
            return action.execWithConn(conn);
        } catch (SQLException cause) {
            // SQLException is wrapped so callers only see the unchecked StupidException.
            throw new StupidException(cause);
        } finally {
            // Only connections opened here are closed. The transaction connection stays open so
            // transaction() can commit or roll back and then close it.
            if (conn != null && conn != txConn) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    log.warn("Failed to close connection: {}", ex.getMessage());
                }
            }
        }
    }

    /**
     * Runs the query and converts its result set with a custom result set
     * handler.
     *
     * @param handler the result set handler
     * @return the result produced by the handler
     */
    public <T> T fetch(ResultSetHandler<T> handler) {
        debug();
        return this.execute((conn)
                -> this.runner.query(conn, getSql(), handler, getParams()));
    }

    /**
     * Retrieves a list of beans from the database.
     *
     * @param beanType the class type of the beans
     * @param <T>      the type of the beans
     * @return a list of beans retrieved from the database
     */
    public <T> List<T> fetchBeans(Class<T> beanType) {
        RowProcessor rowProcessor
                = new BasicRowProcessor(new StupidBeanProcessor(beanType));
        ResultSetHandler<List<T>> handler
                = new BeanListHandler<>(beanType, rowProcessor);
        return fetch(handler);
    }

    /**
     * Retrieves a single bean from the database.
     *
     * @param beanType the class type of the bean
     * @param <T>      the type of the bean
     * @return a single bean retrieved from the database, or null if no bean is
     * found
     */
    public <T> T fetchBean(Class<T> beanType) {
        List<T> result = fetchBeans(beanType);
        // All rows are read before the count is checked. No rows gives null, and more than one
        // throws.
        if (result.size() > 1) {
            String error = String.format(
                    "Non-unique result: query returned %d rows "
                            + "when expecting exactly one row",
                    result.size()
            );
            throw new StupidException(error);
        }
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Retrieves a map of beans from the database, using a specified key
     * extractor.
     *
     * @param type         The class type of the beans.
     * @param keyExtractor A function to extract the key from each bean.
     * @param <K>          The type of the keys in the resulting map.
     * @param <V>          The type of the beans.
     * @return A map of beans, where the keys are extracted from the beans using
     * the provided key extractor.
     * @throws StupidException if a duplicate key is found.
     */
    public <K, V> Map<K, V> fetchBeanMap(
            Class<V> type,
            Function<V, K> keyExtractor) {
        return fetchBeans(type).stream()
                .collect(Collectors.toMap(keyExtractor, v -> v, (a, b) -> {
                    throw new StupidException(
                            "duplicate key in map: "
                                    + keyExtractor.apply(a));
                }));
    }

    /**
     * Retrieves a map of lists of beans from the database, using a specified
     * key extractor.
     *
     * @param <K>          The type of the keys in the resulting map.
     * @param <V>          The type of the beans.
     * @param type         The class type of the beans.
     * @param keyExtractor A function to extract the key from each bean.
     * @return A map of lists of beans, where the keys are extracted from the
     * beans using the provided key extractor.
     */
    public <K, V> Map<K, List<V>> fetchBeanGroup(Class<V> type, Function<V, K> keyExtractor) {
        // Beans keep their query order within each group. A null key throws NullPointerException.
        return fetchBeans(type).stream()
                .collect(Collectors.groupingBy(keyExtractor));
    }


    /**
     * Retrieves a list of results from the database using a map list handler.
     *
     * @return a list of results from the database
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> fetchMaps() {
        MapListHandler handler = new MapListHandler();
        return fetch(handler);
    }

    /**
     * Retrieves a single result from the database using a map handler.
     *
     * @return a single result from the database
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> fetchMap() {
        MapHandler handler = new MapHandler();
        return fetch(handler);
    }

    public <T> T fetchScalar(Class<T> retType) {
        ScalarHandler<T> handler = new ScalarHandler<>();
        return fetch(handler);
    }

    /**
     * Adds query parts for selecting all fields from a specified table,
     * followed by a where clause.
     *
     * @param table the name of the table
     * @param where the where condition
     * @param v     the values to be used in the condition
     * @return a new StupidQL instance with the added query parts
     */
    public StupidQL select(String table, String where, Object... v) {
        return select(table).add("where " + where, v);
    }

    // The FIELDS mark holds "*" until fields() replaces it with a column list.
    public StupidQL select(String table) {
        return addRaw("select")
                .mark(StupidQL.FIELDS, "*")
                .addRaw("from " + quote(table));
    }

    public StupidQL fields(String... fields) {
        // Requires a query started with select(table), which sets the FIELDS mark.
        if (!marks.containsKey(FIELDS)) {
            throw new StupidException("no fields mark!");
        }
        return mark(FIELDS, String.join(", ", fields));
    }

    /**
     * Updates the current query and returns the number of affected rows.
     *
     * @return the number of affected rows
     */
    public int update() {
        debug();
        return execute((conn) -> this.runner.update(conn, getSql(), getParams()));
    }

    /**
     * Updates the bean in the corresponding table based on the provided
     * condition.
     *
     * @param bean  The bean to be updated.
     * @param where The WHERE clause for the update query.
     * @param v     The values to be used in the WHERE clause.
     * @return The number of rows affected by the update operation.
     */
    public int update(Object bean, String where, Object... v) {
        return update(getTableName(bean), bean, where, v);
    }

    /**
     * Updates the columns taken from a bean in one or more rows of a database
     * table.
     *
     * @param table the name of the table to update
     * @param bean  the object holding the new column values
     * @param where the condition to apply for the update
     * @param v     values to use in the condition
     * @return the number of rows affected by the update
     */
    public int update(String table, Object bean, String where, Object... v) {
        // Only fields allowed for update are used, and null values are skipped unless Info says
        // otherwise.
        Map<String, Object> params = beanToColumnMap(bean, true, false);
        SimpleEntry<List<String>, List<Object>> kv = pair(params);
        String fields = kv.getKey().stream()
                .map(k -> String.format("%s = ?", k))
                .collect(Collectors.joining(", "));
        // Column names arrive already quoted from pair. The set values are bound before the where
        // values, in the same order as the names.
        String sql = String.format("update %s set %s", quote(table), fields);
        return addRaw(sql, kv.getValue().toArray()).add("where " + where, v).update();
    }

    /**
     * Executes the current delete query.
     *
     * @return the number of rows affected
     */
    public int delete() {
        return update();
    }

    /**
     * Deletes records from a table based on a condition.
     *
     * @param table the name of the table from which to delete records
     * @param where the condition that specifies which records to delete
     * @param v     the values to be used in the condition
     * @return the number of rows affected by the delete operation
     */
    public int delete(String table, String where, Object... v) {
        return addRaw("delete from " + quote(table)).add("where " + where, v).delete();
    }

    /**
     * Inserts data into the database table.
     *
     * @param pkType the type of the primary key
     * @param <T>    the type of the generated key
     * @return the generated key
     */
    @SuppressWarnings("unchecked")
    public <T> T insert(Class<T> pkType) {
        debug();
        return execute((conn) -> this.runner.insert(conn, getSql(), new ScalarHandler<>(), getParams()));
    }

    /**
     * Inserts data into the database table.
     *
     * @return the generated key, or null if none
     */
    public Long insert() {
        // The generated key is narrowed from any Number to Long, and is null when no key comes
        // back.
        Number pk = insert(Number.class);
        return pk == null ? null : pk.longValue();
    }

    /**
     * Inserts data into the database table.
     *
     * @param bean The entity to be inserted.
     * @return The generated key, or null if none
     */
    public Long insert(Object bean) {
        return addInsert(bean).insert();
    }

    /**
     * Inserts data into the specified table.
     *
     * @param table the table name
     * @param bean  the entity to be inserted
     * @return the generated key, or null if none
     */
    public Long insert(String table, Object bean) {
        return addInsert(table, bean).insert();
    }

    /**
     * Adds a single insert operation to the current query.
     *
     * @param bean the entity object to be inserted
     * @return the updated StupidQL instance
     */
    public StupidQL addInsert(Object bean) {
        return addInsert(getTableName(bean), bean);
    }

    /**
     * Adds an insert query to the current StupidQL instance.
     *
     * @param table The table to insert into.
     * @param bean  the entity object to be inserted
     * @return The updated StupidQL instance with the insert query added.
     */
    public StupidQL addInsert(String table, Object bean) {
        Map<String, Object> params = beanToColumnMap(bean, false, true);
        SimpleEntry<List<String>, List<Object>> kv = pair(params);
        String fields = String.join(", ", kv.getKey());
        String sql
                = String.format("into %s (%s) values (?)", quote(table), fields);
        // The empty IGNORE mark sits between "insert" and "into", so a later mark(IGNORE, ...) can
        // put a modifier there. The single "?" is bound to the whole list of values, which
        // appendParams expands to one placeholder per column, in the same order that pair produced
        // the column names.
        return addRaw("insert").mark(IGNORE, "").addRaw(sql, kv.getValue());
    }

    /**
     * Adds multiple insert statements to the batch.
     *
     * @param batch the list of entities to be inserted
     * @return the updated StupidQL instance with the added batch insert
     * statements
     */
    public StupidQL addInsertBatch(List<?> batch) {
        if (batch == null || batch.isEmpty()) {
            throw new StupidException("Batch params empty");
        }
        return addInsertBatch(getTableName(batch.get(0)), batch);
    }

    /**
     * Adds multiple insert statements to the batch.
     *
     * @param table the table name
     * @param batch the list of entities to be inserted
     * @return a new StupidQL instance holding the batch insert
     */
    public StupidQL addInsertBatch(String table, List<?> batch) {
        if (table == null || table.trim().isEmpty()) {
            throw new StupidException("table name required");
        }
        if (batch == null || batch.isEmpty()) {
            throw new StupidException("Batch params empty");
        }

        // Starts from an empty query, so any parts built before this call are dropped. The
        // transaction connection and quoter are kept.
        StupidQL query = reset();
        // List for transformed values
        List<Map<String, Object>> rows = new ArrayList<>();
        // Transform all objects to map and transform to List
        batch.forEach(it -> rows.add(beanToColumnMap(it, false, true)));
        // Retrieve keys in all maps, so a column that is null in the first bean but set in a
        // later one is kept, and rows without it bind null
        List<String> keys = new ArrayList<>();
        rows.forEach(row -> row.keySet().stream().filter(k -> !keys.contains(k)).forEach(keys::add));
        // Join keys with ','
        String fieldStr = keys.stream()
                .map(this::quote)
                .collect(Collectors.joining(", "));
        // `?` for each key, separated by ','
        String placeholders
                = String.join(", ", Collections.nCopies(keys.size(), "?"));
        String sql = String.format(
                "into %s (%s) values (%s)", quote(table), fieldStr, placeholders);
        query = query.addRaw("insert")
                .mark(IGNORE, "");
        // Appended directly, without appendParams' placeholder count check. The row values go to
        // batchBindValues, so getParams stays empty for this query.
        query.appendSqlAndArgs(sql, new ArrayList<>());
        // One row per bean and one slot per column: three beans with four columns give a 3x4
        // array.
        Object[][] batchArgs = new Object[rows.size()][keys.size()];
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            for (int j = 0; j < keys.size(); j++) {
                batchArgs[i][j] = row.get(keys.get(j));
            }
        }

        query.batchBindValues = batchArgs;
        return query;
    }

    /**
     * Executes a batch insert operation and returns the generated keys.
     *
     * @param <R>    The type of the generated keys.
     * @param pkType The class of the generated keys.
     * @return A list of generated keys.
     * @throws StupidException If the query is not a batch operation.
     */
    @SuppressWarnings("unchecked")
    public <R> List<R> insertBatch(Class<R> pkType) {
        // Only addInsertBatch sets batchBindValues.
        if (this.batchBindValues == null) {
            throw new StupidException("not a batch operation");
        }
        debug();
        // ColumnListHandler collects the first column of the generated-keys result.
        return execute((conn) -> this.runner.insertBatch(
                conn, getSql(), new ColumnListHandler<>(), this.batchBindValues)
        );
    }

    /**
     * Executes a batch insert operation and returns the generated primary keys.
     *
     * @return A list of generated primary keys.
     * @throws StupidException If the query is not a batch operation.
     */
    public List<Long> insertBatch() {
        // One Long per generated key, in the order they come back.
        return insertBatch(Number.class)
                .stream()
                .map(Number::longValue)
                .collect(Collectors.toList());
    }

    /**
     * Executes a transaction and applies the given function.
     *
     * @param <R>    The type of the result.
     * @param action The function to be applied within the transaction.
     * @return The result of the function.
     * @throws StupidException If a transaction already exists.
     */
    public <R> R transaction(Function<StupidQL, R> action) {
        // The instance passed to the action already has txConn set, so calling transaction() on it
        // throws.
        if (txConn != null) {
            throw new StupidException("Nested transactions are not allowed");
        }

        Connection conn = null;
        Boolean isAutoCommit = null;
        Integer isolationLevel = null;

        try {
            conn = runner.getDataSource().getConnection();
            isAutoCommit = conn.getAutoCommit();
            isolationLevel = conn.getTransactionIsolation();

            // Auto-commit is switched off so every statement run by the action belongs to one unit
            // of work, committed only after the action returns.
            conn.setAutoCommit(false);
            StupidQL tx = init(conn);
            R result = action.apply(tx);
            conn.commit();
            return result;
        } catch (Throwable e) {
            try {
                if (conn != null) {
                    conn.rollback();
                }
            } catch (SQLException ex) {
                throw new StupidException("Failed to rollback transaction", ex);
            }
            throw new StupidException("Transaction failed", e);
        } finally {
            // The original auto-commit and isolation settings are restored before closing, since
            // the data source may hand the same connection out again.
            try {
                if (conn != null) {
                    if (isAutoCommit != null) {
                        conn.setAutoCommit(isAutoCommit);
                    }
                    if (isolationLevel != null) {
                        conn.setTransactionIsolation(isolationLevel);
                    }
                    conn.close();
                }
            } catch (SQLException e) {
                log.warn("Failed to close connection", e);
            }
        }
    }

    // Without Info, the simple class name goes through the naming strategy, so UserAccount becomes
    // user_account by default. With an Info name, that name is used as given.
    public String getTableName(Object bean) {
        Class<?> beanClass = bean.getClass();
        Info info = beanClass.getAnnotation(Info.class);
        if (info == null || info.name().trim().isEmpty()) {
            return namingStrategy.apply(beanClass.getSimpleName());
        } else {
            return info.name();
        }
    }

    /**
     * Creates a new StupidQL instance with the same configuration as this one.
     *
     * @return A new StupidQL instance with the same configuration.
     */
    protected StupidQL copy() {
        // Shares the data source and transaction connection. Parts, bind lists and marks are
        // copied into new containers, so builder methods leave this instance unchanged.
        StupidQL query = new StupidQL(runner.getDataSource());
        query.txConn = txConn;
        query.queryParts.addAll(queryParts);
        query.bindValues.addAll(bindValues);
        query.marks.putAll(marks);
        query.quoter = quoter;
        query.namingStrategy = namingStrategy;
        query.batchBindValues = batchBindValues;
        return query;
    }

    /**
     * Set a quoter for surrounding identifiers with quote characters
     *
     * @param quoter quoter to use
     * @return a new StupidQL instance using the quoter
     */
    public StupidQL setQuoter(Function<String, String> quoter) {
        StupidQL query = copy();
        query.quoter = quoter;
        return query;
    }

    public static Function<String, String> makeQuoter(String quote) {
        return identifier -> {
            if (identifier == null) {
                throw new StupidException("Identifier cannot be null");
            }
            if (identifier.trim().isEmpty()) {
                throw new StupidException("Identifier cannot be empty");
            }

            // Each dot-separated part is quoted on its own, and quote characters inside a part are
            // doubled. With a backtick, "db.user" gives `db`.`user` and "a`b" gives `a``b`.
            return Arrays.stream(identifier.split("\\."))
                    .map(part -> quote + part.replace(quote, quote + quote) + quote)
                    .collect(Collectors.joining("."));
        };
    }

    /**
     * Surrounds an identifier with quotes.
     *
     * @param identifier The identifier to be surrounded with quotes.
     * @return The quoted identifier.
     */
    public String quote(String identifier) {
        return quoter.apply(identifier);
    }

    /**
     * Conditionally adds a query part based on a boolean value.
     *
     * @param yes the boolean value that determines whether to add the query part
     * @param tpl the template string for the query part
     * @param v   the values to be used in the template
     * @return the updated StupidQL instance
     */
    public StupidQL add(boolean yes, String tpl, Object... v) {
        if (yes) {
            return add(tpl, v);
        } else {
            return this;
        }
    }

    /**
     * Parses the given template string as a StupidQL format string and replaces
     * placeholders with the provided values.
     *
     * @param tpl the template string
     * @param v   the values to replace the placeholders
     * @return a SimpleEntry with the parsed string and a list of parameters
     */
    @SuppressWarnings("unchecked")
    public SimpleEntry<String, List<Object>> parseText(String tpl, Object... v) {
        // Example: "select * from @{1} where id = #{2}" with ("user", 5) gives "select * from
        // `user` where id = ?" and params [5].
        Matcher m = FORMAT_PH_PATTERN.matcher(tpl);
        StringBuffer sb = new StringBuffer();
        List<Object> sqlParams = new ArrayList<>();
        AtomicReference<Map<String, Object>> namedArgs
                = new AtomicReference<>(null);

        // The named-argument map is built lazily, only when a non-numeric key appears, and always
        // from the last argument. A Map argument supplies its own keys.
        Runnable namedArgsInit = () -> {
            if (namedArgs.get() != null) {
                return;
            }

            if (v.length > 0) {
                Object lastArg = v[v.length - 1];
                namedArgs.set(beanToMap(lastArg));
            } else {
                throw new IllegalArgumentException(
                        "Named argument required at latest position");
            }
        };

        boolean found = false;
        while (m.find()) {
            found = true;
            String key = m.group(2).trim();

            Object arg;
            // All-digit keys are 1-based positions into v, so "{1}" is v[0].
            if (INT_PATTERN.matcher(key).find()) {
                int idx = Integer.parseInt(key);
                if (idx < 1 || idx > v.length) {
                    throw new IllegalArgumentException(
                            "Index " + idx + " out of range");
                }
                arg = v[idx - 1];
            } else {
                namedArgsInit.run();
                if (!namedArgs.get().containsKey(key)) {
                    throw new IllegalArgumentException(
                            "Named argument '" + key + "' not found");
                }
                arg = namedArgs.get().get(key);
            }

            String prefix = m.group(1);
            // "#{k}" binds the value as a "?" parameter, "@{k}" inserts it as a quoted identifier,
            // and "{k}" inserts its text as it is. Matcher.quoteReplacement is needed because "$"
            // and "\" in a replacement string otherwise refer to groups.
            switch (prefix) {
                case "#":
                    // Parameter placeholder
                    sqlParams.add(arg);
                    m.appendReplacement(sb, "?");
                    break;
                case "@":
                    // Identifier substitution
                    if (arg == null) {
                        throw new IllegalArgumentException(
                                "null not allowed: " + key);
                    }
                    m.appendReplacement(
                            sb, Matcher.quoteReplacement(quote(arg.toString())));
                    break;
                default:
                    // String substitution
                    if (arg == null) {
                        throw new IllegalArgumentException(
                                "null not allowed: " + key);
                    }
                    m.appendReplacement(
                            sb, Matcher.quoteReplacement(arg.toString()));
                    break;
            }
        }
        m.appendTail(sb);

        // With no brace placeholders the template is treated as SQL with "?" markers, and all
        // arguments are bound as given. Otherwise only the values of "#" placeholders are bound,
        // and the other arguments serve only for substitution.
        if (!found) {
            return new SimpleEntry<>(sb.toString(), Arrays.asList(v));
        }
        return new SimpleEntry<>(sb.toString(), sqlParams);
    }

    /**
     * Add a SQL query part and the values described by the tpl in StupidQL
     * syntax
     *
     * @param tpl a StupidQL formatting string
     * @param v   values
     * @return new StupidQL object
     */
    public StupidQL add(String tpl, Object... v) {
        SimpleEntry<String, List<Object>> parsed = parseText(tpl, v);
        return addRaw(parsed.getKey(), parsed.getValue().toArray());
    }

    /**
     * Checks the predicate and calls addRaw
     *
     * @param yes predicate value
     * @param sql SQL with ? placeholders
     * @param v   values
     * @return new StupidQL object
     */
    public StupidQL addRaw(boolean yes, String sql, Object... v) {
        if (yes) {
            return addRaw(sql, v);
        } else {
            return this;
        }
    }

    /**
     * Add a SQL query part and the values for its ? placeholders
     *
     * @param sql SQL with ? placeholders
     * @param v   values
     * @return new StupidQL object
     */
    public StupidQL addRaw(String sql, Object... v) {
        StupidQL query = this.copy();
        query.appendParams(sql, v);
        return query;
    }

    /**
     * Sets the function that turns field and class names into column and
     * table names.
     *
     * @param fn Function for transform field name
     * @return new StupidQL object
     */
    public StupidQL namingStrategy(Function<String, String> fn) {
        StupidQL query = this.copy();
        query.namingStrategy = fn;
        return query;
    }

    /**
     * StupidQL mark, a named query part that can be replaced later.
     *
     * @param name the mark name
     * @param sql  a StupidQL formatting string
     * @param v    values
     * @return new StupidQL object
     */
    public StupidQL mark(String name, String sql, Object... v) {
        StupidQL query = this.copy();
        SimpleEntry<String, List<Object>> parsed = parseText(sql, v);
        // A mark records the index of its query part. Parts are only ever appended, so the index
        // stays valid. Reusing the name swaps the text and its bind values in place without
        // changing their order.
        if (query.marks.containsKey(name)) {
            Integer idx = query.marks.get(name);
            query.queryParts.set(idx, parsed.getKey());
            query.bindValues.set(idx, parsed.getValue());
        } else {
            query.appendSqlAndArgs(parsed.getKey(), parsed.getValue());
            query.marks.put(name, query.queryParts.size() - 1);
        }
        return query;
    }


    /**
     * Appends a parameterized SQL fragment to the query.
     *
     * @param sql      the SQL fragment with parameter placeholders (?)
     * @param args     the arguments for the placeholders
     * @throws StupidException if the number of placeholders doesn't match the
     *                         number of arguments
     */
    protected void appendParams(String sql, Object[] args) {
        // The trailing space keeps a final "?" from being lost, since split drops trailing empty
        // strings. For "a = ? and b = ?" the parts are "a = ", " and b = " and " ", so exactly two
        // arguments are expected. Every "?" character in the text counts as a placeholder.
        String[] parts = (sql + " ").split("\\?");
        if (parts.length != args.length + 1) {
            String msg = String.format(
                    "Placeholders length (%d) doesn't match parameters "
                            + "length (%d)",
                    parts.length - 1,
                    args.length
            );
            throw new StupidException(msg);
        }

        List<String> localParts = new ArrayList<>();
        List<Object> localArgs = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            // The last part follows the final placeholder and has no argument of its own.
            if (args.length <= i) {
                localParts.add(parts[i]);
                continue;
            }

            Object arg = args[i];
            // A null argument stays a single placeholder bound to null.
            if (arg == null) {
                localParts.add(parts[i] + '?');
                localArgs.add(null);
            } else if (arg instanceof Collection) {
                Collection<?> listArgs = (Collection<?>) arg;
                localParts.add(parts[i] + makeArrayPlaceHolders(listArgs.size()));
                localArgs.addAll(listArgs);
            } else if (arg instanceof Object[]) {
                List<Object> listArgs = Arrays.asList((Object[]) arg);
                localParts.add(parts[i] + makeArrayPlaceHolders(listArgs.size()));
                localArgs.addAll(listArgs);
            } else {
                localParts.add(parts[i] + '?');
                localArgs.add(arg);
            }
        }

        appendSqlAndArgs(String.join(" ", localParts), localArgs);
    }

    /**
     * Appends parameters to SQL.
     *
     * @param sql     SQL query
     * @param newBind Values
     */
    protected void appendSqlAndArgs(String sql, List<Object> newBind) {
        this.queryParts.add(sql);
        this.bindValues.add(newBind);
    }

    /**
     * Makes placeholders for arrays.
     */
    public String makeArrayPlaceHolders(int len) {
        // len 3 gives "?,?,?", and len 0 gives an empty string.
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < len; i++) {
            if (i > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
        }
        return placeholders.toString();
    }

    /**
     * Logs the query and its params at debug level
     */
    protected void debug() {
        // The check avoids building the SQL string when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug(this.toString());
        }
    }

    /**
     * Remove all comments and returns a single line SQL with params
     *
     * @return A single line of SQL string.
     */
    @Override
    public String toString() {
        // Removes text from "#" or "--" to the end of each line and folds newlines, so the log
        // shows one line.
        String sql = getSql().replaceAll("(#|--)[^\\n]*", "")
                .replace("\n", " ").trim();
        return "SQL: " + sql + " #" + Arrays.toString(getParams());
    }

    /**
     * Convert camelCase, CamelCase and CAMELCase strings to snake_case.
     *
     * @param input Input String
     * @return Snake String
     */
    public static String toSnake(String input) {
        // null and "" come back unchanged.
        if (input == null || input.isEmpty()) {
            return input;
        }

        // First an acronym is split from the word after it, then a lowercase letter or digit from
        // the next capital. "HTMLParser" becomes "HTML_Parser" and then "html_parser", and
        // "userId" becomes "user_id".
        String s = ABBR_TO_WORD.matcher(input).replaceAll("$1_$2");
        s = CAMEL_TO_SNAKE.matcher(s).replaceAll("$1_$2");
        return s.toLowerCase();
    }

    /**
     * Creates a map from a variable number of key-value pairs.
     *
     * @param v the key-value pairs
     * @return a map containing the key-value pairs
     * @throws IllegalArgumentException if the argument length is not even
     */
    public static Map<String, Object> mapOf(Object... v) {
        Map<String, Object> result = new HashMap<>();
        // Keys and values alternate, so an odd count would leave a key without a value.
        if (v.length % 2 != 0) {
            throw new IllegalArgumentException("argument length must be even");
        }

        for (int i = 0; i < v.length; i += 2) {
            // Besides the plain key, each property of the value is added under "key.property". For
            // example, mapOf("u", user) gives "u", "u.name" and so on, so templates can refer to
            // "#{u.name}".
            String prefix = v[i].toString();
            result.put(prefix, v[i + 1]);
            Map<String, Object> properties = beanToMap(v[i + 1]);
            // Values with no bean properties, such as strings and numbers, add only the plain key.
            if (properties.isEmpty()) {
                continue;
            }

            for (Entry<String, Object> kv : properties.entrySet()) {
                result.put(prefix + "." + kv.getKey(), kv.getValue());
            }
        }
        return result;
    }

    /**
     * Converts a bean to a map of key-value pairs.
     *
     * @param bean the bean to convert
     * @return a map containing the bean's properties
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> beanToMap(Object bean) {
        // Map keys are converted with toString, and values are kept as they are.
        if (bean instanceof Map) {
            Map<String, Object> result = new HashMap<>();
            ((Map<Object, Object>) bean).forEach(
                    (k, v) -> result.put(k.toString(), v));
            return result;
        }

        try {
            Map<String, Object> result = new HashMap<>();
            Class<?> clazz = bean.getClass();

            PropertyDescriptor[] props
                    = Introspector.getBeanInfo(clazz, Object.class)
                    .getPropertyDescriptors();

            for (PropertyDescriptor pd : props) {
                Method getter = pd.getReadMethod();
                if (getter == null) {
                    continue;
                }

                // Getters declared in java.* classes are skipped, so a String or Number yields an
                // empty map. Stopping the introspection at Object already leaves out getClass.
                if (getter.getDeclaringClass().getName().startsWith("java.")) {
                    continue;
                }

                int modifiers = getter.getModifiers();
                if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                    result.put(pd.getName(), getter.invoke(bean));
                }
            }
            return result;
        } catch (Exception ex) {
            throw new StupidException(ex);
        }
    }

    /**
     * Convert a bean to map of column names and values with a transformer based
     * on the given parameters.
     *
     * @param bean     The bean to be converted.
     * @param isUpdate Indicates if the bean is being updated.
     * @param isInsert Indicates if the bean is being inserted.
     * @return A map of column names and values.
     */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> beanToColumnMap(
            Object bean,
            boolean isUpdate,
            boolean isInsert) {
        Map<String, Object> result = new HashMap<>();
        // A Map is taken as column data. Keys go through the naming strategy, null values are
        // always dropped, and Info flags do not apply.
        if (bean instanceof Map) {
            ((Map<Object, Object>) bean).forEach((k, v) -> {
                if (v != null) {
                    result.put(
                            this.namingStrategy.apply(k.toString()),
                            v);
                }
            });
            return result;
        }

        Map<String, Object> source = beanToMap(bean);
        // Iterates declared fields rather than bean properties. Only fields with a matching public
        // getter yield a value, and a field with no getter reads as null.
        Map<String, Info> infoMap = getCachedClassInfo(bean.getClass());
        for (Entry<String, Info> kv : infoMap.entrySet()) {
            // Fields without Info are included, and their nulls are skipped.
            boolean ignoreNull = true;
            String fieldName = kv.getKey();
            String columnName = this.namingStrategy.apply(fieldName);

            Info info = kv.getValue();
            if (info != null) {
                // exists=false always drops the field. update=false drops it only for updates, and
                // insert=false only for inserts.
                if (!info.exists() || isUpdate && !info.update() || isInsert && !info.insert()) {
                    continue;
                }
                ignoreNull = info.ignoreNull();
                String annoColumnName = info.name();
                if (annoColumnName != null && !annoColumnName.trim().isEmpty()) {
                    columnName = annoColumnName;
                }
            }

            Object fieldValue = source.get(fieldName);
            if (ignoreNull && fieldValue == null) {
                continue;
            }
            result.put(columnName, fieldValue);
        }
        return result;
    }

    /**
     * Pairs the keys and values of the given map.
     *
     * @param data The map to be paired.
     * @return A pair of lists containing the keys and values of the map.
     */
    public SimpleEntry<List<String>, List<Object>> pair(
            Map<String, Object> data) {
        List<String> keys = new ArrayList<>(data.size());
        List<Object> values = new ArrayList<>(data.size());
        for (Entry<String, Object> kv : data.entrySet()) {
            keys.add(quote(kv.getKey()));
            values.add(kv.getValue());
        }

        return new SimpleEntry<>(keys, values);
    }

    /**
     * Retrieves cached information about the fields of a given class,
     * including any annotation {@link Info}.
     *
     * Inherited fields are lookup and put into the map first if present,
     * so that derived fields can overwrite the inherited ones.
     *
     * @param type the class for which to retrieve field information
     * @return a map from field names to annotations ({@link Info})
     */
    public static Map<String, Info> getCachedClassInfo(Class<?> type) {
        // Superclass fields go in first, so a field redeclared in the subclass overwrites the
        // inherited entry. The walk stops at classes under "java.". Fields without Info map to
        // null, so the presence of a key means the field exists. Results are kept per class for
        // the life of the process.
        // The cache is not filled with computeIfAbsent, since the superclass lookup below would
        // update the map from inside its own computation, which ConcurrentHashMap refuses.
        Map<String, Info> cached = CLASS_INFO_CACHE.get(type);
        if (cached != null) {
            return cached;
        }
        Map<String, Info> fieldInfoMap = new HashMap<>();
        Class<?> superClass = type.getSuperclass();
        if (superClass != null
                && !superClass.getName().startsWith("java.")) {
            Map<String, Info> superFieldInfoMap
                    = getCachedClassInfo(superClass);
            fieldInfoMap.putAll(superFieldInfoMap);
        }
        for (Field field : type.getDeclaredFields()) {
            Info info = field.getAnnotation(Info.class);
            fieldInfoMap.put(field.getName(), info);
        }
        CLASS_INFO_CACHE.put(type, fieldInfoMap);
        return fieldInfoMap;
    }

    // A BeanProcessor that matches columns to properties using Info names and loose name matching.
    public static class StupidBeanProcessor extends BeanProcessor {
        private final Map<String, Info> infoMap;

        public StupidBeanProcessor(Class<?> type) {
            this.infoMap = StupidQL.getCachedClassInfo(type);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected int[] mapColumnsToProperties(
                ResultSetMetaData rsmd,
                PropertyDescriptor[] props)
                throws SQLException {

            int cols = rsmd.getColumnCount();
            // JDBC columns are 1-based, so index 0 is unused. PROPERTY_NOT_FOUND leaves a column
            // unmapped.
            int[] columnToProperty = new int[cols + 1];
            Arrays.fill(columnToProperty, PROPERTY_NOT_FOUND);

            for (int col = 1; col <= cols; col++) {
                // The label is preferred so that "as" aliases match properties.
                String columnName = rsmd.getColumnLabel(col);
                if (null == columnName || columnName.isEmpty()) {
                    columnName = rsmd.getColumnName(col);
                }

                // Underscores and spaces are dropped, so column "user_name" matches property
                // userName, ignoring case.
                String generousColumnName
                        = columnName.replace("_", "").replace(" ", "");
                for (int i = 0; i < props.length; i++) {
                    String propName = props[i].getName();
                    Info info = infoMap.get(propName);
                    // When Info gives a column name, the column is matched against that name
                    // instead of the property name.
                    if (info != null && !info.name().isEmpty()) {
                        propName = info.name();
                    }

                    if (columnName.equalsIgnoreCase(propName)
                            || generousColumnName.equalsIgnoreCase(propName)) {
                        columnToProperty[col] = i;
                        // The first matching property wins.
                        break;
                    }
                }
            }

            return columnToProperty;
        }
    }

    /**
     * StupidQL custom runtime exception.
     */
    public static class StupidException extends RuntimeException {

        public StupidException(String message) {
            super(message);
        }

        public StupidException(Throwable cause) {
            super(cause);
        }

        public StupidException(String message, Throwable cause) {
            super(message, cause);
        }
    }

}
