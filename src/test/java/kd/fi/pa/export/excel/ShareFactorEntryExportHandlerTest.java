/*
 * Round-trip tests for ShareFactorEntryExportHandler, run against fixtures from
 * sharefactor-excel.json. The first test exports two entry rows, checks the sheet layout, imports
 * the file back and compares the resolved ids and values. The second test fills the downloaded
 * template with four rows; three are bad, so it checks that each bad row is reported by its sheet
 * row and only the good row is imported. param builds every ExportParam from analysis model 1001,
 * share factor 5001 and its share_factor_entry property. edit reads a cached file with POI, lets a
 * consumer check or change the sheet, and stores the result as a new upload.
 */
package kd.fi.pa.export.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataType;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.example.DataFileLoader;
import kd.fi.pa.model.impl.ThreeValueTuple;

public class ShareFactorEntryExportHandlerTest {

	/**
	 * Used to read exported files by URL and to store edited copies as new uploads.
	 */
	private final TempFileCache files = CacheFactory.getCommonCacheFactory().getTempFileCache();

	private final ShareFactorEntryExportHandler handler = new ShareFactorEntryExportHandler();

	@Before
	public void load() {
		// Reset before loading so each test starts from this fixture alone rather than from what
		// an earlier test left.
		DataFileLoader.reset();
		DataFileLoader.load(getClass().getResourceAsStream("/sharefactor-excel.json"));
	}

	private ExportParam param(TableValueSetter values) {
		// values is null when the param is used to import or to download a template; the rows then
		// come from the uploaded file.
		IDataEntityProperty entry = EntityMetadataCache.getDataEntityType("pa_sharefactor").getProperty("share_factor_entry");
		return ExportParam.createEntryDataExportParam(BusinessDataServiceHelper.loadSingle(1001L, "pa_analysismodel"),
				BusinessDataServiceHelper.loadSingle(5001L, "pa_sharefactor").getDynamicObjectCollection("dimension"),
				"0", entry, entry, values);
	}

	/** Opens the file at the URL, lets the consumer read or change its sheet and saves it as a new upload. */
	private ImportFile edit(String url, Consumer<XSSFSheet> consumer) throws Exception {
		// The consumer's changes are written to bytes before try-with-resources closes the
		// workbook and stream.
		try (InputStream in = files.getInputStream(url); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
			consumer.accept(workbook.getSheetAt(0));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			// Saved under a new URL, so the exported file itself is left unchanged.
			return new ImportFile(files.saveAsFullUrl("upload.xlsx", new ByteArrayInputStream(out.toByteArray()), 60));
		}
	}

	private static List<String> texts(Row row) {
		DataFormatter formatter = new DataFormatter();
		// getLastCellNum is one past the last cell index and forEach skips absent cells, so a row
		// with cells only at 0 and 2 gives [a, null, c].
		String[] texts = new String[row.getLastCellNum()];
		row.forEach(cell -> texts[cell.getColumnIndex()] = formatter.formatCellValue(cell));
		return Arrays.asList(texts);
	}

	@Test
	public void exportedEntriesImportBackToTheSameValues() throws Exception {
		// Built through DataType.DateType so that Date.equals matches both the exported cell and
		// the imported value.
		Object[] dates = {DataType.DateType.convert("2024-01-05"), DataType.DateType.convert("2024-02-06")};
		TableValueSetter values = new TableValueSetter();
		values.addField("period.number", "2024-01", "2024-02");
		values.addField("org.number", "O01", "O02");
		values.addField("channel", "1", "2");
		values.addField("bizdate", dates);
		values.addField("value", new BigDecimal("60"), new BigDecimal("40.25"));
		File tmp = new File(System.getProperty("java.io.tmpdir"));
		int xlsxFiles = tmp.list((dir, name) -> name.endsWith(".xlsx")).length;

		String url = handler.exportData(param(values));
		// the workbook's own temp file is gone; only the cached copy stays
		assertEquals(xlsxFiles, tmp.list((dir, name) -> name.endsWith(".xlsx")).length);
		ImportFile file = edit(url, sheet -> {
			// Index 2 is sheet row 3 and holds the field keys; index 3 holds the titles, where
			// org's title carries the star; data starts at index 4, where channel "1" appears as
			// its text 线上.
			assertEquals(Arrays.asList("period.number", "org.number", "channel", "bizdate", "value"), texts(sheet.getRow(2)));
			assertEquals("组织*", texts(sheet.getRow(3)).get(1));
			assertEquals(Arrays.asList("2024-01", "O01", "线上"), texts(sheet.getRow(4)).subList(0, 3));
			assertEquals(dates[1], sheet.getRow(5).getCell(3).getDateCellValue());
			// The first validation on the sheet lists the channel's display texts, in code order
			// 1, 2.
			assertEquals(Arrays.asList("线上", "线下"),
					Arrays.asList(sheet.getDataValidations().get(0).getValidationConstraint().getExplicitListValues()));
		});
		ThreeValueTuple<String, Object, Map<Integer, List<String>>> result = handler.importData(file, param(null));

		assertTrue(result.getValue().isEmpty());
		TableValueSetter imported = (TableValueSetter) result.getMiddle();
		assertEquals(2, imported.getCount());
		// Numbers resolve to ids (2024-01 to 201, O02 to 102), and 线下 maps back to channel "2".
		assertEquals(Arrays.asList(201L, 102L, "2", dates[1]), Arrays.asList(imported.get("period", 0),
				imported.get("org", 1), imported.get("channel", 1), imported.get("bizdate", 1)));
		// compareTo ignores scale, unlike BigDecimal.equals, so 40.25 and 40.250 both pass.
		assertEquals(0, new BigDecimal("40.25").compareTo((BigDecimal) imported.get("value", 1)));
	}

	@Test
	public void rowsWithAMissingValueAnUnknownCodeOrAnImpossibleDateAreReportedAndLeftOut() throws Exception {
		String[][] rows = {{"2024-02", "O01", "线下", "2024-02-01", "12.5"}, {"2024-02", "", "线上", "2024-02-02", "7"},
				{"2024-02", "O99", "线上", "2024-02-03", "3"}, {"2024-02", "O02", "线上", "2025-02-30", "5"}};
		// The template holds only header rows (last index 3), so the data goes into indexes 4 to
		// 7.
		ImportFile file = edit(handler.downloadTemplate(param(null)), sheet -> {
			assertEquals(3, sheet.getLastRowNum());
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(4 + i);
				for (int j = 0; j < rows[i].length; j++) {
					// Every value, dates and amounts included, is written as text, so the import
					// has to parse it.
					row.createCell(j).setCellValue(rows[i][j]);
				}
			}
		});
		ThreeValueTuple<String, Object, Map<Integer, List<String>>> result = handler.importData(file, param(null));

		// Keys are 0-based positions among the data rows, and messages give 1-based sheet rows:
		// position 1 sits at index 4 + 1 = 5, which is 第6行.
		assertEquals("{1=[第6行，组织：必录], 2=[第7行，组织：编码“O99”不存在], 3=[第8行，业务日期：值“2025-02-30”不正确]}", result.getValue().toString());
		TableValueSetter imported = (TableValueSetter) result.getMiddle();
		assertEquals(1, imported.getCount());
		// Only position 0 survives: 2024-02 becomes 202, O01 becomes 101 and 线下 becomes "2".
		assertEquals(Arrays.asList(202L, 101L, "2", new BigDecimal("12.5")), Arrays.asList(imported.get("period", 0),
				imported.get("org", 0), imported.get("channel", 0), imported.get("value", 0)));
	}
}
