/*
 * Defines how an allocation's rounding difference is found and assigned. calculateTailDifference
 * subtracts the allocated amounts from the total. getTailDifferenceReceiverIndex names which
 * receiver absorbs that difference, and sortReceiverList can reorder receivers first so that this
 * index points at the intended one. The defaults assign no receiver and do no sorting. The
 * interface is Serializable, so implementations can be carried along with the engine's objects.
 */
package kd.fi.pa.engine.executor.allocation;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.util.CollectionUtils;

/**
 * 尾差处理器，处理分摊金额计算后的尾差，将尾差分摊至接受者，不同的实现代表不同的处理方式
 */
public interface TailDifferenceProcessor extends Serializable {

    /**
     * 计算尾差：总金额减去各接受者已分摊金额合计
     *
     * @param receiverRates 接受者分摊比例集合
     * @param receiverAmts 接受者分摊金额集合
     * @param totalAmt 待分摊总金额
     * @return 尾差
     */
    default BigDecimal calculateTailDifference(List<BigDecimal> receiverRates, List<BigDecimal> receiverAmts,
        BigDecimal totalAmt) {
        // Empty lists, lists of different sizes, and a null or zero total all return zero. In
        // those cases no difference is posted.
        if (CollectionUtils.isEmpty(receiverRates) || CollectionUtils.isEmpty(receiverAmts)
            || receiverRates.size() != receiverAmts.size() || totalAmt == null
            || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }

        BigDecimal allocatedAmt = BigDecimal.ZERO;
        for (int i = 0; i < receiverRates.size(); i++) {
            BigDecimal receiverAmt = receiverAmts.get(i);
            // Null amounts count as zero. For example, a total of 100.00 with amounts 33.33, 33.33
            // and null gives a difference of 33.34.
            if (receiverAmt != null) {
                allocatedAmt = allocatedAmt.add(receiverAmt);
            }
        }

        return totalAmt.subtract(allocatedAmt);
    }

    /**
     * 获取承担尾差的接受者索引，默认返回-1
     *
     * @param receiverRates 所有接受者分摊比例
     * @return 接受者索引
     */
    default int getTailDifferenceReceiverIndex(List<BigDecimal> receiverRates) {
        // -1 signals that no receiver takes the difference.
        return -1;
    }

    /**
     * 对接受者列表进行排序，默认不排序
     *
     * @param receiverList 接受者列表
     */
    default void sortReceiverList(List<Map<String, String>> receiverList) {
    }
}
