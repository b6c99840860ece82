/*
 * Holds the context of a batch write-off run. Unlike AllocationRule, createModel(ExecutionLogDTO)
 * fills this very instance from an execution log and returns it: the analysis model is loaded by
 * id, the current period is the log's start period, and only the first org id is kept.
 */
package kd.fi.pa.engine.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.pa.dto.ExecutionLogDTO;

/**
 * 批量抵消规则
 *
 */
public class BatchWriteOffRule extends AbstractRule {

	private static final long serialVersionUID = -7361875370397970287L;
	
	private Long currentPeriodId;
	private Long orgId;
	private DynamicObject analysisModel;
	
	@Override
    public IRule createModel(ExecutionLogDTO logDTO){

		DynamicObject model = BusinessDataServiceHelper.loadSingle(logDTO.getAnalysisModel(), "pa_analysismodel");
		this.setAnalysisModel(model);
		
		this.setCurrentPeriodId(logDTO.getStartPeriod());
		// An empty org array throws ArrayIndexOutOfBoundsException; any further org ids are
		// ignored.
		this.setOrgId(logDTO.getOrgIds()[0]);
		
		return this;
	}

	public Long getCurrentPeriodId() {
		return currentPeriodId;
	}

	public void setCurrentPeriodId(Long currentPeriodId) {
		this.currentPeriodId = currentPeriodId;
	}

	public Long getOrgId() {
		return orgId;
	}

	public void setOrgId(Long orgId) {
		this.orgId = orgId;
	}

	public DynamicObject getAnalysisModel() {
		return analysisModel;
	}

	public void setAnalysisModel(DynamicObject analysisModel) {
		this.analysisModel = analysisModel;
	}
}
