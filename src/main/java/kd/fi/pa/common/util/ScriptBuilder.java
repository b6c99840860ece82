/*
 * Turns a filter condition into one boolean script string: each filter row becomes a parenthesised
 * clause chosen by its compare type and the field's data type, and the clauses are chained with &&
 * or ||. Row values become typed literals (numbers with suffix B, dates as milliseconds with
 * suffix L, other text quoted) and like patterns become regexes.
 */
package kd.fi.pa.common.util;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.fi.pa.enginealgox.utils.ModelUtil;

/**
 * 将模型实体上的过滤条件转为布尔脚本（由ScriptEngine逐行执行），变量为条件中的字段名（"org"、"org.number"）。
 * 值按字段类型比较：数值按数值，基础资料按主键或所写的下级字段，日期按时间；
 * 比较方式"-1"/"-2"：字段等于/不等于第一个值所写的另一字段。null与任何值比较都不成立，
 * "is null"另含空白文本与为0的基础资料。
 * 行之间按logic（默认and）连接，and先于or。
 */
public class ScriptBuilder {

    private final MainEntityType entityType;

    private final FilterCondition filterCondition;

    public ScriptBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    /**
     * A row's logic sets the operator placed before it, so the first row's logic is ignored;
     * parentheses wrap single rows only, so rows A, B (or), C (and) give "(A) || (B) && (C)". An
     * empty condition gives "true".
     */
    public ValueAndDesc buildScript() {
        StringBuilder script = new StringBuilder();
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (script.length() > 0) {
                script.append("or".equalsIgnoreCase(row.getLogic()) ? " || " : " && ");
            }
            script.append('(').append(rowScript(row)).append(')');
        }
        return new ValueAndDesc(script.length() == 0 ? "true" : script.toString());
    }

    /**
     * 脚本中的变量名：字段名中的"."换为"$"
     */
    static String variable(String fieldName) {
        return fieldName.replace('.', '$');
    }

    private String rowScript(SimpleFilterRow row) {
        String field = row.getFieldName();
        String var = variable(field);
        DataType type = ModelUtil.getDataType(entityType.getName(), field);
        List<Object> rawValues = row.getValue() == null ? Collections.emptyList()
                : row.getValue().stream().map(FilterValue::getValue).collect(Collectors.toList());
        List<String> values = rawValues.stream().map(value -> literal(type, value)).collect(Collectors.toList());
        // With no values the first literal is the text null, so "=" becomes var == null.
        String first = values.isEmpty() ? "null" : values.get(0);
        // The unconverted first value is kept for like, contains, -1 and -2, which need its text
        // rather than a typed literal.
        String rawFirst = rawValues.isEmpty() || rawValues.get(0) == null ? "" : rawValues.get(0).toString();
        // This guard makes every comparison except "=", "in" and the null checks false when the
        // variable is null.
        String notNull = var + " != null && ";
        // A missing compare type means equality; others are trimmed and lower-cased, so " IN "
        // matches "in".
        String compareType = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase(Locale.ROOT);
        switch (compareType) {
            case "=":
                return var + " == " + first;
            case "!=":
            case "<>":
                return notNull + var + " != " + first;
            case ">":
            case ">=":
            case "<":
            case "<=":
                return notNull + var + " " + compareType + " " + first;
            case "in":
                // An empty in-list matches nothing; an empty not-in list matches any non-null
                // value.
                return values.isEmpty() ? "false" : values.stream().map(value -> var + " == " + value).collect(Collectors.joining(" || "));
            case "not in":
                return notNull + (values.isEmpty() ? "true" : values.stream().map(value -> var + " != " + value).collect(Collectors.joining(" && ")));
            case "like":
                return notNull + var + " =~ " + quote(likeRegex(rawFirst));
            case "not like":
                return notNull + var + " !~ " + quote(likeRegex(rawFirst));
            case "contains":
                // Pattern.quote wraps the text in \Q...\E, so contains finds it literally, with
                // any text before or after.
                return notNull + var + " =~ " + quote(".*" + Pattern.quote(rawFirst) + ".*");
            case "is null":
                return isNull(field, var, type);
            case "is not null":
                return "!(" + isNull(field, var, type) + ")";
            case "-1":
                // The first value names another field, turned into its variable: "org.number"
                // compares with org$number.
                return notNull + var + " == " + variable(rawFirst);
            case "-2":
                // Both this variable and the other field's variable must be non-null.
                return notNull + variable(rawFirst) + " != null && " + var + " != " + variable(rawFirst);
            default:
                throw new KDBizException(ResManager.loadKDString("不支持的比较方式：%s", "ScriptBuilder_0", "fi-pa-business", compareType));
        }
    }

    /**
     * 空值：null；文本为空白（平台以空格标记空文本）；long主键的基础资料为0
     */
    private String isNull(String field, String var, DataType type) {
        if (type == DataType.StringType) {
            // The escaped pattern reaches the script as \s*, matching empty or whitespace-only
            // text.
            return var + " == null || " + var + " =~ " + quote("\\s*");
        }
        if (entityType.findProperty(field) instanceof BasedataProp) {
            return var + " == null || " + var + " == 0";
        }
        return var + " == null";
    }

    private static String literal(DataType type, Object value) {
        if (value == null) {
            return "null";
        }
        // toPlainString keeps a BigDecimal out of exponent form, such as 1E+3.
        String text = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString().trim();
        if (type == DataType.LongType || type == DataType.IntegerType || type == DataType.BigDecimalType) {
            try {
                // Text "1e3" becomes "1000B"; text that is not a number falls back to a quoted
                // string.
                return new BigDecimal(text).toPlainString() + "B";
            } catch (NumberFormatException e) {
                return quote(text);
            }
        }
        if (type == DataType.BooleanType) {
            // Only "1" or "true" in any case give true; every other text gives false.
            return String.valueOf("1".equals(text) || "true".equalsIgnoreCase(text));
        }
        if (type == DataType.DateType || type == DataType.TimestampType) {
            // ScriptEngine将日期变量换为毫秒数
            try {
                // Text of up to ten characters is parsed as a date alone, longer text with the
                // time as well, in the JVM's default time zone; unparseable text is quoted.
                return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text).getTime() + "L";
            } catch (ParseException e) {
                return quote(text);
            }
        }
        // Here the original text is quoted without the trim the typed branches apply.
        return quote(value.toString());
    }

    private static String likeRegex(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            // % becomes .*, _ becomes ., letters and digits stay, and any other character is
            // quoted alone, so "a.b%" becomes a\Q.\Eb.*.
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Character.isLetterOrDigit(ch) ? String.valueOf(ch) : Pattern.quote(String.valueOf(ch)));
        }
        return regex.toString();
    }

    private static String quote(String text) {
        // Backslashes are escaped before quotes so the backslash added for a quote is not doubled:
        // it's becomes 'it\'s'.
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    public static class ValueAndDesc {

        private final String value;

        ValueAndDesc(String value) {
            this.value = value;
        }

        /**
         * 脚本
         */
        public String getValue() {
            return value;
        }
    }
}
