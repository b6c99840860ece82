// Stand-in for the host platform's API (kd.bos): a combo (enumeration) field with its items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, String caption, List<ValueMapItem> comboItems) {
        super(name, caption, "combo");
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
