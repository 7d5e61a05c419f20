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

    /** Tables that look like entry tables of the entity table (T_X_KEY with FPARENTID and FSEQ): key → table. */
    public static Map<String, String> entryTables(String table) {
        pool();
        Map<String, String> result = new LinkedHashMap<String, String>();
        String prefix = table + "_";
        for (String t : SCHEMA.keySet()) {
            if (t.startsWith(prefix) && isEntryTable(t)) {
                result.put(t.substring(prefix.length()).toLowerCase(Locale.ROOT), t);
            }
        }
        return result;
    }

    /** Creates the entity's table when missing, and any declared column it lacks. */
    public static void ensureTable(StubEntity e) {
        if (tableExists(e.table) && CHECKED.contains(e.table)) {
            return;
        }
        synchronized (DDL_LOCK) {
            if (!tableExists(e.table)) {
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(e.table))
                        .append(" (").append(quote("FID")).append(" BIGINT PRIMARY KEY");
                if (e.isEntry()) {
                    sql.append(", ").append(quote("FPARENTID")).append(" BIGINT, ").append(quote("FSEQ"))
                            .append(" INTEGER");
                }
                Map<String, String> cols = new LinkedHashMap<String, String>();
                cols.put("FID", StubValues.LONG);
                if (e.isEntry()) {
                    cols.put("FPARENTID", StubValues.LONG);
                    cols.put("FSEQ", StubValues.INT);
                }
                for (StubField f : e.fields.values()) {
                    if (f.isEntry() || !StubValues.isIdentifier(f.name)) {
                        continue;
                    }
                    String col = column(f.name);
                    if (cols.containsKey(col)) {
                        continue;
                    }
                    sql.append(", ").append(quote(col)).append(' ').append(StubValues.sqlType(f.kind()));
                    cols.put(col, f.kind());
                }
                sql.append(')');
                ddl(e.table, sql.toString());
                SCHEMA.put(e.table, Collections.unmodifiableMap(cols));
                if (e.isEntry()) {
                    ddl(e.table, "CREATE INDEX IF NOT EXISTS " + quote("IX_" + e.table + "_PARENT") + " ON "
                            + quote(e.table) + " (" + quote("FPARENTID") + ")");
                }
            } else {
                for (StubField f : e.fields.values()) {
                    if (!f.isEntry() && StubValues.isIdentifier(f.name)) {
                        ensureColumn(e.table, column(f.name), f.kind());
                    }
                }
            }
            CHECKED.add(e.table);
        }
    }

    /** Adds the column when the table lacks it; returns the column's kind (the existing one if it was there). */
    public static String ensureColumn(String table, String column, String kind) {
        Map<String, String> cols = columns(table);
        if (cols != null && cols.containsKey(column)) {
            return cols.get(column);
        }
        synchronized (DDL_LOCK) {
            cols = columns(table);
            if (cols == null) {
                throw new IllegalStateException("table " + table + " does not exist");
            }
            if (cols.containsKey(column)) {
                return cols.get(column);
            }
            ddl(table, "ALTER TABLE " + quote(table) + " ADD COLUMN IF NOT EXISTS " + quote(column) + " "
                    + StubValues.sqlType(kind));
            Map<String, String> copy = new LinkedHashMap<String, String>(cols);
            copy.put(column, kind);
            SCHEMA.put(table, Collections.unmodifiableMap(copy));
            return kind;
        }
    }

    /** Turns a column of an undeclared field into text, when a later value does not fit its first kind. */
    public static void widenToText(String table, String column) {
        synchronized (DDL_LOCK) {
            Map<String, String> cols = columns(table);
            if (cols == null || StubValues.STRING.equals(cols.get(column))) {
                return;
            }
            ddl(table, "ALTER TABLE " + quote(table) + " ALTER COLUMN " + quote(column) + " SET DATA TYPE VARCHAR");
            Map<String, String> copy = new LinkedHashMap<String, String>(cols);
            copy.put(column, StubValues.STRING);
            SCHEMA.put(table, Collections.unmodifiableMap(copy));
        }
    }

    /**
     * Schema changes run on a connection of their own, so that they do not commit the caller's transaction.
     * When a transaction of this thread has already written the table (and so holds its lock), the change has
     * to run on that transaction's connection, where H2 commits what it holds so far.
     */
    private static void ddl(String table, final String sql) {
        Connection owner = null;
        for (Iterator<Tx> it = TXS.get().iterator(); it.hasNext();) {
            Tx tx = it.next();
            if (tx.root.written.contains(table)) {
                owner = tx.root.conn;
                tx.root.written.clear();
                break;
            }
        }
        Work<Void> work = new Work<Void>() {
            @Override
            public Void run(Connection c) throws SQLException {
                try (Statement st = c.createStatement()) {
                    st.execute(sql);
                }
                return null;
            }
        };
        if (owner != null) {
            try {
                work.run(owner);
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else {
            onFreshConnection(work);
        }
    }

    /** Every table name the database holds. */
    public static List<String> tables() {
        pool();
        return new ArrayList<String>(SCHEMA.keySet());
    }
}
