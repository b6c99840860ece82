/*
 * Keeps a row only when at least one listed measure holds a non-null, non-zero value. Rows whose
 * measures are all null or zero are dropped, and so is every row when the list is empty.
 */
package kd.fi.pa.enginealgox.func.allocation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * @Description 过滤所有可计算指标的值都是0数据
 */
public class AllocationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -6372965967681246384L;
    private final RowMeta rowMeta;
    private final List<String> modelMeasureNumberList;

    public AllocationEmptyFilterFunction(RowMeta rowMeta, List<String> modelMeasureNumberList) {
        this.rowMeta = rowMeta;
        this.modelMeasureNumberList = modelMeasureNumberList;
    }

    @Override
    public boolean test(RowX rowX) {
        for(String measure: modelMeasureNumberList) {
            int fieldIndex = rowMeta.getFieldIndex(measure);
            BigDecimal bigDecimal = rowX.getBigDecimal(fieldIndex);
            if(Objects.isNull(bigDecimal) || bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            // The first non-zero measure decides the result; the remaining measures are not read.
            return true;
        }
        return false;
    }
}
