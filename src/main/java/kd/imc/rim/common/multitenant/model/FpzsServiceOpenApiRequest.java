/*
 * Carries one open-API call from FpzsOpenApiService.doCustomService to the subclass's doBusiness:
 * the method, its parameter, and the org and user it runs for.
 */
package kd.imc.rim.common.multitenant.model;

import java.io.Serializable;

/**
 * One open-API request of the invoice assistant: method, parameter, org and user (a fastjson bean).
 */
public class FpzsServiceOpenApiRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String reqMethod;

    /** JSONObject for most methods, JSONArray for the List methods, a String key for getFpzsPushData. */
    private Object reqParam;

    /**
     * Filled from the request body, or from the login context's org when the body has none;
     * reqUserId follows the same rule.
     */
    private Long reqOrgId;

    private Long reqUserId;

    public FpzsServiceOpenApiRequest() {
    }

    public String getReqMethod() {
        return reqMethod;
    }

    public void setReqMethod(String reqMethod) {
        this.reqMethod = reqMethod;
    }

    public Object getReqParam() {
        return reqParam;
    }

    public void setReqParam(Object reqParam) {
        this.reqParam = reqParam;
    }

    public Long getReqOrgId() {
        return reqOrgId;
    }

    public void setReqOrgId(Long reqOrgId) {
        this.reqOrgId = reqOrgId;
    }

    public Long getReqUserId() {
        return reqUserId;
    }

    public void setReqUserId(Long reqUserId) {
        this.reqUserId = reqUserId;
    }
}
