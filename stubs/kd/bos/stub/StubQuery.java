// Host platform stand-in: turns select lists, QFilters and order-by text of one entity query into H2 SQL.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Paths: "id" is FID; "field" its column; "ref.id" the ref column; "ref.sub" a sub-select on the referenced
 * table; "entry.field" the entry table (a LEFT JOIN in select lists, EXISTS in filters unless the entry is
 * joined). A column that does not exist reads as NULL. In comparisons a missing value counts as the column's
 * default ('' for text, 0 for numbers, false for booleans), as the platform's columns hold.
 */
final class StubQuery {

    static final String MAIN = "m";

    final StubEntity main;
    /** entry key → join alias, in order of first use. */
    final Map<String, String> joins = new LinkedHashMap<String, String>();
    private int aliasSeq;

    static final class Expr {
        final String sql;
        final String kind;
        final boolean isNull;
        boolean mainColumn;

        Expr(String sql, String kind, boolean isNull) {
            this.sql = sql;
            this.kind = kind;
            this.isNull = isNull;
        }

        String selectSql() {
            return isNull ? "CAST(NULL AS " + StubValues.sqlType(kind) + ")" : sql;
        }
    }

    static final class Frag {
        final String sql;
        final List<Object> params;

        Frag(String sql, List<Object> params) {
            this.sql = sql;
            this.params = params;
        }

        Frag(String sql) {
            this(sql, new ArrayList<Object>());
        }
    }

    private static final class Term {
        final QFilter filter;
        final boolean leafOnly;

        Term(QFilter filter, boolean leafOnly) {
            this.filter = filter;
            this.leafOnly = leafOnly;
        }
    }

    StubQuery(StubEntity main) {
        this.main = main;
    }

    private String alias(String prefix) {
        aliasSeq++;
        return prefix + aliasSeq;
    }

    static List<String> segments(String path) {
        List<String> segs = new ArrayList<String>();
        for (String s : path.trim().split("\\.")) {
            segs.add(s.trim());
        }
        return segs;
    }

    private static Expr nullExpr(String kind) {
        return new Expr("NULL", kind, true);
    }

    private static String quote(String identifier) {
        return StubDb.quote(identifier);
    }

    Expr column(StubEntity def, String alias, String field) {
        if ("id".equals(field)) {
            return new Expr(alias + "." + quote("FID"), def.textId ? StubValues.STRING : StubValues.LONG, false);
        }
        if (!StubValues.isIdentifier(field)) {
            return nullExpr(null);
        }
        String col = StubDb.column(field);
        Map<String, String> cols = StubDb.columns(def.table);
        String kind = cols == null ? null : cols.get(col);
        if (kind == null) {
            StubField f = def.field(field);
            return nullExpr(f == null ? null : f.kind());
        }
        return new Expr(alias + "." + quote(col), kind, false);
    }

    Expr resolve(StubEntity def, String alias, List<String> segs) {
        String head = segs.get(0);
        if (segs.size() == 1) {
            return column(def, alias, head);
        }
        if (segs.size() == 2 && "id".equals(segs.get(1))) {
            return column(def, alias, head);
        }
        StubField f = def.field(head);
        if (f == null || !f.isRef() || f.refEntity == null) {
            return nullExpr(null);
        }
        Expr idExpr = column(def, alias, head);
        StubEntity ref = StubMeta.entity(f.refEntity);
        if (idExpr.isNull || !StubDb.tableExists(ref.table)) {
            return nullExpr(null);
        }
        String ra = alias("r");
        Expr sub = resolve(ref, ra, segs.subList(1, segs.size()));
        if (sub.isNull) {
            return nullExpr(sub.kind);
        }
        return new Expr("(SELECT " + sub.sql + " FROM " + quote(ref.table) + " " + ra + " WHERE " + ra + "." + quote("FID")
                + " = " + idExpr.sql + ")", sub.kind, false);
    }

    /** A path of a select list or order-by; join says whether an entry may be joined for it (else null). */
    Expr path(String path, boolean join) {
        List<String> segs = segments(path);
        if (segs.size() > 1 && main.isEntryKey(segs.get(0))) {
            String key = segs.get(0);
            StubEntity entry = main.entry(key);
            if (!StubDb.tableExists(entry.table)) {
                return join ? nullExpr(null) : null;
            }
            String a = joins.get(key);
            if (a == null) {
                if (!join) {
                    return null;
                }
                a = alias("e");
                joins.put(key, a);
            }
            return resolve(entry, a, segs.subList(1, segs.size()));
        }
        Expr e = resolve(main, MAIN, segs);
        e.mainColumn = segs.size() == 1;
        return e;
    }

    String from() {
        StringBuilder sb = new StringBuilder(quote(main.table)).append(' ').append(MAIN);
        for (Map.Entry<String, String> en : joins.entrySet()) {
            StubEntity entry = main.entry(en.getKey());
            sb.append(" LEFT JOIN ").append(quote(entry.table)).append(' ').append(en.getValue()).append(" ON ")
                    .append(en.getValue()).append('.').append(quote("FPARENTID")).append(" = ").append(MAIN).append('.')
                    .append(quote("FID"));
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- order by

    /** ORDER BY terms (without the keyword) of the text, plus the main id and the joined lines' seq as tie-breaks. */
    String orderBy(String orderBy) {
        List<String> terms = new ArrayList<String>();
        if (orderBy != null) {
            for (String part : orderBy.split(",")) {
                String p = part.trim();
                if (p.isEmpty()) {
                    continue;
                }
                String[] tokens = p.split("\\s+");
                Expr e = path(tokens[0], false);
                if (e == null || e.isNull) {
                    continue;
                }
                boolean desc = tokens.length > 1 && "desc".equalsIgnoreCase(tokens[1]);
                terms.add(e.sql + (desc ? " DESC" : " ASC"));
            }
        }
        terms.add(MAIN + "." + quote("FID"));
        for (String a : joins.values()) {
            terms.add(a + "." + quote("FSEQ"));
            terms.add(a + "." + quote("FID"));
        }
        return String.join(", ", terms);
    }

    // ---------------------------------------------------------------- filters

    /** WHERE condition of the filters (null entries skipped), "1=1" when there is none. */
    Frag where(QFilter[] filters) {
        List<Frag> parts = new ArrayList<Frag>();
        Map<String, List<QFilter>> groups = new LinkedHashMap<String, List<QFilter>>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                List<Term> terms = new ArrayList<Term>();
                if (andOnly(f)) {
                    flatten(f, terms);
                } else {
                    terms.add(new Term(f, false));
                }
                for (Term t : terms) {
                    String key = t.leafOnly ? unjoinedEntryKey(t.filter) : null;
                    if (key != null) {
                        List<QFilter> g = groups.get(key);
                        if (g == null) {
                            g = new ArrayList<QFilter>();
                            groups.put(key, g);
                        }
                        g.add(t.filter);
                    } else {
                        parts.add(t.leafOnly ? leaf(t.filter, null) : compile(t.filter));
                    }
                }
            }
        }
        for (Map.Entry<String, List<QFilter>> g : groups.entrySet()) {
            parts.add(existsGroup(g.getKey(), g.getValue()));
        }
        if (parts.isEmpty()) {
            return new Frag("1=1");
        }
        return joinFrags(parts, " AND ");
    }

    private static Frag joinFrags(List<Frag> parts, String op) {
        StringBuilder sb = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Frag p : parts) {
            if (sb.length() > 0) {
                sb.append(op);
            }
            sb.append('(').append(p.sql).append(')');
            params.addAll(p.params);
        }
        return new Frag(sb.toString(), params);
    }

    private static boolean andOnly(QFilter f) {
        for (QFilter.Nest n : f.getNests()) {
            if (!"AND".equals(n.getOp())) {
                return false;
            }
        }
        return true;
    }

    private static void flatten(QFilter f, List<Term> terms) {
        terms.add(new Term(f, true));
        for (QFilter.Nest n : f.getNests()) {
            if (andOnly(n.getFilter())) {
                flatten(n.getFilter(), terms);
            } else {
                terms.add(new Term(n.getFilter(), false));
            }
        }
    }

    private String unjoinedEntryKey(QFilter f) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        List<String> segs = segments(prop);
        if (segs.size() > 1 && main.isEntryKey(segs.get(0)) && !joins.containsKey(segs.get(0))) {
            return segs.get(0);
        }
        return null;
    }

    private Frag compile(QFilter f) {
        Frag s = leaf(f, null);
        for (QFilter.Nest n : f.getNests()) {
            Frag other = compile(n.getFilter());
            List<Object> params = new ArrayList<Object>(s.params);
            params.addAll(other.params);
            s = new Frag("(" + s.sql + ") " + n.getOp() + " (" + other.sql + ")", params);
        }
        return s;
    }

    private Frag existsGroup(String key, List<QFilter> filters) {
        StubEntity entry = main.entry(key);
        if (!StubDb.tableExists(entry.table)) {
            return new Frag("1=0");
        }
        String a = alias("x");
        List<Frag> conds = new ArrayList<Frag>();
        for (QFilter f : filters) {
            conds.add(leaf(f, a));
        }
        Frag c = joinFrags(conds, " AND ");
        return new Frag("EXISTS (SELECT 1 FROM " + quote(entry.table) + " " + a + " WHERE " + a + "." + quote("FPARENTID")
                + " = " + MAIN + "." + quote("FID") + " AND " + c.sql + ")", c.params);
    }

    /** The filter's own condition (its chain aside); groupAlias is the entry alias of a merged EXISTS. */
    private Frag leaf(QFilter f, String groupAlias) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        List<String> segs = segments(prop);
        if (segs.size() > 1 && main.isEntryKey(segs.get(0))) {
            String key = segs.get(0);
            StubEntity entry = main.entry(key);
            List<String> rest = segs.subList(1, segs.size());
            if (groupAlias != null) {
                return cond(resolve(entry, groupAlias, rest), f.getCP(), f.getValue());
            }
            if (joins.containsKey(key)) {
                return cond(resolve(entry, joins.get(key), rest), f.getCP(), f.getValue());
            }
            if (!StubDb.tableExists(entry.table)) {
                return new Frag("1=0");
            }
            String a = alias("x");
            Frag c = cond(resolve(entry, a, rest), f.getCP(), f.getValue());
            return new Frag("EXISTS (SELECT 1 FROM " + quote(entry.table) + " " + a + " WHERE " + a + "."
                    + quote("FPARENTID") + " = " + MAIN + "." + quote("FID") + " AND (" + c.sql + "))", c.params);
        }
        return cond(resolve(main, MAIN, segs), f.getCP(), f.getValue());
    }

    static String normalizeOp(String cp) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if ("<>".equals(op)) {
            return "!=";
        }
        if ("==".equals(op)) {
            return "=";
        }
        return op;
    }

    private Frag cond(Expr e, String cp, Object value) {
        String op = normalizeOp(cp);
        if ("is not null".equals(op)) {
            return new Frag(e.isNull ? "1=0" : e.sql + " IS NOT NULL");
        }
        if ("is null".equals(op)) {
            return new Frag(e.isNull ? "1=1" : e.sql + " IS NULL");
        }
        boolean multi = StubValues.isMulti(value);
        if (multi && "=".equals(op)) {
            op = "in";
        } else if (multi && "!=".equals(op)) {
            op = "not in";
        }
        if (!multi && ("in".equals(op) || "not in".equals(op))) {
            multi = value != null;
            op = "in".equals(op) ? (value == null ? "=" : "in") : (value == null ? "!=" : "not in");
        }
        if ("like".equals(op) || "not like".equals(op)) {
            String sql = "COALESCE(CAST(" + e.selectSql() + " AS VARCHAR), '') " + ("like".equals(op) ? "LIKE" : "NOT LIKE")
                    + " ?";
            return new Frag(sql, new ArrayList<Object>(Collections.singletonList(StubValues.toText(value))));
        }
        if (value == null) {
            if ("=".equals(op)) {
                return new Frag(e.isNull ? "1=1" : e.sql + " IS NULL");
            }
            if ("!=".equals(op)) {
                return new Frag(e.isNull ? "1=0" : e.sql + " IS NOT NULL");
            }
            return new Frag("1=0");
        }
        List<Object> items = multi ? StubValues.items(value) : Collections.singletonList(value);
        String kind = e.kind;
        if (kind == null) {
            Object sample = null;
            for (Object it : items) {
                if (it != null) {
                    sample = it;
                    break;
                }
            }
            kind = StubValues.kindOfValue(sample);
        }
        String expr = e.selectSql();
        List<Object> params = new ArrayList<Object>();
        try {
            for (Object it : items) {
                params.add(param(it, kind));
            }
        } catch (StubValues.NotConvertible ex) {
            kind = StubValues.STRING;
            expr = "CAST(" + expr + " AS VARCHAR)";
            params.clear();
            for (Object it : items) {
                params.add(param(it, kind));
            }
        }
        String dflt = StubValues.defaultSql(kind);
        String lhs;
        if (StubValues.STRING.equals(kind)) {
            lhs = "COALESCE(TRIM(" + expr + "), '')";
        } else if (dflt != null) {
            lhs = "COALESCE(" + expr + ", " + dflt + ")";
        } else {
            lhs = expr;
        }
        if ("in".equals(op) || "not in".equals(op)) {
            if (params.isEmpty()) {
                return new Frag("in".equals(op) ? "1=0" : "1=1");
            }
            StringBuilder sb = new StringBuilder(lhs).append("in".equals(op) ? " IN (" : " NOT IN (");
            for (int i = 0; i < params.size(); i++) {
                sb.append(i == 0 ? "?" : ", ?");
            }
            sb.append(')');
            String sql = sb.toString();
            if ("not in".equals(op) && dflt == null) {
                sql = "(" + expr + " IS NULL OR " + sql + ")";
            }
            return new Frag(sql, params);
        }
        String sqlOp;
        if ("=".equals(op)) {
            sqlOp = "=";
        } else if ("!=".equals(op)) {
            sqlOp = "<>";
        } else if (Arrays.asList(">", ">=", "<", "<=").contains(op)) {
            sqlOp = op;
        } else {
            throw new IllegalArgumentException("QFilter operator not supported by the stand-in: " + cp);
        }
        String sql = lhs + " " + sqlOp + " ?";
        if ("<>".equals(sqlOp) && dflt == null) {
            sql = "(" + expr + " IS NULL OR " + sql + ")";
        }
        return new Frag(sql, params);
    }

    private static Object param(Object v, String kind) {
        if (StubValues.STRING.equals(kind)) {
            String s = StubValues.toText(v);
            return s == null ? "" : s.trim();
        }
        Object p = StubValues.toColumn(v, kind);
        if (p == null) {
            if (StubValues.DATE.equals(kind)) {
                throw new StubValues.NotConvertible(v, kind);
            }
            return StubValues.toColumn("0", kind);
        }
        return p;
    }
}
