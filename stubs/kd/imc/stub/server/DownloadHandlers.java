/*
 * Stand-in for the outside servers: the invoice download calls of the tax channels, answered by
 * RemoteStubServer from the invoices the tax authority holds, in data section "tax" (shared with
 * CheckHandlers and DeductHandlers; the fields below are the ones read here):
 *   "tax": {
 *     "pageSize": <invoices per Aisino page or Leqi package, default 100>,
 *     "invoices": [{"invoiceType" (aws type code), "invoiceCode", "invoiceNo", "invoiceDate" (yyyy-MM-dd),
 *                   "salerTaxNo", "salerName", "buyerTaxNo", "buyerName", "invoiceAmount", "totalTaxAmount",
 *                   "totalAmount", "invoiceStatus" (default "0"), "authenticateFlag" (0 not selected,
 *                   1 selected, 2 authenticated; default "0"), "deductionPurpose", "taxPeriod" (yyyyMM),
 *                   "selectTime" (yyyy-MM-dd), "effectiveTaxAmount", "agric" (true for an agricultural
 *                   product invoice), "items": [{"goodsName", "detailAmount", "taxRate", "taxAmount"}]}]
 *   }
 * and the credentials of sections "aws" and "aisino" (see LoginHandlers). The calls:
 *  - invoice cloud (access_token issued by this server, tax number in body taxNo or header X-Company-Id; the
 *    reply carries "account" from tax.accounts {"<taxNo>": "<e-tax account>"} when given), new e-tax header
 *    download: POST /etax-bill/{invoice|customs|withhold/voucher}/{unconfirmed|confirmed}/header/apply {taxNo, billType, searchOpt {deductFlag 0 not selected, dated
 *    startTime..endTime | 1 selected | 2 selected in taxPeriod; invoiceType -1 | aws type; invoiceStatus -1 |
 *    code; multInvoiceStatus}} -> data {batchNo}; .../header/query {taxNo, batchNo} -> data [invoices];
 *  - invoice cloud, farm product header download: POST /etax-bill/farm-product/invoice/header/apply
 *    {taxNo, startDate, endDate} (the buyer's agricultural invoices) -> data {batchNo}; .../query as above;
 *  - Aisino full download: POST /invoice/downFullInvoice, Aisino envelope (token from /login, HMAC
 *    signature with encrypt_key, content 3DES with des_key; see LoginHandlers) around {taxNo, fplx
 *    (Holytax code, blank all), status 1 received | 2 issued, startDate, endDate, pageNum} -> content
 *    {totalPages, invoicesData};
 *  - Leqi, POST /leqi/<api_type>: applications PLFPXZSQ {nsrsbh, fplxdm, gmfxsfbz 1 buyer | 2 seller,
 *    kprqq, kprqz}, PLHGJKSXZSQ {nsrsbh, kprqq, kprqz}, PLZZSDKDJWSPZXZSQ {nsrsbh, kjywrsbh, kprqq, kprqz},
 *    WGXSJCSHQDXZSQDKGX {nsrsbh, pzzl 01 | 03 | 05, kpyf, jskpyf} (not selected only) and FPWJSQXZ
 *    {nsrsbh, fpxx} -> data {pclsh}; feedback PLFPXZSQFK {nsrsbh, lsh, packageno}, PLHGJKSXZSQFK and
 *    PLZZSDKDJWSPZXZSQFK {nsrsbh, pclsh, packageno} -> data {packagecount, cljg 1 | 2, sjl = Base64(gzip(
 *    JSON array))}; an unknown batch answers "批次流水号不存在".
 * An application takes the matching invoices as they are at that moment; batches live in this server only.
 * DeductHandlers and CheckHandlers use this file's tax number, selected flag, e-tax reply (with its
 * account) and Leqi invoice keys.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class DownloadHandlers {

    public static final String SECTION = "tax";
    public static final String AISINO_FULL_DOWN_PATH = "/invoice/downFullInvoice";
    public static final String FARM_APPLY_PATH = "/etax-bill/farm-product/invoice/header/apply";
    public static final String FARM_QUERY_PATH = "/etax-bill/farm-product/invoice/header/query";
    public static final String LQ_PATH = "/leqi/";

    private static final String CUSTOMS = "21";
    private static final String WITHHOLDING = "47";
    private static final String[] HEADER_BILLS = {"invoice", "customs", "withhold/voucher"};
    private static final String[] HEADER_KINDS = {"unconfirmed", "confirmed"};
    private static final String NO_BATCH = "批次流水号不存在";
    /** Kind of this file's batches on the server: {taxNo, feedback (Leqi), invoices}. */
    private static final String BATCH_KIND = "download";

    private DownloadHandlers() {
    }

    static void register(RemoteStubServer server) {
        for (String bill : HEADER_BILLS) {
            for (String kind : HEADER_KINDS) {
                String base = "/etax-bill/" + bill + "/" + kind + "/header/";
                server.register(base + "apply", DownloadHandlers::headerApply);
                server.register(base + "query", DownloadHandlers::etaxQuery);
            }
        }
        server.register(FARM_APPLY_PATH, DownloadHandlers::farmApply);
        server.register(FARM_QUERY_PATH, DownloadHandlers::etaxQuery);
        server.register(AISINO_FULL_DOWN_PATH, DownloadHandlers::aisinoFullDown);
        for (String api : new String[]{"PLFPXZSQ", "PLHGJKSXZSQ", "PLZZSDKDJWSPZXZSQ", "WGXSJCSHQDXZSQDKGX", "FPWJSQXZ"}) {
            server.register(LQ_PATH + api, DownloadHandlers::leqiApply);
        }
        for (String api : new String[]{"PLFPXZSQFK", "PLHGJKSXZSQFK", "PLZZSDKDJWSPZXZSQFK"}) {
            server.register(LQ_PATH + api, DownloadHandlers::leqiFeedback);
        }
    }

    // ------------------------------------------------------------------ new e-tax (invoice cloud)

    private static Reply headerApply(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String taxNo = taxNo(request, body);
        JSONObject opt = body.getJSONObject("searchOpt");
        if (isEmpty(taxNo) || opt == null) {
            return Reply.aws("0201", "参数错误：taxNo、searchOpt不能为空", null);
        }
        String path = request.getPath();
        String type = path.contains("/customs/") ? CUSTOMS : path.contains("/withhold/") ? WITHHOLDING
                : opt.getString("invoiceType");
        String deductFlag = opt.getString("deductFlag");
        String status = opt.getString("multInvoiceStatus");
        if (isEmpty(status)) {
            status = opt.getString("invoiceStatus");
        }
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : invoices(server)) {
            boolean selected = isSelected(invoice);
            boolean match = taxNo.equals(invoice.getString("buyerTaxNo")) && typeMatches(invoice, type)
                    && statusMatches(invoice, status);
            if ("2".equals(deductFlag)) {
                match = match && selected && String.valueOf(opt.get("taxPeriod")).equals(invoice.getString("taxPeriod"));
            } else if ("1".equals(deductFlag)) {
                match = match && selected;
            } else {
                match = match && !selected && inRange(invoice, day(opt.get("startTime")), day(opt.get("endTime")));
            }
            if (match) {
                invoices.add(header(invoice));
            }
        }
        return etaxBatchReply(server, taxNo, invoices);
    }

    private static Reply farmApply(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String taxNo = taxNo(request, body);
        if (isEmpty(taxNo)) {
            return Reply.aws("0201", "参数错误：taxNo不能为空", null);
        }
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : invoices(server)) {
            if (invoice.getBooleanValue("agric") && taxNo.equals(invoice.getString("buyerTaxNo"))
                    && inRange(invoice, day(body.get("startDate")), day(body.get("endDate")))) {
                invoices.add(header(invoice));
            }
        }
        return etaxBatchReply(server, taxNo, invoices);
    }

    private static Reply etaxQuery(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        JSONObject batch = batch(server, body.getString("batchNo"), taxNo(request, body), null);
        if (batch == null) {
            return Reply.aws("0201", "任务不存在，请检查任务号是否正确", null);
        }
        return Reply.aws("0000", "成功", batch.getJSONArray("invoices"));
    }

    /** The new batch number as data {batchNo}, in an e-tax reply. */
    private static Reply etaxBatchReply(RemoteStubServer server, String taxNo, JSONArray invoices) {
        JSONObject data = new JSONObject();
        data.put("batchNo", newBatch(server, taxNo, null, invoices));
        return etaxReply(server, taxNo, data);
    }

    /** A successful e-tax reply, with the tax number's e-tax account (tax.accounts) when known. */
    static Reply etaxReply(RemoteStubServer server, String taxNo, JSONObject data) {
        JSONObject section = server.getData().getJSONObject(SECTION);
        JSONObject accounts = section == null ? null : section.getJSONObject("accounts");
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        if (accounts != null && taxNo != null && accounts.getString(taxNo) != null) {
            reply.put("account", accounts.getString(taxNo));
        }
        reply.put("data", data);
        return Reply.json(reply);
    }

    /** The e-tax call's tax number: body taxNo, else header X-Company-Id. */
    static String taxNo(Request request, JSONObject body) {
        String taxNo = body.getString("taxNo");
        return isEmpty(taxNo) ? request.getHeader("X-Company-Id") : taxNo;
    }

    private static JSONObject header(JSONObject invoice) {
        JSONObject header = (JSONObject) invoice.clone();
        header.remove("agric");
        header.put("invoiceStatus", status(invoice));
        header.put("authenticateFlag", flag(invoice));
        return header;
    }

    // ------------------------------------------------------------------ Aisino

    private static Reply aisinoFullDown(RemoteStubServer server, Request request) throws GeneralSecurityException {
        JSONObject envelope = request.getJson();
        String userName = envelope.getString("userName");
        JSONObject user = server.find("aisino", "users", "username", userName);
        if (user == null) {
            return LoginHandlers.aisinoEnvelopeReply("1001", "用户不存在", envelope, null, null);
        }
        String token = envelope.getString("access_token");
        if (!userName.equals(server.getTokenOwner(LoginHandlers.KIND_AISINO, token))) {
            return LoginHandlers.aisinoEnvelopeReply("1003", "access_token无效", envelope, null, null);
        }
        if (!LoginHandlers.aisinoSignature(envelope, user.getString("encrypt_key")).equalsIgnoreCase(envelope.getString("signature"))) {
            return LoginHandlers.aisinoEnvelopeReply("1002", "签名验证失败", envelope, null, null);
        }
        String desKey = user.getString("des_key");
        JSONObject body = LoginHandlers.aisinoContent(envelope, desKey);
        String taxNo = body.getString("taxNo");
        String fplx = body.getString("fplx");
        String party = "2".equals(body.getString("status")) ? "salerTaxNo" : "buyerTaxNo";
        String start = day(body.get("startDate"));
        String end = day(body.get("endDate"));
        JSONArray all = new JSONArray();
        for (JSONObject invoice : invoices(server)) {
            String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxTypeByAwsType(invoice.getString("invoiceType"));
            if (taxNo != null && taxNo.equals(invoice.getString(party)) && (isEmpty(fplx) || fplx.equals(holytaxType))
                    && inRange(invoice, start, end)) {
                all.add(aisinoInvoice(invoice, holytaxType));
            }
        }
        int pageSize = pageSize(server);
        int pageNum = Math.max(1, body.getIntValue("pageNum"));
        JSONObject data = new JSONObject();
        data.put("totalPages", (all.size() + pageSize - 1) / pageSize);
        data.put("invoicesData", RemoteStubServer.page(all, pageNum, pageSize));
        String content = LoginHandlers.aisinoEncrypt(data.toJSONString().getBytes(StandardCharsets.UTF_8), desKey);
        return LoginHandlers.aisinoEnvelopeReply("0000", "成功", envelope, null, content);
    }

    private static JSONObject aisinoInvoice(JSONObject invoice, String holytaxType) {
        JSONObject result = (JSONObject) invoice.clone();
        result.remove("agric");
        result.remove("items");
        String flag = flag(invoice);
        result.put("fplxs", holytaxType);
        result.put("fpdm", invoice.getString("invoiceCode"));
        result.put("fphm", invoice.getString("invoiceNo"));
        result.put("kprq", invoice.getString("invoiceDate"));
        result.put("xfsbh", invoice.getString("salerTaxNo"));
        result.put("xfnsrmc", invoice.getString("salerName"));
        result.put("fpje", invoice.get("invoiceAmount"));
        result.put("fpse", invoice.get("totalTaxAmount"));
        result.put("gxzt", isSelected(invoice) ? "1" : "0");
        result.put("rzzt", "2".equals(flag) ? "1" : "0");
        result.put("rzlx", aisinoPurpose(invoice.getString("deductionPurpose")));
        result.put("ssq", invoice.getString("taxPeriod"));
        result.put("gxsj", invoice.getString("selectTime"));
        result.put("invoiceState", status(invoice));
        if (CUSTOMS.equals(invoice.getString("invoiceType"))) {
            result.put("jkshm", invoice.getString("invoiceNo"));
            result.put("yt", invoice.getString("deductionPurpose"));
        }
        JSONArray details = new JSONArray();
        for (JSONObject item : items(invoice)) {
            JSONObject detail = new JSONObject();
            detail.put("goodsName", item.getString("goodsName"));
            detail.put("detailAmount", item.get("detailAmount"));
            detail.put("taxrate", item.get("taxRate"));
            details.add(detail);
        }
        result.put("detailList", details);
        return result;
    }

    /** Deduction purpose 1 deduct / 2 not deduct / 3 to be deducted as the Aisino rzlx 1 / 4 / 2. */
    private static String aisinoPurpose(String purpose) {
        if ("2".equals(purpose)) {
            return "4";
        }
        if ("3".equals(purpose)) {
            return "2";
        }
        return purpose;
    }

    // ------------------------------------------------------------------ Leqi

    private static Reply leqiApply(RemoteStubServer server, Request request) {
        String api = request.getPath().substring(LQ_PATH.length());
        JSONObject body = request.getJson();
        String taxNo = body.getString("nsrsbh");
        if (isEmpty(taxNo)) {
            return Reply.aws("0201", "纳税人识别号不能为空", null);
        }
        if ("FPWJSQXZ".equals(api)) {
            JSONArray files = body.getJSONArray("fpxx");
            if (files == null || files.isEmpty()) {
                return Reply.aws("0201", "发票信息不能为空", null);
            }
            return batchReply(newBatch(server, taxNo, null, files), "pclsh");
        }
        String types;
        String party = "buyerTaxNo";
        String partyNo = taxNo;
        String start = day(body.get("kprqq"));
        String end = day(body.get("kprqz"));
        boolean unselectedOnly = false;
        String feedback = api + "FK";
        if ("PLFPXZSQ".equals(api)) {
            types = InputInvoiceTypeEnum.getAwsTypeByLqType(body.getString("fplxdm"));
            if (isEmpty(types)) {
                return Reply.aws("0201", "发票类型代码不正确", null);
            }
            party = "2".equals(body.getString("gmfxsfbz")) ? "salerTaxNo" : "buyerTaxNo";
        } else if ("PLHGJKSXZSQ".equals(api)) {
            types = CUSTOMS;
        } else if ("PLZZSDKDJWSPZXZSQ".equals(api)) {
            types = WITHHOLDING;
            partyNo = body.getString("kjywrsbh");
        } else {
            String pzzl = body.getString("pzzl");
            types = "03".equals(pzzl) ? CUSTOMS : "05".equals(pzzl) ? WITHHOLDING : "";
            feedback = "03".equals(pzzl) ? "PLHGJKSXZSQFK" : "05".equals(pzzl) ? "PLZZSDKDJWSPZXZSQFK" : "PLFPXZSQFK";
            if ("05".equals(pzzl) && !isEmpty(body.getString("kjywrsbh"))) {
                partyNo = body.getString("kjywrsbh");
            }
            start = month(body.getString("kpyf"), false);
            end = month(body.getString("jskpyf"), true);
            unselectedOnly = true;
        }
        JSONArray invoices = new JSONArray();
        for (JSONObject invoice : invoices(server)) {
            String type = invoice.getString("invoiceType");
            boolean typeMatch = isEmpty(types) ? !CUSTOMS.equals(type) && !WITHHOLDING.equals(type) : types.equals(type);
            if (typeMatch && partyNo != null && partyNo.equals(invoice.getString(party)) && inRange(invoice, start, end)
                    && !(unselectedOnly && isSelected(invoice))) {
                invoices.add(leqiInvoice(invoice));
            }
        }
        return batchReply(newBatch(server, taxNo, feedback, invoices), "pclsh");
    }

    private static Reply leqiFeedback(RemoteStubServer server, Request request) throws IOException {
        String api = request.getPath().substring(LQ_PATH.length());
        JSONObject body = request.getJson();
        String batchNo = "PLFPXZSQFK".equals(api) ? body.getString("lsh") : body.getString("pclsh");
        JSONObject batch = batch(server, batchNo, body.getString("nsrsbh"), api);
        if (batch == null) {
            return Reply.aws("0201", NO_BATCH, null);
        }
        JSONArray invoices = batch.getJSONArray("invoices");
        int pageSize = pageSize(server);
        int packageNo = Math.max(1, body.getIntValue("packageno"));
        JSONObject data = new JSONObject();
        data.put("packagecount", (invoices.size() + pageSize - 1) / pageSize);
        JSONArray pkg = RemoteStubServer.page(invoices, packageNo, pageSize);
        if (pkg.isEmpty()) {
            data.put("cljg", "2");
        } else {
            data.put("cljg", "1");
            data.put("sjl", Base64.getEncoder().encodeToString(RemoteStubServer.gzip(pkg.toJSONString().getBytes(StandardCharsets.UTF_8))));
        }
        return Reply.aws("0000", "成功", data);
    }

    private static JSONObject leqiInvoice(JSONObject invoice) {
        String type = invoice.getString("invoiceType");
        JSONObject result;
        if (CUSTOMS.equals(type) || WITHHOLDING.equals(type)) {
            result = new JSONObject();
            result.putAll(invoice);
            result.remove("agric");
            result.remove("items");
        } else {
            result = leqiFields(invoice);
            BigDecimal total = invoice.getBigDecimal("totalAmount");
            result.put("sflzfp", total != null && total.signum() < 0 ? "N" : "Y");
        }
        result.put("invoiceStatus", status(invoice));
        result.put("gxzt", isSelected(invoice) ? "1" : "0");
        result.put("yt", invoice.getString("deductionPurpose"));
        result.put("skssq", invoice.getString("taxPeriod"));
        result.put("gxrq", invoice.getString("selectTime"));
        return result;
    }

    /** An invoice in Leqi keys: code, number, date, parties, amounts and its lines (hwxx). */
    static JSONObject leqiFields(JSONObject invoice) {
        JSONObject result = new JSONObject();
        result.put("fpdm", invoice.getString("invoiceCode"));
        result.put("fphm", invoice.getString("invoiceNo"));
        result.put("kprq", invoice.getString("invoiceDate") + " 00:00:00");
        result.put("xsfnsrsbh", invoice.getString("salerTaxNo"));
        result.put("xsfmc", invoice.getString("salerName"));
        result.put("gmfnsrsbh", invoice.getString("buyerTaxNo"));
        result.put("gmfmc", invoice.getString("buyerName"));
        result.put("hjje", invoice.get("invoiceAmount"));
        result.put("hjse", invoice.get("totalTaxAmount"));
        result.put("jshj", invoice.get("totalAmount"));
        JSONArray hwxx = new JSONArray();
        for (JSONObject item : items(invoice)) {
            JSONObject line = new JSONObject();
            line.put("xmmc", item.getString("goodsName"));
            line.put("je", item.get("detailAmount"));
            line.put("sl1", item.get("taxRate"));
            line.put("se", item.get("taxAmount"));
            hwxx.add(line);
        }
        result.put("hwxx", hwxx);
        return result;
    }

    // ------------------------------------------------------------------ batches and data

    private static String newBatch(RemoteStubServer server, String taxNo, String feedback, JSONArray invoices) {
        JSONObject batch = new JSONObject();
        batch.put("taxNo", taxNo);
        batch.put("feedback", feedback);
        batch.put("invoices", invoices);
        return server.newBatch(BATCH_KIND, batch);
    }

    /** The batch of this number, tax number and (for Leqi) feedback call, or null. */
    private static JSONObject batch(RemoteStubServer server, String batchNo, String taxNo, String feedback) {
        JSONObject batch = server.getBatch(BATCH_KIND, batchNo);
        if (batch == null || !batch.getString("taxNo").equals(taxNo)
                || (feedback != null && !feedback.equals(batch.getString("feedback")))) {
            return null;
        }
        return batch;
    }

    private static Reply batchReply(String batchNo, String key) {
        JSONObject data = new JSONObject();
        data.put(key, batchNo);
        return Reply.aws("0000", "成功", data);
    }

    private static Iterable<JSONObject> invoices(RemoteStubServer server) {
        return server.list(SECTION, "invoices").toJavaList(JSONObject.class);
    }

    private static Iterable<JSONObject> items(JSONObject invoice) {
        JSONArray items = invoice.getJSONArray("items");
        return items == null ? new JSONArray().toJavaList(JSONObject.class) : items.toJavaList(JSONObject.class);
    }

    private static int pageSize(RemoteStubServer server) {
        JSONObject section = server.getData().getJSONObject(SECTION);
        int size = section == null ? 0 : section.getIntValue("pageSize");
        return size > 0 ? size : 100;
    }

    private static String flag(JSONObject invoice) {
        String flag = invoice.getString("authenticateFlag");
        return isEmpty(flag) ? "0" : flag;
    }

    private static String status(JSONObject invoice) {
        String status = invoice.getString("invoiceStatus");
        return isEmpty(status) ? "0" : status;
    }

    /** Selected (authenticateFlag 1) or authenticated (2). */
    static boolean isSelected(JSONObject invoice) {
        String flag = flag(invoice);
        return "1".equals(flag) || "2".equals(flag);
    }

    /** invoiceType "-1" or blank: every invoice type but customs and withholding. */
    private static boolean typeMatches(JSONObject invoice, String type) {
        String invoiceType = invoice.getString("invoiceType");
        if (isEmpty(type) || "-1".equals(type)) {
            return !CUSTOMS.equals(invoiceType) && !WITHHOLDING.equals(invoiceType);
        }
        return type.equals(invoiceType);
    }

    private static boolean statusMatches(JSONObject invoice, String status) {
        if (isEmpty(status) || "-1".equals(status)) {
            return true;
        }
        for (String one : status.split(",")) {
            if (one.trim().equals(status(invoice))) {
                return true;
            }
        }
        return false;
    }

    /** invoiceDate within [start, end] (yyyy-MM-dd, a blank bound is open). */
    private static boolean inRange(JSONObject invoice, String start, String end) {
        String date = invoice.getString("invoiceDate");
        return date != null && (start == null || date.compareTo(start) >= 0) && (end == null || date.compareTo(end) <= 0);
    }

    /** A date sent as epoch milliseconds or as text starting with yyyy-MM-dd, as yyyy-MM-dd; null when blank. */
    private static String day(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String text = value.toString().trim();
        if (value instanceof Number || text.matches("\\d{9,}")) {
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(text)));
        }
        return text.length() > 10 ? text.substring(0, 10) : text;
    }

    /** yyyyMM as the first day of that month, or as a bound after its last day ("-31"), yyyy-MM-dd. */
    private static String month(String yyyyMM, boolean last) {
        if (yyyyMM == null || yyyyMM.length() != 6) {
            return null;
        }
        return yyyyMM.substring(0, 4) + "-" + yyyyMM.substring(4) + (last ? "-31" : "-01");
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
