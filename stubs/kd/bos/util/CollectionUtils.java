// Stand-in for the host platform's API (kd.bos): null-safe collection test (the kd.bos.util variant).
package kd.bos.util;

import java.util.Collection;

public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
