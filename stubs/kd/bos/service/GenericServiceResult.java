// Stand-in for the host platform's API (kd.bos): the result of a call to another application's service.
package kd.bos.service;

import java.io.Serializable;

public class GenericServiceResult<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean success;
    private String errorCode;
    private String message;
    private T data;

    public GenericServiceResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
