/*
 * Serves the main invoice-assistant open-API methods by dispatching on the request method name.
 * Many operations go through common, which finds a same-named public method of FpzsLocalService by
 * reflection and passes it a JSONObject or JSONArray parsed from the request. The rest have
 * dedicated handlers that add request data or reshape the result. Almost every path turns the
 * local service's map of errcode, description and data into an ApiResult through createApiResult.
 * Reflection failures become an error result with code "0023", and an unknown method name returns
 * null rather than a result.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.AnnotatedType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.multitenant.service.impl.FpzsLocalService;
import kd.imc.rim.common.utils.CacheHelper;

public class FpzsServiceOpenApiImpl extends FpzsOpenApiService {
    @Override
    public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {

        String method = request.getReqMethod();
        try {
            // Switching on a String means a null method name throws NullPointerException, which
            // the catch below does not handle.
            switch (method) {
                case "save":
                    return save(request);
                case "delete":
                case "deleteAttach":
                case "queryVerify":
                case "check":
                case "checkNew":
                case "saveVoucher":
                case "queryInvoice":
                case "queryAttach":
                case "queryCover":
                case "deleteVoucher":
                case "saveVoucherCover":
                case "editInvoice":
                case "billUpdate":
                case "statusUpdate":
                    // The third argument tells common both how to parse reqParam, as a JSON object
                    // for "Map" or a JSON array for "List", and which first-parameter type to look
                    // for on the local service.
                    return common(request, method, "Map");
                case "queryInvoiceAndFile":
                    return queryInvoiceAndFile(request);
                case "queryFile":
                    return queryFile(request);
                // 发票认领/反认领
                case "signInvoice":
                case "unSignInvoice":
                case "deleteInvoice":
                    return common(request, method, "List");
                // 影像识别查验
                case "recognitionCheck":
                    return recognitionCheck(request);
                case "getFpzsPushData":
                    return getFpzsPushData(request);
                // 获取EVENT_CODE
                case "eventCode":
                    return eventCode(request);
                // 批量保存/删除
                case "saveBatch":
                case "deleteBatch":
                    return batch(request);
                case "billCreate":
                    return billCreate(request);
                // 异步农产品集中简易核算接口
                case "agricHandle":
                    return agricHandle(request);
                case "getAiRecognitionResult":
                    return getAiRecognitionResult(request);
                case "asyncAiRecognition":
                    return asyncAiRecognition(request);
                default:
                    return null;
            }
        } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            // InvocationTargetException also wraps any exception thrown inside the invoked local
            // method, so such failures are reported with the same "0023" invalid-method message.
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
            apiResult.setSuccess(false);
            return apiResult;

        }
    }

    private ApiResult common(FpzsServiceOpenApiRequest request, String method, String methodType)
            throws NoSuchMethodException, SecurityException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException {
        Map<String, Object> result;
        Object param = null;
        // Any methodType other than "Map" is treated as a list and parsed with getJSONArray.
        if ("Map".equals(methodType)) {
            param = getJSONObject(request.getReqParam());
        } else {
            param = getJSONArray(request.getReqParam());
        }
        Class<FpzsLocalService> clazz = FpzsLocalService.class;
        Method[] methods = clazz.getMethods();
        Method classMethod = null;

        // 按方法名及首个参数类型查找本地服务方法
        for (Method meth : methods) {
            if (meth.getName().equals(method)) {
                int size = meth.getParameters().length;
                // Every public method with a matching name must take at least one parameter, since
                // index 0 is read without checking the count.
                AnnotatedType type = meth.getParameters()[0].getAnnotatedType();
                // This is a substring test on the full type name that needs an index above 0. For
                // example, a parameter declared as java.util.Map<String, Object> has the type name
                // "java.util.Map<java.lang.String, java.lang.Object>", where "Map" starts at index
                // 10, so it matches; the first match in getMethods order wins.
                if (type.getType().getTypeName().indexOf(methodType) > 0) {
                    classMethod = meth;
                    break;
                }
            }
        }
        // No method with a matching name and parameter type gives the same "0023" result as a
        // reflection exception, built here instead of thrown.
        if (classMethod == null) {
            ApiResult apiResult = new ApiResult();
            apiResult.setErrorCode("0023");
            apiResult.setMessage(ResManager.loadKDString("method参数不合法", "FpzsServiceOpenApiImpl_0", "imc-rim-common"));
            apiResult.setSuccess(false);
            return apiResult;
        }
        // A fresh FpzsLocalService is created per call, and the return value must be a Map or the
        // cast throws ClassCastException, which the dispatcher does not catch.
        result = (Map<String, Object>) classMethod.invoke(new FpzsLocalService(), param);
        return createApiResult(result);
    }

    /**
     * 单据的发票、附件和封面：本地服务将三部分与错误码并列返回，此处作为结果数据
     */
    private ApiResult queryInvoiceAndFile(FpzsServiceOpenApiRequest request) {
        Map<String, Object> result = new FpzsLocalService().queryInvoiceAndFile(getJSONObject(request.getReqParam()));
        ApiResult apiResult = createApiResult(result);
        // Only when errcode is "0000" is the data replaced by an object holding the three parts;
        // on any other code the result keeps whatever createApiResult took from the "data" key.
        if ("0000".equals(result.get("errcode"))) {
            JSONObject data = new JSONObject();
            for (String part : new String[] {"invoiceData", "attachment", "coverData"}) {
                data.put(part, result.get(part));
            }
            apiResult.setData(data);
        }
        return apiResult;
    }

    private ApiResult queryFile(FpzsServiceOpenApiRequest request) {

        // reqParam must be a JSON array; each element is read with getString, so non-string values
        // are passed on in their string form.
        JSONArray param = getJSONArray(request.getReqParam());
        List<String> paramList = new ArrayList<>(param.size());
        for (int i = 0; i < param.size(); i++) {
            paramList.add(param.getString(i));
        }
        FpzsLocalService localService = new FpzsLocalService();
        List<Map<String, String>> list = localService.queryFile(paramList);
        ApiResult apiResult = new ApiResult();
        // The error code is set to "0000" here without inspecting the list, so any queryFile
        // result is reported with that code.
        apiResult.setErrorCode("0000");
        apiResult.setData(list);
        return apiResult;
    }

    private ApiResult save(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // save and billCreate both prepare the "orgId" entry through the inherited setOrgId before
        // calling the service.
        setOrgId(jsonObject, "orgId");
        Map<String, Object> result = localService.save(jsonObject);
        return createApiResult(result);
    }

    private ApiResult billCreate(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        setOrgId(jsonObject, "orgId");
        Map<String, Object> result = localService.billCreate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult billUpdate(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        Map<String, Object> result = localService.billUpdate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult statusUpdate(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        Map<String, Object> result = localService.statusUpdate(jsonObject);
        return createApiResult(result);
    }

    private ApiResult recognitionCheck(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // orgId is overwritten with the request organization, so a value sent in the parameters is
        // never used.
        jsonObject.put("orgId", request.getReqOrgId());
        Map<String, Object> result = localService.recognitionCheck(jsonObject);
        return createApiResult(result);
    }

    /**
     * Relies on the local service's map convention of errcode, description and data keys; a null
     * map throws NullPointerException, and errcode and description must be Strings or the casts
     * fail.
     */
    private ApiResult createApiResult(Map<String, Object> result) {
        ApiResult apiResult = new ApiResult();
        apiResult.setErrorCode((String) result.get("errcode"));
        apiResult.setMessage((String) result.get("description"));
        apiResult.setData(result.get("data"));
        return apiResult;
    }

    /**
     * 获取推送数据，读取后清除缓存
     * 
     * @param request
     * @return
     */
    private ApiResult getFpzsPushData(FpzsServiceOpenApiRequest request) {
        // The key joins the "rim_push:" prefix with the string form of reqParam, so the same
        // parameter value always maps to the same cache entry.
        String cacheKey = "rim_push:" + request.getReqParam().toString();
        String dataJson = CacheHelper.get(cacheKey);
        // The entry is removed only after a non-empty read, so pushed data is handed out once; a
        // missing entry still returns a success result carrying the empty or null value.
        if (StringUtils.isNotEmpty(dataJson)) {
            CacheHelper.remove(cacheKey);
        }
        return ApiResult.success(dataJson);
    }

    /**
     * 获取EVENT_CODE
     * 
     * @param request
     * @return
     */
    private ApiResult eventCode(FpzsServiceOpenApiRequest request) {
        String eventCode = FpzsMainService.createEventCode(getJSONObject(request.getReqParam()));
        return ApiResult.success(eventCode);
    }

    private ApiResult batch(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        Map<String, Object> result = null;
        // reqParam must be a JSON array of JSON objects; each element becomes one map through
        // getListMap.
        List<Map<String, Object>> paramList = getListMap(getJSONArray(request.getReqParam()));
        // The method name is checked again because saveBatch and deleteBatch share this handler.
        if ("saveBatch".equals(request.getReqMethod())) {
            result = localService.saveBatch(paramList);
            return createApiResult(result);
        } else if ("deleteBatch".equals(request.getReqMethod())) {
            result = localService.deleteBatch(paramList);
            return createApiResult(result);
        }
        return ApiResult.success(null);
    }

    private List<Map<String, Object>> getListMap(JSONArray paramList) {
        List<Map<String, Object>> list = new ArrayList<>(paramList.size());
        for (int i = 0; i < paramList.size(); i++) {
            list.add(paramList.getJSONObject(i));
        }
        return list;
    }

    /**
     * 农产品集中简易核算
     * 
     * @param request
     * @return
     */
    private ApiResult agricHandle(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        // Parameters are passed unchanged; unlike save, no organization is set.
        Map<String, Object> result = localService.agricHandle(jsonObject);
        return createApiResult(result);
    }

    /**
     * 获取发票助手空间影像识别结果
     *
     * @return
     */
    private ApiResult getAiRecognitionResult(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        Map<String, Object> result = localService.getAiRecognitionResult(jsonObject);
        return createApiResult(result);
    }

    /**
     * 异步影像识别
     *
     * @return
     */
    private ApiResult asyncAiRecognition(FpzsServiceOpenApiRequest request) {
        FpzsLocalService localService = new FpzsLocalService();
        JSONObject jsonObject = getJSONObject(request.getReqParam());
        Map<String, Object> result = localService.asyncAiRecognition(jsonObject);
        return createApiResult(result);
    }

}
