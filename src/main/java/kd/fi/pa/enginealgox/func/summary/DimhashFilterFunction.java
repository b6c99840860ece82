/*
 * Keeps only rows whose dimhash string might be in a Bloom filter, so rows surely absent are
 * dropped while a few absent ones may pass as false positives.
 */
package kd.fi.pa.enginealgox.func.summary;

import com.google.common.hash.BloomFilter;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

public class DimhashFilterFunction extends FilterFunction {

    private final int dimhashIndex;
    private final BloomFilter<String> dimhashBloomFilter;

    public DimhashFilterFunction(RowMeta rowMeta, BloomFilter<String> dimhashBloomFilter) {
        // The index is resolved once, so every row given to test must share this row meta.
        this.dimhashIndex = rowMeta.getFieldIndex("dimhash");
        this.dimhashBloomFilter = dimhashBloomFilter;
    }

    @Override
    public boolean test(RowX rowX) {
        String dimhash = rowX.getString(dimhashIndex);
        return this.dimhashBloomFilter.mightContain(dimhash);
    }
}
