/*
 * Immutable holder of three values of unrelated types, read through getters; toString prints them
 * in order, for example "(1, x, null)".
 */
package kd.fi.pa.model.impl;

/**
 * 三元组：键、中间项、值（第三项）
 */
public class ThreeValueTuple<A, B, C> {

    private final A key;
    private final B middle;
    private final C value;

    public ThreeValueTuple(A key, B middle, C value) {
        this.key = key;
        this.middle = middle;
        this.value = value;
    }

    public A getKey() {
        return key;
    }

    /**
     * 第二项，如导入数据时读到的值
     */
    public B getMiddle() {
        return middle;
    }

    /**
     * 第三项，如导入数据时的错误行信息
     */
    public C getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "(" + key + ", " + middle + ", " + value + ")";
    }
}
