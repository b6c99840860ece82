/*
 * Immutable pair of a task request id and whether that task was registered, with a toString that
 * prints both fields.
 */
package kd.fi.pa.engine.model;

/**
 *	任务表实例
 */
public class TaskInst {
	
	/**
	 * 是否已注册
	 */
	private final boolean registered;
	/**
	 * 任务id
	 */
	private final Long requestId;
	
	public TaskInst(boolean registered, Long requestId) {
		this.registered = registered;
		this.requestId = requestId;
	}
	
	public boolean isRegistered() {
		return registered;
	}
	
	public Long getRequestId() {
		return requestId;
	}
	
	@Override
	public String toString() {
		return "TaskInst{" +
			"registered=" + registered +
			", requestId=" + requestId +
			'}';
	}
}
