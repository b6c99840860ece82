/*
 * Maps a tail-difference type to its processor. MAX_RATE, LAST_LINE and MAX_ABS_RATE each get a
 * new instance. A null type, NOT_PROCESS and any other value all return null, so callers must
 * check for null before use.
 */
package kd.fi.pa.engine.executor.allocation;

import kd.fi.pa.common.enums.TailDifferenceTypeEnum;

/**
 * 尾差处理器工厂类
 */
public class TailDifferenceProcessorFactory {

    public static TailDifferenceProcessor createProcessor(TailDifferenceTypeEnum typeEnum) {
        if (typeEnum == null) {
            return null;
        }
        switch (typeEnum) {
            case MAX_RATE:
                return new MaxRateTailDifferenceProcessor();
            case NOT_PROCESS:
                return null;
            case LAST_LINE:
                return new LastLineTailDifferenceProcessor();
            case MAX_ABS_RATE:
                return new MaxAbsRateTailDifferenceProcessor();
            default:
                return null;
        }
    }
}
