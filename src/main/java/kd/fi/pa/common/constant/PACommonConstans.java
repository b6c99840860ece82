/*
 * Derives entity codes and table names from a model's tablenumber by fixed prefixes and an
 * optional detail suffix; for tablenumber "x" the four results are pa_x, t_pa_x, pa_x_detail and
 * t_pa_x_detail.
 */
package kd.fi.pa.common.constant;

/**
 * 分析模型数据表的命名：模型的tablenumber对应汇总、明细两个实体及其数据库表
 */
public class PACommonConstans {

    private static final String ENTITY_PREFIX = "pa_";

    private static final String TABLE_PREFIX = "t_pa_";

    private static final String DETAIL_SUFFIX = "_detail";

    private PACommonConstans() {
    }

    /**
     * 汇总实体编码，如 "pa_" + tablenumber
     */
    public static String buildEntityName(String tableNumber) {
        return ENTITY_PREFIX + tableNumber;
    }

    /**
     * 汇总表名
     */
    public static String buildTableName(String tableNumber) {
        return TABLE_PREFIX + tableNumber;
    }

    /**
     * 明细实体编码
     */
    public static String buildDetailEntityName(String tableNumber) {
        // The suffix follows the number, so a detail name always begins with its summary name.
        return ENTITY_PREFIX + tableNumber + DETAIL_SUFFIX;
    }

    /**
     * 明细表名
     */
    public static String buildDetailTableName(String tableNumber) {
        return TABLE_PREFIX + tableNumber + DETAIL_SUFFIX;
    }
}
