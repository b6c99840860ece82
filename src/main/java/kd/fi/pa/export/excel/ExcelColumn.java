/*
 * Describes one spreadsheet column: the entity property behind it, its code and display name,
 * whether it is required and its data type. Drop-down columns also carry a map from stored values
 * to display text.
 */
package kd.fi.pa.export.excel;

import java.util.LinkedHashMap;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.IDataEntityProperty;

// Excel列
public class ExcelColumn {
	
	// 列属性
	private IDataEntityProperty property;
	
	// 列编码
	private String number;
	
	// 列名称
	private String name;
	
	// 列是否必录
	private boolean mustInput;
	
	// key为键值，value为显示值
	private LinkedHashMap<String, String> comboMap;
	
	// 列数据类型
	private DataType dataType;
	
	private Object typeId;
	
	private String typeField;
	
	private String entryName;

	public IDataEntityProperty getProperty() {
		return property;
	}

	public void setProperty(IDataEntityProperty property) {
		this.property = property;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public LinkedHashMap<String, String> getComboMap() {
		return comboMap;
	}

	public void setComboMap(LinkedHashMap<String, String> comboMap) {
		this.comboMap = comboMap;
	}

	public DataType getDataType() {
		return dataType;
	}

	public void setDataType(DataType dataType) {
		this.dataType = dataType;
	}

	public Object getTypeId() {
		return typeId;
	}

	public void setTypeId(Object typeId) {
		this.typeId = typeId;
	}

	public String getTypeField() {
		return typeField;
	}

	public void setTypeField(String typeField) {
		this.typeField = typeField;
	}

	public String getEntryName() {
		return entryName;
	}

	public void setEntryName(String entryName) {
		this.entryName = entryName;
	}

    /**
     * Splitting on a literal dot and taking element 1 gives the segment between the first and
     * second dot: "dim.number" yields "number" and "a.b.c" yields "b". A number with no dot throws
     * ArrayIndexOutOfBoundsException.
     */
    public String achieveFieldInBaseEntity() {
    	// 取编码中第一个"."之后的部分
    	return number.split("\\.")[1];
    }
}
