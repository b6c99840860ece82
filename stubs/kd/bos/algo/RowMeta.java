// Stand-in for the host platform's API (kd.bos): the ordered columns of rows. Names are looked up
// exactly first, then ignoring case.
package kd.bos.algo;

import java.io.Serializable;
import java.util.Arrays;

public class RowMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public RowMeta(String[] names, DataType[] types) {
        this.fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            this.fields[i] = new Field(names[i], types[i]);
        }
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        return Arrays.stream(fields).map(Field::getName).toArray(String[]::new);
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + this);
        }
        return -1;
    }

    public Field getField(String name) {
        return fields[getFieldIndex(name, true)];
    }

    public Field getField(String name, boolean failIfMissing) {
        int index = getFieldIndex(name, failIfMissing);
        return index < 0 ? null : fields[index];
    }

    public Field getField(int index) {
        return fields[index];
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }

    @Override
    public String toString() {
        return Arrays.toString(fields);
    }
}
