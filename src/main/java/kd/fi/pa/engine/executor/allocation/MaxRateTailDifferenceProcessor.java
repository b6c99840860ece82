/*
 * Gives the rounding difference to the receiver with the largest signed rate. sortReceiverList
 * orders receivers by sharerate, smallest first. If the rate list follows that order,
 * getTailDifferenceReceiverIndex returns the last index.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * 最大比例尾差处理器：最大比例的接受者承担尾差，不重新计算分摊比例
 */
public class MaxRateTailDifferenceProcessor implements TailDifferenceProcessor {

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        // 接受者列表已按比例升序排序，最后一个即为比例最大的接受者
        return receiverRates.size() - 1;
    }

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        if (receiverList != null) {
            // The comparison is signed, so 0.2, -0.5, 0.3 sort to -0.5, 0.2, 0.3. A negative rate
            // never wins over a positive one here.
            receiverList.sort(Comparator.comparing(receiver -> new BigDecimal(receiver.get("sharerate"))));
        }
    }
}
