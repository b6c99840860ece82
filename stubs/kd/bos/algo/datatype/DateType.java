// Stand-in for the host platform's API (kd.bos): the date column type (java.util.Date; epoch millis and
// ISO texts accepted).
package kd.bos.algo.datatype;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import kd.bos.algo.DataType;

public class DateType extends DataType {
    private static final long serialVersionUID = 1L;

    public DateType() {
        super("Date");
    }

    protected DateType(String name) {
        super(name);
    }

    @Override
    public boolean acceptsType(DataType other) {
        return super.acceptsType(other) || other == DateType || other == TimestampType;
    }

    @Override
    public Object convert(Object value) {
        return toDate(value);
    }

    /** A date value as java.util.Date: Date, epoch millis, or an ISO date / date-time text. */
    public static Date toDate(Object value) {
        if (value == null || value instanceof Date && !(value instanceof Timestamp)) {
            return (Date) value;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (value instanceof LocalDate) {
            return Date.from(((LocalDate) value).atStartOfDay(ZoneId.systemDefault()).toInstant());
        }
        if (value instanceof LocalDateTime) {
            return Date.from(((LocalDateTime) value).atZone(ZoneId.systemDefault()).toInstant());
        }
        String s = value.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d{9,}")) {
            return new Date(Long.parseLong(s));
        }
        if (s.length() <= 10) {
            return toDate(LocalDate.parse(s));
        }
        return toDate(LocalDateTime.parse(s.replace(' ', 'T')));
    }
}
