/*
 * Builds fixed-allocation receivers directly from the rule's receiver detail rows, with no
 * filtering or rate calculation. Each detail row becomes a string map holding the receiver
 * dimensions plus its stored share rate.
 */
package kd.fi.pa.engine.executor.allocation.receiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.fi.pa.engine.model.AllocationRule;
import kd.fi.pa.enginealgox.model.config.LogConfigDTO;

/**
 * 固定分摊接收方过滤
 *
 */
public class ShareFixedReceiverProcessor extends AbstractShareReceiverProcessor {



    @Override
    public List<Map<String, String>> buildReceivers(AllocationRule allocationRule, LogConfigDTO execConfig) {

        // 接收方解析
        List<String> recvDimNums = parseReceiverDimNums(allocationRule.getReceiverEntry());
        // 需要加上分摊率
        recvDimNums.add("sharerate");

        List<Map<String, Object>> receiverDetailList = parseReceiverDetail(allocationRule.getReceiverDetailEntry());
        List<Map<String, String>> receiverList = receiverDetailList.stream().map(receiverDetailMap -> {
            Map<String, String> receiverDimValueMap = new HashMap<>(16);
            // Each field is copied through String.valueOf, so a field missing from a detail row is
            // stored as the text "null" instead of being left out.
            for (String field : recvDimNums) {
                receiverDimValueMap.put(field, String.valueOf(receiverDetailMap.get(field)));
            }
            return receiverDimValueMap;
        }).collect(Collectors.toCollection(ArrayList::new));

        return receiverList;
    }
}
