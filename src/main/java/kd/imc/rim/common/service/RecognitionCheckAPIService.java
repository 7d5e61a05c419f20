/*
 * Backs the recognitionCheck open API. execute validates the request, builds a file name from
 * fileType, and stores the base64 or downloaded content. It then calls RecognitionCheckService
 * with the stored URL and a businessParam that also carries the content. A non-success result
 * becomes a MsgException. When verifyFlag is "1", compliance results are looked up by serial
 * number and merged into the returned invoices. The order is fixed: checkParam must run first,
 * because upFile and addVerifyResult rely on its checks.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Back end of the open API recognitionCheck: takes a file (fileDownUrl or base64), stores it,
 * recognises, checks and saves its invoices through RecognitionCheckService and, with verifyFlag
 * "1", adds the compliance verification of each saved invoice.
 */
public class RecognitionCheckAPIService {

    private static final Log logger = LogFactory.getLog(RecognitionCheckAPIService.class);

    private static final RecognitionCheckAPIService INSTANCE = new RecognitionCheckAPIService();

    /**
     * Maximum resource length; exactly 50 characters is still accepted.
     */
    private static final int RESOURCE_MAX_LENGTH = 50;

    /**
     * Copied onto every matched invoice; they are null when the verification lacks them.
     */
    private static final String[] VERIFY_KEYS = {"errorLevel", "validateMessage", "validateMessage_html", "verifyResult"};

    /**
     * Copied only when the verification result contains them.
     */
    private static final String[] VERIFY_FILE_KEYS = {"pdfUrl", "pdfurl", "ofdUrl", "xmlUrl", "imageUrl", "snapshotUrl",
            "invoice_info", "originalState", "originalTime"};

    private RecognitionCheckAPIService() {
    }

    public static RecognitionCheckAPIService getInstance() {
        return INSTANCE;
    }

    /**
     * The recognised invoices of the file; MsgException 0001 for bad input, and the
     * recognition's own errcode when nothing could be recognised or saved.
     */
    public JSONArray execute(JSONObject param) {
        checkParam(param);
        String fileName = fileName(param.getString("fileType"));
        Pair<String, byte[]> file = upFile(param, fileName);
        JSONObject businessParam = getBusinessParam(param);
        // The content travels under fileByte; ExcelInvoiceUploadService reads this key before
        // falling back to the URL.
        businessParam.put("fileByte", file.getRight());
        JSONObject result = RecognitionCheckService.getInstance().recognitionCheckInvoice(file.getLeft(), fileName,
                null, businessParam);
        // Failures keep the recognition's own errcode and description.
        if (!ResultContant.isSuccess(result)) {
            throw new MsgException(result.getString("errcode"), result.getString("description"));
        }
        JSONArray invoices = result.getJSONArray("data");
        if (invoices == null) {
            invoices = new JSONArray();
        }
        if ("1".equals(param.getString("verifyFlag"))) {
            addVerifyResult(param, invoices);
        }
        return invoices;
    }

    /**
     * A new file name with the extension of the API file type: "1"/pdf, "2"/image (jpg), "4"/ofd,
     * "9"/xml, "10"/zip; any other value is taken as the extension.
     */
    public static String fileName(String fileType) {
        // Matching ignores case and surrounding spaces. For example, " PNG " matches no constant
        // and gives the extension "png".
        String type = StringUtils.isEmpty(fileType) ? "" : fileType.trim().toLowerCase();
        String ext;
        switch (type) {
            case InputInvoiceConstant.FILE_TYPE_PDF:
                ext = "pdf";
                break;
            case InputInvoiceConstant.FILE_TYPE_IMAGE:
                ext = "jpg";
                break;
            case InputInvoiceConstant.FILE_TYPE_OFD:
                ext = "ofd";
                break;
            case InputInvoiceConstant.FILE_TYPE_XML:
                ext = "xml";
                break;
            case InputInvoiceConstant.FILE_TYPE_ZIP:
                ext = "zip";
                break;
            default:
                ext = type;
        }
        // The name is made unique by a millisecond timestamp plus the first 8 characters of a
        // random UUID.
        String name = "api_" + DateUtils.format(new Date(), "yyyyMMddHHmmssSSS") + "_" + UUID.randomUUID().substring(0, 8);
        // An empty type gives a name with no dot, although checkParam already rejects an empty
        // fileType.
        return StringUtils.isEmpty(ext) ? name : name + "." + ext;
    }

    /**
     * Stores the file of the request (base64, else downloaded from fileDownUrl) and returns its
     * file-service URL and content.
     */
    public Pair<String, byte[]> upFile(JSONObject param, String fileName) {
        byte[] content;
        String base64 = param.getString("base64");
        if (StringUtils.isNotEmpty(base64)) {
            try {
                // The MIME decoder skips line breaks and other characters outside the base64
                // alphabet. Malformed input such as bad padding is reported as 0001.
                content = Base64.getMimeDecoder().decode(base64);
            } catch (IllegalArgumentException e) {
                throw new MsgException("0001", ResManager.loadKDString("文件base64格式错误。", "RecognitionCheckAPIService_0",
                        "imc-rim-common"));
            }
        } else {
            // Used only when base64 is empty; a failed download returns null and is caught just
            // below.
            Pair<String, byte[]> download = FileUtils.getFileContent(param.getString("fileDownUrl"));
            content = download == null ? null : download.getRight();
        }
        if (content == null || content.length == 0) {
            throw new MsgException("0001", ResManager.loadKDString("文件下载失败或文件为空。", "RecognitionCheckAPIService_1",
                    "imc-rim-common"));
        }
        // Stored under the recognition invoice directory with the generated name as both path end
        // and file name.
        String url = FileUploadUtils.upload(FileUploadUtils.getInvoiceDir("recognition") + fileName, fileName,
                new ByteArrayInputStream(content));
        return Pair.of(url, content);
    }

    /**
     * The businessParam of RecognitionCheckService for an API request.
     */
    public static JSONObject getBusinessParam(JSONObject param) {
        JSONObject businessParam = new JSONObject();
        // orgId, resource and collect_type are always set, possibly to null; billType and
        // verifyFlag are added only when non-empty.
        businessParam.put("org_id", param.getLong("orgId"));
        businessParam.put("resource", param.getString("resource"));
        businessParam.put("collect_type", param.getString("collect_type"));
        if (StringUtils.isNotEmpty(param.getString("billType"))) {
            businessParam.put("billType", param.getString("billType"));
        }
        if (StringUtils.isNotEmpty(param.getString("verifyFlag"))) {
            businessParam.put("verifyFlag", param.getString("verifyFlag"));
        }
        return businessParam;
    }

    private void checkParam(JSONObject param) {
        String resource = param.getString("resource");
        if (StringUtils.isNotEmpty(resource) && resource.length() > RESOURCE_MAX_LENGTH) {
            throw new MsgException("0001", ResManager.loadKDString("resource超出长度，限定50个字符内",
                    "RecognitionCheckAPIService_13", "imc-rim-common"));
        }
        // One of the two is required; if both are given, upFile uses base64.
        if (StringUtils.isEmpty(param.getString("base64")) && StringUtils.isEmpty(param.getString("fileDownUrl"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件信息为空。", "RecognitionCheckAPIService_5",
                    "imc-rim-common"));
        }
        if (StringUtils.isEmpty(param.getString("fileType"))) {
            throw new MsgException("0001", ResManager.loadKDString("文件类型为空", "RecognitionCheckAPIService_6",
                    "imc-rim-common"));
        }
        if ("1".equals(param.getString("verifyFlag"))) {
            String billType = param.getString("billType");
            if (StringUtils.isEmpty(billType)) {
                throw new MsgException("0001", ResManager.loadKDString("如需返回合规性校验结果，请填写单据类型。",
                        "RecognitionCheckAPIService_8", "imc-rim-common"));
            }
            // The bill type must match a number in rim_expense_type.
            if (!QueryServiceHelper.exists("rim_expense_type", new QFilter[]{new QFilter("number", "=", billType)})) {
                throw new MsgException("0001", ResManager.loadKDString("单据类型错误，请填写正确的单据类型。",
                        "RecognitionCheckAPIService_9", "imc-rim-common"));
            }
        }
    }

    /**
     * Puts the compliance verification (errorLevel, validateMessage(_html), verifyResult) on each
     * saved invoice, matched by serial number, with the file fields and original state that the
     * verification answers.
     */
    private void addVerifyResult(JSONObject param, JSONArray invoices) {
        // Invoices without a serial number get no verification fields. If none has one,
        // verification is skipped entirely.
        List<String> serialNos = new ArrayList<>(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            String serialNo = invoices.getJSONObject(i).getString("serialNo");
            if (StringUtils.isNotEmpty(serialNo)) {
                serialNos.add(serialNo);
            }
        }
        if (serialNos.isEmpty()) {
            return;
        }
        // A shallow copy without the base64 content, so the verification request does not carry
        // the file.
        JSONObject verifyParam = (JSONObject) param.clone();
        verifyParam.remove("base64");
        JSONArray verified = VerifyUtil.verifyBySerialNos(verifyParam, serialNos, true);
        Map<String, JSONObject> bySerial = new HashMap<>(verified.size());
        for (int i = 0; i < verified.size(); i++) {
            JSONObject result = verified.getJSONObject(i);
            // If a serial number appears twice, the later result wins.
            bySerial.put(result.getString("serialNo"), result);
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            JSONObject result = bySerial.get(invoice.getString("serialNo"));
            // Invoices with no matching result keep their recognised fields.
            if (result == null) {
                logger.info("合规性校验无结果：{}", invoice.getString("serialNo"));
                continue;
            }
            for (String key : VERIFY_KEYS) {
                invoice.put(key, result.get(key));
            }
            // The verification may have taken the invoice back to its earlier file and state.
            for (String key : VERIFY_FILE_KEYS) {
                // Keys absent from the result leave the recognised value unchanged.
                if (result.containsKey(key)) {
                    invoice.put(key, result.get(key));
                }
            }
        }
    }
}
