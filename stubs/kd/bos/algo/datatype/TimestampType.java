// Stand-in for the host platform's API (kd.bos): the date-time column type (values as java.util.Date).
package kd.bos.algo.datatype;

public class TimestampType extends DateType {
    private static final long serialVersionUID = 1L;

    public TimestampType() {
        super("Timestamp");
    }
}
