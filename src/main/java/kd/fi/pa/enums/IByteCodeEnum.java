package kd.fi.pa.enums;

/**
 * 以byte编码的枚举
 *
 * @param <E> 枚举类型
 */
public interface IByteCodeEnum<E> {

    /**
     * 编码
     */
    byte getCode();

    /**
     * 编码的long值，用于与实体上的long/integer字段比较或写入
     */
    default long getLongCode() {
        // The byte is widened with its sign kept, e.g. -2 becomes -2L.
        return getCode();
    }

    /**
     * 按编码解析，未知编码返回null
     */
    E parse(Byte code);
}
