/*
 * Accumulates incremental status events per task key and version in a concurrent map. After each
 * event it logs the running totals, and it drops the entry once an event marks the task ended.
 */
package kd.fi.pa.engine.task.status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 任务统计状态消费者：按任务与版本累计各次状态，发布进度(日志)，任务结束后移除
 */
public final class PAWorkTaskStatusConsumer implements IDataWorkTaskStatusMgr {

    private static final Log logger = LogFactory.getLog(PAWorkTaskStatusConsumer.class);

    private static final PAWorkTaskStatusConsumer INSTANCE = new PAWorkTaskStatusConsumer();

    /**
     * 进行中任务的累计状态
     */
    private final Map<String, IDataSimpleWorkTaskStatisticStatus> statusMap = new ConcurrentHashMap<>();

    private PAWorkTaskStatusConsumer() {
    }

    public static PAWorkTaskStatusConsumer getInstance() {
        return INSTANCE;
    }

    @Override
    public void updateTaskStatus(IDataSimpleWorkTaskStatisticStatus workTaskStatusEvent) {
        // Key and version are joined with an underscore, e.g. key T1 with version 3 gives "T1_3".
        String key = workTaskStatusEvent.getTaskKey() + "_" + workTaskStatusEvent.getVersion();
        // The first event is stored as a copy, so later changes to the caller's object don't alter
        // the totals. Later events are added in, the message is replaced by the event's, an error
        // stays set, and end follows the event.
        IDataSimpleWorkTaskStatisticStatus status = statusMap.merge(key, workTaskStatusEvent.copy(), (current, event) -> {
            current.add(event);
            current.setStatusMessage(event.getStatusMessage());
            if (event.isError()) {
                current.errorUpdateStatus(event.getStatusMessage());
            }
            current.updateTaskEndStatus(event.isEnd());
            return current;
        });
        logger.info("[FI-PA] TaskExecute progress " + status);
        if (status.isEnd()) {
            // After removal, a later event with the same key starts a fresh accumulation from
            // zero.
            statusMap.remove(key);
        }
    }
}
