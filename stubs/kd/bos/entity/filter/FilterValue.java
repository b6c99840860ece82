// Stand-in for the host platform's API (kd.bos): one value of a saved filter row (JSON bean).
package kd.bos.entity.filter;

public class FilterValue {
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
