// Stand-in for the host platform's API (kd.bos): a filter condition "property op value", joined with
// others by and()/or() (which change this filter and return it, applied left to right). The store
// evaluates it on loaded objects (test()); toString() gives SQL with inline literals and the property
// names as written.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.algo.datatype.DateType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern SIMPLE = Pattern.compile("\\s*([\\w.%]+)\\s*(=|!=|<>|>=|<=|>|<)\\s*(?:'([^']*)'|(-?\\d+(?:\\.\\d+)?))\\s*");

    private final String property;
    /** The operator in lower case; null for a raw expression held in property. */
    private final String cp;
    private final Object value;
    private final List<String> joins = new ArrayList<>();
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp == null ? null : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = "in".equals(this.cp) || "not in".equals(this.cp) ? toList(value) : value;
    }

    /** An expression such as "1=1"; "?" marks take the parameters. */
    public static QFilter of(String expression, Object... params) {
        String expr = expression;
        for (Object p : params) {
            expr = expr.replaceFirst("\\?", Matcher.quoteReplacement(literal(p)));
        }
        Matcher m = SIMPLE.matcher(expr);
        if (!m.matches()) {
            return new QFilter(expr, null, null);
        }
        return new QFilter(m.group(1), m.group(2), m.group(3) != null ? m.group(3) : new BigDecimal(m.group(4)));
    }

    public QFilter and(QFilter filter) {
        return join("AND", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return join("OR", filter);
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    private QFilter join(String how, QFilter filter) {
        if (filter != null) {
            joins.add(how);
            nests.add(filter);
        }
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value instanceof List ? new ArrayList<>((List<?>) value) : value);
        for (int i = 0; i < nests.size(); i++) {
            copy.join(joins.get(i), nests.get(i).copy());
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in: whether a row passes, given the values of a property path in it (several through entries: any may match). */
    public boolean test(Function<String, List<Object>> valuesOf) {
        if (cp == null) {
            throw new UnsupportedOperationException("cannot evaluate filter expression " + property);
        }
        boolean result = valuesOf.apply(property).stream().anyMatch(this::testValue);
        for (int i = 0; i < nests.size(); i++) {
            result = "AND".equals(joins.get(i)) ? result && nests.get(i).test(valuesOf) : result || nests.get(i).test(valuesOf);
        }
        return result;
    }

    private boolean testValue(Object actual) {
        switch (cp) {
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            case "in":
                return actual != null && ((List<?>) value).stream().anyMatch(v -> v != null && compare(actual, v) == 0);
            case "not in":
                return actual != null && ((List<?>) value).stream().noneMatch(v -> v != null && compare(actual, v) == 0);
            case "like":
            case "not like":
                boolean like = actual != null && value != null && likeRegex(value.toString()).matcher(actual.toString()).matches();
                return "like".equals(cp) ? like : actual != null && !like;
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int c = compare(actual, value);
                switch (cp) {
                    case "=":
                        return c == 0;
                    case "!=":
                    case "<>":
                        return c != 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new UnsupportedOperationException("unknown filter operator " + cp);
                }
        }
    }

    /** Stand-in: compares two values as SQL would: numbers as numbers, dates as dates, texts without trailing blanks. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Boolean.TRUE.equals(DataType.BooleanType.convert(a)), Boolean.TRUE.equals(DataType.BooleanType.convert(b)));
        }
        if (a instanceof Date || b instanceof Date) {
            return DateType.toDate(a).compareTo(DateType.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return text(a).compareTo(text(b));
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return v instanceof LocaleString ? v.toString() : v;
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return (BigDecimal) DataType.BigDecimalType.convert(v);
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String text(Object v) {
        String s = v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        return s.replaceAll("\\s+$", "");
    }

    private static Pattern likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL);
    }

    private static List<Object> toList(Object value) {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        List<Object> list = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String literal(Object v) {
        v = plain(v);
        if (v == null) {
            return "null";
        }
        if (v instanceof Number) {
            return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "'1'" : "'0'";
        }
        String s = v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v) : v.toString();
        return "'" + s.replace("'", "''") + "'";
    }

    private String leafSql() {
        if (cp == null) {
            return property;
        }
        if (cp.endsWith("null")) {
            return property + " " + cp;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            return property + " " + cp + " (" + (list.isEmpty() ? "null" : list.stream().map(QFilter::literal).collect(Collectors.joining(","))) + ")";
        }
        return property + " " + cp + " " + literal(value);
    }

    @Override
    public String toString() {
        String sql = leafSql();
        for (int i = 0; i < nests.size(); i++) {
            if (i > 0 && !joins.get(i).equals(joins.get(i - 1))) {
                sql = "(" + sql + ")";
            }
            QFilter nest = nests.get(i);
            sql = sql + " " + joins.get(i) + " " + (nest.nests.isEmpty() ? nest.toString() : "(" + nest + ")");
        }
        return sql;
    }
}
