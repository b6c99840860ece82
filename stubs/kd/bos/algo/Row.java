// Stand-in for the host platform's API (kd.bos): one row of a DataSet, read by column name.
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {

    Object get(String field);

    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    BigDecimal getBigDecimal(String field);
}
