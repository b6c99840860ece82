/*
 * Message types for executions that succeeded but need a notice; each type has a code and a notice
 * template.
 */
package kd.fi.pa.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 执行成功但需提示的消息类型（ExecutorLog.levitationCode），同类消息合并后套用提示模板
 */
public enum LevitationEnum {

    /**
     * 没有可处理的数据
     */
    NO_DATA("1");

    private final String code;

    LevitationEnum(String code) {
        this.code = code;
    }

    /**
     * The result doesn't depend on which constant it is called on; msg is passed with resource key
     * LevitationEnum_0 of system fi-pa-business.
     */
    public String getMessage(String msg) {
        return ResManager.loadKDString("以下执行没有可处理的数据：%s", "LevitationEnum_0", "fi-pa-business", msg);
    }

    /**
     * Exact match; an unknown or null code returns null.
     */
    public static LevitationEnum getLevitationEnum(String code) {
        for (LevitationEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
