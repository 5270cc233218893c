package com.mbridge.msdk.foundation.error;

/**
 * An error of a reward video load: a code, a message, and the request it belongs to.
 */
public class LoadError {

    private final int code;
    private String message;
    private final RequestParams requestParams = new RequestParams();

    public LoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public static class RequestParams {

        private String unitId;

        public String getUnitId() {
            return unitId;
        }

        public void setUnitId(String unitId) {
            this.unitId = unitId;
        }
    }
}
