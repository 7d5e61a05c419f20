/*
 * Runs raw SQL queries on the rim route and returns the rows as maps. It also builds quoted value
 * lists for SQL IN conditions and deletes entity rows by primary key through the platform delete
 * service.
 */
package kd.imc.rim.common.utils;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Plain SQL on the invoice database (route "rim").
 */
public class DBUtils {

    private static final DBRoute ROUTE = DBRoute.of("rim");

    /**
     * One shared handler instance; it holds no state between calls and reads everything from the
     * ResultSet it is given.
     */
    private static final ResultSetHandler<List<Map<String, Object>>> ROWS_HANDLER = new ResultSetHandler<List<Map<String, Object>>>() {
        @Override
        public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
            ResultSetMetaData metaData = rs.getMetaData();
            int columnCount = metaData.getColumnCount();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                // A capacity of twice the column count keeps the map from resizing under the
                // default load factor.
                Map<String, Object> row = new HashMap<>(columnCount * 2);
                for (int i = 1; i <= columnCount; i++) {
                    // Labels are upper-cased so callers can read ID whatever case the database
                    // returns. When two columns share a label, the later one overwrites the
                    // earlier in the row.
                    row.put(metaData.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        }
    };

    /**
     * Runs a query with ? parameters. Each row maps the UPPER-CASE column label to its value.
     */
    public static List<Map<String, Object>> query(String sql, Object[] params) {
        // null params are sent as an empty array, so queries without placeholders work.
        return DB.query(ROUTE, sql, params == null ? new Object[0] : params, ROWS_HANDLER);
    }

    public static List<Map<String, Object>> query(String sql) {
        return query(sql, new Object[0]);
    }

    /**
     * The values as an SQL list of quoted literals, e.g. 'a','b', with quotes inside doubled.
     */
    public static String getSqlCondition(List<String> values) {
        StringBuilder condition = new StringBuilder();
        if (values == null) {
            return condition.toString();
        }
        for (String value : values) {
            if (condition.length() > 0) {
                condition.append(',');
            }
            // Quotes inside a value are doubled, so O'Neil becomes 'O''Neil', and a null element
            // becomes ''. A null or empty list gives an empty string, which the caller must check
            // before placing it inside IN ().
            condition.append('\'').append(value == null ? "" : value.replace("'", "''")).append('\'');
        }
        return condition.toString();
    }

    /**
     * Deletes the entity's rows with these primary keys.
     */
    public static void deleteByIds(String entity, List<Object> ids) {
        // No delete call is made for a null or empty id list.
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(entity), ids.toArray());
    }
}
