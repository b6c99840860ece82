/*
 * Picks the last receiver to absorb the rounding difference, leaving the rates unchanged. A null
 * or empty rate list gives -1, which means no receiver.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.util.CollectionUtils;

/**
 * 末行尾差处理器：末行接受者承担尾差，不重新计算分摊比例
 */
public class LastLineTailDifferenceProcessor implements TailDifferenceProcessor {

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        return receiverRates.size() - 1;
    }
}
