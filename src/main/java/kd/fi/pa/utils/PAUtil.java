/*
 * Static helpers for parsing and checking Long ids and for unchecked generic casts.
 */
package kd.fi.pa.utils;

public class PAUtil {

    private PAUtil() {
    }

    /**
     * 文本转Long，空或无法解析时返回null
     */
    public static Long safeToLong(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed first, so " 42 " gives 42, while "" or "4.2" gives
            // null.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * id为null或0时视为空
     */
    public static boolean idIsNull(Long id) {
        return id == null || id == 0L;
    }

    @SuppressWarnings("unchecked")
    public static <T> T cast(Object value) {
        // The cast is unchecked, so a wrong target type fails only where the result is later used
        // as that type.
        return (T) value;
    }
}
