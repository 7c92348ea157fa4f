package net.dalrezo.aidetect.bean;

/**
 * What the review page answers through aisdk.callResultData: {"result":true,"reason":"..."}.
 */
public class JsResultBean {
    private boolean result;
    private String reason;

    public boolean isResult() {
        return result;
    }

    public String getReason() {
        return reason;
    }
}
