/*
 * Plain bean for one adjustment grid, filled through its setters. It carries the column
 * definitions, row data, the map from adjusted rows to source rows and per-row style marks. No
 * method checks that data rows match the column count or that the map indexes exist.
 */
package kd.fi.pa.dto;

import java.util.Map;

/**
 * 调整单表格数据（pa_dataadjust.adjustjson_tag 中的一项），由fastjson解析
 */
public class PADynamicEntryDTO {

    /** 列：[0]标识（"99"为度量），[1]字段名，[3]为"2"时源数据不取反 */
    private String[][] columns;
    /** 行数据，最后一列为源数据行id */
    private Object[][] data;
    /** 调整行序号 -> 源数据行序号 */
    private Map<Integer, Integer> supSonMap;
    /** "adjustdatastate,行号" -> "gray"（源数据）/"red"（调整数据） */
    private Map<String, String> dataStyle;

    public String[][] getColumns() {
        return columns;
    }

    public void setColumns(String[][] columns) {
        this.columns = columns;
    }

    public Object[][] getData() {
        return data;
    }

    public void setData(Object[][] data) {
        this.data = data;
    }

    public Map<Integer, Integer> getSupSonMap() {
        return supSonMap;
    }

    public void setSupSonMap(Map<Integer, Integer> supSonMap) {
        this.supSonMap = supSonMap;
    }

    public Map<String, String> getDataStyle() {
        return dataStyle;
    }

    public void setDataStyle(Map<String, String> dataStyle) {
        this.dataStyle = dataStyle;
    }
}
