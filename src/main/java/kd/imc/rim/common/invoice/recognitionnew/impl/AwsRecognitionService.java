/*
 * Recognizes invoice files through the cloud recognition service, reusing a stored response keyed
 * by "aws" plus the recognition type before making any HTTP call. Domestic requests go to the
 * pure_recognition endpoint. Type "2" (overseas) adds template and analysis fields, posts to a
 * configured private AI URL or else to the overseas endpoint, and uses a configurable connect
 * timeout with up to two retries on connection timeout. Responses are read by getRecoginitionData,
 * then each entry is normalized by setResultValue and converted by ConvertFieldUtil. Failures on
 * the API path are rethrown as MsgException, and signature error A0220 gets a message naming the
 * tax number and client id.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.recognitionnew.OverseaHelper;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;

public class AwsRecognitionService implements RecognitionService {
    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);
    private static final int connectionTimeout = 3000;
    private static final int readTimeout = 60000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        if (recognitionResult == null) {
            recognitionResult = getResultFromAws(recognitionParam);
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromAws(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        // recogType also decides the overseas branch and the service type used as the storage key.
        bodyMap.put("recogType",recognitionParam.getRecogType());
        try {
            String serviceType = getServiceType(recognitionParam);
            Map<String, String> headers = Maps.newHashMap();
            String url = "";
            //是否海外发票
            boolean overseaFlag = false;
            // 检查私有化AI识别配置
            Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
            String privateAiUrl = configMap.get("private_ai_url");
            boolean isPrivateAi = StringUtils.isNotEmpty(privateAiUrl);
            String token = "";
            boolean isOversea = "2".equals(recognitionParam.getRecogType());
            int overseaConnTimeout = 10000;
            if(isOversea) {
                //查询超时配置
                String overseaConnTimeoutStr = ImcConfigUtil.getValue("rim_config", "oversea_recognition_connect_time", "10000");
                if(StringUtils.isNotEmpty(overseaConnTimeoutStr)) {
                    try {
                        overseaConnTimeout = Integer.parseInt(overseaConnTimeoutStr);
                    } catch (NumberFormatException ex) {
                        logger.warn("oversea_conn_timeout配置值非法，使用默认值10000ms");
                    }
                }
                // The AI-style fields below (cutImage, analysis, templateId and the
                // client-platform header) are sent only for overseas requests.
                bodyMap.put("cutImage", false);
                bodyMap.put("analysis", "all");
                headers.put("client-platform", "common");
                overseaFlag = true;
                // 默认为发票使用 templateID=1的模版；指定配置优先使用配置
                bodyMap.put("templateId", "1");
                // A configured default template id replaces "1"; an empty configuration keeps "1".
                String defaultTemplateId = ImcConfigEnum.DEFAULT_TEMPLATEID.getConfigValue();
                if (StringUtils.isNotEmpty(defaultTemplateId)) {
                    bodyMap.put("templateId", defaultTemplateId);
                }
                if (isPrivateAi) {
                    logger.info("使用海外发票私有化AI识别...");
                    url = privateAiUrl;
                } else {
                    token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                    url = AwsFpyService.newInstance().getUrl("msg_oversea_invoice_recognition", token);
                }
            }
            //如果url为空，默认使用纯识别
            if(StringUtils.isEmpty(url)) {
                token = AwsFpyService.newInstance().getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
                url = AwsFpyService.newInstance().getUrl("pure_recognition", token);
            }
            if (StringUtils.isEmpty(url)) {
                //如果url仍为空，返回data为[null]的结果
                recognitionResult.setData(new ArrayList<Object>(Collections.singletonList(null)));
                return recognitionResult;
            }
            long start = System.currentTimeMillis();
            ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
            String valueFileName = recognitionParam.getFileName();
            int retryTimes = 1;
            // 海外发票连接超时重试：最多重试2次（总共3次请求）
            int overseaTimeoutMaxRetry = isOversea ? 2 : 0;
            int overseaTimeoutRetryCount = 0;
            for (int times = 1; times <= retryTimes; times++) {
                logger.info("aws识别fileName:{},bodyMap:{}", valueFileName, bodyMap);
                String result;
                try {
                    // Overseas requests use the configured connect timeout, while all others use
                    // 3000 ms; the read timeout is 60000 ms for both.
                    result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(), headers, valueInputStream, valueFileName, bodyMap, isOversea ? overseaConnTimeout : connectionTimeout, readTimeout);
                } catch (Exception timeoutEx) {
                    // 仅针对海外发票的HTTP连接超时异常进行重试
                    if (isOversea && isConnectionTimeout(timeoutEx)
                            && overseaTimeoutRetryCount < overseaTimeoutMaxRetry) {
                        overseaTimeoutRetryCount++;
                        logger.warn("海外发票识别连接超时，第{}次重试，超时配置:{}ms", overseaTimeoutRetryCount, overseaConnTimeout);
                        // Decrementing times makes a timeout retry repeat the same pass without
                        // using up the retryTimes budget.
                        times--;
                        continue;
                    }
                    // Other exceptions, domestic timeouts and overseas timeouts after the retry
                    // limit all go to the outer catch.
                    throw timeoutEx;
                }
                logger.info("aws识别接口返回结果{}：{}", times, result);
                boolean reTry = false;
                if (StringUtils.isNotEmpty(result)) {
                    JSONArray recognitionArray = getRecoginitionData(recognitionResult, result, overseaFlag);
                    // A null array (no data object, a missing list or a merge failure) returns
                    // only errcode and description, and nothing is saved.
                    if (recognitionArray == null) {
                        return recognitionResult;
                    }
                    boolean saveFlag = true;
                    for (int i = 0; i < recognitionArray.size(); i++) {
                        JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
                        // With retryTimes at 1, times < retryTimes is false on the only pass, so a
                        // defaultOther entry just stops the response from being saved while it is
                        // still returned.
                        if ("1".equals(invoiceInfo.getString("defaultOther"))) {
                            saveFlag = false;
                            if (times < retryTimes) {
                                reTry = true;
                                throw new MsgException("0002",ResManager.loadKDString(
                                        "aws识别异常", "AwsRecognitionService_0",
                                        "imc-rim-common", new Object[0]));

                            }
                        }
                        // Entries are changed in place before conversion, but the raw response
                        // string is what gets saved, so stored results are normalized again when
                        // they are read back.
                        setResultValue(invoiceInfo);
                    }
                    if (reTry) {
                        continue;
                    }
                    if (saveFlag) {
                        saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                    }
                    recognitionResult.setData(convertRecognition(recognitionArray));
                }
                // An empty response string returns a result with no data and no errcode, and
                // nothing is saved.
                return recognitionResult;
            }
            return recognitionResult;
        } catch (Throwable e) {
            // Every Throwable, errors included, leaves this method as a MsgException.
            logger.error("AwsRecognitionService exception:", e);
            if (e instanceof MsgException) {
                // For signature error A0220 the message names the org's tax number and configured
                // client_id; if the org has no cloud config, the original code and message are
                // rethrown unchanged.
                if ("A0220".equals(((MsgException) e).getErrorCode())) {
                    Long orgId = Long.parseLong(extMap.get("orgId") + "");
                    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                    JSONObject awsConfig = AwsFpyService.newInstance().getAwsConfig(orgId);
                    if (awsConfig != null) {
                        String clientId = awsConfig.getString("client_id");
                        String formatMsg = String.format(ResManager.loadKDString("签名认证不通过。请求的税号为“%1$s”，ClientID为“%2$s”。" +
                                "请进行以下检查：1、发票云授权配置页面，配置的授权信息是否正确。" +
                                "2、发票云配置菜单，税号对应的发票云配置项是否正确。",
                                    "ErrorFomatMessage_0", "imc-rim-common", new Object[0]),
                            taxNo, clientId);
                        throw new MsgException(((MsgException) e).getErrorCode(), formatMsg);
                    } else {
                        throw new MsgException(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
                    }
                } else {
                    throw new MsgException(((MsgException) e).getErrorCode(), ((MsgException) e).getErrorMsg());
                }
            }
            // Any failure that is not a MsgException, such as malformed JSON or a bad orgId,
            // becomes code "0001".
            throw new MsgException("0001",ResManager.loadKDString(
                    "aws识别异常",
                    "AwsRecognitionService_0", "imc-rim-common", new Object[0]));

        }
    }

    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        String serviceType = getServiceType(recognitionParam);
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(resultStr)) {
            return null;
        }
        boolean overseaFlag = false;
        // Stored domestic responses carry the "recoginitionData" key, so a stored string without
        // that text is parsed as an overseas array.
        if (!resultStr.contains("recoginitionData")) {
            overseaFlag = true;
        }
        JSONArray recognitionArray = getRecoginitionData(recognitionResult, resultStr, overseaFlag);
        // Returning null here makes recognitionInvoice call the service again instead of returning
        // an empty stored result.
        if (recognitionArray == null) {
            return null;
        }
        for (int i = 0; i < recognitionArray.size(); i++) {
            JSONObject invoiceInfo = recognitionArray.getJSONObject(i);
            setResultValue(invoiceInfo);
        }
        recognitionResult.setData(convertRecognition(recognitionArray));
        return recognitionResult;
    }




    private JSONArray getRecoginitionData(RecognitionResult recognitionResult, String resultStr, boolean overseaFlag) {
        if (StringUtils.isNotEmpty(resultStr)) {
            // The parse runs outside the inner try, so malformed JSON escapes this method, while
            // errcode and description are copied before the data shape is checked.
            JSONObject recognitionJson = JSONObject.parseObject(resultStr);
            recognitionResult.setErrcode(recognitionJson.getString("errcode"));
            recognitionResult.setDescription(recognitionJson.getString("description"));
            try {
                if(overseaFlag) {
                    // Overseas responses carry a top-level data array, which
                    // OverseaHelper.mergeData turns into the entry list.
                    JSONArray data = recognitionJson.getJSONArray("data");
                    OverseaHelper helper=new OverseaHelper();
                    return helper.mergeData(data);
                }
                JSONObject data = recognitionJson.getJSONObject("data");
                if (data == null) {
                    return null;
                }
                return data.getJSONArray("recoginitionData");
            } catch (Exception e) {
                // Structure errors are only logged, and the null return makes callers treat the
                // response as having no entries.
                logger.info("getRecoginitionData exception:", e);
            }
        }
        return null;
    }

    /**
     * Blanks the three URL fields, maps the service's invoiceType code to the internal type code,
     * and for air invoices copies the first item's seatGrade and flightNum to the top level with a
     * derived seat name.
     */
    private void setResultValue(JSONObject invoiceInfo) {
        invoiceInfo.put("snapshotUrl", "");
        invoiceInfo.put("kdcloudUrl", "");
        invoiceInfo.put("downloadUrl", "");
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceInfo.getString("invoiceType"));
        invoiceInfo.put("invoiceType", invoiceType);
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            JSONArray items = invoiceInfo.getJSONArray("items");
            // Air invoices without items keep just the mapped type, with no seat or flight fields.
            if(items != null && items.size() > 0) {
                JSONObject firstOne = items.getJSONObject(0);
                invoiceInfo.put("seatGrade", firstOne.getString("seatGrade"));
                invoiceInfo.put("flightNum", firstOne.getString("flightNum"));
                invoiceInfo.put("seatGradeName", AirConvertService.convertSeatName(firstOne.getString("seatGrade"), firstOne.getString("flightNum")));
            }
        }
    }

    private List<Object> convertRecognition(JSONArray recognitionArray) {
        List<Object> entityList = Lists.newArrayList();
        // ConvertFieldUtil fills entityList from the array and uses "items" as the name of the
        // detail list.
        ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "items");
        return entityList;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // Example: recogType "2" gives "aws2", so each recognition type has its own stored
        // results, and a null type gives "awsnull".
        return "aws" + recognitionParam.getRecogType();
    }
    
    /**
     * 判断异常是否为HTTP连接超时异常（错误码1022）
     */
    private boolean isConnectionTimeout(Throwable e) {
        // 检查异常链，以找到的第一个MsgException的错误码为准
        Throwable cause = e;
        // Example: a RuntimeException whose cause is a MsgException with code "1022" returns true,
        // while a chain with no MsgException returns false.
        while (cause != null) {
            if (cause instanceof MsgException) {
                String errcode = ((MsgException) cause).getErrorCode();
                // 连接超时异常，错误码为"1022"
                return "1022".equals(errcode);
            }
            cause = cause.getCause();
        }
        return false;
    }
}
