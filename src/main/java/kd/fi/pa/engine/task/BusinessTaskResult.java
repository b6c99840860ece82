/*
 * Carries the outcome of one business task or task group as a numeric code plus an optional
 * message and message code. The static factories build the standard outcomes: succeed gives a
 * plain or tip-bearing success, and failed gives an error, where only business-category
 * PABusinessException messages reach the user. getLogStatus and getLogResultStatus turn the code
 * into the values written to the execution log, and both treat every code other than FAIL_CODE as
 * success.
 */
package kd.fi.pa.engine.task;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.pa.common.enums.PASyncLogStatusEnum;
import kd.fi.pa.engine.bussinesslog.ExecutorLog;
import kd.fi.pa.engine.exception.PABusinessErrorCodeBox;
import kd.fi.pa.engine.exception.PABusinessException;

/**
 * 业务执行结果
 */
public class BusinessTaskResult implements Serializable {

    private static final long serialVersionUID = -6309236821968980890L;

    public static final long FAIL_CODE = 0L;

    public static final long SUCCESS_CODE = 1L;

    public static final long SUCCESS_TIPS_CODE = 2L;

    /**
     * 结果码(1为成功,2为成功含提醒信息,0为失败)
     */
    private Long code;

    /**
     * 需要记录到业务日志结果集
     */
    private String msg;

    /**
     * 消息码
     */
    private String msgCode;

    public BusinessTaskResult(Long code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public BusinessTaskResult(Long code, String msg, String msgCode) {
        this.code = code;
        this.msg = msg;
        this.msgCode = msgCode;
    }

    public static String getErrorMsg() {
        return ResManager.loadKDString("请在monitor平台中搜索“[FI-PA] TaskExecute Error”查看原因","BusinessTaskResult_0", "fi-pa-business");
    }

    /**
     * 获取执行日志记录状态
     */
    public String getLogStatus() {
        // code must be non-null here, because comparing it with the long constant unboxes it.
        // SUCCESS_TIPS_CODE maps to SUCCESS just like SUCCESS_CODE does.
        if (this.code == FAIL_CODE) {
            return PASyncLogStatusEnum.FAILURE.getCodeString();
        }
        return PASyncLogStatusEnum.SUCCESS.getCodeString();
    }

    /**
     * 获取日志结果表执行状态
     */
    public boolean getLogResultStatus() {
        return this.code != FAIL_CODE;
    }

    /**
     * 成功
     *
     * @return 成功结果
     */
    public static BusinessTaskResult succeed() {
        return new BusinessTaskResult(SUCCESS_CODE, null);
    }

    /**
     * 成功
     *
     * @return 成功结果
     */
    public static BusinessTaskResult succeed(ExecutorLog executorLog) {
        String remarkInfo = executorLog.getRemarkInfo();
        String msg = executorLog.getLevitationMessage();
        String msgCode = executorLog.getLevitationCode();

        // A blank levitation code means there is no tip, so the result keeps the remark info as
        // msg under SUCCESS_CODE. Otherwise the levitation message and code are kept under
        // SUCCESS_TIPS_CODE, and BusinessTaskResultProcessor later groups those results by
        // msgCode.
        if (StringUtils.isBlank(msgCode)) {
            return new BusinessTaskResult(SUCCESS_CODE, remarkInfo);
        }
        return new BusinessTaskResult(SUCCESS_TIPS_CODE, msg, msgCode);
    }

    /**
     * 失败
     *
     * @return 失败结果
     */
    public static BusinessTaskResult failed() {
        return new BusinessTaskResult(FAIL_CODE, getErrorMsg());
    }

    /**
     * 失败
     *
     * @return 失败结果
     */
    public static BusinessTaskResult failed(Throwable exception) {
        // Only business-category errors show their own message. A SYSTEM-coded PABusinessException
        // or any other Throwable gets the generic getErrorMsg hint instead, which points to the
        // "[FI-PA] TaskExecute Error" tag that the task groups' onException logs together with the
        // stack trace.
        if (exception instanceof PABusinessException) {
            PABusinessException paBusinessException =  (PABusinessException)exception;
            if (PABusinessErrorCodeBox.BUSINESS.match(paBusinessException)) {
                // 异常消息是属于业务异常
                return new BusinessTaskResult(FAIL_CODE, paBusinessException.getMessage());
            }
        }
        return new BusinessTaskResult(FAIL_CODE, getErrorMsg());
    }

    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgCode() {
        return msgCode;
    }

    public void setMsgCode(String msgCode) {
        this.msgCode = msgCode;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BusinessTaskResult{");
        sb.append("code=").append(code);
        sb.append(", msg='").append(msg).append('\'');
        sb.append(", msgCode='").append(msgCode).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
