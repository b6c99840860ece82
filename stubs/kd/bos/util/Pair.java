// Stand-in for the host platform's API (kd.bos): an immutable key/value pair.
package kd.bos.util;

import java.io.Serializable;

public class Pair<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final K key;
    private final V value;

    public Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() {
        return key;
    }

    public V getValue() {
        return value;
    }
}
