// Host platform stand-in: raw SQL on the stand-in database (the entity tables T_<entity>), inside the thread's transaction if one is open.
package kd.bos.db;

import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.stub.StubDb;

public final class DB {

    private static final Pattern TABLE = Pattern.compile("(?i)\\b(?:update|into|from)\\s+\"?(\\w+)");

    private DB() {
    }

    /**
     * The route is ignored in this stub: every statement goes to StubDb, whereas the platform runs
     * it on the database the route names.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, final ResultSetHandler<T> handler) {
        return StubDb.query(sql, list(params), new StubDb.RowReader<T>() {
            @Override
            public T read(ResultSet rs) throws Exception {
                return handler.handle(rs);
            }
        });
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        Matcher m = TABLE.matcher(sql);
        String table = m.find() ? m.group(1).toUpperCase(Locale.ROOT) : null;
        int count = StubDb.update(table, sql, list(params));
        StubDb.afterRawUpdate(sql);
        return count;
    }

    private static List<Object> list(Object[] params) {
        return params == null ? null : Arrays.asList(params);
    }
}
