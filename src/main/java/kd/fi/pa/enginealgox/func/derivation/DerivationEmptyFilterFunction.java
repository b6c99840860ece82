/*
 * Keeps a row only when at least one listed measure is non-null and numerically non-zero, so rows
 * whose measures are all null or zero are dropped.
 */
package kd.fi.pa.enginealgox.func.derivation;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.RowMeta;
import kd.bos.algox.FilterFunction;
import kd.bos.algox.RowX;

/**
 * 下游数据过滤，过滤所有度量字段全为空或为零的数据
 */
public class DerivationEmptyFilterFunction extends FilterFunction {

    private static final long serialVersionUID = -5199187061906858778L;

    private final RowMeta rowMeta;

    private final List<String> modelMeasureNumberList;

    public DerivationEmptyFilterFunction(RowMeta rowMeta, List<String> modelMeasureNumberList){
        this.rowMeta = rowMeta;
        this.modelMeasureNumberList = modelMeasureNumberList;
    }

    @Override
    public boolean test(RowX rowX) {
        for (String measure : modelMeasureNumberList) {
            int fieldIndex = this.rowMeta.getFieldIndex(measure);
            BigDecimal bigDecimal = rowX.getBigDecimal(fieldIndex);
            // compareTo ignores scale, so 0.00 counts as zero. With an empty measure list, every
            // row is rejected.
            if (!Objects.isNull(bigDecimal) && bigDecimal.compareTo(BigDecimal.ZERO)!=0){
                //有一个值不为空且不为零，则下游数据不为空
                return true;
            }
        }
        //全部为空或为零，则数据为空，过滤掉
        return false;
    }
}
