/*
 * Stand-in for the outside servers: the bill side of the invoice cloud that the invoice-assistant
 * jobs call, answered by RemoteStubServer from its data, and the accounts-payable RPC of the host
 * (DispatchServiceHelper "ap" QueryInvoiceRimService.queryApInvoice). It is not part of the module.
 *
 * Calls (all need an access_token that LoginHandlers issued, else errcode "1300"):
 *   POST /m4/bill/expense/message/query/expenseId/thirdparty  a bill of the cloud with its invoices
 *        {expenseId, clientId} -> data {expenseId, expenseNum, expenseType, entityId, status,
 *        invoices [...], covers [...]}; unknown bill (or another client's) "0002"
 *   POST /m6/bill/invoice/query/v2                             invoices by serial {serialNos} -> data [invoice]
 *   POST /m4/bill/fpzs/expense/status/update                   original-voucher callback
 *        {originalState, bills [{expenseId, serialNos}]} -> data {billCount, serialCount}
 *   POST /m4/bill/fpzs/expense/image/notify                    image notice {expenseId, serialNos, coverNos}
 *        -> data {expenseId, invoiceCount, coverCount}
 *   POST /m4/bill/fpzs/expense/bds/push                        bill push {operate save|delete, expenseId,
 *        invoices} -> data {expenseId, operate, invoiceCount}
 * A request without its required keys gets "0001". Every accepted callback, notice and push is
 * appended to data.fpzs.received as {path, body}.
 *
 * Data read (all optional):
 *   "fpzs": {
 *     "expenses":   [{"expenseId", "clientId" (when set, only that client sees the bill), "expenseNum",
 *                     "expenseType", "entityId", "status", "invoices": [invoice JSON with serialNo,
 *                     invoiceType, expenseAmount, "invoiceFiles": [{resource, fileExtends, fileName,
 *                     updateTime, "url" | "file": name under "files"}]], "covers": [{"coverNo",
 *                     "fileUrl" | "file"}]}],
 *     "invoices":   [invoice JSON as above, found by serialNo],
 *     "apInvoices": [{"expenseId" (the AP invoice bill asked for), "serialNo", "apBillData": [{billId,
 *                     billNo, billstatus, usedamt, attachNo [], org}]}]
 *   }
 * The AP RPC gets a JSON array of expense ids and answers a JSON array string of {serialNo,
 * apBillData} for the entries of those ids (one item per serial), or "" when there is none.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class FpzsHandlers {

    public static final String EXPENSE_PATH = "/m4/bill/expense/message/query/expenseId/thirdparty";
    public static final String INVOICE_QUERY_PATH = "/m6/bill/invoice/query/v2";
    public static final String STATUS_UPDATE_PATH = "/m4/bill/fpzs/expense/status/update";
    public static final String IMAGE_NOTIFY_PATH = "/m4/bill/fpzs/expense/image/notify";
    public static final String BDS_PUSH_PATH = "/m4/bill/fpzs/expense/bds/push";

    private static final String SECTION = "fpzs";

    private FpzsHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(EXPENSE_PATH, FpzsHandlers::expense);
        server.register(INVOICE_QUERY_PATH, FpzsHandlers::invoices);
        server.register(STATUS_UPDATE_PATH, FpzsHandlers::statusUpdate);
        server.register(IMAGE_NOTIFY_PATH, FpzsHandlers::imageNotify);
        server.register(BDS_PUSH_PATH, FpzsHandlers::bdsPush);
        DispatchServiceHelper.register("ap", "QueryInvoiceRimService", "queryApInvoice",
                params -> queryApInvoice(server, params));
    }

    private static Reply expense(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        JSONObject expense = server.find(SECTION, "expenses", "expenseId", body.getString("expenseId"));
        String clientId = expense == null ? null : expense.getString("clientId");
        if (expense == null || (clientId != null && !clientId.equals(body.getString("clientId")))) {
            return Reply.aws("0002", "单据不存在", null);
        }
        JSONObject data = (JSONObject) JSON.parse(expense.toJSONString());
        data.remove("clientId");
        resolveFiles(server, data.getJSONArray("invoices"));
        JSONArray covers = data.getJSONArray("covers");
        if (covers != null) {
            for (int i = 0; i < covers.size(); i++) {
                resolveFile(server, covers.getJSONObject(i), "fileUrl");
            }
        }
        return Reply.aws("0000", "成功", data);
    }

    private static Reply invoices(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONArray serialNos = request.getJson().getJSONArray("serialNos");
        if (serialNos == null) {
            return Reply.aws("0001", "serialNos不能为空", null);
        }
        JSONArray data = new JSONArray();
        JSONArray stored = server.list(SECTION, "invoices");
        for (int i = 0; i < stored.size(); i++) {
            JSONObject invoice = stored.getJSONObject(i);
            if (serialNos.contains(invoice.getString("serialNo"))) {
                data.add(JSON.parse(invoice.toJSONString()));
            }
        }
        resolveFiles(server, data);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply statusUpdate(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        JSONArray bills = body.getJSONArray("bills");
        if (isEmpty(body.getString("originalState")) || bills == null || bills.isEmpty()) {
            return Reply.aws("0001", "originalState、bills不能为空", null);
        }
        int serialCount = 0;
        for (int i = 0; i < bills.size(); i++) {
            JSONArray serials = bills.getJSONObject(i).getJSONArray("serialNos");
            serialCount += serials == null ? 0 : serials.size();
        }
        received(server, request, body);
        JSONObject data = new JSONObject();
        data.put("billCount", bills.size());
        data.put("serialCount", serialCount);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply imageNotify(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        if (isEmpty(body.getString("expenseId"))) {
            return Reply.aws("0001", "expenseId不能为空", null);
        }
        received(server, request, body);
        JSONObject data = new JSONObject();
        data.put("expenseId", body.getString("expenseId"));
        data.put("invoiceCount", size(body.getJSONArray("serialNos")));
        data.put("coverCount", size(body.getJSONArray("coverNos")));
        return Reply.aws("0000", "成功", data);
    }

    private static Reply bdsPush(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1300", "token已经失效", null);
        }
        JSONObject body = request.getJson();
        String operate = body.getString("operate");
        if (isEmpty(body.getString("expenseId")) || !("save".equals(operate) || "delete".equals(operate))) {
            return Reply.aws("0001", "expenseId、operate不能为空", null);
        }
        received(server, request, body);
        JSONObject data = new JSONObject();
        data.put("expenseId", body.getString("expenseId"));
        data.put("operate", operate);
        data.put("invoiceCount", size(body.getJSONArray("invoices")));
        return Reply.aws("0000", "成功", data);
    }

    private static Object queryApInvoice(RemoteStubServer server, Object[] params) {
        JSONArray expenseIds = params == null || params.length == 0 || params[0] == null ? new JSONArray()
                : JSON.parseArray(String.valueOf(params[0]));
        Map<String, JSONObject> items = new LinkedHashMap<>();
        JSONArray stored = server.list(SECTION, "apInvoices");
        for (int i = 0; i < stored.size(); i++) {
            JSONObject entry = stored.getJSONObject(i);
            if (!expenseIds.contains(entry.getString("expenseId"))) {
                continue;
            }
            JSONObject item = items.get(entry.getString("serialNo"));
            if (item == null) {
                item = new JSONObject();
                item.put("serialNo", entry.getString("serialNo"));
                item.put("apBillData", new JSONArray());
                items.put(entry.getString("serialNo"), item);
            }
            JSONArray bills = entry.getJSONArray("apBillData");
            if (bills != null) {
                item.getJSONArray("apBillData").addAll(bills);
            }
        }
        return items.isEmpty() ? "" : JSON.toJSONString(items.values());
    }

    /** Replaces "file": name in each invoiceFiles entry by its url on this server. */
    private static void resolveFiles(RemoteStubServer server, JSONArray invoices) {
        if (invoices == null) {
            return;
        }
        for (int i = 0; i < invoices.size(); i++) {
            JSONArray files = invoices.getJSONObject(i).getJSONArray("invoiceFiles");
            if (files != null) {
                for (int j = 0; j < files.size(); j++) {
                    resolveFile(server, files.getJSONObject(j), "url");
                }
            }
        }
    }

    /** Replaces "file": name in the entry by urlKey: its url on this server. */
    static void resolveFile(RemoteStubServer server, JSONObject entry, String urlKey) {
        String name = entry.getString("file");
        if (name != null) {
            entry.remove("file");
            entry.put(urlKey, server.getFileUrl(name));
        }
    }

    private static synchronized void received(RemoteStubServer server, Request request, JSONObject body) {
        JSONObject section = server.section(SECTION);
        JSONArray received = section.getJSONArray("received");
        if (received == null) {
            received = new JSONArray();
            section.put("received", received);
        }
        JSONObject entry = new JSONObject();
        entry.put("path", request.getPath());
        entry.put("body", body);
        received.add(entry);
    }

    private static int size(JSONArray array) {
        return array == null ? 0 : array.size();
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
