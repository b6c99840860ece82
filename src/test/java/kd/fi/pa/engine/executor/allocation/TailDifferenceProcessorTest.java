/*
 * Checks how the tail-difference processors, chosen by kind, sort a receiver list, pick the
 * receiver that takes an allocation's rounding remainder, and compute that remainder. tailReceiver
 * gets a processor from the factory for a kind code and sorts the three receivers. It then reads
 * their rates in the sorted order and returns the dimension at the chosen index. It returns null
 * when the factory gives no processor or the index is negative.
 */
package kd.fi.pa.engine.executor.allocation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.fi.pa.common.enums.TailDifferenceTypeEnum;

/**
 * Where each tail-difference kind puts the rounding remainder of an allocation.
 */
public class TailDifferenceProcessorTest {

    /** Receivers a, b, c at 20, -50, 30 percent; returns the receiver that takes the remainder. */
    private static String tailReceiver(String tailDifferenceType) {
        // The copy into an ArrayList lets sortReceiverList reorder the list, which List.of alone
        // would not allow.
        List<Map<String, String>> receivers = new ArrayList<>(List.of(
                Map.of("dim", "a", "sharerate", "20"), Map.of("dim", "b", "sharerate", "-50"), Map.of("dim", "c", "sharerate", "30")));
        TailDifferenceProcessor processor = TailDifferenceProcessorFactory.createProcessor(
                TailDifferenceTypeEnum.getTailDifferenceTypeEnum(tailDifferenceType));
        // With no processor for the kind, the test treats the allocation as having no remainder
        // receiver.
        if (processor == null) {
            return null;
        }
        processor.sortReceiverList(receivers);
        // Rates are read only after sorting, so the index returned below refers to the sorted
        // list.
        List<BigDecimal> rates = receivers.stream().map(r -> new BigDecimal(r.get("sharerate"))).collect(Collectors.toList());
        int index = processor.getTailDifferenceReceiverIndex(rates);
        return index < 0 ? null : receivers.get(index).get("dim");
    }

    @Test
    public void remainderGoesWhereTheKindSays() {
        assertEquals("c", tailReceiver("1"));
        assertEquals("c", tailReceiver("2"));
        // Kind 3 picks b, the only negative rate at -50, while kinds 1 and 2 both pick c.
        assertEquals("b", tailReceiver("3"));
        assertEquals(null, tailReceiver("0"));
    }

    @Test
    public void remainderIsTotalLessAllocated() {
        TailDifferenceProcessor processor = new LastLineTailDifferenceProcessor();
        List<BigDecimal> rates = List.of(new BigDecimal("33.33"), new BigDecimal("33.33"), new BigDecimal("33.34"));
        List<BigDecimal> amounts = List.of(new BigDecimal("33.33"), new BigDecimal("33.33"), new BigDecimal("33.33"));
        // 33.33 three times is 99.99, so a total of 100.00 leaves 0.01; a zero total must give
        // BigDecimal.ZERO, not a negative remainder of -99.99.
        assertEquals(new BigDecimal("0.01"), processor.calculateTailDifference(rates, amounts, new BigDecimal("100.00")));
        assertEquals(BigDecimal.ZERO, processor.calculateTailDifference(rates, amounts, BigDecimal.ZERO));
    }
}
