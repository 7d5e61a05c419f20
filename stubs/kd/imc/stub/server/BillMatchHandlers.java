/*
 * Stand-in for the outside servers: the three-way bill match calls of the invoice cloud and the
 * purchase ERP's in-stock bill list, answered by RemoteStubServer. It is not part of the module.
 *
 * Calls:
 *   POST /doc/api/file/upload?access_token=                 CSV upload (multipart: client_id, file)
 *   POST /ai/knowledge/nlpService/item/match/push?access_token=   bill_match_apply
 *   POST /nlpService/item/match/push?access_token=                bill_match_apply_private
 *   POST /ai/knowledge/nlpService/item/match/query?access_token=  bill_match_query
 *   POST /nlpService/item/match/query?access_token=               bill_match_query_private
 *   POST /kapi/v2/im/im_purinbill/getList (header accesstoken)    purchase ERP in-stock bills
 *
 * An upload is kept in the data under "files" and its originalUrl is its /files/ URL. A push needs
 * orgId, candidateUrl and targetUrl (else "0201"); it reads the two CSVs (candidateUrl: bill lines,
 * targetUrl: invoice lines; columns docId, itemId, productName, specificationModel, unit, quantity,
 * unitPrice, amount; an URL not on this server is fetched with GET) and matches them at once: each invoice line takes the unused bill line of the
 * same product name (equal or one containing the other, case and blanks ignored) that lies within
 * the tolerances sent and is closest on the priority field (matchMode "0": amount, "1": quantity;
 * the priority field must be present and, without a tolerance, equal). A tolerance of type "0" is a
 * fraction of the invoice value, type "1" an absolute difference. A CSV that cannot be read makes
 * the task FAILED. The task is kept in the data under "billmatch"."tasks" by its taskId.
 *
 * Data read (all optional):
 *   "billmatch": {"pendingPolls": n}   queries answered as still running before a task completes (default 0)
 *   "xingkong": {"apps": [{"appId", ..., "purinbills": [{"billno", "biztime" (yyyy-MM-dd...), "billstatus", ...}]}]}
 *                the bills of the app whose login token (LoginHandlers) the call carries
 *   "aws": {"clients": [...]} through the tokens LoginHandlers issued.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.imc.stub.server.RemoteStubServer.Multipart;
import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class BillMatchHandlers {

    public static final String UPLOAD_PATH = "/doc/api/file/upload";
    public static final String APPLY_PATH = "/ai/knowledge/nlpService/item/match/push";
    public static final String APPLY_PRIVATE_PATH = "/nlpService/item/match/push";
    public static final String QUERY_PATH = "/ai/knowledge/nlpService/item/match/query";
    public static final String QUERY_PRIVATE_PATH = "/nlpService/item/match/query";
    public static final String XK_INSTOCK_PATH = "/kapi/v2/im/im_purinbill/getList";

    private static final String FILES_PREFIX = "/files/";
    private static final int FETCH_TIMEOUT_MS = 10000;

    private BillMatchHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(UPLOAD_PATH, BillMatchHandlers::upload);
        server.register(APPLY_PATH, BillMatchHandlers::apply);
        server.register(APPLY_PRIVATE_PATH, BillMatchHandlers::apply);
        server.register(QUERY_PATH, BillMatchHandlers::query);
        server.register(QUERY_PRIVATE_PATH, BillMatchHandlers::query);
        server.register(XK_INSTOCK_PATH, BillMatchHandlers::inStockBills);
    }

    private static Reply upload(RemoteStubServer server, Request request) {
        String clientId = server.getTokenOwner(LoginHandlers.KIND_AWS, request.getQueryParam("access_token"));
        if (clientId == null) {
            return Reply.aws("1007", "鉴权失败", null);
        }
        Multipart form = Multipart.parse(request);
        if (form.file == null) {
            return Reply.aws("0201", "参数错误：缺少上传文件", null);
        }
        if (!clientId.equals(form.fields.get("client_id"))) {
            return Reply.aws("0201", "参数错误：client_id与token不符", null);
        }
        String name = UUID.randomUUID().toString().replace("-", "") + "_" + form.fileName;
        JSONObject data = new JSONObject();
        data.put("originalUrl", server.addFile(name, form.file, "text/csv;charset=UTF-8"));
        return Reply.aws("0000", "成功", data);
    }

    private static Reply apply(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1007", "鉴权失败", null);
        }
        JSONObject body = request.getJson();
        String candidateUrl = body.getString("candidateUrl");
        String targetUrl = body.getString("targetUrl");
        if (body.getLong("orgId") == null || isEmpty(candidateUrl) || isEmpty(targetUrl)) {
            return Reply.aws("0201", "参数错误：orgId、candidateUrl、targetUrl不能为空", null);
        }
        JSONObject settings = body.getJSONObject("settings");
        JSONObject task = new JSONObject();
        try {
            List<Map<String, String>> bills = parseCsv(readFile(server, candidateUrl));
            List<Map<String, String>> invoices = parseCsv(readFile(server, targetUrl));
            task.put("status", "COMPLETED");
            task.put("result", match(bills, invoices, settings == null ? new JSONObject() : settings));
        } catch (IOException e) {
            task.put("status", "FAILED");
            task.put("error", "文件读取失败：" + e.getMessage());
        }
        String taskId = UUID.randomUUID().toString().replace("-", "");
        synchronized (server.getData()) {
            JSONObject billmatch = server.section("billmatch");
            task.put("pendingPolls", billmatch.getIntValue("pendingPolls"));
            JSONObject tasks = billmatch.getJSONObject("tasks");
            if (tasks == null) {
                tasks = new JSONObject();
                billmatch.put("tasks", tasks);
            }
            tasks.put(taskId, task);
        }
        JSONObject data = new JSONObject();
        data.put("taskId", taskId);
        return Reply.aws("0000", "成功", data);
    }

    private static Reply query(RemoteStubServer server, Request request) {
        if (!LoginHandlers.awsTokenValid(server, request)) {
            return Reply.aws("1007", "鉴权失败", null);
        }
        String taskId = request.getJson().getString("taskId");
        JSONObject data = new JSONObject();
        synchronized (server.getData()) {
            JSONObject tasks = server.section("billmatch").getJSONObject("tasks");
            JSONObject task = tasks == null || taskId == null ? null : tasks.getJSONObject(taskId);
            if (task == null) {
                return Reply.aws("0002", "任务不存在：" + taskId, null);
            }
            int pending = task.getIntValue("pendingPolls");
            if (pending > 0) {
                task.put("pendingPolls", pending - 1);
                data.put("status", "PROCESSING");
                return Reply.aws("0000", "成功", data);
            }
            data.put("status", task.getString("status"));
            data.put("error", task.getString("error"));
            data.put("result", task.get("result"));
        }
        return Reply.aws("0000", "成功", data);
    }

    /**
     * Each invoice line (target) takes at most one bill line (candidate), and a bill line serves one invoice line.
     */
    private static JSONObject match(List<Map<String, String>> bills, List<Map<String, String>> invoices, JSONObject settings) {
        boolean quantityFirst = "1".equals(settings.getString("matchMode"));
        String priorityField = quantityFirst ? "quantity" : "amount";
        Set<Integer> used = new HashSet<>();
        Set<String> docIds = new LinkedHashSet<>();
        JSONArray details = new JSONArray();
        for (Map<String, String> invoice : invoices) {
            BigDecimal invoicePriority = number(invoice.get(priorityField));
            if (invoicePriority == null) {
                continue;
            }
            int best = -1;
            BigDecimal bestDiff = null;
            for (int i = 0; i < bills.size(); i++) {
                Map<String, String> bill = bills.get(i);
                BigDecimal billPriority = number(bill.get(priorityField));
                if (used.contains(i) || billPriority == null || !sameName(invoice.get("productName"), bill.get("productName"))) {
                    continue;
                }
                if (!within(invoice, bill, "amount", settings, "amountTolerance", "amountToleranceType", !quantityFirst)
                        || !within(invoice, bill, "quantity", settings, "quantityTolerance", "quantityToleranceType", quantityFirst)
                        || !within(invoice, bill, "unitPrice", settings, "priceTolerance", "priceToleranceType", false)) {
                    continue;
                }
                BigDecimal diff = invoicePriority.subtract(billPriority).abs();
                if (bestDiff == null || diff.compareTo(bestDiff) < 0) {
                    best = i;
                    bestDiff = diff;
                }
            }
            if (best < 0) {
                continue;
            }
            used.add(best);
            Map<String, String> bill = bills.get(best);
            docIds.add(bill.get("docId"));
            JSONObject candidate = new JSONObject();
            candidate.put("candidateDocId", bill.get("docId"));
            candidate.put("candidateItemId", bill.get("itemId"));
            JSONArray candidates = new JSONArray();
            candidates.add(candidate);
            JSONObject detail = new JSONObject();
            detail.put("targetItemId", invoice.get("itemId"));
            detail.put("candidateItem", candidates);
            details.add(detail);
        }
        JSONObject result = new JSONObject();
        result.put("matchDocIds", new JSONArray(new ArrayList<Object>(docIds)));
        result.put("matchDetails", details);
        return result;
    }

    /**
     * A field with no tolerance sent passes, except the priority field, which then must be equal.
     * A value missing on either side passes, except on the priority field.
     */
    private static boolean within(Map<String, String> invoice, Map<String, String> bill, String field, JSONObject settings,
                                  String toleranceKey, String typeKey, boolean priority) {
        BigDecimal tolerance = settings.getBigDecimal(toleranceKey);
        if (tolerance == null && !priority) {
            return true;
        }
        BigDecimal invoiceValue = number(invoice.get(field));
        BigDecimal billValue = number(bill.get(field));
        if (invoiceValue == null || billValue == null) {
            return !priority;
        }
        BigDecimal allowed = tolerance == null ? BigDecimal.ZERO : tolerance;
        if ("0".equals(settings.getString(typeKey))) {
            allowed = invoiceValue.abs().multiply(allowed);
        }
        return invoiceValue.subtract(billValue).abs().compareTo(allowed) <= 0;
    }

    private static boolean sameName(String invoiceName, String billName) {
        String a = normalize(invoiceName);
        String b = normalize(billName);
        return !a.isEmpty() && !b.isEmpty() && (a.contains(b) || b.contains(a));
    }

    private static String normalize(String name) {
        return name == null ? "" : name.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    private static BigDecimal number(String value) {
        if (isEmpty(value)) {
            return null;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Purchase ERP in-stock bills of the token's app, filtered by business date and bill status, one page.
     */
    private static Reply inStockBills(RemoteStubServer server, Request request) {
        String owner = server.getTokenOwner(LoginHandlers.KIND_XK, request.getHeader("accesstoken"));
        JSONObject app = owner == null ? null : server.find("xingkong", "apps", "appId", owner.substring(0, owner.indexOf('/')));
        if (app == null) {
            JSONObject reply = new JSONObject();
            reply.put("errorCode", "401");
            reply.put("status", false);
            reply.put("message", "accesstoken无效");
            return Reply.json(reply);
        }
        JSONObject body = request.getJson();
        JSONObject filter = body.getJSONObject("data");
        if (filter == null) {
            filter = new JSONObject();
        }
        String start = filter.getString("start_biztime");
        String end = filter.getString("end_biztime");
        String billStatus = filter.getString("billstatus");
        List<Object> rows = new ArrayList<>();
        JSONArray bills = app.getJSONArray("purinbills");
        for (int i = 0; bills != null && i < bills.size(); i++) {
            JSONObject bill = bills.getJSONObject(i);
            String day = day(bill.getString("biztime"));
            if ((!isEmpty(start) && (day == null || day.compareTo(day(start)) < 0))
                    || (!isEmpty(end) && (day == null || day.compareTo(day(end)) > 0))
                    || (!isEmpty(billStatus) && !billStatus.equals(bill.getString("billstatus")))) {
                continue;
            }
            rows.add(bill);
        }
        int pageNo = Math.max(body.getIntValue("pageNo"), 1);
        int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 10;
        int from = Math.min((pageNo - 1) * pageSize, rows.size());
        int to = Math.min(from + pageSize, rows.size());
        JSONObject data = new JSONObject();
        data.put("rows", new JSONArray(new ArrayList<Object>(rows.subList(from, to))));
        data.put("totalCount", rows.size());
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("lastPage", to >= rows.size());
        JSONObject reply = new JSONObject();
        reply.put("errorCode", "0");
        reply.put("status", true);
        reply.put("message", "");
        reply.put("data", data);
        return Reply.json(reply);
    }

    private static String day(String dateTime) {
        return dateTime == null || dateTime.length() < 10 ? dateTime : dateTime.substring(0, 10);
    }

    private static byte[] readFile(RemoteStubServer server, String url) throws IOException {
        String ownPrefix = server.getBaseUrl() + FILES_PREFIX;
        if (url.startsWith(ownPrefix)) {
            String name = URLDecoder.decode(url.substring(ownPrefix.length()), "UTF-8");
            synchronized (server.getData()) {
                JSONObject files = server.getData().getJSONObject("files");
                JSONObject file = files == null ? null : files.getJSONObject(name);
                if (file == null || file.getString("base64") == null) {
                    throw new IOException("no file " + name);
                }
                return Base64.getDecoder().decode(file.getString("base64"));
            }
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(FETCH_TIMEOUT_MS);
        conn.setReadTimeout(FETCH_TIMEOUT_MS);
        try (InputStream in = conn.getInputStream()) {
            return RemoteStubServer.readAll(in);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Rows as header name → value; quoted values may hold commas, line breaks and doubled quotes.
     */
    private static List<Map<String, String>> parseCsv(byte[] content) throws IOException {
        String text = new String(content, StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        List<List<String>> records = new ArrayList<>();
        List<String> record = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    value.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    value.append(c);
                }
            } else if (c == '"') {
                quoted = true;
            } else if (c == ',') {
                record.add(value.toString());
                value.setLength(0);
            } else if (c == '\n' || c == '\r') {
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
                    i++;
                }
                record.add(value.toString());
                value.setLength(0);
                records.add(record);
                record = new ArrayList<>();
            } else {
                value.append(c);
            }
        }
        if (value.length() > 0 || !record.isEmpty()) {
            record.add(value.toString());
            records.add(record);
        }
        if (records.isEmpty()) {
            throw new IOException("empty csv");
        }
        List<String> header = records.get(0);
        if (!header.contains("docId") || !header.contains("itemId")) {
            throw new IOException("csv header without docId/itemId");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (int r = 1; r < records.size(); r++) {
            List<String> values = records.get(r);
            Map<String, String> row = new HashMap<>();
            for (int c = 0; c < header.size() && c < values.size(); c++) {
                row.put(header.get(c), values.get(c));
            }
            rows.add(row);
        }
        return rows;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
