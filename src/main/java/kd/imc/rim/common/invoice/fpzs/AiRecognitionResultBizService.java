/*
 * Polls a remote recognition service for the results of asynchronous AI recognition tasks, saves
 * invoices from tasks that have newly completed, and reports one status per task to the caller.
 * getAiRecognitionResult checks the task ids and posts them to the remote endpoint, or reads a
 * canned response in unit-test mode. For each task it calls saveAsyncRecognitionResult, which
 * loads the stored task row. That method saves invoices only the first time the task is reported
 * COMPLETED, replays the stored result on later polls, and otherwise passes the remote status
 * through. saveInvoice merges, converts, checks, saves, optionally verifies and trims the
 * recognized invoices, and getFpyDealStatus reduces each task's outcome to SUCCESS,
 * PARTIAL_SUCCESS, PROCESSING or FAILED.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognitionnew.OverseaHelper;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;

/**
 * 异步识别-获取识别结果异步接口
 *
 */
public class AiRecognitionResultBizService {

    private static final Log logger = LogFactory.getLog(AiRecognitionResultBizService.class);

    /**
     * Helpers are created once per service instance and reused for every task in a request: the
     * first two are used in saveInvoice and the collector in save.
     */
    private final OverseaHelper overseaHelper = new OverseaHelper();
    private final RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
    private final InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Per-task status values sent by the remote service. COMPLETED triggers saving, FAILED is
     * passed straight back, and PENDING or PROCESSING are reported as PROCESSING.
     */
    private static final String STATUS_PENDING = "PENDING";
    private static final String STATUS_PROCESSING = "PROCESSING";
    private static final String STATUS_COMPLETED = "COMPLETED";
    private static final String STATUS_FAILED = "FAILED";

    /**
     * On success the returned data maps each taskId to an object with taskStatus and, where
     * available, errorCode, errorMessage and items; every error path returns a code and a
     * localized message through ResultContant instead.
     */
    public Map<String, Object> getAiRecognitionResult(Map<String, Object> param) {
        if (param == null || param.isEmpty()) {
            // A null or empty parameter map is rejected before any logging or remote call.
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        logger.info("获取异步ai识别接口结果-请求参数：{}：", param);
        JSONObject paramObj = new JSONObject(param);

        JSONArray taskIdArray;
        try {
            // getJSONArray can throw when taskIds cannot be read as an array, and that case is
            // reported as a parameter error. A missing array or more than ten ids gives code 0003,
            // so 11 ids are rejected while an empty array passes.
            taskIdArray = paramObj.getJSONArray("taskIds");
            if (taskIdArray == null || taskIdArray.size() > 10) {
                return ResultContant.createJSONObject("0003",
                        ResManager.loadKDString("taskIds最多一次10笔", "AiRecognitionResultService_1", "imc-rim-common"));
            }
        } catch (Exception e) {
            return ResultContant.createJSONObject("0003",
                    ResManager.loadKDString("参数错误", "ErrorCodeConstant_3", "imc-rim-common"));
        }
        try {
            String resultStr = null;
            // Unit-test mode skips the token and the HTTP call and reads a canned response
            // instead.
            if (RimConfigUtils.isUnitTest()) {
                resultStr = CommonUtils.getUnitTestResult("Aws-", "airecogresult");
            } else {
                // The access token is requested for the orgId in the request, and an empty token
                // stops the call with code 0002.
                String token = AwsFpyService.newInstance().getAccessToken(paramObj.getLong("orgId"));
                if (StringUtils.isEmpty(token)) {
                    return ResultContant.createJSONObject("0002", ResManager
                            .loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common"));
                }

                String url = AwsFpyService.newInstance().getUrl("get_async_recognition_result", token);
                JSONObject postParam = new JSONObject();
                postParam.put("taskIds", taskIdArray);
                Map<String, String> headers = Maps.newHashMap();
                headers.put("client-platform", "common");
                logger.info("获取异步ai识别接口结果-post请求参数：{},url：{}：", postParam.toJSONString(), url);
                // Only the task ids are posted, with a client-platform header, through the
                // service's proxy.
                resultStr = HttpUtil.doPostJson(url, AwsFpyService.newInstance().getProxy(), headers,
                        postParam.toJSONString());
            }

            logger.info("获取异步识别接口结果：{}", resultStr);
            // An empty body, or one that parses to null, is reported as code C0110.
            if (StringUtils.isEmpty(resultStr)) {
                return ResultContant.createJSONObject("C0110",
                        ResManager.loadKDString("RPC服务出错", "AiRecognitionResultService_5", "imc-rim-common"));
            }
            JSONObject resultJson = JSONObject.parseObject(resultStr);
            if (resultJson == null) {
                return ResultContant.createJSONObject("C0110",
                        ResManager.loadKDString("RPC服务返回结果解析失败", "AiRecognitionResultService_7", "imc-rim-common"));

            }
            // Errcode A0301 gets its own localized message instead of the remote description.
            if ("A0301".equals(resultJson.get("errcode"))) {
                return ResultContant.createJSONObject("A0301",
                        ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。", "AwsRecognitionService_1", "imc-rim-common"));
            }
            // Per-task results are built only for errcode 0000 with a data object. Any other
            // response, including 0000 without data, falls through and echoes the remote errcode
            // and description.
            if ("0000".equals(resultJson.getString("errcode"))) {
                JSONObject dataObj = resultJson.getJSONObject("data");
                if (dataObj != null) {
                    JSONObject result = new JSONObject();
                    // Data is keyed by taskId. An entry that is not an object, or that has no
                    // status, is left out of the result entirely.
                    for (String taskId : dataObj.keySet()) {
                        Object subResultObj = dataObj.get(taskId);
                        if (!(subResultObj instanceof JSONObject)) {
                            continue;
                        }
                        JSONObject subResult = (JSONObject) subResultObj;
                        String status = subResult.getString("status");
                        if (status == null) {
                            continue;
                        }

                        JSONObject returnObj = new JSONObject();

                        // A FAILED task skips the database: its task row is neither loaded nor
                        // updated, and only the remote error message is returned.
                        if (STATUS_FAILED.equals(status)) {
                            returnObj.put("taskStatus", status);
                            returnObj.put("errorMessage", subResult.getString("errorMessage"));
                            result.put(taskId, returnObj);
                            continue;
                        }

                        // The inner result's errcode is copied before saving, so it is returned
                        // even when the task turns out to be unknown locally.
                        JSONObject invoice = subResult.getJSONObject("result");
                        if (invoice != null) {
                            returnObj.put("errorCode", invoice.getString("errcode"));
                        }
                        
                        // The result is null when the task id is not in the local task table. It
                        // is a Map when invoices were saved now or replayed from the stored
                        // result, and the remote status string otherwise.
                        Object obj = saveAsyncRecognitionResult(taskId, status, invoice);
                        if(obj == null) {
                        	returnObj.put("taskStatus", STATUS_FAILED); 
                        	returnObj.put("errorMessage", ResManager.loadKDString("任务号在星瀚发票云不存在", "AiRecognitionResultService_3", "imc-rim-common"));
                        } else {
                        	String fpyDealStatus = getFpyDealStatus(obj);
                        	returnObj.put("taskStatus", fpyDealStatus);
                        	
                        	// Items are attached only for a non-empty map. A status string, or an
                        	// empty map that getFpyDealStatus already mapped to FAILED, yields
                        	// taskStatus alone.
                        	if(obj instanceof Map) {
                        		@SuppressWarnings("unchecked")
                            	Map<String, JSONArray> map = (Map<String, JSONArray>)obj;
                        		if(map.isEmpty()) {
                        			result.put(taskId, returnObj);
                        			continue;
                        		}
                        		returnObj.put("items", map.get("items"));
                        	} else {
                        		result.put(taskId, returnObj);
                        		continue;
                        	}
                        }
                        
                        result.put(taskId, returnObj);
                    }
                    return ResultContant.createSuccessJSONObject(result);
                }
            }
            return ResultContant.createJSONObject(resultJson.getString("errcode"), resultJson.getString("description"));

        } catch (Exception e) {
            // Any exception in the remote call, parsing or saving turns the whole batch into code
            // B0001, and results already built for earlier tasks are not returned.
            logger.info("AiRecognitionResultBizService exception:", e);
        	return ResultContant.createJSONObject("B0001", ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common"));
        }
    }
    
    /**
     * 获取发票云处理状态
     */
    private String getFpyDealStatus(Object obj) {
    	// For a map, counts item statuses: 3 success items give SUCCESS, 2 failed items give
    	// FAILED, and 2 success with 1 failed give PARTIAL_SUCCESS. Items whose status is neither
    	// success nor failed count toward neither, so a list made only of those also ends as
    	// PARTIAL_SUCCESS.
    	if(obj instanceof Map) {
    		@SuppressWarnings("unchecked")
        	Map<String, JSONArray> datamap = (Map<String, JSONArray>)obj;
    		if(datamap.isEmpty()) {
    			return STATUS_FAILED;
    		}
    		
    		JSONArray items = datamap.get("items");
    		if(items == null || items.isEmpty()) {
    			return STATUS_FAILED;
    		}
    		
    		int successCount = 0;
            int failedCount = 0;
            JSONArray datas = items;
            for (int i = 0; i < datas.size(); i++) {
                JSONObject data = datas.getJSONObject(i);
                String status = data.getString("status");
                if ("success".equals(status)) {
                    successCount++;
                } else if ("failed".equals(status)) {
                    failedCount++;
                }
            }
            if (failedCount == 0 && successCount > 0) {
                return "SUCCESS";
            } else if (failedCount > 0 && successCount == 0) {
                return STATUS_FAILED;
            }
            return "PARTIAL_SUCCESS";
    	} else {
    		// A string here is never COMPLETED, because completed tasks always yield a map from
    		// saveAsyncRecognitionResult. PENDING and PROCESSING stay in progress, and any other
    		// value becomes FAILED.
    		String apiStatus = (String)obj;
    		if (STATUS_PENDING.equals(apiStatus) || STATUS_PROCESSING.equals(apiStatus)) {
    			return "PROCESSING";    //中间状态
    		}
    		
    		return STATUS_FAILED;
    	}
    }

    /**
     * @Description 保存异步识别结果
     */
    private Object saveAsyncRecognitionResult(String taskId, String status, JSONObject invoice) {
    	// Loads the single task row with the given taskid, reading every field the entity defines;
    	// a missing row makes the caller report the task as unknown.
    	DynamicObject taskInfos = BusinessDataServiceHelper.loadSingle("rim_async_recog_task", MetadataUtil.getFields("rim_async_recog_task"), new QFilter[]{new QFilter("taskid", "=", taskId)});
        if (taskInfos == null) {
            return null;
        }
        //返回结果
        Object result = null;
        
        //PDF文件信息
        JSONObject fileInfoObj = new JSONObject();
        
        //请求参数信息
        JSONObject postDataObj = new JSONObject();

        // These columns hold JSON text stored with the task. When they are empty the objects stay
        // empty, so later lookups return null instead of throwing.
        String fileInfoStr = taskInfos.getString("fileinfo_tag");
        String postDataStr = taskInfos.getString("postdata_tag");
        //数据库中任务状态
        String statusDB = taskInfos.getString("status");

        if (StringUtils.isNotEmpty(fileInfoStr)) {
            fileInfoObj = JSONObject.parseObject(fileInfoStr);
        }

        if (StringUtils.isNotEmpty(postDataStr)) {
            postDataObj = JSONObject.parseObject(postDataStr);
        }
        
        //星瀚状态已完成且数据库中的该任务状态不为已完成时保存发票
        if(STATUS_COMPLETED.equals(status) && !STATUS_COMPLETED.equals(statusDB)) {
        	// Invoices are saved only on the first COMPLETED report, and later polls replay
        	// result_tag instead, so the same invoices are not saved twice. The map is
        	// round-tripped through JSON text so it can be stored as a JSON object.
        	result = saveInvoice(invoice, fileInfoObj, postDataObj);
        	taskInfos.set("result_tag", JSON.parseObject(JSON.toJSONString(result)));
        } else {
        	if(STATUS_COMPLETED.equals(statusDB)) {
                //已完成的任务直接返回已保存的结果
        		String resultStr = taskInfos.getString("result_tag");
                // Replay keeps only array-valued keys, which is the items array that saveInvoice
                // writes.
                JSONObject jsonObject = JSONObject.parseObject(resultStr);
                Map<String, JSONArray> resultMap = new HashMap<>();
                //将jsonObject转换为Map<String, JSONArray>
                for (String key : jsonObject.keySet()) {
                    Object value = jsonObject.get(key);
                    if (value instanceof JSONArray) {
                        resultMap.put(key, (JSONArray) value);
                    }
                }
                
                result = resultMap;
                
            } else {
            	// Tasks that have not completed pass the remote status through unchanged.
            	result = status;
            }
        }
        
        // The row always takes the latest remote status and modification time. postnum counts
        // polls only when it already holds a value, so 2 becomes 3.
        taskInfos.set("status", status);
        if (null != taskInfos.get("postnum")) {
            taskInfos.set("postnum", taskInfos.getInt("postnum") + 1);
        }
        taskInfos.set("modifytime", new Date());

        // Each task row is saved once per poll, after result_tag has been set when there is one.
        SaveServiceHelper.save(new DynamicObject[]{taskInfos});
        return result;
    }
    
    
    private Map<String,JSONArray> saveInvoice(JSONObject invoice, JSONObject fileInfoObj, JSONObject postDataObj) {
    	
        // An empty map is returned when there is no data array or the merge leaves nothing, and
        // the caller turns that into FAILED.
        JSONArray invoiceInfos = invoice == null ? null : invoice.getJSONArray("data");
        if (invoiceInfos == null) {
            return Maps.newHashMap();
        }
        Map<String, JSONArray> finalMap = Maps.newHashMap();
        List<JSONObject> resultList = Lists.newArrayList();
        //合并数据
        JSONArray mergeResult = overseaHelper.mergeData(invoiceInfos);
        if (mergeResult == null || mergeResult.size() == 0) {
            return Maps.newHashMap();
        }

        JSONArray successArray = new JSONArray();
        JSONArray failArray = new JSONArray();

        List<Object> entityList = Lists.newArrayList();

        // The merged array is converted under the items key into typed entity objects, which fill
        // entityList.
        ConvertFieldUtil.convertRecognitionEntity(entityList, mergeResult, "items");

        for (Object object : entityList) {
            if (object == null) {
                continue;
            }
            // Each entity is serialized and parsed back into a JSONObject so extra fields can be
            // added freely.
            String invoiceStr = JSONObject.toJSONString(object);
            JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
            if (recognitionInfo == null) {
                continue;
            }
            recognitionCheckHelper.setMaxAmount(recognitionInfo);

            //发票必填信息校验
            boolean isPass = false;
            if (null != object.getClass()) {
                // Required fields are checked against the entity's own class. An invoice that
                // fails is marked failed with code 2002 and is never saved.
                isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());
            }
            if (!isPass) {//发票信息不完整
                recognitionInfo.put("errorCode", "2002");
                recognitionInfo.put("description", ResManager.loadKDString("发票不规范，请检查必填字段是否正确。","AwsCheckService_1", "imc-rim-common"));
                recognitionInfo.put("status", "failed");
                failArray.add(recognitionInfo);
                continue;
            }
            //流水号为空时生成新的流水号
            if (StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
                // An invoice without a serialNo gets a random one before saving.
                recognitionInfo.put("serialNo", UUID.randomUUID());
            }
            // Fields from the stored request and file info are copied onto each invoice, with
            // orgId written under both orgId and org_id.
            recognitionInfo.put("checkStatus", "1");
            recognitionInfo.put("fileName", postDataObj.getString("fileName"));
            recognitionInfo.put("collect_type", postDataObj.getString("collect_type"));
            recognitionInfo.put("resource", postDataObj.getString("resource"));
            recognitionInfo.put("orgId", postDataObj.get("orgId"));
            recognitionInfo.put("org_id", postDataObj.get("orgId"));
            recognitionInfo.put("pdfUrl", fileInfoObj.getString("pdfUrl"));
            // File info is keyed by page number, and the entry for this invoice's pageNo
            // overwrites any keys of the same name.
            JSONObject filePageInfo = fileInfoObj.getJSONObject(recognitionInfo.getString("pageNo"));
            if (filePageInfo != null) {
                recognitionInfo.putAll(filePageInfo);
            }
            resultList.add(recognitionInfo);
        }

        // save returns null for an empty list, and in that case the arrays are left as they are.
        Map<String, JSONArray> map = save(resultList);
        if (map != null) {
            successArray.addAll(map.get("success"));
            failArray.addAll(map.get("fail"));
        }

        String verifyFlag = postDataObj.getString("verifyFlag");//是否进行验真
        // Verification runs only when the stored request has verifyFlag "1", and its output
        // replaces the success array.
        if ("1".equals(verifyFlag)) {//进行验真
            successArray=verifyInvoice(successArray, postDataObj);
        }

        //extJson新增一些字段返回给前端
        putAiResultToArray(successArray, invoiceInfos);
        putAiResultToArray(failArray, invoiceInfos);

        // Successful invoices are listed before failed ones in items.
        JSONArray items = new JSONArray();
        items.addAll(returnRuleField(successArray));
        items.addAll(returnRuleField(failArray));
        finalMap.put("items", items);
        return finalMap;
    }

    /**
     * Copies only the listed keys that are present on each invoice. currencyName comes after
     * currency in the list, so an invoice with currency X and currencyName Y is returned with
     * currency Y. invoiceDate is reformatted through DateUtils, and only the oversea invoice and
     * receipt type codes are translated through getAwsType.
     */
    private JSONArray returnRuleField(JSONArray invoiceArray) {
        if (invoiceArray == null || invoiceArray.size() == 0) {
            return new JSONArray();
        }
        List<String> ruleFields = com.google.common.collect.Lists.newArrayList("serialNo", "invoiceType", "invoiceSubType", "invoiceNo", "invoiceDate", "totalAmount", "invoiceAmount", "totalTaxAmount"
                , "country", "currency", "currencyName", "buyerName", "buyerTaxNo", "salerName", "salerTaxNo", "extJson", "verifyResult", "status"
                , "errorCode", "description","sellerRegisterNumber");
        JSONArray filteredArray = new JSONArray();
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject obj = invoiceArray.getJSONObject(i);
            JSONObject filteredObj = new JSONObject();
            for (String key : ruleFields) {
                if (obj.containsKey(key)) {
                    if ("currencyName".equals(key)){
                        filteredObj.put("currency", obj.get(key));
                    } else if ("invoiceDate".equals(key)){
                        String dateValue = DateUtils.format(obj.getDate(key));
                        filteredObj.put("invoiceDate", dateValue);
                    } else if ("invoiceType".equals(key)) {
                        Long typeCode = Long.parseLong(obj.getString("invoiceType"));
                        if (typeCode.equals(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode())
                                || typeCode.equals(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode())) {
                            filteredObj.put(key, InputInvoiceTypeEnum.getAwsType(typeCode));
                        } else {
                            filteredObj.put(key, obj.get(key));
                        }
                    }else {
                        filteredObj.put(key, obj.get(key));
                    }
                }
            }
            filteredArray.add(filteredObj);
        }
        return filteredArray;
    }

    /**
     * Indexes the raw recognition objects by header.basic.invoiceNumber, and when two share a
     * number the first is kept. Each invoice whose invoiceNo matches gets that object, trimmed by
     * removeFields, as extJson. The raw objects are changed in place, so the second call on the
     * failed array sees objects that are already trimmed.
     */
    private void putAiResultToArray(JSONArray successArray, JSONArray invoiceInfos) {
        if (successArray == null || invoiceInfos == null) {
            return ;
        }
        // 将 invoiceInfos 转换为 Map<invoiceNo, JSONObject>
        Map<String, JSONObject> mergeMap = invoiceInfos.stream()
                .map(obj -> (JSONObject) obj)
                .collect(Collectors.toMap(
                    o -> o.getJSONObject("header").getJSONObject("basic").getString("invoiceNumber"),
                    o -> o,
                    (a, b) -> a
                ));
        // 遍历 successArray 并根据 invoiceNo 更新 JSONObject
        successArray.forEach(item -> {
            JSONObject obj = (JSONObject) item;
            String invoiceNo = obj.getString("invoiceNo");
            if (mergeMap.containsKey(invoiceNo)) {
                JSONObject jsonObject = mergeMap.get(invoiceNo);
                removeFields(jsonObject);
                obj.put("extJson", mergeMap.get(invoiceNo));
            }
        });
    }

    private JSONArray verifyInvoice(JSONArray successArray, JSONObject postDataObj) {
        if (successArray == null || successArray.size() == 0) {
            return successArray;
        }
        // Collects the mainId of each saved invoice, skipping entries that have none.
        List<Long> mainIds = IntStream.range(0, successArray.size())
            .mapToObj(successArray::getJSONObject)
            .filter(obj -> StringUtils.isNotEmpty(obj.getString("mainId")))
            .map(obj -> Long.parseLong(obj.getString("mainId")))
            .collect(Collectors.toList());
        if (mainIds.size() > 0) {
            // When any mainId exists, the verification results replace the saved invoices and each
            // one is marked success.
            JSONArray resultArray = VerifyUtil.verifyByMainIds(postDataObj, mainIds, true);
            for (int i = 0; i < resultArray.size(); i++) {
                JSONObject obj = resultArray.getJSONObject(i);
                obj.put("status", "success");
                String targetInvoiceNo = obj.getString("invoiceNo");
                // For type 30, invoiceSubType is taken from the first saved invoice with the same
                // invoiceNo.
                if("30".equals(obj.getString("invoiceType"))){
                    for (int j = 0; j < successArray.size(); j++) {
                        JSONObject jsonObject = successArray.getJSONObject(j);
                        String invoiceNo = jsonObject.getString("invoiceNo");
                        if(targetInvoiceNo.equals(invoiceNo)){
                            String invoiceSubType = jsonObject.getString("invoiceSubType");
                            obj.put("invoiceSubType", invoiceSubType);
                            break;
                        }
                    }
                }
            }
            return resultArray;
        }
        // Without any mainId the saved invoices are kept, with invoiceType converted through
        // getAwsType.
        for (int i = 0; i < successArray.size(); i++) {
            JSONObject obj = successArray.getJSONObject(i);
            String invoiceType = obj.getString("invoiceType");
            String awsinvoiceType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            obj.put("invoiceType", awsinvoiceType);
        }
        return successArray;
    }

    /**
     * 逐条保存发票
     */
    private Map<String, JSONArray> save(List<JSONObject> resultList) {
        // Saves invoices one at a time so a failure affects only that invoice; an empty list
        // returns null rather than empty arrays.
        if (resultList.isEmpty()) {
            return null;
        }
        Map<String, JSONArray> map = Maps.newHashMap();

        JSONArray successArray = new JSONArray();
        JSONArray failArray = new JSONArray();

        for (int i = 0; i < resultList.size(); i++) {
            JSONObject invoiceInfo = resultList.get(i);
            JSONObject saveResult;
            try {
                saveResult = invoiceCollectService.saveInvoice(invoiceInfo, null, null);
                if (saveResult != null) {
                    // A save result without a mainId counts as failed with code 2003.
                    if (StringUtils.isEmpty(saveResult.getString("mainId"))) {
                        saveResult.put("errorCode", "2003");
                        saveResult.put("description", ResManager.loadKDString("发票保存失败", "AiRecognitionResultService_2", "imc-rim-common"));
                        saveResult.put("status", "failed");
                        failArray.add(saveResult);
                        continue;
                    }
                }
            } catch (Throwable e) {
                // On any Throwable the original invoice is marked failed with code 2003 and
                // loading continues with the next one.
                saveResult = invoiceInfo;
                saveResult.put("errorCode", "2003");
                saveResult.put("status", "failed");
                saveResult.put("description", ResManager.loadKDString("发票保存失败", "AiRecognitionResultService_2", "imc-rim-common"));
                failArray.add(saveResult);
                continue;
            }
            if (saveResult != null) {
                saveResult.put("status", "success");
            }
            successArray.add(saveResult);
        }

        map.put("success", successArray);
        map.put("fail", failArray);
        return map;
    }

    /**
     * Strips from header.basic the values that are already returned at top level, and removes the
     * names and tax numbers from billTo and billFrom. It returns at the first missing header,
     * basic, billTo or billFrom, which also skips the reference conversion below. The same object
     * is modified and returned.
     */
    public static JSONObject removeFields(JSONObject rootJson) {
        JSONObject header = rootJson.getJSONObject("header");
        if (header == null) return rootJson;

        JSONObject basic = header.getJSONObject("basic");
        if (basic == null) return rootJson;
        
        Arrays.asList("docType", "invoiceDate","totalNetAmount",
                "totalAmount", "totalTaxAmount", "currency", "invoiceNumber",
                "invoiceType").forEach(basic::remove);

        JSONObject billTo = header.getJSONObject("billTo");
        if (billTo == null) return rootJson;
        
        Arrays.asList("billToName", "billToTaxIdentificationNumber").forEach(billTo::remove);

        JSONObject billFrom = header.getJSONObject("billFrom");
        if (billFrom == null) return rootJson;

        Arrays.asList("billFromName", "billFromTaxIdentificationNumber").forEach(billFrom::remove);
        
        // 处理原始发票引用
        JSONObject detail = rootJson.getJSONObject("detail");
        if (detail != null) {
            // Each original reference with code C, number N and date D becomes {billingRefSerial
            // C, billingRefId N, billingRefIssueDate D} in header.billingReference, and the
            // original list is removed so the conversion runs only once per object.
            JSONArray originalRefs = detail.getJSONArray("originalInvoiceReferences");
            if (originalRefs != null && !originalRefs.isEmpty()) {
                JSONArray billingReference = new JSONArray();
                for (int i = 0; i < originalRefs.size(); i++) {
                    JSONObject ref = originalRefs.getJSONObject(i);
                    if (ref != null) {
                        JSONObject billingRef = new JSONObject();
                        billingRef.put("billingRefSerial", ref.getString("originalInvoiceCode"));
                        billingRef.put("billingRefId", ref.getString("originalInvoiceNumber"));
                        billingRef.put("billingRefIssueDate", ref.getString("originalInvoiceDate"));
                        billingReference.add(billingRef);
                    }
                }
                header.put("billingReference", billingReference);
                detail.remove("originalInvoiceReferences");
            }
        }
        
        return rootJson;
    }
}
