/*
 * Stand-in for the outside servers: the tax-authority check calls and the tax blacklist, answered
 * by RemoteStubServer from its data. It is not part of the module.
 *
 * Calls:
 *   POST /m3/bill/firmament/img/invoice/check?access_token=     invoice cloud check (aws_check)
 *   POST /m3/bill/firmament/img/handle?eventType=18&access_token= block-chain invoice check
 *   POST /m3/bill/firmament/img/handle?eventType=40&access_token= tax blacklist (sync_taxblackList)
 *   POST /invoice/jx.invoiceCheck                                Aisino check (3DES content, HMAC signature)
 *   POST /leqi/FPCY                                              Leqi check (LqConvertUtil transport), Leqi keys
 * The two events are registered on RemoteStubServer's event path.
 *
 * Data read (all optional):
 *   "tax": {
 *     "invoices":  [{"invoiceCode", "invoiceNo" (20 digits and no code: fully digital), "invoiceType" (AWS code),
 *                    "invoiceDate" (yyyy-MM-dd), "invoiceAmount", "totalAmount", "checkCode",
 *                    "invoiceStatus" ("0" normal, "2" void, "3" red, "8" red-partly), "taxRate" (0.13),
 *                    "serialNo", "items": [...], any further invoice fields,
 *                    "errcode"/"description": the authority's fixed answer for this invoice (e.g. "1019")}],
 *     "blacklist": [{"taxNo", "companyName", "caseDetail", "caseNature"}]
 *   }
 *   "aisino": {"users": [{"username", "encrypt_key", "des_key", "tax_no" (the tax number the user may check for)}]},
 *             the envelope read and answered by LoginHandlers' Aisino helpers
 *   "aws": {"clients": [...]} through the tokens LoginHandlers issued.
 * An invoice matches a check when code and number agree, the date agrees, and each given amount
 * (equal to the invoice or total amount; a zero amount beside a check code counts as not given) and
 * check code (last six characters) agree: "0000" with
 * the invoice; unknown number "0009"; known number with other facts "0006"; missing number or date
 * "1008" (Aisino "0005"); neither amount nor check code "0314". Leqi answers only for invoices
 * whose buyer (buyerTaxNo, when the invoice names one) is the asking taxpayer (nsrsbh), in the Leqi
 * keys of DownloadHandlers.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class CheckHandlers {

    public static final String AWS_CHECK_PATH = "/m3/bill/firmament/img/invoice/check";
    public static final String AISINO_CHECK_PATH = "/invoice/jx.invoiceCheck";
    public static final String LEQI_CHECK_PATH = "/leqi/FPCY";
    public static final String EVENT_BLOCK_CHAIN_CHECK = "18";
    public static final String EVENT_TAX_BLACKLIST = "40";

    /**
     * Aisino invoice type of each AWS type; fully digital invoices are reported under their
     * electronic or paper code.
     */
    private static final Map<String, String> AISINO_TYPES = new HashMap<>();

    /**
     * Leqi invoice type of each AWS type.
     */
    private static final Map<String, String> LEQI_TYPES = new HashMap<>();

    /**
     * Replies above this size are sent gzipped (zipCode "1").
     */
    private static final int AISINO_ZIP_THRESHOLD = 4096;

    static {
        AISINO_TYPES.put("1", "10");
        AISINO_TYPES.put("2", "08");
        AISINO_TYPES.put("3", "04");
        AISINO_TYPES.put("4", "01");
        AISINO_TYPES.put("5", "11");
        AISINO_TYPES.put("12", "03");
        AISINO_TYPES.put("13", "15");
        AISINO_TYPES.put("15", "14");
        AISINO_TYPES.put("21", "17");
        AISINO_TYPES.put("26", "10");
        AISINO_TYPES.put("27", "08");
        AISINO_TYPES.put("28", "71");
        AISINO_TYPES.put("29", "51");
        AISINO_TYPES.put("72", "72");
        AISINO_TYPES.put("83", "03");
        AISINO_TYPES.put("84", "15");

        LEQI_TYPES.put("1", "10");
        LEQI_TYPES.put("2", "08");
        LEQI_TYPES.put("3", "04");
        LEQI_TYPES.put("4", "01");
        LEQI_TYPES.put("5", "11");
        LEQI_TYPES.put("12", "03");
        LEQI_TYPES.put("13", "15");
        LEQI_TYPES.put("15", "14");
        LEQI_TYPES.put("26", "82");
        LEQI_TYPES.put("27", "81");
        LEQI_TYPES.put("28", "61");
        LEQI_TYPES.put("29", "51");
        LEQI_TYPES.put("83", "83");
        LEQI_TYPES.put("84", "84");
    }

    private CheckHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(AWS_CHECK_PATH, CheckHandlers::awsCheck);
        server.register(AISINO_CHECK_PATH, CheckHandlers::aisinoCheck);
        server.register(LEQI_CHECK_PATH, CheckHandlers::leqiCheck);
        server.registerEvent(EVENT_BLOCK_CHAIN_CHECK, CheckHandlers::awsCheck);
        server.registerEvent(EVENT_TAX_BLACKLIST, CheckHandlers::taxBlacklist);
    }

    /**
     * Invoice cloud check (aws_check and the block-chain check): body {invoiceCode, invoiceNo,
     * invoiceType, invoiceDate, invoiceMoney, totalAmount, checkCode, etaxInvoiceNo}.
     */
    private static Reply awsCheck(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1007", "鉴权失败", null);
        }
        JSONObject body = request.getJson();
        String invoiceNo = body.getString("invoiceNo");
        if (isEmpty(invoiceNo) || isEmpty(body.getString("invoiceDate"))) {
            return Reply.aws("1008", "必传参数不能为空", null);
        }
        BigDecimal amount = body.getBigDecimal("invoiceMoney") != null ? body.getBigDecimal("invoiceMoney") : body.getBigDecimal("totalAmount");
        String checkCode = body.getString("checkCode");
        if (amount == null && isEmpty(checkCode)) {
            return Reply.aws("0314", "校验码与不含税金额不能同时为空", null);
        }
        JSONObject invoice = findInvoice(server, body.getString("invoiceCode"), invoiceNo);
        if (invoice == null && !isEmpty(body.getString("etaxInvoiceNo"))) {
            invoice = findInvoice(server, "", body.getString("etaxInvoiceNo"));
        }
        String errcode = answer(invoice, body.getString("invoiceDate"), amount, checkCode);
        if (!"0000".equals(errcode)) {
            return Reply.aws(errcode, description(invoice, errcode), null);
        }
        JSONObject data = invoiceData(invoice);
        if (isEmpty(data.getString("serialNo"))) {
            data.put("serialNo", "aws" + nullToEmpty(invoice.getString("invoiceCode")) + invoice.getString("invoiceNo"));
        }
        return Reply.aws("0000", "查验成功", data);
    }

    /**
     * Tax blacklist: body {salerTaxNo}; data {salerTaxNo: the listed case}, an empty caseDetail
     * when the authority lists no case for that tax number.
     */
    private static Reply taxBlacklist(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1007", "鉴权失败", null);
        }
        String salerTaxNo = request.getJson().getString("salerTaxNo");
        if (isEmpty(salerTaxNo)) {
            return Reply.aws("1008", "必传参数不能为空", null);
        }
        JSONObject entry = server.find("tax", "blacklist", "taxNo", salerTaxNo);
        if (entry == null) {
            entry = new JSONObject();
            entry.put("taxNo", salerTaxNo);
            entry.put("caseDetail", "");
            entry.put("caseNature", "");
        }
        JSONObject data = new JSONObject();
        data.put(salerTaxNo, entry);
        return Reply.aws("0000", "成功", data);
    }

    /**
     * Aisino check: the envelope's token, signature and tax number are checked, the content
     * decrypted with the user's 3DES key, and the reply content encrypted the same way.
     */
    private static Reply aisinoCheck(RemoteStubServer server, Request request) throws Exception {
        JSONObject envelope = request.getJson();
        String userName = envelope.getString("userName");
        String taxpayerId = envelope.getString("taxpayerId");
        JSONObject user = server.find("aisino", "users", "username", userName);
        String token = envelope.getString("access_token");
        if (user == null || !userName.equals(server.getTokenOwner(LoginHandlers.KIND_AISINO, token))) {
            return LoginHandlers.aisinoEnvelopeReply("1003", "令牌无效", envelope, null, null);
        }
        String signature = envelope.getString("signature");
        if (signature == null || !LoginHandlers.aisinoSignature(envelope, user.getString("encrypt_key")).toUpperCase().equals(signature)) {
            return LoginHandlers.aisinoEnvelopeReply("1002", "签名验证失败", envelope, null, null);
        }
        if (isEmpty(taxpayerId) || !taxpayerId.equals(user.getString("tax_no"))) {
            return LoginHandlers.aisinoEnvelopeReply("3502", "税号未授权", envelope, null, null);
        }
        String desKey = user.getString("des_key");
        JSONObject body = LoginHandlers.aisinoContent(envelope, desKey);
        String invoiceNo = body.getString("fphm");
        if (isEmpty(invoiceNo) || isEmpty(body.getString("kprq")) || isEmpty(body.getString("fplx"))) {
            return LoginHandlers.aisinoEnvelopeReply("0005", "请求参数不合法", envelope, null, null);
        }
        BigDecimal amount = body.getBigDecimal("je");
        String checkCode = body.getString("jym");
        if (amount == null && isEmpty(checkCode)) {
            return LoginHandlers.aisinoEnvelopeReply("0314", "校验码与不含税金额不能同时为空", envelope, null, null);
        }
        JSONObject invoice = findInvoice(server, body.getString("fpdm"), invoiceNo);
        String aisinoType = invoice == null ? null : AISINO_TYPES.get(invoice.getString("invoiceType"));
        // Fully digital invoices are asked for under a generic type, so only the others must agree.
        if (invoice != null && !isDigital(invoice) && !body.getString("fplx").equals(aisinoType)) {
            invoice = null;
        }
        String errcode = answer(invoice, body.getString("kprq"), amount, checkCode);
        if (!"0000".equals(errcode)) {
            return LoginHandlers.aisinoEnvelopeReply(errcode, description(invoice, errcode), envelope, null, null);
        }
        JSONObject info = invoiceData(invoice);
        info.put("invoiceType", aisinoType);
        info.put("cancellationMark", cancellationMark(invoice.getString("invoiceStatus")));
        info.remove("invoiceStatus");
        BigDecimal taxRate = invoice.getBigDecimal("taxRate");
        if (taxRate != null) {
            info.put("taxRate", taxRate.movePointRight(2).stripTrailingZeros().toPlainString() + "%");
        }
        Object items = info.remove("items");
        if (items != null) {
            info.put("detailList", items);
        }
        JSONObject invoiceEntry = new JSONObject();
        invoiceEntry.put("invoiceInfo", info);
        JSONArray invoiceList = new JSONArray();
        invoiceList.add(invoiceEntry);
        JSONObject data = new JSONObject();
        data.put("invoiceList", invoiceList);
        byte[] plain = data.toJSONString().getBytes(StandardCharsets.UTF_8);
        String zipCode = "0";
        if (plain.length > AISINO_ZIP_THRESHOLD) {
            plain = RemoteStubServer.gzip(plain);
            zipCode = "1";
        }
        return LoginHandlers.aisinoEnvelopeReply("0000", "查验成功", envelope, zipCode, LoginHandlers.aisinoEncrypt(plain, desKey));
    }

    /**
     * Leqi check: body {api_type, nsrsbh, fplxdm, fpdm, fphm, kprq, je, jshj, jym}; data in Leqi keys.
     */
    private static Reply leqiCheck(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String invoiceNo = body.getString("fphm");
        if (isEmpty(invoiceNo) || isEmpty(body.getString("kprq"))) {
            return Reply.aws("1008", "必传参数不能为空", null);
        }
        BigDecimal amount = body.getBigDecimal("je") != null ? body.getBigDecimal("je") : body.getBigDecimal("jshj");
        String checkCode = body.getString("jym");
        if (amount == null && isEmpty(checkCode)) {
            return Reply.aws("0314", "校验码与不含税金额不能同时为空", null);
        }
        JSONObject invoice = findInvoice(server, body.getString("fpdm"), invoiceNo);
        if (invoice != null && !isEmpty(invoice.getString("buyerTaxNo"))
                && !invoice.getString("buyerTaxNo").equals(body.getString("nsrsbh"))) {
            invoice = null;
        }
        String errcode = answer(invoice, body.getString("kprq"), amount, checkCode);
        if (!"0000".equals(errcode)) {
            return Reply.aws(errcode, description(invoice, errcode), null);
        }
        JSONObject data = DownloadHandlers.leqiFields(invoice);
        data.put("fplxdm", LEQI_TYPES.get(invoice.getString("invoiceType")));
        data.put("jym", invoice.getString("checkCode"));
        data.put("invoiceStatus", invoice.getString("invoiceStatus"));
        data.put("specialTypeMark", invoice.getString("specialTypeMark"));
        return Reply.aws("0000", "查验成功", data);
    }

    private static JSONObject findInvoice(RemoteStubServer server, String invoiceCode, String invoiceNo) {
        JSONArray invoices = server.list("tax", "invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoiceNo.equals(invoice.getString("invoiceNo"))
                    && nullToEmpty(invoiceCode).trim().equals(nullToEmpty(invoice.getString("invoiceCode")))) {
                return invoice;
            }
        }
        return null;
    }

    /**
     * The authority's answer code for the asked facts.
     */
    private static String answer(JSONObject invoice, String date, BigDecimal amount, String checkCode) {
        if (invoice == null) {
            return "0009";
        }
        if (!isEmpty(invoice.getString("errcode"))) {
            return invoice.getString("errcode");
        }
        if (!date.replace("-", "").equals(nullToEmpty(invoice.getString("invoiceDate")).replace("-", ""))) {
            return "0006";
        }
        // An invoice checked by its check code may come with no amount, sent as 0.
        boolean noAmount = amount == null || (amount.signum() == 0 && !isEmpty(checkCode));
        if (!noAmount && !sameAmount(amount, invoice.getBigDecimal("invoiceAmount"))
                && !sameAmount(amount, invoice.getBigDecimal("totalAmount"))) {
            return "0006";
        }
        if (!isEmpty(checkCode) && !lastSix(checkCode).equals(lastSix(nullToEmpty(invoice.getString("checkCode"))))) {
            return "0006";
        }
        return "0000";
    }

    private static String description(JSONObject invoice, String errcode) {
        if (invoice != null && errcode.equals(invoice.getString("errcode")) && !isEmpty(invoice.getString("description"))) {
            return invoice.getString("description");
        }
        if ("0009".equals(errcode)) {
            return "所查发票不存在";
        }
        if ("0006".equals(errcode)) {
            return "查验信息不一致";
        }
        return "查验失败";
    }

    /**
     * The invoice as the authority reports it: its data without the stand-in's answer keys.
     */
    private static JSONObject invoiceData(JSONObject invoice) {
        JSONObject data = (JSONObject) JSONObject.parse(invoice.toJSONString());
        data.remove("errcode");
        data.remove("description");
        return data;
    }

    private static String cancellationMark(String invoiceStatus) {
        if ("2".equals(invoiceStatus)) {
            return "Y";
        }
        if ("3".equals(invoiceStatus)) {
            return "H";
        }
        if ("8".equals(invoiceStatus)) {
            return "5";
        }
        return "N";
    }

    private static boolean isDigital(JSONObject invoice) {
        String invoiceNo = invoice.getString("invoiceNo");
        return isEmpty(invoice.getString("invoiceCode")) && invoiceNo != null && invoiceNo.length() == 20;
    }

    private static boolean sameAmount(BigDecimal asked, BigDecimal known) {
        return known != null && asked.compareTo(known) == 0;
    }

    private static String lastSix(String checkCode) {
        return checkCode.length() > 6 ? checkCode.substring(checkCode.length() - 6) : checkCode;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
