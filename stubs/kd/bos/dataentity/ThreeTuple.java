// Stand-in for the host platform's API (kd.bos): a triple with public fields.
package kd.bos.dataentity;

import java.io.Serializable;

public class ThreeTuple<T1, T2, T3> implements Serializable {
    private static final long serialVersionUID = 1L;

    public T1 item1;
    public T2 item2;
    public T3 item3;

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
