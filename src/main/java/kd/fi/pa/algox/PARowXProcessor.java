/*
 * Reads and writes the cells of one RowX by field name, using a RowMeta to map names to indexes.
 * The RowX is held by reference, so updates change the row seen by whoever passed it in. A name
 * not in the RowMeta reads as null, and writes to it are skipped. The update methods return this
 * so calls can be chained.
 */
package kd.fi.pa.algox;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.IntegerType;
import kd.bos.algo.datatype.LongType;
import kd.bos.algo.datatype.StringType;
import kd.bos.algox.RowX;

/**
 * @description RowX处理 已知RowMeta - PARowMeta
 * 
 **/
public class PARowXProcessor implements Serializable{

    private static final long serialVersionUID = 644540580786607676L;
    
    private final RowMeta rowMeta;
    private final RowX rowX;

    public PARowXProcessor(RowMeta rowMeta, RowX rowX) {
        this.rowMeta = rowMeta;
        this.rowX = rowX;
    }

    public Object getValue(String fieldName) {
        int index = this.rowMeta.getFieldIndex(fieldName, false);
        return index >= 0 ? this.rowX.get(index) : null;
    }

    /**
     * Every requested name gets an entry, which is null when the field is absent; a repeated name
     * yields one entry.
     */
    public Map<String, Object> getValue(List<String> fieldNameList) {
        Map<String, Object> fieldValueMap = new HashMap<>(fieldNameList.size());
        for (String fieldName : fieldNameList) {
            Object value = this.getValue(fieldName);
            fieldValueMap.put(fieldName, value);
        }
        return fieldValueMap;
    }

    public DataType getValueType(String fieldName) {
        Field field = this.rowMeta.getField(fieldName, false);
        return field != null ? field.getDataType() : null;
    }

    /**
     * Besides null, treats a blank or single-space string, and a 0 in a Long or Integer field, as
     * empty and returns null; for example, a LongType field holding 0L gives null and one holding
     * 5L gives 5L.
     */
    public Object getValueSpecial(String fieldName) {
        Object fieldValue = this.getValue(fieldName);
        DataType fieldDataType = this.getValueType(fieldName);
        if (fieldValue == null || fieldDataType == null) {
            return null;
        }
        boolean emptyValueFlag = false;
        if (fieldDataType instanceof StringType) {
            emptyValueFlag = (" ".equals(fieldValue) || "".equals(fieldValue));
        }
        if (fieldDataType instanceof LongType) {
            emptyValueFlag = (Long) fieldValue == 0;
        }
        if (fieldDataType instanceof IntegerType) {
            emptyValueFlag = (Integer) fieldValue == 0;
        }
        return emptyValueFlag ? null : fieldValue;
    }

    public PARowXProcessor updateValue(String field, Object value) {
        int index = this.rowMeta.getFieldIndex(field, false);
        if (index >= 0) {
            this.rowX.set(index, value);
        }
        return this;
    }

    /**
     * Applies entries in the map's iteration order and skips unknown keys.
     */
    public PARowXProcessor updateValue(Map<String, Object> fieldValueMap) {
        for (Map.Entry<String, Object> entry : fieldValueMap.entrySet()) {
            this.updateValue(entry.getKey(), entry.getValue());
        }
        return this;
    }

    /**
     * Only an Integer going into a column that accepts LongType is widened, so 7 is stored as 7L;
     * every other value is stored as given.
     */
    public PARowXProcessor updateValueSpecial(String field, Object value) {
        int index = this.rowMeta.getFieldIndex(field, false);
        if (index < 0) {
            //只处理原来有的字段值，没有的不处理
        } else {
            DataType dataType = rowMeta.getDataType(index);
            //长整型新增整型进入的话，类型错误
            if (dataType.acceptsType(DataType.LongType) && value instanceof Integer) {
                this.rowX.set(index, (long) (Integer) value);
            } else { //其他的无所谓
                this.rowX.set(index, value);
            }
        }
        return this;
    }

    public RowMeta getRowMeta() {
        return this.rowMeta;
    }

    public RowX getRowX() {
        return this.rowX;
    }
    
}
