// Stand-in for the host platform's API (kd.bos): the value DynamicObject.get() gives for a
// multi-language field.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    private static final long serialVersionUID = 1L;

    public OrmLocaleValue(String text) {
        super(text);
    }
}
