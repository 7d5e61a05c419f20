/*
 * Stand-in for the outside servers: the deduction calls of the tax channels (tax period,
 * agricultural invoice handling, invoice recording), answered by RemoteStubServer from the
 * invoices the tax authority holds, in data section "tax" (shared with DownloadHandlers and
 * CheckHandlers; the keys read or changed here):
 *   "tax": {
 *     "currentPeriods": {"<taxNo>": "yyyyMM"}       the taxpayer's current tax period,
 *     "accounts":       {"<taxNo>": "<e-tax account>"} (optional, returned as "account"),
 *     "invoices": [{"buyerTaxNo", "invoiceType" (aws type code), "invoiceCode", "invoiceNo",
 *                   "invoiceAmount", "invoiceStatus" (default "0"), "authenticateFlag" (default "0"),
 *                   "agric" (true for an agricultural product invoice),
 *                   "agricHandleStatus" (0 not handled, 1 handled; default "0"; set here),
 *                   "agricPrehandleType" (set here),
 *                   "entryMarkStatus" (01 not recorded, 02/03 recorded, 06 revoked; default "01"; set here)}]
 *   }
 * (the tax number, the selected flag and the e-tax reply with "account" come from DownloadHandlers)
 * and the credentials of section "aws" (see LoginHandlers). The calls:
 *  - invoice cloud (access_token issued by this server, tax number in body taxNo or header X-Company-Id):
 *    POST /fpdk-gov/fpdk/getSkssq -> data {taxPeriod};
 *    POST /etax-bill/farm-product/invoice/check/apply {taxNo, deductibleMode 1|2|3, invoices [{invoiceCode,
 *    invoiceNo, agricPartialAmount}]} -> data {batchNo}; .../check/query {taxNo, batchNo} -> data {status "1",
 *    invoices [{invoiceCode, invoiceNo, result 1|0, agricHandleStatus, description}]};
 *    POST /etax-bill/invoice/entry/mark/submit/apply {taxNo, operateType recorded_commit|recorded_revoke,
 *    nextEntryMarkStatus, invoices [{invoiceCode, invoiceNo, etaxInvoiceNo, nextEntryMarkStatus}]}
 *    -> data {batchNo, taxPeriod, fail [{invoiceCode, invoiceNo, description}]};
 *  - Leqi, POST /leqi/<api_type>: HQDQSKSSQYDQSKSSQTJZT {nsrsbh} -> data {skssq};
 *    PLSCDCLNCPFPQRQD {nsrsbh, clfs, fpxx [{fpdm, fphm, bfje}]} -> data {pclsh, sbxx [{fpdm, fphm, sbyy}]}
 *    (the rejected ones); CXPLSCDCLNCPFPQRQDCLJG {nsrsbh, pclsh} -> data {cljg "1", fpxx [{fpdm, fphm,
 *    clzt 1|0, ncpclzt, sbyy}]}; PLSCRZFP {nsrsbh, fpxx [{fpdm, fphm, rzzt}]} -> data {pclsh};
 *    CXFPRZCLJG {nsrsbh, pclsh} -> data {cljg "1", skssq, sbxx [{fpdm, fphm, sbyy}]}.
 * Rules: agricultural handling needs an agricultural invoice of the buyer, normal or partly red-flushed
 * (0/7), not selected, and for type 3 a partial amount within the invoice amount; recording needs an
 * invoice of the buyer, normal or partly red-flushed, not recorded (01/06) to commit and recorded (02/03)
 * to revoke. Every request is handled at once; batches live in this server only.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;

import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class DeductHandlers {

    public static final String SECTION = "tax";
    public static final String TAX_PERIOD_PATH = "/fpdk-gov/fpdk/getSkssq";
    public static final String AGRIC_HANDLE_APPLY_PATH = "/etax-bill/farm-product/invoice/check/apply";
    public static final String AGRIC_HANDLE_QUERY_PATH = "/etax-bill/farm-product/invoice/check/query";
    public static final String RECORDED_APPLY_PATH = "/etax-bill/invoice/entry/mark/submit/apply";
    public static final String LQ_PATH = "/leqi/";

    private static final String NOT_RECORDED = "01";
    private static final String REVOKED = "06";
    private static final String REVOKE = "recorded_revoke";

    /** Kind of this file's batches on the server: {taxNo, results}. */
    private static final String BATCH_KIND = "deduct";

    private DeductHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(TAX_PERIOD_PATH, DeductHandlers::etaxTaxPeriod);
        server.register(AGRIC_HANDLE_APPLY_PATH, DeductHandlers::etaxAgricApply);
        server.register(AGRIC_HANDLE_QUERY_PATH, DeductHandlers::etaxAgricQuery);
        server.register(RECORDED_APPLY_PATH, DeductHandlers::etaxRecorded);
        server.register(LQ_PATH + "HQDQSKSSQYDQSKSSQTJZT", DeductHandlers::leqiTaxPeriod);
        server.register(LQ_PATH + "PLSCDCLNCPFPQRQD", DeductHandlers::leqiAgricApply);
        server.register(LQ_PATH + "CXPLSCDCLNCPFPQRQDCLJG", DeductHandlers::leqiAgricQuery);
        server.register(LQ_PATH + "PLSCRZFP", DeductHandlers::leqiRecordedApply);
        server.register(LQ_PATH + "CXFPRZCLJG", DeductHandlers::leqiRecordedQuery);
    }

    // ------------------------------------------------------------------ new e-tax (invoice cloud)

    private static Reply etaxTaxPeriod(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        String taxNo = DownloadHandlers.taxNo(request, request.getJson());
        String period = currentPeriod(server, taxNo);
        if (period == null) {
            return Reply.aws("0201", "纳税人不存在：" + taxNo, null);
        }
        JSONObject data = new JSONObject();
        data.put("taxPeriod", period);
        return DownloadHandlers.etaxReply(server, taxNo, data);
    }

    private static Reply etaxAgricApply(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String taxNo = DownloadHandlers.taxNo(request, body);
        JSONArray invoices = body.getJSONArray("invoices");
        if (isEmpty(taxNo) || invoices == null || invoices.isEmpty()) {
            return Reply.aws("0201", "参数错误：taxNo、invoices不能为空", null);
        }
        JSONArray results = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            results.add(agricHandle(server, taxNo, body.getString("deductibleMode"), item.getString("invoiceCode"),
                    item.getString("invoiceNo"), item.getBigDecimal("agricPartialAmount")));
        }
        JSONObject data = new JSONObject();
        data.put("batchNo", newBatch(server, taxNo, results));
        return DownloadHandlers.etaxReply(server, taxNo, data);
    }

    private static Reply etaxAgricQuery(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String taxNo = DownloadHandlers.taxNo(request, body);
        JSONObject batch = batch(server, body.getString("batchNo"), taxNo);
        if (batch == null) {
            return Reply.aws("0201", "任务不存在，请检查批次号是否正确", null);
        }
        JSONObject data = new JSONObject();
        data.put("status", "1");
        data.put("invoices", batch.getJSONArray("results"));
        return DownloadHandlers.etaxReply(server, taxNo, data);
    }

    private static Reply etaxRecorded(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String taxNo = DownloadHandlers.taxNo(request, body);
        JSONArray invoices = body.getJSONArray("invoices");
        String period = currentPeriod(server, taxNo);
        if (period == null || invoices == null || invoices.isEmpty()) {
            return Reply.aws("0201", "参数错误：纳税人不存在或invoices为空", null);
        }
        boolean revoke = REVOKE.equals(body.getString("operateType"));
        JSONArray fail = new JSONArray();
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject item = invoices.getJSONObject(i);
            String invoiceNo = isEmpty(item.getString("invoiceNo")) ? item.getString("etaxInvoiceNo") : item.getString("invoiceNo");
            String target = isEmpty(item.getString("nextEntryMarkStatus")) ? body.getString("nextEntryMarkStatus")
                    : item.getString("nextEntryMarkStatus");
            String reason = record(server, taxNo, item.getString("invoiceCode"), invoiceNo, revoke, target);
            if (reason != null) {
                fail.add(failItem(item.getString("invoiceCode"), invoiceNo, reason));
            }
        }
        JSONObject data = new JSONObject();
        data.put("batchNo", newBatch(server, taxNo, fail));
        data.put("taxPeriod", period);
        data.put("fail", fail);
        return DownloadHandlers.etaxReply(server, taxNo, data);
    }

    // ------------------------------------------------------------------ Leqi

    private static Reply leqiTaxPeriod(RemoteStubServer server, Request request) {
        String taxNo = request.getJson().getString("nsrsbh");
        String period = currentPeriod(server, taxNo);
        if (period == null) {
            return Reply.aws("0201", "纳税人不存在：" + taxNo, null);
        }
        JSONObject data = new JSONObject();
        data.put("skssq", period);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply leqiAgricApply(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String taxNo = body.getString("nsrsbh");
        JSONArray fpxx = body.getJSONArray("fpxx");
        if (isEmpty(taxNo) || fpxx == null || fpxx.isEmpty()) {
            return Reply.aws("0201", "纳税人识别号和发票信息不能为空", null);
        }
        JSONArray results = new JSONArray();
        JSONArray sbxx = new JSONArray();
        for (int i = 0; i < fpxx.size(); i++) {
            JSONObject item = fpxx.getJSONObject(i);
            JSONObject result = agricHandle(server, taxNo, body.getString("clfs"), item.getString("fpdm"),
                    item.getString("fphm"), item.getBigDecimal("bfje"));
            if ("1".equals(result.getString("result"))) {
                results.add(result);
            } else {
                sbxx.add(leqiFail(item.getString("fpdm"), item.getString("fphm"), result.getString("description")));
            }
        }
        JSONObject data = new JSONObject();
        data.put("pclsh", newBatch(server, taxNo, results));
        data.put("sbxx", sbxx);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply leqiAgricQuery(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        JSONObject batch = batch(server, body.getString("pclsh"), body.getString("nsrsbh"));
        if (batch == null) {
            return Reply.aws("0201", "批次流水号不存在", null);
        }
        JSONArray fpxx = new JSONArray();
        JSONArray results = batch.getJSONArray("results");
        for (int i = 0; i < results.size(); i++) {
            JSONObject result = results.getJSONObject(i);
            JSONObject item = new JSONObject();
            item.put("fpdm", result.getString("invoiceCode"));
            item.put("fphm", result.getString("invoiceNo"));
            item.put("clzt", result.getString("result"));
            item.put("ncpclzt", result.getString("agricHandleStatus"));
            item.put("sbyy", result.getString("description"));
            fpxx.add(item);
        }
        JSONObject data = new JSONObject();
        data.put("cljg", "1");
        data.put("fpxx", fpxx);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply leqiRecordedApply(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String taxNo = body.getString("nsrsbh");
        JSONArray fpxx = body.getJSONArray("fpxx");
        if (currentPeriod(server, taxNo) == null || fpxx == null || fpxx.isEmpty()) {
            return Reply.aws("0201", "纳税人不存在或发票信息为空", null);
        }
        JSONArray sbxx = new JSONArray();
        for (int i = 0; i < fpxx.size(); i++) {
            JSONObject item = fpxx.getJSONObject(i);
            String target = item.getString("rzzt");
            String reason = record(server, taxNo, item.getString("fpdm"), item.getString("fphm"), REVOKED.equals(target), target);
            if (reason != null) {
                sbxx.add(leqiFail(item.getString("fpdm"), item.getString("fphm"), reason));
            }
        }
        JSONObject data = new JSONObject();
        data.put("pclsh", newBatch(server, taxNo, sbxx));
        return Reply.aws("0000", "成功", data);
    }

    private static Reply leqiRecordedQuery(RemoteStubServer server, Request request) {
        JSONObject body = request.getJson();
        String taxNo = body.getString("nsrsbh");
        JSONObject batch = batch(server, body.getString("pclsh"), taxNo);
        if (batch == null) {
            return Reply.aws("0201", "批次流水号不存在", null);
        }
        JSONObject data = new JSONObject();
        data.put("cljg", "1");
        data.put("skssq", currentPeriod(server, taxNo));
        data.put("sbxx", batch.getJSONArray("results"));
        return Reply.aws("0000", "成功", data);
    }

    // ------------------------------------------------------------------ the authority's rules

    /**
     * Handles one agricultural invoice; the result {invoiceCode, invoiceNo, result 1|0, agricHandleStatus, description}.
     */
    private static JSONObject agricHandle(RemoteStubServer server, String taxNo, String mode, String invoiceCode,
                                          String invoiceNo, BigDecimal partialAmount) {
        JSONObject result = new JSONObject();
        result.put("invoiceCode", invoiceCode);
        result.put("invoiceNo", invoiceNo);
        JSONObject invoice = findInvoice(server, taxNo, invoiceCode, invoiceNo);
        String reason = null;
        if (invoice == null || !invoice.getBooleanValue("agric")) {
            reason = "未查询到该纳税人的农产品发票";
        } else if (!isNormal(invoice)) {
            reason = "发票状态不是正常或部分红冲";
        } else if (DownloadHandlers.isSelected(invoice)) {
            reason = "发票已勾选，不能进行农产品处理";
        } else if (!"1".equals(mode) && !"2".equals(mode) && !"3".equals(mode)) {
            reason = "处理方式不正确";
        } else if ("3".equals(mode) && (partialAmount == null || partialAmount.signum() < 0
                || partialAmount.compareTo(nvl(invoice.getBigDecimal("invoiceAmount"))) > 0)) {
            reason = "部分金额应在0与发票金额之间";
        }
        if (reason == null) {
            invoice.put("agricHandleStatus", "1");
            invoice.put("agricPrehandleType", mode);
            result.put("result", "1");
            result.put("agricHandleStatus", "1");
        } else {
            result.put("result", "0");
            result.put("agricHandleStatus", invoice == null || isEmpty(invoice.getString("agricHandleStatus")) ? "0"
                    : invoice.getString("agricHandleStatus"));
            result.put("description", reason);
        }
        return result;
    }

    /**
     * Records (or revokes) one invoice to the target status; the reason when refused, else null.
     */
    private static String record(RemoteStubServer server, String taxNo, String invoiceCode, String invoiceNo,
                                 boolean revoke, String target) {
        JSONObject invoice = findInvoice(server, taxNo, invoiceCode, invoiceNo);
        if (invoice == null) {
            return "未查询到该纳税人的发票";
        }
        if (!isNormal(invoice)) {
            return "发票状态不是正常或部分红冲";
        }
        String status = isEmpty(invoice.getString("entryMarkStatus")) ? NOT_RECORDED : invoice.getString("entryMarkStatus");
        boolean recorded = !NOT_RECORDED.equals(status) && !REVOKED.equals(status);
        if (revoke && !recorded) {
            return "发票未入账，不能撤销入账";
        }
        if (!revoke && recorded) {
            return "发票已入账";
        }
        if (!revoke && !"02".equals(target) && !"03".equals(target)) {
            return "入账状态不正确";
        }
        invoice.put("entryMarkStatus", revoke ? REVOKED : target);
        return null;
    }

    private static JSONObject findInvoice(RemoteStubServer server, String taxNo, String invoiceCode, String invoiceNo) {
        if (isEmpty(taxNo) || isEmpty(invoiceNo)) {
            return null;
        }
        JSONArray invoices = server.list(SECTION, "invoices");
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (taxNo.equals(invoice.getString("buyerTaxNo")) && invoiceNo.equals(invoice.getString("invoiceNo"))
                    && (isEmpty(invoiceCode) || isEmpty(invoice.getString("invoiceCode"))
                    || invoiceCode.equals(invoice.getString("invoiceCode")))) {
                return invoice;
            }
        }
        return null;
    }

    private static boolean isNormal(JSONObject invoice) {
        String status = invoice.getString("invoiceStatus");
        return isEmpty(status) || "0".equals(status) || "7".equals(status);
    }

    private static String currentPeriod(RemoteStubServer server, String taxNo) {
        JSONObject section = server.getData().getJSONObject(SECTION);
        JSONObject periods = section == null ? null : section.getJSONObject("currentPeriods");
        return periods == null || taxNo == null ? null : periods.getString(taxNo);
    }

    // ------------------------------------------------------------------ batches and replies

    private static String newBatch(RemoteStubServer server, String taxNo, JSONArray results) {
        JSONObject batch = new JSONObject();
        batch.put("taxNo", taxNo);
        batch.put("results", results);
        return server.newBatch(BATCH_KIND, batch);
    }

    private static JSONObject batch(RemoteStubServer server, String batchNo, String taxNo) {
        JSONObject batch = server.getBatch(BATCH_KIND, batchNo);
        return batch == null || !batch.getString("taxNo").equals(taxNo) ? null : batch;
    }

    private static JSONObject failItem(String invoiceCode, String invoiceNo, String reason) {
        JSONObject item = new JSONObject();
        item.put("invoiceCode", invoiceCode);
        item.put("invoiceNo", invoiceNo);
        item.put("description", reason);
        return item;
    }

    private static JSONObject leqiFail(String fpdm, String fphm, String reason) {
        JSONObject item = new JSONObject();
        item.put("fpdm", fpdm);
        item.put("fphm", fphm);
        item.put("sbyy", reason);
        return item;
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
