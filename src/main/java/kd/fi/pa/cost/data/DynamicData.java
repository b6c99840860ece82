/*
 * Base for the record wrappers: it rejects a null record and keeps the record and its number.
 * Equality is based on the concrete class plus that number. validEnable lets callers stop work on
 * a disabled record with a localized message naming the entity type and the record number.
 */
package kd.fi.pa.cost.data;

import java.io.Serializable;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * description: 对象静态数据
 */
public class DynamicData implements Serializable {
    private static final long serialVersionUID = 7820412222035938329L;
    protected final String number;
    protected final DynamicObject dynamic;

    public DynamicData(DynamicObject dynamic) {
        if (dynamic == null) {
            throw new KDBizException(this.getClass().getSimpleName() + " dynamicobject is null");
        }
        this.dynamic = dynamic;
        // The number is read once, here; later changes to the record do not affect equality or
        // getNumber.
        this.number = dynamic.getString("number");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Different subclasses never compare equal, even with the same number, while two records
        // with a null number are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DynamicData other = (DynamicData) o;
        return Objects.equals(this.number, other.number);
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    public String getNumber() {
        return number;
    }

    public DynamicObject getDynamic() {
        return dynamic;
    }

    public void validEnable() {
        IDataEntityType dataEntityType = dynamic.getDataEntityType();
        boolean enable = dynamic.getBoolean("enable");
        // Raises the error when the enable field is false.
        if (!enable) {
            LocaleString displayName = dataEntityType.getDisplayName();
            throw new KDBizException(String.format(
                    ResManager.loadKDString("%1$s\uff1a"
                                    + "\u201c%2$s\u201d\u5df2\u88ab\u7981\u7528\uff0c\u8bf7\u542f\u7528\u540e\u518d\u8bd5\u3002", "DynamicData_0",
                            "fi-pa-business", new Object[0]),
                    displayName.toString(), dynamic.getString("number")));
        }
    }
}
