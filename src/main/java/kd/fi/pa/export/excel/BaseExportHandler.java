/*
 * Shared base for Excel template export and import of model columns. On export it reuses rows,
 * caches cell styles per workbook and per mix of title, red and header, and adds dropdowns from
 * display values. It also builds column properties from dimension settings. On import, uploadBase
 * finds each expected column by its field number in row index 2 and reads values from row index 4
 * down to the last non-empty row. It converts each value for its column and collects errors keyed
 * by data-row position; queryBasedataMappingId then turns basedata codes into IDs using the same
 * positions.
 */
package kd.fi.pa.export.excel;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.pa.enums.DimensionTypeEnum;
import kd.fi.pa.model.impl.ThreeValueTuple;

import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel导入导出的公共处理：行、单元格、样式、下拉、基础资料列，以及上传文件的读取和校验。
 * 模板第2行为字段编码，第3行为字段名称，数据从第4行（0开始）起。
 */
public abstract class BaseExportHandler {

	private static final Log logger = LogFactory.getLog(BaseExportHandler.class);

	// 字段编码所在行
	private static final int NUMBER_ROW = 2;

	// 数据开始行
	private static final int DATA_ROW = 4;

	// 每个工作簿按样式种类缓存的样式
	private final Map<SXSSFWorkbook, Map<Integer, CellStyle>> cellStyles = new WeakHashMap<>();

	protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
		// Reuses a row still held in memory, else creates it, so several writers can add cells to
		// one row.
		SXSSFRow row = sheet.getRow(rowIndex);
		return row == null ? sheet.createRow(rowIndex) : row;
	}

	protected SXSSFCell createCell(SXSSFRow row, int colIndex, CellStyle style) {
		// POI's createCell replaces any cell already at colIndex.
		SXSSFCell cell = row.createCell(colIndex);
		cell.setCellStyle(style);
		return cell;
	}

	/**
	 * 标题、红字、表头的样式，每种组合在一个工作簿中只建一次
	 */
	protected CellStyle getCellStyle(SXSSFWorkbook workbook, boolean isTitle, boolean isRed, boolean isHeader) {
		// Each flag sets one bit, so all eight combinations get distinct keys, e.g. title plus
		// header is 4 + 1 = 5. The WeakHashMap drops a workbook's styles once the workbook is
		// unreachable.
		int kind = (isTitle ? 4 : 0) + (isRed ? 2 : 0) + (isHeader ? 1 : 0);
		return cellStyles.computeIfAbsent(workbook, w -> new HashMap<>()).computeIfAbsent(kind, k -> {
			CellStyle style = workbook.createCellStyle();
			Font font = workbook.createFont();
			// Titles and headers are bold; titles are also 14 points.
			font.setBold(isTitle || isHeader);
			if (isTitle) {
				font.setFontHeightInPoints((short) 14);
			}
			if (isRed) {
				font.setColor(IndexedColors.RED.getIndex());
			}
			style.setFont(font);
			if (isHeader) {
				// Headers get a solid light-grey fill.
				style.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
			return style;
		});
	}

	/**
	 * 从firstRow起到表尾的下拉，选项为显示值
	 */
	protected void createCellCombo(SXSSFSheet sheet, int firstRow, int colIndex, LinkedHashMap<String, String> comboMap) {
		DataValidationHelper helper = sheet.getDataValidationHelper();
		// The range runs from firstRow to the last row index of the Excel 2007 format, so rows
		// added later by users are covered too.
		CellRangeAddressList range = new CellRangeAddressList(firstRow,
				SpreadsheetVersion.EXCEL2007.getLastRowIndex(), colIndex, colIndex);
		DataValidation validation = helper.createValidation(
				helper.createExplicitListConstraint(comboMap.values().toArray(new String[0])), range);
		// A typed value outside the list is rejected by Excel with an error box.
		validation.setShowErrorBox(true);
		sheet.addValidationData(validation);
	}

	/**
	 * 基础资料列：按编码导入导出，列编码为 属性.number
	 */
	protected void processBasedataProp(IDataEntityProperty prop, List<ExcelColumn> columnList, DynamicObject dimension) {
		ExcelColumn ec = new ExcelColumn();
		ec.setProperty(prop);
		// The column is matched and filled by code, e.g. property org gives column number
		// org.number; it is always required and read as a string.
		ec.setNumber(prop.getName() + ".number");
		ec.setName(prop.getDisplayName().toString());
		ec.setMustInput(true);
		ec.setDataType(DataType.StringType);
		columnList.add(ec);
	}

	/**
	 * 没有实体元数据时，按维度类型构造属性，属性名为维度编码
	 */
	protected IDataEntityProperty createProperty(DynamicObject dimension) {
		String number = dimension.getString("number");
		String name = dimension.getString("name");
		DimensionTypeEnum type = DimensionTypeEnum.getEnum(dimension.getString("dimensiontype"));
		// Enum dimensions become combo properties whose items pair each entry's value with its
		// title.
		if (type == DimensionTypeEnum.DENUMS) {
			List<ValueMapItem> items = new ArrayList<>();
			for (DynamicObject item : dimension.getDynamicObjectCollection("entryentityenums")) {
				items.add(new ValueMapItem(item.getString("value"), new LocaleString(item.getString("title"))));
			}
			return new ComboProp(number, name, items);
		}
		if (type == DimensionTypeEnum.DATE) {
			return new DateTimeProp(number, name, "date");
		}
		if (type == DimensionTypeEnum.DATABASE || type == DimensionTypeEnum.ASSISTANTDATA || type == DimensionTypeEnum.PERIOD) {
			// Basedata, assistant-data and period dimensions point to the entity whose primary key
			// is the dimension source's key.
			return new BasedataProp(number, name, dimension.getDynamicObject("dimensionsource").getPkValue().toString());
		}
		// Every other type, including NOTHING, OTHER and an unknown code, becomes a plain text
		// field.
		return new FieldProp(number, name, "text");
	}

	/**
	 * 读取上传的文件：按第2行的字段编码找到各列，从第4行起读到最后一个非空行。
	 * 返回（各列数据，null，错误信息），错误按数据行的序号（0开始，与各列数据的下标一致）记录。
	 */
	protected ThreeValueTuple<List<ColumnData>, Object, Map<Integer, List<String>>> uploadBase(ImportFile importFile,
			List<ExcelColumn> excelColumnList) {
		Map<Integer, List<String>> errorMap = new HashMap<>();
		List<ColumnData> columnDataList = new ArrayList<>(excelColumnList.size());
		// The file is read from the temporary file cache by its address; try-with-resources closes
		// both the stream and the workbook.
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(importFile.getUrl());
				XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			Sheet sheet = workbook.getSheetAt(0);
			// Row index 2 is the third Excel row, which holds the field numbers.
			Row numberRow = sheet.getRow(NUMBER_ROW);
			DataFormatter formatter = new DataFormatter();
			for (ExcelColumn ec : excelColumnList) {
				ColumnData columnData = new ColumnData();
				columnData.setEc(ec);
				columnData.setCellIndex(-1);
				// Only the first matching column counts; duplicate numbers further right are
				// ignored. A missing number row leaves every column unmatched.
				for (int i = 0; numberRow != null && i < numberRow.getLastCellNum(); i++) {
					if (columnData.getCellIndex() < 0 && ec.getNumber().equals(cellText(numberRow, i, formatter))) {
						columnData.setCellIndex(i);
					}
				}
				if (columnData.getCellIndex() < 0) {
					// One missing column aborts the whole import before any data is read.
					throw new KDBizException(String.format(ResManager.loadKDString("导入文件缺少列%s，请使用下载的模板。",
							"BaseExportHandler_0", "fi-pa-business"), ec.getNumber()));
				}
				columnData.setDataList(new ArrayList<>());
				columnDataList.add(columnData);
			}
			// 末尾的空行不算数据行
			int lastRow = DATA_ROW - 1;
			// Finds the last row where any expected column has text. Blank rows in between are
			// kept: with rows 4 and 6 filled and row 5 blank, three entries are read and the
			// middle one is null.
			for (int rowIndex = DATA_ROW; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
				for (ColumnData columnData : columnDataList) {
					if (!cellText(sheet.getRow(rowIndex), columnData.getCellIndex(), formatter).isEmpty()) {
						lastRow = rowIndex;
					}
				}
			}
			for (int rowIndex = DATA_ROW; rowIndex <= lastRow; rowIndex++) {
				Row row = sheet.getRow(rowIndex);
				for (ColumnData columnData : columnDataList) {
					int cellIndex = columnData.getCellIndex();
					// Every column list gets one entry per row, so index rowIndex - DATA_ROW means
					// the same row in every list and in errorMap.
					columnData.getDataList().add(readValue(columnData.getEc(), row == null ? null : row.getCell(cellIndex),
							cellText(row, cellIndex, formatter), rowIndex - DATA_ROW, errorMap));
				}
			}
		} catch (KDBizException e) {
			// Rethrown unchanged so the missing-column message reaches the user; other failures
			// are logged and wrapped below.
			throw e;
		} catch (Exception e) {
			logger.error(e);
			throw new KDBizException(e, new ErrorCode("", e.getMessage()));
		}
		// The middle value is always null here.
		return new ThreeValueTuple<>(columnDataList, null, errorMap);
	}

	private String cellText(Row row, int cellIndex, DataFormatter formatter) {
		// A missing row gives ""; a missing cell also formats to "" in POI's DataFormatter.
		// Surrounding spaces are trimmed.
		return row == null ? "" : formatter.formatCellValue(row.getCell(cellIndex)).trim();
	}

	/**
	 * 单元格的值：下拉列取键值，数值列取BigDecimal，日期列取Date，其余取文本；不合规或必录为空时记错误
	 */
	private Object readValue(ExcelColumn ec, Cell cell, String text, int dataIndex, Map<Integer, List<String>> errorMap) {
		// Empty cells give null, and an error is recorded only for required columns.
		if (text.isEmpty()) {
			if (ec.isMustInput()) {
				addError(errorMap, dataIndex, ec, ResManager.loadKDString("必录", "BaseExportHandler_1", "fi-pa-business"));
			}
			return null;
		}
		// The cell can't be null here, because a null cell formats to empty text, which returned
		// above.
		boolean numeric = cell.getCellType() == CellType.NUMERIC;
		try {
			// Dropdown columns take priority over the data type: the displayed text is matched to
			// its key, and no match falls through to the error below.
			if (ec.getComboMap() != null && !ec.getComboMap().isEmpty()) {
				for (Map.Entry<String, String> item : ec.getComboMap().entrySet()) {
					if (item.getValue().equals(text)) {
						return item.getKey();
					}
				}
			} else if (DataType.BigDecimalType.equals(ec.getDataType())) {
				// Numeric cells use the stored double, e.g. 12.5 becomes 12.5; text such as
				// "1,000" throws NumberFormatException and is reported.
				return numeric ? BigDecimal.valueOf(cell.getNumericCellValue()) : new BigDecimal(text);
			} else if (DataType.DateType.equals(ec.getDataType()) || DataType.TimestampType.equals(ec.getDataType())) {
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Non-lenient parsing rejects an impossible day or month instead of rolling it
				// over; numeric cells are read as Excel date serials.
				dateFormat.setLenient(false);
				return numeric ? cell.getDateCellValue() : dateFormat.parse(text);
			} else {
				return text;
			}
		} catch (NumberFormatException | ParseException e) {
			// Only logged; the error for the row is added just below.
			logger.info("[FI-PA] Excel import value not accepted: " + text);
		}
		// Reached when a dropdown value doesn't match or parsing fails; the value becomes null.
		addError(errorMap, dataIndex, ec, String.format(ResManager.loadKDString("值“%s”不正确",
				"BaseExportHandler_2", "fi-pa-business"), text));
		return null;
	}

	/**
	 * 错误按数据行的序号记录，信息中是Excel的行号
	 */
	private void addError(Map<Integer, List<String>> errorMap, int dataIndex, ExcelColumn ec, String message) {
		// The message gives the 1-based Excel row: data index 0 is row index 4, shown as row 5.
		errorMap.computeIfAbsent(dataIndex, k -> new ArrayList<>()).add(String.format(ResManager.loadKDString(
				"第%1$s行，%2$s：%3$s", "BaseExportHandler_3", "fi-pa-business"), dataIndex + DATA_ROW + 1, ec.getName(), message));
	}

	/**
	 * 基础资料列的编码换成ID，与数据行一一对应；找不到的编码记错误，ID为null
	 */
	protected List<Object> queryBasedataMappingId(ColumnData columnData, Map<Integer, List<String>> errorLoggerMap) {
		List<Object> dataList = columnData.getDataList();
		List<Object> idList = new ArrayList<>(dataList.size());
		// With no filter, every entry maps to null and no errors are added.
		QFilter filter = columnData.achieveQFilterInBase();
		if (filter == null) {
			dataList.forEach(code -> idList.add(null));
			return idList;
		}
		ExcelColumn ec = columnData.getEc();
		String field = ec.achieveFieldInBaseEntity();
		// The column's property must be a BasedataProp, as set up by createProperty or
		// processBasedataProp.
		String baseEntity = ((BasedataProp) ec.getProperty()).getBaseEntityId();
		Map<Object, Object> codeIdMap = new HashMap<>();
		for (DynamicObject obj : QueryServiceHelper.query(baseEntity, "id," + field, new QFilter[]{filter})) {
			// If a code occurs twice in the base entity, the first ID returned is kept.
			codeIdMap.putIfAbsent(obj.get(field), obj.get("id"));
		}
		for (int index = 0; index < dataList.size(); index++) {
			Object code = dataList.get(index);
			// Empty codes stay null without an extra error, since readValue already reported them
			// if required.
			Object id = code == null ? null : codeIdMap.get(code);
			if (code != null && id == null) {
				addError(errorLoggerMap, index, ec, String.format(ResManager.loadKDString("编码“%s”不存在",
						"BaseExportHandler_4", "fi-pa-business"), code));
			}
			// IDs are added in data-row order, so index i matches row i of every column and of the
			// error map.
			idList.add(id);
		}
		return idList;
	}
}
