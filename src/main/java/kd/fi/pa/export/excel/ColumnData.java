/*
 * Holds one spreadsheet column's definition, its cell position and its cell values, and turns
 * those values into an "in" filter for querying base data.
 */
package kd.fi.pa.export.excel;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

// Excel列数据
public class ColumnData {
	
    // Excel列的属性
	private ExcelColumn ec;
	
	// 列在Excel中的索引
	private int cellIndex;
	
	private List<Object> dataList;

	public ExcelColumn getEc() {
		return ec;
	}

	public void setEc(ExcelColumn ec) {
		this.ec = ec;
	}

	public int getCellIndex() {
		return cellIndex;
	}

	public void setCellIndex(int cellIndex) {
		this.cellIndex = cellIndex;
	}

	public List<Object> getDataList() {
		return dataList;
	}

	public void setDataList(List<Object> dataList) {
		this.dataList = dataList;
	}
	
	// 构造在基础资料查询使用的过滤条件
    public QFilter achieveQFilterInBase() {
    	// Null is returned here when there are no values, and again below when every value is
    	// null, so callers must handle a missing filter.
    	if (dataList == null || dataList.isEmpty()) {
    		return null;
    	}
    	
    	// 用去重后的数据来构造过滤条件
    	Set<Object> valueSet = new HashSet<>(dataList);
    	valueSet.addAll(dataList);
    	
    	// 去掉空值
    	valueSet.remove(null);
    	
    	if (valueSet.isEmpty()) {
    		return null;
    	}
    	
    	// 获取查询使用字段名
    	String field = ec.achieveFieldInBaseEntity();
    	
    	// The field name comes from the column number, e.g. values [A, A, null, B] give a filter
    	// of that field in {A, B}.
    	return new QFilter(field, "in", valueSet);
    }
}
