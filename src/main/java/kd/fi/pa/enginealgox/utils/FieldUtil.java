/*
 * Builds column names and "field alias" select expressions by adding a config_, dim_, other_,
 * source_ or target_ prefix or a _value suffix, and in most formats turning dots into underscores.
 * This gives fields from different inputs distinct flat names; dimFormat and otherFormat produce
 * the join keys used by DerivationAlgoXService.
 */
package kd.fi.pa.enginealgox.utils;

/**
 * @description：Field Util
 */
public class FieldUtil {

    private FieldUtil() {

    }

    public static final String PREFIX_CONFIG = "config_";

    public static final String PREFIX_DIM = "dim_";

    public static final String PREFIX_OTHER = "other_";

    public static final String SUFFIX_VALUE = "_value";

    public static final String PREFIX_SOURCE = "source_";

    public static final String PREFIX_TARGET = "target_";


    /**
     * replaceAll takes a regex, so the dot is escaped; "org.number" becomes "org_number".
     */
    public static String replace(String field) {
        return field.replaceAll("\\.", "_");
    }

    public static String prefix(String field, String prefix) {
        return String.format("%s%s", prefix, field);
    }

    public static String suffix(String field, String suffix) {
        return String.format("%s%s", field, suffix);
    }

    /**
     * Joins with a space to form a select expression such as "org.number org_number".
     */
    public static String alias(String field1, String field2) {
        return String.format("%s %s", field1, field2);
    }

    public static String configFormat(String field) {
        return prefix(field, PREFIX_CONFIG);
    }

    public static String modelFormat(String field) {
        return replace(field);
    }

    public static String valueFormat(String field) {
        return suffix(field, SUFFIX_VALUE);
    }

    public static String modelFormatAlias(String field) {
        return alias(field, replace(field));
    }

    public static String sourceFormat(String field) {
        return prefix(field, PREFIX_SOURCE);
    }

    /**
     * No dot replacement here, so "org.number" gives "org.number source_org.number"; the target
     * formats behave the same way.
     */
    public static String sourceFormatAlias(String field) {
        return alias(field, prefix(field, PREFIX_SOURCE));
    }

    public static String targetFormat(String field) {
        return prefix(field, PREFIX_TARGET);
    }

    public static String targetFormatAlias(String field) {
        return alias(field, prefix(field, PREFIX_TARGET));
    }

    /**
     * Replacement runs after prefixing, so "org.number" becomes "dim_org_number".
     */
    public static String dimFormat(String field) {
        return replace(prefix(field, PREFIX_DIM));
    }

    public static String dimFormatAlias(String field) {
        return alias(field, replace(prefix(field, PREFIX_DIM)));
    }

    public static String dimValueFormat(String field) {
        return replace(String.format("%s%s%s", PREFIX_DIM, field, SUFFIX_VALUE));
    }

    /**
     * The selected column is always "id", aliased by the field, e.g. "org" gives "id
     * dim_org_value".
     */
    public static String dimValueFormatAlias(String field) {
        return alias("id", replace(String.format("%s%s%s", PREFIX_DIM, field, SUFFIX_VALUE)));
    }

    public static String otherFormat(String field) {
        return replace(prefix(field, PREFIX_OTHER));
    }

    public static String otherFormatAlias(String field) {
        return alias(field, replace(prefix(field, PREFIX_OTHER)));
    }

    /**
     * For example "org.number" becomes "other_org_number_value".
     */
    public static String otherValueFormat(String field) {
        return replace(String.format("%s%s%s", PREFIX_OTHER, field, SUFFIX_VALUE));
    }

}
