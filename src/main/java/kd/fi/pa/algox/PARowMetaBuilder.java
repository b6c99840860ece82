/*
 * Holds one RowMeta and wraps rows in PARowXProcessor objects bound to it. The wrapped row can be
 * the given row, a copy of it, an empty row with one slot per field, or a row filled by field name
 * from another processor. addFields and delFields build a new RowMeta and return a new builder for
 * it, so this builder keeps its own layout.
 */
package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

/**
 * @description RowMeta构造 - PARowMeta
 * 
 **/
public class PARowMetaBuilder implements Serializable{
    private static final long serialVersionUID = -9219565611824040739L;

    private final RowMeta rowMeta;

    public PARowMetaBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public PARowXProcessor create(RowX rowX) {
        return new PARowXProcessor(this.rowMeta, rowX);
    }

    /**
     * The copy keeps writes made through the returned processor off the caller's row.
     */
    public PARowXProcessor createCopy(RowX rowX) {
        return create(rowX.copy());
    }

    public PARowXProcessor createNew() {
        int count = this.rowMeta.getFieldCount();
        return create(new RowX(count));
    }

    /**
     * Values follow this builder's field order, and a target field with no same-named source field
     * gets null, since getValue returns null for an unknown name.
     */
    public PARowXProcessor createConversion(PARowXProcessor sourcePARowXProcessor) {
        Field[] targetFields = this.rowMeta.getFields();
        int length = targetFields.length;
        Object[] targetFieldValues = new Object[length];
        for (int i = 0; i < length; ++i) {
            Field targetField = targetFields[i];
            String targetFieldName = targetField.getName();
            Object sourceValue = sourcePARowXProcessor.getValue(targetFieldName);
            targetFieldValues[i] = sourceValue;
        }
        RowX targetRowX = new RowX(targetFieldValues);
        return this.create(targetRowX);
    }

    /**
     * New fields go after the existing ones, in the order given.
     */
    public PARowMetaBuilder addFields(Field... addFields) {
        Field[] fields = this.rowMeta.getFields();
        Field[] newFields = new Field[fields.length + addFields.length];
        System.arraycopy(fields, 0, newFields, 0, fields.length);
        System.arraycopy(addFields, 0, newFields, fields.length, addFields.length);
        RowMeta newRowMeta = new RowMeta(newFields);
        return new PARowMetaBuilder(newRowMeta);
    }

    /**
     * Matching is on name only, names not present are ignored, and kept fields keep their order;
     * for example, deleting b from a,b,c yields a,c.
     */
    public PARowMetaBuilder delFields(Field... delFields) {
        Field[] fields = this.rowMeta.getFields();
        List<Field> newFieldList = new LinkedList<>();
        for (Field field : fields) {
            boolean flag = true;
            for (Field delField : delFields) {
                if (field.getName().equals(delField.getName())) {
                    flag = false;
                    break;
                }
            }
            if (flag) {
                newFieldList.add(field);
            }
        }
        RowMeta newRowMeta = new RowMeta(newFieldList.toArray(new Field[0]));
        return new PARowMetaBuilder(newRowMeta);
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

}
