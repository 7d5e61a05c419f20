// Host platform stand-in: value kinds and conversions shared by the entity store and DynamicObject.
package kd.bos.stub;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class StubValues {

    public static final String STRING = "S";
    public static final String LONG = "L";
    public static final String INT = "I";
    public static final String DECIMAL = "D";
    public static final String DATE = "T";
    public static final String BOOL = "B";

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
        "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "yyyyMMddHHmmss", "yyyyMMdd", "yyyy-MM"};

    private StubValues() {
    }

    /** Thrown when a value cannot be turned into the kind of a column. */
    public static final class NotConvertible extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        NotConvertible(Object value, String kind) {
            super("value " + value + " (" + (value == null ? "null" : value.getClass().getName())
                    + ") does not fit a column of kind " + kind);
        }
    }

    public static boolean isIdentifier(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))) {
                return false;
            }
        }
        return true;
    }

    public static String sqlType(String kind) {
        if (LONG.equals(kind)) {
            return "BIGINT";
        }
        if (INT.equals(kind)) {
            return "INTEGER";
        }
        if (DECIMAL.equals(kind)) {
            return "DECIMAL(38,10)";
        }
        if (DATE.equals(kind)) {
            return "TIMESTAMP";
        }
        if (BOOL.equals(kind)) {
            return "BOOLEAN";
        }
        return "VARCHAR";
    }

    /** Kind of an H2 INFORMATION_SCHEMA.COLUMNS.DATA_TYPE. */
    public static String kindOfDataType(String dataType) {
        String t = dataType == null ? "" : dataType.toUpperCase(Locale.ROOT);
        if (t.contains("CHAR") || t.contains("CLOB") || t.contains("LOB")) {
            return STRING;
        }
        if (t.equals("BIGINT")) {
            return LONG;
        }
        if (t.contains("INT")) {
            return INT;
        }
        if (t.contains("NUMERIC") || t.contains("DECIMAL") || t.contains("DOUBLE") || t.contains("REAL")
                || t.contains("FLOAT") || t.contains("DECFLOAT")) {
            return DECIMAL;
        }
        if (t.contains("TIMESTAMP") || t.equals("DATE")) {
            return DATE;
        }
        if (t.contains("BOOLEAN")) {
            return BOOL;
        }
        return STRING;
    }

    /** Kind of the column made for a value first written to an undeclared field. */
    public static String kindOfValue(Object v) {
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float || v instanceof BigInteger) {
            return DECIMAL;
        }
        if (v instanceof Date) {
            return DATE;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte
                || v instanceof DynamicObject) {
            return LONG;
        }
        if (v instanceof Boolean) {
            return BOOL;
        }
        return STRING;
    }

    /** The default a missing value stands for in comparisons (as the platform's NOT NULL columns would hold). */
    public static String defaultSql(String kind) {
        if (LONG.equals(kind) || INT.equals(kind) || DECIMAL.equals(kind)) {
            return "0";
        }
        if (BOOL.equals(kind)) {
            return "FALSE";
        }
        if (STRING.equals(kind)) {
            return "''";
        }
        return null;
    }

    /** Converts a value to the JDBC value for a column of the kind; null stays null. */
    public static Object toColumn(Object v, String kind) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            v = ((ILocaleString) v).getLocaleValue();
        }
        if (v == null) {
            return null;
        }
        if (STRING.equals(kind)) {
            return toText(v);
        }
        if (v instanceof String && ((String) v).trim().isEmpty()) {
            return null;
        }
        try {
            if (LONG.equals(kind) || INT.equals(kind)) {
                long l;
                if (v instanceof Number) {
                    l = ((Number) v).longValue();
                } else if (v instanceof Boolean) {
                    l = ((Boolean) v) ? 1L : 0L;
                } else if (v instanceof String) {
                    l = new BigDecimal(((String) v).trim()).longValueExact();
                } else {
                    throw new NotConvertible(v, kind);
                }
                return INT.equals(kind) ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            }
            if (DECIMAL.equals(kind)) {
                if (v instanceof BigDecimal) {
                    return v;
                }
                if (v instanceof Number || v instanceof String) {
                    return new BigDecimal(v.toString().trim());
                }
                throw new NotConvertible(v, kind);
            }
            if (DATE.equals(kind)) {
                Date d = toDate(v);
                if (d == null) {
                    throw new NotConvertible(v, kind);
                }
                return new Timestamp(d.getTime());
            }
            if (BOOL.equals(kind)) {
                if (v instanceof Boolean) {
                    return v;
                }
                if (v instanceof Number) {
                    return ((Number) v).doubleValue() != 0;
                }
                if (v instanceof String) {
                    String s = ((String) v).trim().toLowerCase(Locale.ROOT);
                    if ("1".equals(s) || "true".equals(s) || "y".equals(s) || "yes".equals(s)) {
                        return Boolean.TRUE;
                    }
                    if ("0".equals(s) || "false".equals(s) || "n".equals(s) || "no".equals(s)) {
                        return Boolean.FALSE;
                    }
                }
                throw new NotConvertible(v, kind);
            }
        } catch (NumberFormatException | ArithmeticException e) {
            throw new NotConvertible(v, kind);
        }
        return v;
    }

    /** Text of a value as stored in a text column: numbers plain, dates "yyyy-MM-dd HH:mm:ss", booleans "1"/"0". */
    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Long) {
            return new Date((Long) v);
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.isEmpty()) {
                return null;
            }
            for (String p : DATE_PATTERNS) {
                if (s.length() != p.replace("'", "").length()) {
                    continue;
                }
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                try {
                    return f.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
            if (s.length() > 10 && s.charAt(10) == 'T') {
                return toDate(s.substring(0, 10) + ' ' + s.substring(11, Math.min(19, s.length())));
            }
            if (s.length() > 19) {
                return toDate(s.substring(0, 19));
            }
        }
        return null;
    }

    /** Java value of a result column: Long, Integer, BigDecimal, java.util.Date, Boolean or String. */
    public static Object read(ResultSet rs, int col, int sqlType) throws SQLException {
        switch (sqlType) {
            case Types.BIGINT: {
                long l = rs.getLong(col);
                return rs.wasNull() ? null : Long.valueOf(l);
            }
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT: {
                int i = rs.getInt(col);
                return rs.wasNull() ? null : Integer.valueOf(i);
            }
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return rs.getBigDecimal(col);
            case Types.TIMESTAMP:
            case Types.DATE:
            case Types.TIMESTAMP_WITH_TIMEZONE: {
                Timestamp ts = rs.getTimestamp(col);
                return ts == null ? null : new Date(ts.getTime());
            }
            case Types.BOOLEAN:
            case Types.BIT: {
                boolean b = rs.getBoolean(col);
                return rs.wasNull() ? null : Boolean.valueOf(b);
            }
            case Types.NULL:
                return null;
            case Types.VARCHAR:
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.NVARCHAR:
            case Types.CLOB:
                return rs.getString(col);
            default:
                return rs.getObject(col);
        }
    }

    /** Value set on a declared field, brought to the field's kind where that is plain (else kept as given). */
    public static Object forField(StubField f, Object v) {
        if (f == null || v == null || f.isEntry()) {
            return v;
        }
        String kind = f.kind();
        if (v instanceof DynamicObject) {
            return v;
        }
        try {
            if (STRING.equals(kind)) {
                return v instanceof Number || v instanceof Boolean ? toText(v) : v;
            }
            if (DECIMAL.equals(kind)) {
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                return v instanceof String || v instanceof Number ? toColumn(v, kind) : v;
            }
            if (DATE.equals(kind)) {
                if (v instanceof String && ((String) v).trim().isEmpty()) {
                    return null;
                }
                Date d = toDate(v);
                return d == null ? v : d;
            }
            if (LONG.equals(kind)) {
                if (f.isRef() && v instanceof String && ((String) v).trim().isEmpty()) {
                    return 0L;
                }
                return v instanceof String || v instanceof Number ? toColumn(v, kind) : v;
            }
            if (BOOL.equals(kind)) {
                return v instanceof String || v instanceof Number ? toColumn(v, kind) : v;
            }
        } catch (NotConvertible e) {
            return v;
        }
        return v;
    }

    /** The items of a filter value: a collection, an array (also primitive) or a single value. */
    public static List<Object> items(Object v) {
        if (v == null) {
            return Collections.singletonList(null);
        }
        if (v instanceof Collection) {
            return new ArrayList<Object>((Collection<?>) v);
        }
        if (v.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(v);
            List<Object> list = new ArrayList<Object>(n);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    public static boolean isMulti(Object v) {
        return v instanceof Collection || (v != null && v.getClass().isArray());
    }
}
