/*
 * Bundles the inputs for template download, data export and import, built through four static
 * factories. The two template factories set only what a template needs. Each data factory calls
 * its template counterpart and then adds the data to write, either an array of objects or a
 * TableValueSetter for entry rows. The entry factories also carry the dimension rows, the factor
 * type and the two entry properties that the entry handler reads to build its columns.
 */
package kd.fi.pa.export.excel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.TableValueSetter;

public class ExportParam {
	
	// 模型对象
	private DynamicObject analysisModelObj;
	
	/**
	 * Objects to export; only createDataExportParam sets this.
	 */
	private DynamicObject[] datas;
	
	/**
	 * Each row's "fbasedataid" object supplies, through its "number", one dimension column in the
	 * entry handler.
	 */
	private DynamicObjectCollection dimensionCol;
	
	// 分类
	private String factorType;
	
	/**
	 * Entry property whose item type supplies the "value" property for the last column; the
	 * handler casts it to EntryProp.
	 */
	private IDataEntityProperty entryProp;
	
	/**
	 * Entry property whose item type supplies the "period" property when the factor type is the
	 * period code.
	 */
	private IDataEntityProperty showEntryProp;
	
	/**
	 * Source of rows for entry data export: row r is written to sheet row r + 4, and its values
	 * are read by each column's number.
	 */
	private TableValueSetter tableValueSetter;
	
	public static ExportParam createTemplateExportParam(DynamicObject analysisModelObj) {
		ExportParam ep = new ExportParam();
		ep.setAnalysisModelObj(analysisModelObj);
		return ep;
	}
	
	public static ExportParam createEntryTemplateExportParam(DynamicObject analysisModelObj, 
			DynamicObjectCollection dimensionCol, String factorType, 
			IDataEntityProperty entryProp, IDataEntityProperty showEntryProp) {
		ExportParam ep = new ExportParam();
		ep.setAnalysisModelObj(analysisModelObj);
		ep.setDimensionCol(dimensionCol);
		ep.setFactorType(factorType);
		ep.setEntryProp(entryProp);
		ep.setShowEntryProp(showEntryProp);
		return ep;
	}
	
	public static ExportParam createDataExportParam(DynamicObject analysisModelObj,
			DynamicObject[] datas) {
		ExportParam ep = createTemplateExportParam(analysisModelObj);
		ep.setDatas(datas);
		return ep;
	}
	
	public static ExportParam createEntryDataExportParam(DynamicObject analysisModelObj, 
			DynamicObjectCollection dimensionCol, String factorType, 
			IDataEntityProperty entryProp, IDataEntityProperty showEntryProp,
			TableValueSetter tableValueSetter) {
		ExportParam ep = createEntryTemplateExportParam(analysisModelObj, 
				dimensionCol, factorType, entryProp, showEntryProp);
		ep.setTableValueSetter(tableValueSetter);
		return ep;
	}

	public DynamicObject[] getDatas() {
		return datas;
	}

	public void setDatas(DynamicObject[] datas) {
		this.datas = datas;
	}

	public TableValueSetter getTableValueSetter() {
		return tableValueSetter;
	}

	public void setTableValueSetter(TableValueSetter tableValueSetter) {
		this.tableValueSetter = tableValueSetter;
	}

	public DynamicObject getAnalysisModelObj() {
		return analysisModelObj;
	}

	public void setAnalysisModelObj(DynamicObject analysisModelObj) {
		this.analysisModelObj = analysisModelObj;
	}

	public DynamicObjectCollection getDimensionCol() {
		return dimensionCol;
	}

	public void setDimensionCol(DynamicObjectCollection dimensionCol) {
		this.dimensionCol = dimensionCol;
	}

	public String getFactorType() {
		return factorType;
	}

	public void setFactorType(String factorType) {
		this.factorType = factorType;
	}

	public IDataEntityProperty getEntryProp() {
		return entryProp;
	}

	public void setEntryProp(IDataEntityProperty entryProp) {
		this.entryProp = entryProp;
	}

	public IDataEntityProperty getShowEntryProp() {
		return showEntryProp;
	}

	public void setShowEntryProp(IDataEntityProperty showEntryProp) {
		this.showEntryProp = showEntryProp;
	}

}
