/*
 * Holds shared constants for the business computation engine: the data status field name and its
 * numeric flags for initial, added, updated and rolled-back rows, period aggregation values, and
 * the immediate summary field with its yes and no values.
 */
package kd.fi.pa.enginealgox.constant;

public class BusinessAlgoXConstant {

    /**
     * Private so the constant holder cannot be instantiated.
     */
    private BusinessAlgoXConstant() {
        
    }
    
    /**
     * 数据状态字段名称
     */
    public static final String FIELD_DB_STATUS = "dbstatus";

    /**
     * 数据状态标识：初始数据
     */
    public static final long PREVIOUS_FLAG = 0L;

    /**
     * 数据状态标识：新增数据
     */
    public static final long ADD_FLAG = 1L;

    /**
     * 数据状态标识：更新数据
     */
    public static final long UPDATE_FLAG = 2L;

    /**
     * 回滚标识
     */
    public static final long ROLLBACK_FLAG = -1L;

    /**
     * 方案聚合计算阶段，把计算结果向上一个期间类型聚合需要的值
     */
    @Deprecated
    public static final String YEAR_AGG_PERIOD = "periodyear";

    /**
     * 方案聚合计算阶段，把计算结果向上一个期间类型聚合需要的值
     */
    @Deprecated
    public static final String QUARTER_AGG_PERIOD = "periodquarter";

    /**
     * 立即汇总字段
     */
    public static final String IMMEDIATE_SUM = "immediate_sum";

    /**
     * 需要立即汇总
     */
    public static final int IMMEDIATE_SUM_YES = 1;

    /**
     * 不需要立即汇总
     */
    public static final int IMMEDIATE_SUM_NO = 0;
}
