/*
 * Identifies the kinds of config DTO by a byte code: MODEL 0, LOG 1, ALLOCATION 2, DERIVATION 3.
 * parse maps a code back to its constant, and getLongCode widens the same code.
 */
package kd.fi.pa.enginealgox.model.config;

import kd.fi.pa.enums.IByteCodeEnum;

/**
 * 配置DTO类型枚举
 */
public enum ConfigDTOEnum implements IByteCodeEnum<ConfigDTOEnum> {
    
    /**
     * 引擎SDK模型配置DTO
     */
    MODEL((byte)0),
    
    /**
     * 日志配置DTO
     */
    LOG((byte)1),
    
    /**
     * 分摊规则配置DTO
     */
    ALLOCATION((byte)2),
    
    /**
     * 衍生规则配置DTO
     */
    DERIVATION((byte)3);
    
    /**
     * Stored boxed; getCode unboxes it to a primitive byte.
     */
    private final Byte value;
    
    ConfigDTOEnum(Byte value) {
        this.value = value;
    }
    
    public long getLongCode() {
        return getCode();
    }

    public byte getCode() {
        return value;
    }
    
    @Override
    public ConfigDTOEnum parse(Byte code) {
        // parse is an instance method, so any constant can call it. A null code gives null.
        if (code == null) {
            return null;
        }
        // The switch unboxes the Byte, and each case label matches a constructor code;
        // parse((byte)2) gives ALLOCATION, and an unknown code gives null.
        switch (code) {
            case 0:
                return MODEL;
            case 1:
                return LOG;
            case 2:
                return ALLOCATION;
            case 3:
                return DERIVATION;
            default:
                return null;
        }
    }
}
