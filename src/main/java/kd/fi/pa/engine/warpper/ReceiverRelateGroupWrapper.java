/*
 * Turns factor values into percentage share rates for receivers, optionally per group of dimension
 * values. Grouping dimensions are fixed at construction. With none, all receiver rows share one
 * bucket under a fixed key; otherwise receiver rows are bucketed by a key built from their group
 * dimension values. buildRate computes each row's rate as its factor over the total of its bucket.
 * achieveReceiver later finds the bucket whose key matches a source row, so both sides must build
 * keys from the same dimension order.
 */
package kd.fi.pa.engine.warpper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.util.CollectionUtils;
import kd.fi.pa.algox.PARowXProcessor;

public class ReceiverRelateGroupWrapper implements Serializable {

    /**
     * Group dimension names in the iteration order of the set given at construction; null when
     * that set is empty, which is how noGroup detects the ungrouped mode.
     */
    private String[] groupDims;

    /**
     * 分组后的接收段key为拼接规则，后面额外逗号，避免 2,11 和 21,1 拼成相同,例如： 2,4,2,
     **/
    private Map<String, List<Map<String, String>>> classifyMap;

    private static final int SCALE = 8;
    private static final String HUNDRED = "100";
    private static final RoundingMode ROUNDING_MODE = RoundingMode.HALF_UP;
    private static final String GROUP_FLAG = "nogroup";

    public ReceiverRelateGroupWrapper(Set<String> groupDimNums) {
        if (!CollectionUtils.isEmpty(groupDimNums)) {
            this.groupDims = groupDimNums.toArray(new String[0]);
        }
    }

    public ReceiverRelateGroupWrapper(Set<String> groupDimNums, List<Map<String, String>> receiverList) {

        this(groupDimNums);

        // Without group dimensions the list is stored as given and unsplit, so achieveReceiver can
        // return it for any row.
        if (noGroup()) {
            this.classifyMap = new HashMap<>(2);
            this.classifyMap.put(GROUP_FLAG, receiverList);
        } else {
            this.classifyMap = classifyReceiverString(receiverList);
        }
    }

    public List<Map<String, String>> buildRate(List<Map<String, Object>> actionList, List<String> recvDimNums,
        BigDecimal total) {

        List<Map<String, String>> receiverList = new ArrayList<>(16);

        // A null or empty action list yields an empty, mutable result rather than null.
        if (CollectionUtils.isEmpty(actionList)) {
            return receiverList;
        }

        // Ungrouped rates use the caller's total; grouped rates ignore it and use each group's own
        // sum.
        if (noGroup()) {
            classifyBuildRate(actionList, recvDimNums, total, receiverList);

        } else {
            buildGroupRate(actionList, recvDimNums, receiverList);
        }

        return receiverList;
    }

    private void buildGroupRate(List<Map<String, Object>> actionList, List<String> recvDimNums,
        List<Map<String, String>> receiverList) {
        Map<String, List<Map<String, Object>>> classifyMap = new HashMap<>(16);

        for (Map<String, Object> newMap : actionList) {
            String rowKey = buildKey(newMap);
            List<Map<String, Object>> classifyList = classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(16));
            classifyList.add(newMap);
        }

        for (List<Map<String, Object>> valueList : classifyMap.values()) {

            BigDecimal classifyTotal = BigDecimal.ZERO;

            for (Map<String, Object> newMap : valueList) {
                Object value = newMap.get("factorValue");
                // Each row's factorValue must be a BigDecimal; the sum becomes the denominator for
                // that group only, e.g. factors 1 and 3 in one group give a total of 4.
                classifyTotal = classifyTotal.add((BigDecimal) value);
            }

            classifyBuildRate(valueList, recvDimNums, classifyTotal, receiverList);
        }
    }

    private Map<String, List<Map<String, String>>> classifyReceiverString(List<Map<String, String>> actionList) {

        Map<String, List<Map<String, String>>> classifyMap = new HashMap<>(actionList.size());

        for (Map<String, String> newMap : actionList) {
            String rowKey = buildKey(newMap);
            List<Map<String, String>> classifyList = classifyMap.computeIfAbsent(rowKey, k -> new ArrayList<>(16));
            classifyList.add(newMap);
        }

        return classifyMap;
    }

    private void classifyBuildRate(List<Map<String, Object>> valueList, List<String> recvDimNums, BigDecimal classifyTotal,
        List<Map<String, String>> receiverList) {

        // A zero total would make the division fail, so the whole bucket is skipped and its rows
        // contribute no receivers.
        if (BigDecimal.ZERO.compareTo(classifyTotal) == 0) {
            return;
        }

        List<Map<String, String>> subReceiverList = new ArrayList<>(16);

        for (Map<String, Object> newMap : valueList) {
            Map<String, String> result = new HashMap<>(16);

            // Removing, not just reading, strips factorValue from the caller's maps as each rate
            // is built.
            Object factorValue = newMap.remove("factorValue");
            // Percentage rounded half-up to 8 decimals: factor 3 of total 4 gives 75.00000000,
            // factor 1 of total 3 gives 33.33333333, so rates in a bucket need not add up to
            // exactly 100.
            BigDecimal rate =
                    ((BigDecimal) factorValue).multiply(new BigDecimal(HUNDRED)).divide(classifyTotal, SCALE, ROUNDING_MODE);
            result.put("sharerate", rate.toString());
            for (String field : recvDimNums) {
                // Only the listed receiver dimensions are copied, as strings; a missing value
                // becomes the text null.
                result.put(field, String.valueOf(newMap.get(field)));
            }
            subReceiverList.add(result);
        }

        receiverList.addAll(subReceiverList);
    }

    /**
     * 根据分组维度 构建关键字 只要保持可区分性
     */
    private String buildKey(Map<String, ?> newMap) {
        StringBuilder sb = new StringBuilder();
        for (String groupDim : this.groupDims) {
            // The comma after each value keeps keys distinct, e.g. values 2 and 11 give 2,11,
            // while 21 and 1 give 21,1, and a null value appears as null.
            sb.append(newMap.get(groupDim)).append(',');
        }
        return sb.toString();
    }

    public String[] getGroupDims() {
        return groupDims;
    }

    public void setGroupDims(String[] groupDims) {
        this.groupDims = groupDims;
    }

    public Map<String, List<Map<String, String>>> getClassifyMap() {
        return classifyMap;
    }

    public void setClassifyMap(Map<String, List<Map<String, String>>> classifyMap) {
        this.classifyMap = classifyMap;
    }

    /**
     * 是否无分组
     */
    private boolean noGroup() {
        return groupDims == null || groupDims.length == 0;
    }

    /**
     * Only the ungrouped mode can report empty; with group dimensions this returns false even if
     * no receivers were classified.
     */
    public boolean isEmpty() {
        if (this.noGroup()) {
            return this.classifyMap == null || CollectionUtils.isEmpty(this.classifyMap.get(GROUP_FLAG));
        }
        return false;
    }

    public List<Map<String, String>> achieveReceiver(PARowXProcessor sourcePARowXProcessor) {
        if (noGroup()) {
            return this.classifyMap.get(GROUP_FLAG);
        } else {
            // Rebuilds the key exactly as buildKey does, from the source row's values in the same
            // dimension order, so a match needs equal string forms.
            StringBuilder sb = new StringBuilder();
            for (String groupDim : this.groupDims) {
                sb.append(sourcePARowXProcessor.getValue(groupDim)).append(',');
            }
            String key = sb.toString();
            // Returns null when no receiver group has this row's key.
            return this.classifyMap.get(key);
        }
    }
}
