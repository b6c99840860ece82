// Stand-in for the host platform's API (kd.bos): the model recalculation service of the fetch-data
// application (macc/faf), reached through DispatchServiceHelper. It keeps the recalculation requests it is
// sent (the analysis model ids, in order) and answers with them; it recalculates nothing.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

public class FAFFetchDataScheduleService {
    private final List<Long> requests = new ArrayList<>();

    public synchronized void calculateModelLazyTask(Long analysisModelId) {
        requests.add(analysisModelId);
    }

    /** Stand-in: the analysis model ids of the recalculation requests received so far. */
    public synchronized List<Long> getRequests() {
        return new ArrayList<>(requests);
    }
}
