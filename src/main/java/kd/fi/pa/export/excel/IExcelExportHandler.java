/*
 * Contract for an Excel handler. In the implementation shown, the columns from
 * buildExcelColumnList drive buildTemplate, downloadTemplate and exportData, and importData reads
 * an upload against the same columns.
 */
package kd.fi.pa.export.excel;

import java.util.List;
import java.util.Map;

import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public interface IExcelExportHandler {
	
	/**
	 * 构建Excel列
	 */
	List<ExcelColumn> buildExcelColumnList(ExportParam param);
	
	/**
	 * 构建Excel模板
	 */
    SXSSFWorkbook buildTemplate(List<ExcelColumn> ecList);
    
    /**
	 * 下载模板
	 */
    String downloadTemplate(ExportParam param);
	
    /**
   	 * 导出数据
   	 */
	String exportData(ExportParam param);
	
	/**
	 * 导入数据，主要处理导入的数据和校验
	 * @param importFile 上传的文件和相关信息 
	 */
	ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile, ExportParam param);
}
