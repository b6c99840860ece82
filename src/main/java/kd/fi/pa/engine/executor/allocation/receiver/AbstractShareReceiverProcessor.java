/*
 * Turns allocation-rule entry rows into plain structures for receiver processors. The receiver
 * entry becomes a list of dimension numbers. The limit and detail entries become, per row, a map
 * from dimension number to value, parsed from a JSON tag field. Each method returns an empty list
 * for a null collection.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * 分摊规则构建分摊接受者通用父类
 */
public abstract class AbstractShareReceiverProcessor implements ShareReceiverProcessor {

    /**
     * 解析分摊接受者维度
     */
    public List<String> parseReceiverDimNums(DynamicObjectCollection receiverEntry) {
        if (receiverEntry == null) {
            return new ArrayList<>(0);
        }
        // Keeps the entry rows' order and any repeated dimension numbers.
        return receiverEntry.stream()
                .map(entryRow -> entryRow.getDynamicObject("receivedimension").getString("number"))
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 解析接受组限定条件，转换为Map结构
     */
    public List<Map<String, Object>> parseReceiverLimit(DynamicObjectCollection receiverLimitEntry) {
        if (receiverLimitEntry == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> receiverLimitList = new ArrayList<>(16);
        for (DynamicObject entryRow : receiverLimitEntry) {
            // Each JSON key loses its suffix after the last underscore, so "a_b_c" becomes "a_b".
            // If two keys share that prefix, the later one overwrites the earlier. A key with no
            // underscore makes substring throw, because lastIndexOf returns -1.
            Map<String, Object> receiverLimitMap = SerializationUtils.fromJsonString(entryRow.getString("subvaluelimit_tag"), Map.class);
            Map<String, Object> dimValueMap = new HashMap<>(16);
            for (Map.Entry<String, Object> entry : receiverLimitMap.entrySet()) {
                String dimNum = entry.getKey().substring(0, entry.getKey().lastIndexOf("_"));
                dimValueMap.put(dimNum, entry.getValue());
            }
            receiverLimitList.add(dimValueMap);
        }
        return receiverLimitList;
    }

    /**
     * 解析接受组明细，转换为Map结构
     */
    public List<Map<String, Object>> parseReceiverDetail(DynamicObjectCollection receiverDetailEntry) {
        if (receiverDetailEntry == null) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> receiverDetailList = new ArrayList<>(receiverDetailEntry.size());
        for (DynamicObject entryRow : receiverDetailEntry) {
            Map<String, Object> dimValueMap = new HashMap<>(16);
            // Uses the same key trimming as the limit entry, with the same overwrite and
            // no-underscore behaviour.
            Map<String, Object> receiverDetailMap = SerializationUtils.fromJsonString(entryRow.getString("subvalue_tag"), Map.class);
            for (Map.Entry<String, Object> entry : receiverDetailMap.entrySet()) {
                dimValueMap.put(entry.getKey().substring(0, entry.getKey().lastIndexOf("_")), entry.getValue());
            }
            receiverDetailList.add(dimValueMap);
        }
        return receiverDetailList;
    }
}
