/*
 * Gives the rounding difference to the receiver with the largest absolute rate. sortReceiverList
 * orders receivers by the absolute value of sharerate, smallest first. If the rate list follows
 * that sorted order, getTailDifferenceReceiverIndex can return the last index.
 */
package kd.fi.pa.engine.executor.allocation;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * 最大绝对值比例尾差处理器：绝对值最大的接受者承担尾差，不重新计算分摊比例
 */
public class MaxAbsRateTailDifferenceProcessor implements TailDifferenceProcessor {

    @Override
    public int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        if (CollectionUtils.isEmpty(receiverRates)) {
            return -1;
        }
        // 接受者列表已按比例绝对值升序排序，最后一个即为比例绝对值最大的接受者
        return receiverRates.size() - 1;
    }

    @Override
    public void sortReceiverList(List<Map<String, String>> receiverList) {
        if (receiverList != null) {
            // Absolute rates 0.2, -0.5, 0.3 sort to 0.2, 0.3, -0.5, so -0.5 ends up last. A
            // missing or non-numeric sharerate makes new BigDecimal throw.
            receiverList.sort(Comparator.comparing(receiver -> new BigDecimal(receiver.get("sharerate")).abs()));
        }
    }
}
