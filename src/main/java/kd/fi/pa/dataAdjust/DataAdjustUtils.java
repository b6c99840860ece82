/*
 * Helpers for data adjustment bills (`pa_dataadjust`), whose `adjustjson_tag` is parsed into a
 * `PADynamicEntryDTO` grid of column metadata, data rows and cell styles, with the field name at
 * index 1 of each column entry. Rows styled "gray" are source rows. Each source row's values
 * become an equality filter against the analysis model's entity, which splits the rows into
 * unmatched indexes and matched index-to-record-id pairs. Other helpers check that a bill's grid
 * columns equal the model's dimensions plus its ordinary measures, and that the bill's model has a
 * data table.
 */
package kd.fi.pa.dataAdjust;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.pa.common.constant.PACommonConstans;
import kd.fi.pa.dto.PADynamicEntryDTO;
import kd.fi.pa.enums.MeasureTypeEnum;
import kd.fi.pa.helper.PAAnalysisModelHelper;

public class DataAdjustUtils {


    /**
     * 获取源数据行索引
     * @param dataStyle 底色
     */
    public static List<Integer> getSourceDataRow (Map<String, String> dataStyle) {
        // Style keys have the form "field,rowIndex", and only "gray" entries count; the row index
        // is the part after the comma, so "adjustdatastate,3" yields 3. A key without a comma or
        // with a non-numeric suffix throws, and the list follows the map's iteration order rather
        // than row order.
        return dataStyle.entrySet().stream()
                .filter(entry -> "gray".equals(entry.getValue()))
                .map(entry -> {
                    String valueStr = entry.getKey();// adjustdatastate,0
                    return Integer.parseInt(valueStr.split(",")[1]);
                })
                .collect(Collectors.toList());
    }

    /**
     * Uses the loose match, so a group-style name such as "valid?x" also resolves to the valid
     * column.
     */
    public static int getValidFieldIndex(Object[][] columns) {
        return getFieldIndexByName(columns, "valid", false);
    }

    /**
     * Uses the exact match, so only a column named exactly "id" is found.
     */
    public static int getIdFieldIndex(Object[][] columns) {
        return getFieldIndexByName(columns, "id", true);
    }

    /**
     * 返回指定字段名在列元数据中的索引，不存在时返回-1(字段名可以为group字段)
     */
    public static int getFieldIndexByName(Object[][] columns, String name, boolean equals) {

        // Exact mode returns the first column whose name equals `name`, skipping columns with a
        // null name.
        if (equals) {
            return IntStream.range(0, columns.length)
                    .filter(i -> columns[i][1] != null && columns[i][1].toString().equals(name))
                    .findFirst()
                    .orElse(-1);
        } else {
            // Loose mode also accepts a name whose text before the first "?" equals `name`, so
            // "valid?a" matches "valid"; the first hit wins and -1 means no hit.
            return IntStream.range(0, columns.length)
                    .filter(i -> columns[i][1] != null
                            && (columns[i][1].toString().equals(name)
                            || columns[i][1].toString().split("\\?")[0].equals(name)))
                    .findFirst()
                    .orElse(-1);
        }
    }

    /**
     * 返回数据无效的行单号
     * @param pks 单据ID数组
     * @return 数据无效的行单号集合
     */
    public static List<String> getUnValidRowBillNo(Object[] pks) {
        String selectFields = String.join(",", "billno", "adjustjson_tag", "analysismodel");
        // Only bills among `pks` that are in status "A" are loaded, so other ids never appear in
        // the result.
        DynamicObject[] bills = BusinessDataServiceHelper.load("pa_dataadjust", selectFields, new QFilter[]{
                new QFilter("id", "in", pks),
                new QFilter("billstatus", "=", "A")
        });

        return getUnValidRowBillNo(bills);
    }

    /**
     * 返回数据无效的行单号
     * @param bills 调整单数组
     * @return 数据无效的行单号集合
     */
    public static List<String> getUnValidRowBillNo(DynamicObject[] bills) {
        // A bill is reported as soon as at least one of its gray rows finds no matching model
        // record.
        return Arrays.stream(bills)
                .filter(bill -> !getValidAndUnvalidRowIndexs(bill).item1.isEmpty())
                .map(bill -> bill.getString("billno"))
                .collect(Collectors.toList());
    }

    /**
     * 返回调整单调整数据中有效和无效的行索引集合
     * @return 调整单调整数据中有效和无效的行索引集合
     */
    public static Tuple<Set<Integer>, Map<Integer, Long>> getValidAndUnvalidRowIndexs(DynamicObject bill) {
        // A null bill yields null rather than an empty tuple, so callers must check before reading
        // `item1`.
        if (bill == null) {
            return null;
        }
        // These grid bookkeeping columns are not model fields and are left out of the match
        // filter.
        List<String> skipFields = Arrays.asList("id", "adjustseq", "adjustdatastate", "remark", "valid");
        // A matching record must have `collectstatus` 1, `situationtype` 0 and `del` other than 1.
        QFilter commonQfilter = new QFilter("collectstatus", "=", 1)
                .and("situationtype", "=", 0)
                .and("del", "!=", 1);
        String adjustJson = bill.getString("adjustjson_tag");
        DynamicObject anaModel = bill.getDynamicObject("analysismodel");
        String entityNumber = PACommonConstans.buildEntityName(anaModel.getString("tablenumber"));
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {});
        // Only the first DTO in the parsed list is examined.
        PADynamicEntryDTO paDynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = paDynamicEntryDTO.getColumns();
        Object[][] data = paDynamicEntryDTO.getData();
        // 取出原始数据行
        List<Integer> sourceDataRow = DataAdjustUtils.getSourceDataRow(paDynamicEntryDTO.getDataStyle());
        Set<Integer> unvalidIndexs = new HashSet<>(columns.length);
        Map<Integer, Long> validIndexs = new HashMap<>(columns.length);
        for (int i = 0; i < data.length; i++) {
            Object[] rowData = data[i];
            // Only gray source rows are checked, so other rows end up in neither result
            // collection.
            if (sourceDataRow.contains(i)) {
                // 拼接查询参数
                QFilter rowColumnFilter = commonQfilter.copy();
                for (int j = 0; j < columns.length; j++) {
                    String fieldName = columns[j][1];
                    if (!skipFields.contains(fieldName)) {
                        // Every remaining column adds an equality, measures included, so a row
                        // matches only when all of its values equal a stored record.
                        rowColumnFilter.and(new QFilter(fieldName, "=", rowData[j]));
                    }
                }
                // A non-null result means the row matched, and its id is kept for that row index.
                DynamicObject validData = isValidRowData(entityNumber, new QFilter[]{rowColumnFilter});
                if (validData != null) {
                    validIndexs.put(i, validData.getLong("id"));
                } else {
                    unvalidIndexs.add(i);
                }
            }
        }

        // `item1` holds unmatched row indexes and `item2` maps matched row indexes to record ids.
        return Tuple.create(unvalidIndexs, validIndexs);
    }

    public static DynamicObject isValidRowData(String entityNumber, QFilter[] qFilters) {
        // Returns a row holding only the id of a matching record, or null when nothing matches.
        return QueryServiceHelper.queryOne(entityNumber, "id", qFilters);
    }


    /**
     * 检查调整单json中的数据是否正确，返回错误的单号
     */
    public static List<String> getWrongAdjustJsonDataBillno(Object[] pks) {
        String selectFields = String.join(",", "billno", "adjustjson_tag", "billstatus", "analysismodel");
        DynamicObject[] bills = BusinessDataServiceHelper.load("pa_dataadjust", selectFields, new QFilter[]{
                new QFilter("id", "in", pks),
                new QFilter("billstatus", "=", "A")
        });

        // A bill is reported when its grid columns differ from its model's fields, as decided by
        // `checkAdjustJsonDataRight`.
        return Arrays.stream(bills).filter(bill -> !checkAdjustJsonDataRight(bill))
                .map(bill -> bill.getString("billno"))
                .collect(Collectors.toList());
    }

    /**
     * Returns null when the bill exists and its model has a table number, or when it has no model
     * at all; otherwise it returns a localized error message.
     */
    public static String existDBTable (Object pk) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("pa_dataadjust", "analysismodel", new QFilter[]{
                new QFilter("id", "=", pk)
        });
        String errMsg = null;
        if (bill == null) {
            errMsg = ResManager.loadKDString("单据不存在。", "DataAdjustUtils_2", "fi-pa-business");
        } else {
            DynamicObject analysisModel = bill.getDynamicObject("analysismodel");
            if (analysisModel != null) {
                if (StringUtils.isBlank(analysisModel.getString("tablenumber"))) {
                    errMsg = ResManager.loadKDString("本单所选模型未建立数据表，不允许打开。", "DataAdjustUtils_1", "fi-pa-business");
                }
            }
        }
        return errMsg;
    }

    /**
     * 检查调整json数据是否正确
     */
    public static boolean checkAdjustJsonDataRight (DynamicObject bill) {
        String adjustJson = bill.getString("adjustjson_tag");
        List<PADynamicEntryDTO> dynamicEntryDTOs = JSON.parseObject(adjustJson, new TypeReference<List<PADynamicEntryDTO>>() {});
        PADynamicEntryDTO dynamicEntryDTO = dynamicEntryDTOs.get(0);
        String[][] columns = dynamicEntryDTO.getColumns();
        List<String> skipFields = Arrays.asList("id", "adjustseq", "adjustdatastate", "valid", "remark");
        // Both lists are sorted by `String.hashCode` so column order does not matter, and they are
        // compared as strings, so the names and their counts must match exactly.
        List<String> checkColumns = Arrays.stream(columns)
                .filter(column -> !skipFields.contains(column[1]))
                .map(column -> column[1])
                .sorted(Comparator.comparing(String::hashCode))
                .collect(Collectors.toList());
        DynamicObject analysisModel = bill.getDynamicObject("analysismodel");
        Map<String, DynamicObject[]> columnMap = PAAnalysisModelHelper.queryDimensionAndMeasureById(analysisModel.get("id"));
        // Dimension numbers are lowercased with the English locale, while measure numbers are used
        // as stored, and only ORDINARY measures are included. Example: grid columns id, adjustseq,
        // org, amount leave [org, amount]; a model with dimension ORG and ordinary measure amount
        // gives the same list, so the result is true.
        List<String> dimFields = Arrays.stream(columnMap.get("dimensionmapentry"))
                .map(dim -> dim.getString("number").toLowerCase(Locale.ENGLISH))
                .collect(Collectors.toList());
        List<String> meaFields = Arrays.stream(columnMap.get("measuremapentry"))
                .filter(mea -> MeasureTypeEnum.ORDINARY == MeasureTypeEnum.getEnum(mea.getString("measuretype")))
                .map(mea -> mea.getString("number"))
                .collect(Collectors.toList());
        dimFields.addAll(meaFields);
        dimFields.sort(Comparator.comparing(String::hashCode));
        return checkColumns.toString().equals(dimFields.toString());
    }
}
