// Host platform stand-in: the embedded H2 database behind the entity store (connections, transactions, tables).
package kd.bos.stub;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.jdbcx.JdbcConnectionPool;

/**
 * Entity {@code rim_invoice} is table {@code T_RIM_INVOICE}, field {@code invoice_no} column {@code FINVOICE_NO},
 * {@code id} is {@code FID} (BIGINT primary key). An entry entity {@code items} of it is table
 * {@code T_RIM_INVOICE_ITEMS} with FID, FPARENTID and FSEQ. The database is in memory unless the system
 * property {@value #URL_PROPERTY} names another JDBC URL. {@link #reset()} drops every table.
 */
public final class StubDb {

    public static final String URL_PROPERTY = "kd.stub.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1";
    private static final String SEQUENCE = "KD_STUB_ID_SEQ";

    private static JdbcConnectionPool pool;
    private static volatile boolean ready;
    /** table → (column → kind), each inner map replaced whole when it changes. */
    private static final Map<String, Map<String, String>> SCHEMA = new ConcurrentHashMap<String, Map<String, String>>();
    /** column → field name as first used (H2 stores unquoted names in upper case). */
    private static final Map<String, String> FIELD_NAMES = new ConcurrentHashMap<String, String>();
    private static final Set<String> CHECKED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private static final Object DDL_LOCK = new Object();
    private static final ThreadLocal<Deque<Tx>> TXS = new ThreadLocal<Deque<Tx>>() {
        @Override
        protected Deque<Tx> initialValue() {
            return new ArrayDeque<Tx>();
        }
    };

    private StubDb() {
    }

    /** One TX.required()/requiresNew() scope; joined scopes share their root's connection. */
    public static final class Tx {
        private final Tx root;
        private final Connection conn;
        private final Set<String> written;
        private boolean rollbackOnly;
        private boolean closed;

        private Tx(Connection conn) {
            this.root = this;
            this.conn = conn;
            this.written = new HashSet<String>();
        }

        private Tx(Tx root) {
            this.root = root;
            this.conn = root.conn;
            this.written = root.written;
        }
    }

    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    public interface RowReader<T> {
        T read(ResultSet rs) throws Exception;
    }

    public static String url() {
        String url = System.getProperty(URL_PROPERTY);
        return url == null || url.trim().isEmpty() ? DEFAULT_URL : url.trim();
    }

    private static JdbcConnectionPool pool() {
        if (ready) {
            return pool;
        }
        synchronized (StubDb.class) {
            if (pool == null) {
                JdbcConnectionPool p = JdbcConnectionPool.create(url(), "sa", "");
                p.setMaxConnections(200);
                pool = p;
                prepare();
                ready = true;
            }
            return pool;
        }
    }

    /** Sequence, schema snapshot and the tables of every entity the metadata file declares. */
    private static void prepare() {
        SCHEMA.clear();
        CHECKED.clear();
        onFreshConnection(new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException {
                try (Statement st = c.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS " + SEQUENCE + " START WITH 100001");
                }
                try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE"
                        + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA()"
                        + " ORDER BY TABLE_NAME, ORDINAL_POSITION");
                        ResultSet rs = ps.executeQuery()) {
                    Map<String, Map<String, String>> all = new LinkedHashMap<String, Map<String, String>>();
                    while (rs.next()) {
                        Map<String, String> cols = all.get(rs.getString(1));
                        if (cols == null) {
                            cols = new LinkedHashMap<String, String>();
                            all.put(rs.getString(1), cols);
                        }
                        cols.put(rs.getString(2), StubValues.kindOfDataType(rs.getString(3)));
                    }
                    for (Map.Entry<String, Map<String, String>> en : all.entrySet()) {
                        SCHEMA.put(en.getKey(), Collections.unmodifiableMap(en.getValue()));
                    }
                }
                return null;
            }
        });
        for (StubEntity e : StubMeta.declaredEntities()) {
            ensureTable(e);
            for (StubField f : e.fields.values()) {
                if (f.isEntry()) {
                    ensureTable(f.entry);
                }
            }
        }
    }

    /**
     * Drops every table (and the id sequence) and lays the declared tables anew: for tests. Transactions this
     * thread left open are rolled back first.
     */
    public static void reset() {
        pool();
        Deque<Tx> stack = TXS.get();
        while (!stack.isEmpty()) {
            Tx tx = stack.peek();
            markRollback(tx);
            end(tx);
        }
        synchronized (DDL_LOCK) {
            onFreshConnection(new Work<Void>() {
                @Override
                public Void run(Connection c) throws SQLException {
                    try (Statement st = c.createStatement()) {
                        st.execute("DROP ALL OBJECTS");
                    }
                    return null;
                }
            });
            prepare();
        }
    }

    // ---------------------------------------------------------------- transactions

    public static Tx begin(boolean requiresNew) {
        Deque<Tx> stack = TXS.get();
        Tx tx;
        if (!requiresNew && !stack.isEmpty()) {
            tx = new Tx(stack.peek().root);
        } else {
            try {
                Connection c = pool().getConnection();
                c.setAutoCommit(false);
                tx = new Tx(c);
            } catch (SQLException e) {
                throw new IllegalStateException("cannot open a transaction", e);
            }
        }
        stack.push(tx);
        return tx;
    }

    public static void markRollback(Tx tx) {
        tx.root.rollbackOnly = true;
    }

    public static void end(Tx tx) {
        if (tx.closed) {
            return;
        }
        tx.closed = true;
        Deque<Tx> stack = TXS.get();
        stack.remove(tx);
        if (tx.root != tx) {
            return;
        }
        try {
            if (tx.rollbackOnly) {
                tx.conn.rollback();
            } else {
                tx.conn.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException("transaction end failed", e);
        } finally {
            try {
                tx.conn.setAutoCommit(true);
                tx.conn.close();
            } catch (SQLException e) {
                // the connection is gone anyway
            }
        }
    }

    private static Tx current() {
        Deque<Tx> stack = TXS.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    /** Runs the work on the thread's open transaction, or on a connection of its own in auto-commit. */
    public static <T> T withConnection(Work<T> work) {
        Tx tx = current();
        try {
            if (tx != null) {
                return work.run(tx.conn);
            }
            try (Connection c = pool().getConnection()) {
                c.setAutoCommit(true);
                return work.run(c);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static <T> T onFreshConnection(Work<T> work) {
        try (Connection c = pool().getConnection()) {
            c.setAutoCommit(true);
            return work.run(c);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- plain SQL

    public static void bind(PreparedStatement ps, List<?> params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object p = params.get(i);
            if (p instanceof Date && !(p instanceof Timestamp) && !(p instanceof java.sql.Date)) {
                p = new Timestamp(((Date) p).getTime());
            }
            ps.setObject(i + 1, p);
        }
    }

    public static <T> T query(final String sql, final List<?> params, final RowReader<T> reader) {
        return withConnection(new Work<T>() {
            @Override
            public T run(Connection c) throws SQLException {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    bind(ps, params);
                    try (ResultSet rs = ps.executeQuery()) {
                        return reader.read(rs);
                    } catch (SQLException | RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IllegalStateException(e.getMessage(), e);
                    }
                }
            }
        });
    }

    /** Runs a data change on the table; inside a transaction the table is noted as written by it. */
    public static int update(String table, final String sql, final List<?> params) {
        Tx tx = current();
        if (tx != null && table != null) {
            tx.written.add(table);
        }
        return withConnection(new Work<Integer>() {
            @Override
            public Integer run(Connection c) throws SQLException {
                try (PreparedStatement ps = c.prepareStatement(sql)) {
                    bind(ps, params);
                    return ps.executeUpdate();
                }
            }
        });
    }

    /** Raw SQL from outside the store (kd.bos.db.DB): a schema change there refreshes the snapshot. */
    public static void afterRawUpdate(String sql) {
        String s = sql == null ? "" : sql.trim().toUpperCase(Locale.ROOT);
        if (s.startsWith("CREATE") || s.startsWith("ALTER") || s.startsWith("DROP") || s.startsWith("TRUNCATE")) {
            synchronized (DDL_LOCK) {
                prepare();
            }
        }
    }

    public static long nextId() {
        return query("SELECT NEXT VALUE FOR " + SEQUENCE, null, new RowReader<Long>() {
            @Override
            public Long read(ResultSet rs) throws SQLException {
                rs.next();
                return rs.getLong(1);
            }
        });
    }

    // ---------------------------------------------------------------- schema

    public static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    public static String column(String field) {
        String col = "F" + field.toUpperCase(Locale.ROOT);
        if (!FIELD_NAMES.containsKey(col)) {
            FIELD_NAMES.put(col, field);
        }
        return col;
    }

    public static String fieldName(String column) {
        String name = FIELD_NAMES.get(column);
        if (name != null) {
            return name;
        }
        return column.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Columns (name → kind) of the table, or null when the table does not exist. */
    public static Map<String, String> columns(String table) {
        pool();
        return SCHEMA.get(table);
    }

    public static boolean tableExists(String table) {
        return columns(table) != null;
    }

    public static boolean isEntryTable(String table) {
        Map<String, String> cols = columns(table);
        return cols != null && cols.containsKey("FPARENTID") && cols.containsKey("FSEQ");
    }

    /** Creates the entity's table when missing, and any declared column it lacks. */
    public static void ensureTable(StubEntity e) {
        if (tableExists(e.table) && CHECKED.contains(e.table)) {
            return;
        }
        if (!tableExists(e.table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(e.table))
                    .append(" (").append(quote("FID")).append(e.textId ? " VARCHAR PRIMARY KEY" : " BIGINT PRIMARY KEY");
            if (e.isEntry()) {
                sql.append(", ").append(quote("FPARENTID")).append(" BIGINT, ").append(quote("FSEQ"))
                        .append(" INTEGER");
            }
            Set<String> cols = new HashSet<String>();
            for (StubField f : e.fields.values()) {
                if (f.isEntry() || !StubValues.isIdentifier(f.name)) {
                    continue;
                }
                String col = column(f.name);
                if (cols.add(col) && !"FID".equals(col) && !(e.isEntry() && ("FPARENTID".equals(col)
                        || "FSEQ".equals(col)))) {
                    sql.append(", ").append(quote(col)).append(' ').append(StubValues.sqlType(f.kind()));
                }
            }
            sql.append(')');
            ddl(e.table, sql.toString());
            if (e.isEntry()) {
                ddl(e.table, "CREATE INDEX IF NOT EXISTS " + quote("IX_" + e.table + "_PARENT") + " ON "
                        + quote(e.table) + " (" + quote("FPARENTID") + ")");
            }
            refreshTable(e.table);
        }
        for (StubField f : e.fields.values()) {
            if (!f.isEntry() && StubValues.isIdentifier(f.name)) {
                ensureColumn(e.table, column(f.name), f.kind());
            }
        }
        CHECKED.add(e.table);
    }

    /** Adds the column when the table lacks it; returns the column's kind (the existing one if it was there). */
    public static String ensureColumn(String table, String column, String kind) {
        Map<String, String> cols = columns(table);
        if (cols == null) {
            throw new IllegalStateException("table " + table + " does not exist");
        }
        if (cols.containsKey(column)) {
            return cols.get(column);
        }
        ddl(table, "ALTER TABLE " + quote(table) + " ADD COLUMN IF NOT EXISTS " + quote(column) + " "
                + StubValues.sqlType(kind));
        String actual = refreshTable(table).get(column);
        return actual == null ? kind : actual;
    }

    /** Turns a column of an undeclared field into text, when a later value does not fit its first kind. */
    public static void widenToText(String table, String column) {
        Map<String, String> cols = columns(table);
        if (cols == null || StubValues.STRING.equals(cols.get(column))) {
            return;
        }
        ddl(table, "ALTER TABLE " + quote(table) + " ALTER COLUMN " + quote(column) + " SET DATA TYPE VARCHAR");
        refreshTable(table);
    }

    /** Reads the table's columns anew into the schema snapshot. */
    private static Map<String, String> refreshTable(final String table) {
        synchronized (DDL_LOCK) {
            Map<String, String> cols = onFreshConnection(new Work<Map<String, String>>() {
                @Override
                public Map<String, String> run(Connection c) throws SQLException {
                    Map<String, String> result = new LinkedHashMap<String, String>();
                    try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE"
                            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = SCHEMA() AND TABLE_NAME = ?"
                            + " ORDER BY ORDINAL_POSITION")) {
                        ps.setString(1, table);
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                result.put(rs.getString(1), StubValues.kindOfDataType(rs.getString(2)));
                            }
                        }
                    }
                    return result;
                }
            });
            if (cols.isEmpty()) {
                SCHEMA.remove(table);
                return cols;
            }
            Map<String, String> snapshot = Collections.unmodifiableMap(cols);
            SCHEMA.put(table, snapshot);
            return snapshot;
        }
    }

    /**
     * Runs a schema change, one at a time in this JVM (H2 does not bear concurrent ones). It goes to a connection
     * of its own, so that it does not commit the caller's transaction. But when a transaction of this thread has
     * written the table (and so holds its lock), or the change had to wait for locks of other transactions, it
     * runs on the thread's transaction connection: H2 then commits what that transaction did so far (a later
     * rollback no longer undoes it) and so frees its locks. Each try waits for locks briefly, then lets other
     * threads go on before it tries again.
     */
    private static void ddl(String table, final String sql) {
        Tx own = null;
        boolean ownWrote = false;
        for (Iterator<Tx> it = TXS.get().iterator(); it.hasNext();) {
            Tx tx = it.next();
            if (own == null) {
                own = tx.root;
            }
            if (tx.root.written.contains(table)) {
                own = tx.root;
                ownWrote = true;
                break;
            }
        }
        SQLException last = null;
        for (int attempt = 0; attempt < 100; attempt++) {
            boolean onOwn = own != null && (ownWrote || attempt > 0);
            try {
                synchronized (DDL_LOCK) {
                    if (onOwn) {
                        own.written.clear();
                        runDdl(own.conn, sql);
                    } else {
                        try (Connection c = pool().getConnection()) {
                            c.setAutoCommit(true);
                            runDdl(c, sql);
                        }
                    }
                }
                return;
            } catch (SQLException e) {
                int code = e.getErrorCode();
                if (code == 42101 || code == 42121) {
                    // made meanwhile
                    return;
                }
                if (code != 50200 && code != 90131 && code != 40001) {
                    throw new IllegalStateException(e.getMessage(), e);
                }
                last = e;
                try {
                    Thread.sleep(5L + (long) (Math.random() * 20 * Math.min(attempt + 1, 10)));
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw new IllegalStateException("schema change did not get its lock: " + sql, last);
    }

    private static void runDdl(Connection c, String sql) throws SQLException {
        try (Statement st = c.createStatement()) {
            int timeout;
            try (ResultSet rs = st.executeQuery("SELECT LOCK_TIMEOUT()")) {
                rs.next();
                timeout = rs.getInt(1);
            }
            st.execute("SET LOCK_TIMEOUT 200");
            try {
                st.execute(sql);
            } finally {
                st.execute("SET LOCK_TIMEOUT " + timeout);
            }
        }
    }

    /** Every table name the database holds. */
    public static List<String> tables() {
        pool();
        return new ArrayList<String>(SCHEMA.keySet());
    }
}
