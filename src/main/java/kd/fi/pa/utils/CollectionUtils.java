/*
 * Splits an array into a list of copied, consecutive chunks.
 */
package kd.fi.pa.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * 按chunkSize把数组切分为多段，最后一段可能不足chunkSize
     */
    public static <T> List<T[]> splitArray(T[] array, int chunkSize) {
        List<T[]> chunks = new ArrayList<>(array.length / chunkSize + 1);
        // With 5 elements and chunkSize 2, the chunks are [0,2), [2,4) and [4,5); an empty array
        // gives an empty list; chunkSize 0 throws ArithmeticException from the capacity division
        // above.
        for (int from = 0; from < array.length; from += chunkSize) {
            chunks.add(Arrays.copyOfRange(array, from, Math.min(from + chunkSize, array.length)));
        }
        return chunks;
    }
}
