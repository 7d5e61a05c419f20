/*
 * Recognizes an invoice file by first reusing a stored response for the service type "ai" and,
 * when none is found, posting the file as multipart form data to the AI recognition endpoint. Both
 * paths parse the response text with analysisAiResult, which copies errcode and description into
 * the result and fills data only when the first returned document is an invoice. Only an API
 * response that parsed as an invoice is saved, together with the elapsed milliseconds. API-path
 * failures are logged and end with a result that has no data, not an exception.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.HttpUtil;

public class AiRecognitionService implements RecognitionService {
    private static Log logger = LogFactory.getLog(AwsRecognitionService.class);

    private static final int connectionTimeout = 3000;
    private static final int readTimeout = 60000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = getResultFromDb(recognitionParam);
        // Any non-empty stored string short-circuits the API call, even one that yields no invoice
        // data, because getResultFromDb ignores the parse outcome.
        if (recognitionResult == null) {
            recognitionResult = getResultFromAPI(recognitionParam);
        }
        return recognitionResult;
    }

    private RecognitionResult getResultFromAPI(RecognitionParam recognitionParam) {

        RecognitionResult recognitionResult = new RecognitionResult();
        // These lines run before the try, so extMap must be non-null here; string concatenation
        // turns a missing "eid" or "taxNo" into the text "null" rather than leaving the field out.
        Map<String, Object> extMap = recognitionParam.getExtMap();
        Map<String, Object> bodyMap = Maps.newHashMap();
        bodyMap.put("eid", extMap.get("eid") + "");
        bodyMap.put("taxNo", extMap.get("taxNo") + "");
        try {

            String serviceType = getServiceType(recognitionParam);

            Map<String, String> headers = Maps.newHashMap();

            // A missing orgId becomes the string "null", and parseLong then throws
            // NumberFormatException, which the Throwable catch below turns into an empty result.
            String token = AwsFpyService.newInstance()
                    .getAccessToken(Long.parseLong(extMap.get("orgId") + ""));
            // Without a token nothing is posted, and the caller gets a result with no errcode and
            // no data.
            if (StringUtils.isNotEmpty(token)) {
                bodyMap.put("templateId", "1");
                bodyMap.put("analysis", "all");
                headers.put("client-platform", "common");

                // The elapsed time saved with the response covers the HTTP call and the parse
                // only, not the token and URL lookups above.
                long start = System.currentTimeMillis();

                ByteArrayInputStream valueInputStream = recognitionParam.getFileByteArrayInputStream();
                String valueFileName = recognitionParam.getFileName();
                String url = AwsFpyService.newInstance().getUrl("msg_ai_recognition", token);
                // Connecting may take at most 3 seconds and reading at most 60 seconds.
                String result = HttpUtil.postFormData(url, AwsFpyService.newInstance().getProxy(), headers, valueInputStream, valueFileName, bodyMap, connectionTimeout, readTimeout);
                logger.info("AI识别接口返回结果：{}", result);
                if (StringUtils.isNotEmpty(result)) {
                    boolean isSuccess = analysisAiResult(recognitionResult, result);
                    if (isSuccess) {
                        saveRecognition(recognitionParam, serviceType, result, System.currentTimeMillis() - start);
                    }
                }
            }


        } catch (Throwable e) {
            // Fields set before the failure, such as errcode from a parsed response, stay on the
            // returned result.
            logger.info("AiRecognitionService throwable:{}", e);
        }
        return recognitionResult;
    }


    private RecognitionResult getResultFromDb(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        String serviceType = getServiceType(recognitionParam);
        String resultStr = getRecognitionResultFromDb(recognitionParam, serviceType);
        if (StringUtils.isEmpty(resultStr)) {
            return null;
        }
        analysisAiResult(recognitionResult, resultStr);
        return recognitionResult;
    }


    /**
     * Example:
     * {"errcode":"0000","data":[{"header":{"g1":{"docType":"invoice","a":1},"g2":{"b":2}}}]} gives
     * one entry {docType:"invoice",a:1,b:2}; only the first element of data is read.
     */
    private boolean analysisAiResult(RecognitionResult recognitionResult, String resultStr) {
        boolean isSuccess = false;
        JSONObject apiResult = JSONObject.parseObject(resultStr);
        recognitionResult.setErrcode(apiResult.getString("errcode"));
        recognitionResult.setDescription(apiResult.getString("description"));
        if ("0000".equals(apiResult.getString("errcode"))) {
            JSONArray invoiceArray = apiResult.getJSONArray("data");
            //防止空指针
            if (invoiceArray == null || invoiceArray.isEmpty()) {
                return isSuccess;
            }
            JSONObject invoice = invoiceArray.getJSONObject(0);
            JSONObject header = invoice.getJSONObject("header");
            JSONObject finalInvoice = new JSONObject();
            //将header下各分组的字段展平为一层
            for (String key : header.keySet()) {
                JSONObject subObject = header.getJSONObject(key);
                // A key that appears in more than one group keeps the value from the group visited
                // last in keySet order.
                for (String subKey : subObject.keySet()) {
                    finalInvoice.put(subKey, subObject.get(subKey));
                }
            }
            // A non-invoice docType leaves data unset and returns false, so the caller does not
            // save the response.
            if ("invoice".equals(finalInvoice.getString("docType"))) {
                List<JSONObject> recognitionList = new ArrayList<JSONObject>(1);
                recognitionList.add(finalInvoice);
                recognitionResult.setData(recognitionList);
                isSuccess = true;
            }
        }
        return isSuccess;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        // The constant key is shared by the stored-result lookup and the save, so every AI
        // recognition reads and writes the same service type.
        return "ai";
    }
}
