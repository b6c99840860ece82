// Stand-in for the host platform's API (kd.bos): a date or date-time field.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public DateTimeProp(String name, String caption, String type) {
        super(name, caption, type);
    }
}
