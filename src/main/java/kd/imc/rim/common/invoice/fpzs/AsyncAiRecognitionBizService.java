/*
 * Validates an asynchronous recognition request, stores its file, submits the file to a remote
 * recognition endpoint and records a pending task when a task id comes back. asyncAiRecognition
 * drives the flow in order. checkParam adds orgId to the shared JSONObject, and the file is
 * uploaded and split into per-page results. An access token is then fetched for that org,
 * postResult posts the bytes as multipart form data, and saveTask writes a row to
 * rim_async_recog_task. Validation errors and exceptions raised inside the main try block are
 * returned as result maps carrying an error code instead of being thrown.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckAPIService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.tuple.Pair;

public class AsyncAiRecognitionBizService {

    private static final Log logger = LogFactory.getLog(AsyncAiRecognitionBizService.class);

    /**
     * Shared instance from getInstance; used here for the per-page upload whose map feeds
     * getFileDealResult.
     */
    private final RecognitionCheckService recognitionCheckService = RecognitionCheckService.getInstance();
    private final RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();

    /**
     * This value and READ_TIMEOUT are passed to HttpUtil.postFormData as its connection and read
     * timeouts.
     */
    private final static int CONNECTION_TIMEOUT = 3000;
    private final static int READ_TIMEOUT = 60000;

    /**
     * Returns the map built by postResult, or an error map; a task row is saved only when that map
     * has errcode "0000".
     */
    public Map<String, Object> asyncAiRecognition(Map<String, Object> param) {
        // A null or empty request is rejected with A0410 before anything is logged or queried.
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject("A0410",
                    ResManager.loadKDString("请求必填参数为空", "AiRecognitionResultService_4", "imc-rim-common"));
        }
        logger.info("ai识别申请-请求参数：{}：", param);
        JSONObject paramObj = new JSONObject(param);
        try {
            // checkParam must run first: it writes orgId into paramObj, which the token lookup and
            // saveTask both read.
            checkParam(paramObj);
        } catch (MsgException e) {
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }

        RecognitionCheckAPIService apiService = RecognitionCheckAPIService.getInstance();
        // 生成文件名
        String fileName = RecognitionCheckAPIService.fileName(paramObj.getString("fileType"));
        // The generated name is stored on paramObj, so it is persisted with the task in
        // postdata_tag.
        paramObj.put("fileName", fileName);
        try {
            // The left side is the stored file URL; the right side holds the bytes and may be
            // null, which is handled before posting.
            Pair<String, byte[]> filePair = apiService.upFile(paramObj, fileName);
            String fileUrl = filePair.getLeft();
            JSONObject businessParam = RecognitionCheckAPIService.getBusinessParam(paramObj);
            paramObj.putAll(businessParam);
            // Because fileByte is added after the merge into paramObj, the raw bytes never enter
            // paramObj, which saveTask stores.
            businessParam.put("fileByte", filePair.getRight());
            // 上传文件，并获取文件信息
            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, filePair.getRight(), "2");
            fileEntity.setFileByte(filePair.getRight());
            // The returned map is keyed by page number and is only read if the remote submission
            // succeeds.
            Map<Integer, Object> fileUploadMap = recognitionCheckService.syncUploadSubFile(fileEntity);

            String token = AwsFpyService.newInstance().getAccessToken(paramObj.getLong("orgId"));
            // With no token the request stops with 0002 before any remote call, although the file
            // has already been uploaded.
            if (StringUtils.isEmpty(token)) {
                return ResultContant.createJSONObject("0002", ResManager.loadKDString("获取token失败", "InvoiceHisDataSyncService_7", "imc-rim-common"));
            }

            // 转ai识别
            long start = System.currentTimeMillis();
            byte[] fileByte = filePair.getRight();
            // Fallback when upFile supplied no bytes: the attachment stream for the same URL is
            // decoded and read fully into memory.
            if (fileByte == null){
                try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileUrl, FileServiceFactory.getAttachmentFileService().getInputStream(filePair.getLeft()),null)) {
                    fileByte = FileUtils.getByte(fileInputStream);
                }
            }
            // Receives the caller's original param, not paramObj; postResult reads only templateId
            // from it.
            Map<String, Object> result = postResult(fileByte, token, fileName, param);
            long end = System.currentTimeMillis();
            logger.info("异步ai识别接口-处理时间：{}：", (end - start));

            if ("0000".equals(result.get("errcode"))) {
                // 文件信息
                JSONObject fileDealResult = getFileDealResult(fileUploadMap);
                // For the two pdf file types, "1" and "pdf", the uploaded URL is stored beside the
                // page entries under pdfUrl.
                if ("1".equals(paramObj.getString("fileType")) || "pdf".equals(paramObj.getString("fileType"))) {
                    fileDealResult.put("pdfUrl", fileUrl);
                }
                // 保存数据
                saveTask(result.get("data"), fileDealResult, paramObj);
            }
            return result;
        } catch (Exception e) {
            // MsgException keeps its own code and message; any other exception is logged and
            // reported as B0001.
            if (e instanceof MsgException) {
                return ResultContant.createJSONObject(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
            }
            logger.info("AsyncAiRecognitionBizService exception:", e);
            return ResultContant.createJSONObject("B0001",
                    ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common"));
        }
    }

    /**
     * Builds a JSON object keyed by page number. For example, {1: f1, 2: null, 3: f3} yields keys
     * "1" and "3" only, and a null map yields an empty object.
     */
    private JSONObject getFileDealResult(Map<Integer, Object> fileUploadMap) {
        // fileInfo对象
        if (fileUploadMap == null) {
            return new JSONObject();
        }
        JSONObject fileResult = new JSONObject();
        for (Map.Entry<Integer, Object> entry : fileUploadMap.entrySet()) {
            int pageNo = entry.getKey();
            Object feature = entry.getValue();
            // 上传文件失败，没有文件特征信息,跳过该页码
            if (feature == null)
                continue;
            // 后续每页的处理结果都需要添加到fileinfo字段
            fileResult.put(String.valueOf(pageNo), RecognitionCheckService.getUploadResult(feature));
        }
        return fileResult;
    }

    /**
     * Inserts one task row with status PENDING, postnum 0, and next_query_time equal to the
     * creation time.
     */
    private void saveTask(Object taskId, JSONObject fileDealResult, JSONObject param) {
        if (taskId == null) {
            return;
        }
        DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("rim_async_recog_task");
        taskInfo.set("tasktype", "async_recognition");
        taskInfo.set("taskid", taskId);
        // Removes the inline file content from the request before the request is stored as
        // postdata_tag.
        param.remove("base64");
        taskInfo.set("postdata_tag", param);
        taskInfo.set("fileinfo_tag", fileDealResult);
        taskInfo.set("status", "PENDING");
        taskInfo.set("postnum", 0);
        // orgId was resolved from orgNumber in checkParam, so saveTask depends on that step having
        // run.
        taskInfo.set("org", param.getLong("orgId"));
        taskInfo.set("creator", RequestContext.get().getCurrUserId());
        taskInfo.set("createtime", new Date());
        taskInfo.set("modifytime", new Date());
        taskInfo.set("callbackid", param.getString("callbackID"));
        taskInfo.set("next_query_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{taskInfo});
    }

    private Map<String, Object> postResult(byte[] fileByte, String token, String fileName, Map<String, Object> param) {
        // A missing or empty file returns 0001 without making an HTTP call.
        if (fileByte == null || fileByte.length == 0) {
            return ResultContant.createJSONObject("0001",
                    ResManager.loadKDString("文件内容为空", "AsyncAiRecognitionService_6", "imc-rim-common"));
        }

        Map<String, String> headers = Maps.newHashMap();
        headers.put("client-platform", "common");
        Map<String, Object> bodyMap = Maps.newHashMap();
        Object templateIdObj = param.get("templateId");
        String templateId = templateIdObj == null ? null : templateIdObj.toString();
        // The template defaults to "1" and is replaced by any non-empty value. For example, an
        // Integer 5 becomes "5", while null or "" keeps "1".
        bodyMap.put("templateId", "1");
        if (StringUtils.isNotEmpty(templateId)){
            bodyMap.put("templateId", templateId);
        }
        bodyMap.put("cutImage", false);
        //行项目要求（无论文件是否有行项目）
        bodyMap.put("analysis","all");
        try (ByteArrayInputStream valueInputStream = new ByteArrayInputStream(fileByte)) {
            String url = AwsFpyService.newInstance().getUrl("async_recognition", token);
            String postResultStr = HttpUtil.postFormData(url,
                    AwsFpyService.newInstance().getProxy(),
                    headers,
                    valueInputStream, fileName, bodyMap, CONNECTION_TIMEOUT, READ_TIMEOUT);
            logger.info("异步识别接口返回结果：{}", postResultStr);
            // An empty response body gives C0110; a body that parseObject cannot read throws and
            // ends up as B0001 in the catch below.
            if (StringUtils.isEmpty(postResultStr)) {
                return ResultContant.createJSONObject("C0110",
                        ResManager.loadKDString("RPC服务出错", "AiRecognitionResultService_5", "imc-rim-common"));
            }
            JSONObject postResultObj = JSONObject.parseObject(postResultStr);
            if (postResultObj == null) {
                return ResultContant.createJSONObject("C0110",
                        ResManager.loadKDString("RPC服务返回结果解析失败", "AiRecognitionResultService_7", "imc-rim-common"));
            } else if ("A0301".equals(postResultObj.get("errcode"))) {
                return ResultContant.createJSONObject("A0301", ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。", "AwsRecognitionService_1", "imc-rim-common"));
            } else if ("0000".equals(postResultObj.getString("errcode"))) {
                // A 0000 reply must carry a data object; its taskId becomes the success payload,
                // and without data the result is 0003.
                JSONObject dataObj = postResultObj.getJSONObject("data");
                if (dataObj != null) {
                    String taskId = dataObj.getString("taskId");
                    return ResultContant.createSuccessJSONObject(taskId);
                } else {
                    return ResultContant.createJSONObject("0003",
                            ResManager.loadKDString("获取任务号为空", "AsyncAiRecognitionService_1", "imc-rim-common"));
                }
            } else {
                // Any other code is passed through together with the remote description.
                return ResultContant.createJSONObject(postResultObj.getString("errcode"), postResultObj.getString("description"));
            }
        } catch (Exception e) {
            logger.info("AsyncAiRecognitionBizService postResult exception:{}", e);
            return ResultContant.createJSONObject("B0001",
                    ResManager.loadKDString("系统执行出错", "AsyncAiRecognitionService_3", "imc-rim-common"));
        }
    }

    /**
     * Runs in a fixed order and stops at the first failure, always with code 0001. Besides
     * validating, it has a side effect: it stores orgId on the request.
     */
    private void checkParam(JSONObject rcParam) {
        // resource is optional but is limited to 50 characters: 50 passes and 51 is rejected.
        if (StringUtils.isNotEmpty(rcParam.getString("resource")) && rcParam.getString("resource").length() > 50) {
            throw new MsgException("0001", ResManager.loadKDString("resource超出长度，限定50个字符内",
                    "RecognitionCheckAPIService_13", "imc-rim-common"));
        }
        if (StringUtils.isEmpty(rcParam.getString("orgNumber"))) {
            throw new MsgException("0001", ResManager.loadKDString("组织编码为空",
                    "RecognitionCheckAPIService_11", "imc-rim-common"));
        }

        QFilter filter = new QFilter("number", "=", rcParam.getString("orgNumber"));
        // orgNumber must match a bos_org number; only that record's id is fetched.
        DynamicObject orgInfo = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (orgInfo == null) {
            throw new MsgException("0001", ResManager.loadKDString("所传组织编码在星瀚不存在",
                    "AsyncAiRecognitionService_4", "imc-rim-common"));
        }
        rcParam.put("orgId", orgInfo.getLong("id"));
        // At least one file source is required: inline base64 or fileDownUrl.
        if (StringUtils.isEmpty(rcParam.getString("base64")) && StringUtils.isEmpty(rcParam.getString("fileDownUrl"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件信息为空。",
                    "RecognitionCheckAPIService_5", "imc-rim-common"));
        }
        if (StringUtils.isEmpty(rcParam.getString("fileType"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件类型为空",
                    "RecognitionCheckAPIService_6", "imc-rim-common"));
        } else if (!Arrays.asList("1", "2", "pdf", "png", "jpg", "jpeg").contains(rcParam.getString("fileType"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件格式错误，只支持图片或pdf格式",
                    "AsyncAiRecognitionService_5", "imc-rim-common"));
        }

        //开通智能查验-合规性校验，单据类型必填
        if ("1".equals(rcParam.getString("verifyFlag"))) {
            // billType is checked only when verifyFlag is "1", and it must then match a
            // rim_expense_type number.
            if (StringUtils.isEmpty(rcParam.getString("billType"))) {
                throw new MsgException("0001", ResManager.loadKDString("如需返回合规性校验结果，请填写单据类型。",
                        "RecognitionCheckAPIService_8", "imc-rim-common"));
            } else {
                DynamicObject one = QueryServiceHelper.queryOne("rim_expense_type",
                        "id", new QFilter[]{new QFilter("number", "=", rcParam.getString("billType"))});
                if (one == null) {
                    throw new MsgException("0001", ResManager.loadKDString("单据类型错误，请填写正确的单据类型。",
                            "RecognitionCheckAPIService_9", "imc-rim-common"));
                }
            }
        }
    }
}
