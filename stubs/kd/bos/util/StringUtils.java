// Stand-in for the host platform's API (kd.bos): null-safe string tests (the kd.bos.util variant).
package kd.bos.util;

public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
