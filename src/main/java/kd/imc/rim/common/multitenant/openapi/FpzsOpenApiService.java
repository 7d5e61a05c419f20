/*
 * Adapts a raw open-API request map into a FpzsServiceOpenApiRequest and hands it to the subclass.
 * doCustomService checks that a method name is present and fills a missing org or user from the
 * login context. It also turns a null answer from doBusiness into a failure that names the method.
 * The protected helpers let a subclass coerce reqParam, which may arrive as a map, list, JSON text
 * or bean, into fastjson objects, and turn an org number into an org id.
 */
package kd.imc.rim.common.multitenant.openapi;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;

/**
 * Base of the invoice-assistant open-API classes. The host creates a subclass by its class name
 * and calls {@link #doCustomService(Map)} with the request body; the subclass answers in
 * {@link #doBusiness(FpzsServiceOpenApiRequest)}.
 */
public abstract class FpzsOpenApiService {

    public abstract ApiResult doBusiness(FpzsServiceOpenApiRequest request);

    /**
     * Host entry. Body keys: reqMethod, reqParam, reqOrgId and reqUserId; a missing org or user is
     * taken from the RequestContext. Nested objects of the body become JSONObject/JSONArray.
     */
    public ApiResult doCustomService(Map<String, Object> params) {
        // Null params give a null body, and so the same parameter error as a missing reqMethod.
        JSONObject body = params == null ? null : (JSONObject) JSON.toJSON(params);
        String reqMethod = body == null ? null : body.getString("reqMethod");
        if (StringUtils.isEmpty(reqMethod)) {
            return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common"));
        }

        FpzsServiceOpenApiRequest request = new FpzsServiceOpenApiRequest();
        request.setReqMethod(reqMethod);
        // reqParam is passed on as it came; getJSONObject and getJSONArray convert it when the
        // subclass reads it.
        request.setReqParam(body.get("reqParam"));
        Long orgId = body.getLong("reqOrgId");
        request.setReqOrgId(orgId != null ? orgId : Long.valueOf(RequestContext.get().getOrgId()));
        Long userId = body.getLong("reqUserId");
        request.setReqUserId(userId != null ? userId : Long.valueOf(RequestContext.get().getCurrUserId()));

        // A subclass returns null when it does not recognise reqMethod.
        ApiResult result = doBusiness(request);
        if (result == null) {
            return ApiResult.fail(
                    String.format(ResManager.loadKDString("未匹配到方法:%s。", "FpzsOpenApiService_0", "imc-rim-common"), reqMethod));
        }
        return result;
    }

    protected JSONObject getJSONObject(Object reqParam) {
        if (reqParam == null) {
            return null;
        }
        // Checked in this order: a JSONObject is returned as is, a Map is wrapped, a String is
        // parsed as JSON text, and anything else is converted by fastjson.
        if (reqParam instanceof JSONObject) {
            return (JSONObject) reqParam;
        }
        if (reqParam instanceof Map) {
            return new JSONObject((Map<String, Object>) reqParam);
        }
        if (reqParam instanceof String) {
            return JSON.parseObject((String) reqParam);
        }
        return (JSONObject) JSON.toJSON(reqParam);
    }

    protected JSONArray getJSONArray(Object reqParam) {
        if (reqParam == null) {
            return null;
        }
        if (reqParam instanceof JSONArray) {
            return (JSONArray) reqParam;
        }
        // A List is wrapped directly; any other Collection, such as a Set, is first copied into a
        // list.
        if (reqParam instanceof List) {
            return new JSONArray((List<Object>) reqParam);
        }
        if (reqParam instanceof Collection) {
            return new JSONArray(new ArrayList<Object>((Collection<Object>) reqParam));
        }
        if (reqParam instanceof String) {
            return JSON.parseArray((String) reqParam);
        }
        return (JSONArray) JSON.toJSON(reqParam);
    }

    /**
     * Leaves a numeric org id under key: an absent value becomes the login org, a non-numeric one is
     * taken as an org number (bos_org.number) and replaced by that org's id when one is found.
     */
    protected void setOrgId(JSONObject json, String key) {
        if (json == null) {
            return;
        }
        Object value = json.get(key);
        String text = value == null ? "" : value.toString().trim();
        // Examples: an absent or blank value becomes the login org id; 123 or "123" is kept;
        // "ORG01" becomes the id of the bos_org row numbered ORG01, or stays "ORG01" when no such
        // row exists.
        if (text.isEmpty()) {
            json.put(key, RequestContext.get().getOrgId());
            return;
        }
        // Anything BigDecimal accepts, such as "1.5" or "1e3", counts as numeric and is left
        // unchanged.
        if (value instanceof Number || isNumber(text)) {
            return;
        }
        // At most one key is fetched, so the first matching org wins.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("bos_org",
                new QFilter[]{new QFilter("number", "=", text)}, null, 1);
        if (!ids.isEmpty()) {
            json.put(key, ids.get(0));
        }
    }

    private static boolean isNumber(String text) {
        try {
            new BigDecimal(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
