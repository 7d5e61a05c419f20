/*
 * Sends one page to a sale-list recognition endpoint and turns the JSON answer into a
 * RecognitionResult. recognitionInvoice takes the endpoint from the param's own config map, or
 * else from the rim_recog_check config. It posts the file stream, with the file name as a form
 * field, and copies errcode, description and the objects of the data array into the result. A
 * missing URL, or any failure of the call or the parsing, yields errcode "0001" with a localised
 * message instead of an exception.
 */
package kd.imc.rim.common.invoice.recognitionnew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Sale-list (销货清单) table recognition: posts the page to the full URL in
 * rim_recog_check/salelistposturl and returns its entries {invoiceCode, invoiceNo, pageNum
 * "共N页第M页"}. Its answers are not stored.
 */
public class SaleListRecognitionService implements RecognitionService {

    private static final Log logger = LogFactory.getLog(SaleListRecognitionService.class);

    private static final int CONNECT_TIMEOUT = 3000;

    private static final int READ_TIMEOUT = 60000;

    @Override
    public RecognitionResult recognitionInvoice(RecognitionParam recognitionParam) {
        RecognitionResult recognitionResult = new RecognitionResult();
        // The caller's map wins over the stored config, and only a null map triggers the lookup;
        // an empty map from the caller therefore means no URL and the "0001" answer.
        Map<String, String> configMap = recognitionParam.getRecogConfigMap();
        if (configMap == null) {
            configMap = ImcConfigUtil.getValue("rim_recog_check");
        }
        String url = configMap == null ? null : configMap.get("salelistposturl");
        if (StringUtils.isBlank(url)) {
            recognitionResult.setErrcode("0001");
            recognitionResult.setDescription(ResManager.loadKDString("未配置销货清单识别地址", "SaleListRecognitionService_0",
                    "imc-rim-common"));
            return recognitionResult;
        }
        try {
            Map<String, Object> fields = new HashMap<>(2);
            fields.put("fileName", recognitionParam.getFileName());
            // The URL is trimmed because it comes from config text. No proxy and no extra headers
            // are sent, and the 3 s connect and 60 s read limits bound the wait.
            String response = HttpUtil.postFormData(url.trim(), null, new HashMap<String, String>(2),
                    recognitionParam.getFileByteArrayInputStream(), recognitionParam.getFileName(), fields,
                    CONNECT_TIMEOUT, READ_TIMEOUT);
            // A body that is empty or not JSON ends in the catch below and becomes "0001".
            JSONObject answer = JSONObject.parseObject(response);
            recognitionResult.setErrcode(answer.getString("errcode"));
            recognitionResult.setDescription(answer.getString("description"));
            JSONArray data = answer.getJSONArray("data");
            // A missing data array gives an empty list rather than null, so callers can iterate
            // the entries without a check; errcode and description still come from the service.
            List<JSONObject> entries = new ArrayList<>(data == null ? 0 : data.size());
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    entries.add(data.getJSONObject(i));
                }
            }
            recognitionResult.setData(entries);
        } catch (Exception e) {
            // The exception is logged with the URL but not passed on, so the caller sees only the
            // generic message.
            logger.error("销货清单识别失败：" + url, e);
            recognitionResult.setErrcode("0001");
            recognitionResult.setDescription(ResManager.loadKDString("销货清单识别失败", "SaleListRecognitionService_1",
                    "imc-rim-common"));
        }
        return recognitionResult;
    }

    @Override
    public String getServiceType(RecognitionParam recognitionParam) {
        return "salelist";
    }
}
