/*
 * Zeroes chosen calculated measures on rows whose account is not in a given set of account ids,
 * and passes other rows through. For each calculated measure mapped to "periodnone", map writes
 * BigDecimal.ZERO when the row's account dimension value is outside accountPltype0Set;
 * getResultRowMeta reports the meta of the builder made from the source meta.
 */
package kd.fi.pa.enginealgox.func.summary;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.RowMeta;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PARowMetaBuilder;
import kd.fi.pa.algox.PARowXProcessor;

public class AccountPltypeCalcMeasureMapFunction extends MapFunction {

    private final PARowMetaBuilder resultRowMetaBuilder;
    private final List<String> calMeaNumberList;
    private final Map<String, String> calAttrMappingMap;
    private final String accountDimNumber;

    private final Set<Long> accountPltype0Set;

    public AccountPltypeCalcMeasureMapFunction(RowMeta sourceRowMeta, List<String> calMeaNumberList, Map<String, String> calAttrMappingMap, String accountDimNumber, Set<Long> accountPltype0Set) {
        this.resultRowMetaBuilder = new PARowMetaBuilder(sourceRowMeta);
        this.calMeaNumberList = calMeaNumberList;
        this.calAttrMappingMap = calAttrMappingMap;
        this.accountDimNumber = accountDimNumber;
        this.accountPltype0Set = accountPltype0Set;
    }

    @Override
    public RowX map(RowX row) {
        // An empty measure list or an empty account set returns the row unchanged, so nothing is
        // zeroed at all in either case.
        if (CollectionUtils.isEmpty(this.calMeaNumberList) || CollectionUtils.isEmpty(this.accountPltype0Set)) {
            return row;
        }
        PARowXProcessor summaryRowXProcessor = this.resultRowMetaBuilder.create(row);
        for (String calMeaNumber : this.calMeaNumberList){
            // The account value is cast to Long, so the account field must hold Long values; e.g.
            // account 1001 absent from the set zeroes every periodnone measure on that row.
            if ("periodnone".equals(this.calAttrMappingMap.get(calMeaNumber)) && !accountPltype0Set.contains((Long) summaryRowXProcessor.getValue(this.accountDimNumber))){
                summaryRowXProcessor.updateValue(calMeaNumber, BigDecimal.ZERO);
            }
        }
        return summaryRowXProcessor.getRowX();
    }

    public RowMeta getResultRowMeta() {
        return this.resultRowMetaBuilder.getRowMeta();
    }
}
