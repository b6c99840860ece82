// Stand-in for the host platform's API (kd.bos): the column types of rows. Each type is one shared
// instance (callers compare with ==), kept as such through Java serialization.
package kd.bos.algo;

import java.io.Serializable;

import kd.bos.algo.datatype.BigDecimalType;
import kd.bos.algo.datatype.BooleanType;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.NullType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algo.datatype.TimestampType;

public abstract class DataType implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final DataType NullType = new NullType();
    public static final DataType BooleanType = new BooleanType();
    public static final DataType IntegerType = new IntegerType();
    public static final DataType LongType = new LongType();
    public static final DataType BigDecimalType = new BigDecimalType();
    public static final DataType StringType = new StringType();
    public static final DataType DateType = new DateType();
    public static final DataType TimestampType = new TimestampType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Whether a value of the given type can be stored in a column of this type. */
    public boolean acceptsType(DataType other) {
        return other == this || other == NullType;
    }

    /** The value converted to this type's Java class (null stays null). */
    public abstract Object convert(Object value);

    protected Object readResolve() {
        for (DataType t : new DataType[]{NullType, BooleanType, IntegerType, LongType, BigDecimalType, StringType,
                DateType, TimestampType}) {
            if (t.getClass() == getClass()) {
                return t;
            }
        }
        return this;
    }

    @Override
    public String toString() {
        return name;
    }
}
