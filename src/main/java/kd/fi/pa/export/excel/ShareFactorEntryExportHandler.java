/*
 * Builds, fills and reads back the Excel sheet used to import and export share factor entry
 * values. buildExcelColumnList derives the ordered columns from the model and the parameters, and
 * buildTemplate lays out four header rows from them. createExcel writes the workbook into the temp
 * file cache, and exportData uses its callback to fill data rows. importData rebuilds the same
 * columns so uploaded cells line up with the template, resolves base data columns to IDs and drops
 * every row recorded in the error map.
 */
package kd.fi.pa.export.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BiConsumer;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.enums.DimensionNecessityEnum;
import kd.fi.pa.enums.ShareFactorTypeEnum;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ShareFactorEntryExportHandler extends BaseExportHandler implements IExcelExportHandler {

	private static final Log logger = LogFactory.getLog(ShareFactorEntryExportHandler.class);

	/**
	 * Both buildTemplate and the export callback use this name, so the callback finds the sheet
	 * that buildTemplate created.
	 */
	private static final String SHEETNAME = "sheet1";

	/**
	 * Column order here fixes each column's cell index in the template, the export and the import:
	 * the optional period column comes first, then one column per dimension row in its given
	 * order, then the value column last.
	 */
	@Override
	public List<ExcelColumn> buildExcelColumnList(ExportParam param) {
		List<ExcelColumn> columnList = new ArrayList<>(10);
		DynamicObject analysisModelObj = param.getAnalysisModelObj();
		DynamicObjectCollection modelDimensionCol = analysisModelObj.getDynamicObjectCollection("dimension_entry");
		// 模型对应数据库下相关实体
		String entityName = PACommonConstans.buildEntityName(analysisModelObj.getString("tablenumber"));
        // A failed metadata lookup is swallowed and leaves entityType null, which makes the loop
        // below build each property from the dimension through createProperty.
        MainEntityType entityType = null;
        try {
            entityType = EntityMetadataCache.getDataEntityType(entityName);
        } catch (Exception e) {}
		// 分录
		IDataEntityProperty entryPro = param.getEntryProp();
		// 因子类型为0时加一列期间
		if (ShareFactorTypeEnum.PERIOD.getCode().equals(param.getFactorType())) {
			IDataEntityProperty curEntryPro = param.getShowEntryProp();
			IDataEntityProperty property = ((EntryProp) curEntryPro)._collectionItemPropertyType
					.getProperty("period");
			Optional<DynamicObject> periodDim = modelDimensionCol.stream()
					.filter(row -> DimensionNecessityEnum.PERIOD.getCode()
							.equals(row.getString("necessity_dim")))
					.findFirst();
			processBasedataProp(property, columnList, periodDim.get().getDynamicObject("dimension"));
		}
		// 维度列
		DynamicObjectCollection dimensionCol = param.getDimensionCol();
		for (DynamicObject dynamicObject : dimensionCol) {
			DynamicObject dimObj = dynamicObject.getDynamicObject("fbasedataid");
			String propertyName = dimObj.getString("number");
			// 没有实体元数据时，根据维度构造属性
			IDataEntityProperty property = entityType == null ? createProperty(dimObj)
                    : entityType.findProperty(propertyName);
			// Base data columns are handed to processBasedataProp with the model dimension row
			// whose dimension number equals the column number; as with the period case, a missing
			// match makes get() throw.
			if (property instanceof BasedataProp) {
				Optional<DynamicObject> dim = modelDimensionCol.stream()
						.filter(row -> propertyName.equals(row.getString("dimension.number"))).findFirst();
				processBasedataProp(property, columnList, dim.get().getDynamicObject("dimension"));
			} else if (property instanceof ComboProp) {
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				ec.setDataType(DataType.StringType);
				// The drop-down map keeps item order and maps each stored value to its display
				// name; exportData uses it to show display text.
				List<ValueMapItem> items = ((ComboProp) property).getComboItems();
				LinkedHashMap<String, String> comboMap = new LinkedHashMap<>(items.size());
				for (ValueMapItem item : items) {
					comboMap.put(item.getValue(), item.getName().toString());
				}
				ec.setComboMap(comboMap);
				columnList.add(ec);
			} else if(property instanceof DateTimeProp){
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				// Date-time dimensions are typed as timestamps so exportData writes them as Date
				// cells.
				ec.setDataType(DataType.TimestampType);
				columnList.add(ec);
			}else {
				ExcelColumn ec = new ExcelColumn();
				ec.setProperty(property);
				ec.setNumber(propertyName);
				ec.setName(property.getDisplayName().toString());
				ec.setMustInput(true);
				ec.setDataType(DataType.StringType);
				columnList.add(ec);
			}
		}
		// 值
		ExcelColumn ec = new ExcelColumn();
		ec.setProperty(((EntryProp)entryPro)._collectionItemPropertyType.getProperty("value"));
		ec.setNumber("value");
		ec.setName(ResManager.loadKDString("值", "ShareFactorEntryExportHandler_0", "fi-pa-business", new Object[0]));
		ec.setMustInput(true);
		ec.setDataType(DataType.BigDecimalType);
		columnList.add(ec);
		return columnList;
	}

	@Override
	public SXSSFWorkbook buildTemplate(List<ExcelColumn> excelColumnList) {
		// An empty column list yields no workbook, and createExcel then returns null instead of a
		// file URL.
		if (excelColumnList.isEmpty()) {
			return null;
		}

		SXSSFWorkbook workbook = new SXSSFWorkbook();

		// --模板sheet
		// 创建sheet，并构造标题头
		SXSSFSheet sheet1 = workbook.createSheet(SHEETNAME);
		// 标题
		SXSSFRow titleRow = getRow(sheet1, 0);
		// 说明文字
		SXSSFRow remarkRow = getRow(sheet1, 1);
		// 字段编码
		SXSSFRow dimensionNumberRow = getRow(sheet1, 2);
		// 字段名称
		SXSSFRow dimensionNameRow = getRow(sheet1, 3);
		// 标题文字
		createCell(titleRow, 2, getCellStyle(workbook, true, false, false))
				.setCellValue(ResManager.loadKDString("导入分摊因子值", "ShareFactorEntryExportHandler_1", "fi-pa-business", new Object[0]));
		// 说明文字
		createCell(remarkRow, 0, getCellStyle(workbook, false, true, false))
				.setCellValue(ResManager.loadKDString("注：红色字段为必填项", "ShareFactorEntryExportHandler_2", "fi-pa-business", new Object[0]));
		// Column i goes to cell index i in rows 2 and 3, and any drop-down is requested from row
		// 4, the first data row, so the header and the data share one layout. Required names get a
		// trailing asterisk and the required style flag, e.g. "Value" becomes "Value*".
		for (int i = 0; i < excelColumnList.size(); i++) {
			// 构建下拉单元格
			ExcelColumn column = excelColumnList.get(i);
			if (column.getComboMap() != null && !column.getComboMap().isEmpty()) {
			    createCellCombo(sheet1, 4, i, column.getComboMap());
			}
			// 单元格内容
			createCell(dimensionNumberRow, i, getCellStyle(workbook, false, false, false))
					.setCellValue(column.getNumber());
			createCell(dimensionNameRow, i, getCellStyle(workbook, false, column.isMustInput(), true))
					.setCellValue(column.isMustInput() ? column.getName() + "*" : column.getName());
		}

		return workbook;
	}

	/**
	 * Shared by template download and data export: it builds the columns and the template, lets
	 * the optional consumer fill data rows, then saves the written file into the temp file cache
	 * under fileName with the value 60 and returns the cache URL. Any exception is rethrown as
	 * KDBizException. The finally block closes the streams and the workbook and deletes the temp
	 * file whether the save succeeded or failed.
	 */
	private String createExcel(ExportParam param, String fileName,
	                                                BiConsumer<SXSSFWorkbook, List<ExcelColumn>> consumer) {
		OutputStream fos = null;
		FileInputStream fis = null;
		SXSSFWorkbook workbook = null;
		File temp = null;
		try {
			List<ExcelColumn> columnList = this.buildExcelColumnList(param);
			workbook = buildTemplate(columnList);

			if (workbook == null) {
				return null;
			}

			if (consumer != null) {
				consumer.accept(workbook, columnList);
			}

			// The workbook is written to a temp file and then read back, so the cache stores a
			// complete file; the temp file is deleted at the end.
			temp = File.createTempFile(FilenameUtils.getName(UUID.randomUUID().toString()), ".xlsx");
			fos = new FileOutputStream(temp);
			workbook.write(fos);

			fis = new FileInputStream(temp);
			String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(fileName, fis, 60);
			fis.close();
			return url;
		} catch (Exception e) {
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}

			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}

			if (workbook != null) {
				try {
					workbook.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}

			if (temp != null) {
				temp.delete();
			}
		}
	}

	@Override
	public String downloadTemplate(ExportParam param) {
		String fileName = ResManager.loadKDString("导入分摊因子值模板Excel.xlsx", "ShareFactorEntryExportHandler_3", "fi-pa-business", new Object[0]);
		return createExcel(param, fileName, null);
	}

	@Override
	public String exportData(ExportParam param) {
		// 使用导出日期作为文件名日期
		LocalDate now = LocalDate.now();
		// The date part is the month and the day, each zero-padded to two digits: an export on
		// March 5 puts "0305" in the file name.
		String dateStr = String.format("%02d%02d", now.getMonthValue(), now.getDayOfMonth());
		String fileName = String.format(ResManager.loadKDString("分摊因子导出分录数据_%s.xlsx", "ShareFactorEntryExportHandler_4", "fi-pa-business", new Object[0]), dateStr);

		TableValueSetter tableValueSetter = param.getTableValueSetter();
		return createExcel(param, fileName, (workbook, excelColumnList) -> {
			// 填充数据
			if (tableValueSetter != null) {
				int rowCount = tableValueSetter.getCount();
				SXSSFSheet sheet1 = workbook.getSheet(SHEETNAME);
				int rowIndex, i;
				for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
					// Data rows start below the four header rows, so source row 0 lands on sheet
					// row 4.
					int realRowIndex = rowIndex + 4;
					SXSSFRow dataRow = getRow(sheet1, realRowIndex);
					for (i = 0; i < excelColumnList.size(); i++) {
						ExcelColumn column = excelColumnList.get(i);
						// Values are fetched by column number, which must match the field names
						// held by the TableValueSetter.
						Object value = tableValueSetter.get(column.getNumber(), rowIndex);

						SXSSFCell cell = createCell(dataRow, i, getCellStyle(workbook, false, false, false));
						// Cells are filled only for string, date (date or timestamp) and decimal columns.
						if (DataType.StringType.equals(column.getDataType())) {
							if (column.getProperty() instanceof ComboProp) {
								// Drop-down columns store the key, so it is translated to display
								// text through the combo map; a key missing from the map gives a
								// null display value.
								String displayValue = column.getComboMap().get(value);
								cell.setCellValue(displayValue);
							} else {
								cell.setCellValue((String) value);
							}
						} else if (DataType.DateType.equals(column.getDataType()) || DataType.TimestampType.equals(column.getDataType())) {
							cell.setCellValue((Date) value);
						} else if (DataType.BigDecimalType.equals(column.getDataType())) {
							// Decimal columns are written as doubles, so each value here must be a
							// non-null BigDecimal.
							cell.setCellValue(((BigDecimal) value).doubleValue());
						}
					}
				}
			}
		});
	}

	/**
	 * Rebuilding the columns from the same param keeps the uploaded file's cells matched to the
	 * template's column order. uploadBase then parses the file into per-column data and a map from
	 * row index to error messages.
	 */
	@Override
	public ThreeValueTuple<String, Object, Map<Integer, List<String>>> importData(ImportFile importFile,
			ExportParam param) {
		param.getAnalysisModelObj();
		List<ExcelColumn> excelColumnList = buildExcelColumnList(param);
		// 文件数据内容
		ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> fileData = uploadBase(
				importFile, excelColumnList);
		List<ColumnData> columnDataList = fileData.getKey();
		Map<Integer, List<String>> errorLoggerMap = fileData.getValue();
		// 先查询基础资料列的 ID
		for(ColumnData columnData : columnDataList){
			// Required base data columns have their values replaced by the result of
			// queryBasedataMappingId, which also receives the error map, before error rows are
			// removed.
			if (columnData.getEc().isMustInput() && columnData.getEc().getProperty() instanceof BasedataProp) {
				columnData.setDataList(queryBasedataMappingId(columnData, errorLoggerMap));
			}
		}
		// 去掉错误行，收集导入数据
		TableValueSetter tableValueSetter = new TableValueSetter();
		for (ColumnData columnData : columnDataList) {
			// Every kept column drops the same error rows, so its remaining values stay aligned by
			// position and go into the setter under the property name.
			if (columnData.getEc().isMustInput()) {
				List<Object> successList = processErrorRowValue(columnData.getDataList(), errorLoggerMap);
				tableValueSetter.addField(columnData.getEc().getProperty().getName(), successList.toArray());
			}
		}
		// The result carries no string, the collected rows in the middle and the error map, so the
		// caller can report rejected rows.
		return new ThreeValueTuple<String, Object, Map<Integer, List<String>>>(null, tableValueSetter, 
				errorLoggerMap);
	}

	/**
	 * Keeps values whose list position is not a key of the error map: values [a, b, c] with error
	 * keys {1} give [a, c]. The map's row keys must use the same zero-based positions as the list.
	 */
	private List<Object> processErrorRowValue(List<Object> valueList, Map<Integer, List<String>> errorLoggerMap) {
		List<Object> successList = new ArrayList<>(valueList.size());
		for (int index = 0; index < valueList.size(); index++) {
			if (!errorLoggerMap.containsKey(index)) {
				successList.add(valueList.get(index));
			}
		}
		return successList;
	}
}
