/*
 * Stand-in for the outside servers: the tax-invoice pool and clearance calls of the invoice cloud's
 * overseas channel (config dim_imc_config_fpy_oversea), answered by RemoteStubServer from its data.
 * It is not part of the module. Replies use the channel's own shape {errorcode "200" | code,
 * message, data}, which the client turns into errcode "0000" / description.
 *
 * Calls (all but the page files need an access_token LoginHandlers issued, as query parameter or
 * Authorization header, else "1300"; the company is X-Company-Id, as header or query parameter, and
 * one not in the data gets "0002"):
 *   POST /etax-bill/tax-invoice-pool/sync-tasks/config   channel set-up; adds the company's taxNo to
 *        data.taxpool.configured -> {}
 *   POST /etax-bill/tax-invoice-pool/invoices            {dataType, cursor} one page of the company's
 *        pool: cursor "" is page 0, "p<n>" page n -> data {fileUrl} (absent past the last page),
 *        nextCursor "p<n+1>" (at most "p<page count>", where a later page will be), hasMore (a page
 *        follows)
 *   GET  /etax-bill/tax-invoice-pool/page-files/<taxNo>/<n>.zip   the zip of page n: one entry
 *        invoices.json, the page's JSON array
 *   POST /etax-bill/tax-invoice-pool/invoicefile/convert {invoiceId, filetype} -> data: the
 *        document's "data"; an invoice not in the company's pages gets "0002"
 *   GET  /etax-bill/tax-invoice-pool/get-invoice-file?invoiceId&filetype   the bytes of the file the
 *        document names for that file type (403 when refused, 404 when it names none)
 *   POST /v1/clearnace/documents/<invoiceId>/state       {data {action Reject|Cancel, reason,
 *        requestId}} -> data {invoiceId, state Rejected|Cancelled, requestId}; appended to
 *        data.taxpool.clearance; a second change of the same invoice gets "409", a bad action or
 *        no requestId "0001"
 *
 * Data read:
 *   "taxpool": {
 *     "companies": [{"taxNo", "pages": [[pool list entry {invoiceId, invoiceStatus, invoiceNo |
 *                    documentNo, issueDate, invoiceCountry, ...}]]}],
 *     "documents": [{"invoiceId", "data": {converted invoice}, "files": {"Humanreadable" | "Source" |
 *                    "Target": "<name under files>"}}]
 *   }
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.imc.stub.server.RemoteStubServer.Reply;
import kd.imc.stub.server.RemoteStubServer.Request;

public final class TaxPoolHandlers {

    public static final String CONFIG_PATH = "/etax-bill/tax-invoice-pool/sync-tasks/config";
    public static final String INVOICES_PATH = "/etax-bill/tax-invoice-pool/invoices";
    public static final String PAGE_FILES_PATH = "/etax-bill/tax-invoice-pool/page-files/";
    public static final String CONVERT_PATH = "/etax-bill/tax-invoice-pool/invoicefile/convert";
    public static final String FILE_PATH = "/etax-bill/tax-invoice-pool/get-invoice-file";
    public static final String CLEARANCE_PATH = "/v1/clearnace/documents/";

    private static final String SECTION = "taxpool";

    private TaxPoolHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.register(CONFIG_PATH, TaxPoolHandlers::config);
        server.register(INVOICES_PATH, TaxPoolHandlers::invoices);
        server.register(PAGE_FILES_PATH, TaxPoolHandlers::pageFile);
        server.register(CONVERT_PATH, TaxPoolHandlers::convert);
        server.register(FILE_PATH, TaxPoolHandlers::invoiceFile);
        server.register(CLEARANCE_PATH, TaxPoolHandlers::clearance);
    }

    private static Reply config(RemoteStubServer server, Request request) {
        Reply refusal = refusal(server, request);
        if (refusal != null) {
            return refusal;
        }
        JSONObject part = server.getData().getJSONObject(SECTION);
        JSONArray configured = part.getJSONArray("configured");
        if (configured == null) {
            configured = new JSONArray();
            part.put("configured", configured);
        }
        String taxNo = company(request);
        if (!configured.contains(taxNo)) {
            configured.add(taxNo);
        }
        return reply("200", "success", new JSONObject());
    }

    private static Reply invoices(RemoteStubServer server, Request request) {
        Reply refusal = refusal(server, request);
        if (refusal != null) {
            return refusal;
        }
        JSONObject company = server.find(SECTION, "companies", "taxNo", company(request));
        JSONArray pages = company.getJSONArray("pages");
        int count = pages == null ? 0 : pages.size();
        String cursor = request.getJson().getString("cursor");
        int page;
        try {
            page = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor.substring(1));
        } catch (RuntimeException e) {
            return reply("0001", "cursor无效", null);
        }
        JSONObject data = new JSONObject();
        if (page < count) {
            data.put("fileUrl", server.getBaseUrl() + PAGE_FILES_PATH + company.getString("taxNo") + "/" + page + ".zip");
        }
        JSONObject reply = new JSONObject();
        reply.put("errorcode", "200");
        reply.put("message", "success");
        reply.put("data", data);
        reply.put("nextCursor", "p" + Math.min(page + 1, Math.max(count, page)));
        reply.put("hasMore", page + 1 < count);
        return Reply.json(reply);
    }

    private static Reply pageFile(RemoteStubServer server, Request request) throws IOException {
        String[] parts = request.getPath().substring(PAGE_FILES_PATH.length()).split("/");
        JSONObject company = parts.length == 2 ? server.find(SECTION, "companies", "taxNo", parts[0]) : null;
        JSONArray pages = company == null ? null : company.getJSONArray("pages");
        int page = parts.length == 2 ? Integer.parseInt(parts[1].replace(".zip", "")) : -1;
        if (pages == null || page < 0 || page >= pages.size()) {
            return Reply.status(404, "no page " + request.getPath());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("invoices.json"));
            zip.write(pages.getJSONArray(page).toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return Reply.bytes("application/zip", out.toByteArray());
    }

    private static Reply convert(RemoteStubServer server, Request request) {
        Reply refusal = refusal(server, request);
        if (refusal != null) {
            return refusal;
        }
        JSONObject document = document(server, company(request), request.getJson().getString("invoiceId"));
        if (document == null || document.getJSONObject("data") == null) {
            return reply("0002", "发票不存在", null);
        }
        return reply("200", "success", JSON.parse(document.getJSONObject("data").toJSONString()));
    }

    private static Reply invoiceFile(RemoteStubServer server, Request request) throws IOException {
        if (refusal(server, request) != null) {
            return Reply.status(403, "refused");
        }
        JSONObject document = document(server, company(request), request.getQueryParam("invoiceId"));
        JSONObject files = document == null ? null : document.getJSONObject("files");
        String name = files == null ? null : files.getString(request.getQueryParam("filetype"));
        if (name == null) {
            return Reply.status(404, "no file");
        }
        byte[] content = server.getFileContent(name);
        if (content == null) {
            throw new FileNotFoundException(server.getFileUrl(name));
        }
        return Reply.bytes(name.endsWith(".pdf") ? "application/pdf" : "application/xml", content);
    }

    private static Reply clearance(RemoteStubServer server, Request request) {
        Reply refusal = refusal(server, request);
        if (refusal != null) {
            return refusal;
        }
        String rest = request.getPath().substring(CLEARANCE_PATH.length());
        if (!rest.endsWith("/state")) {
            return Reply.status(404, "no stand-in for " + request.getPath());
        }
        String invoiceId = rest.substring(0, rest.length() - "/state".length());
        if (document(server, company(request), invoiceId) == null) {
            return reply("0002", "单据不存在", null);
        }
        JSONObject data = request.getJson().getJSONObject("data");
        String action = data == null ? null : data.getString("action");
        if (!("Reject".equals(action) || "Cancel".equals(action)) || isEmpty(data.getString("requestId"))) {
            return reply("0001", "action或requestId无效", null);
        }
        JSONObject part = server.getData().getJSONObject(SECTION);
        JSONArray clearance = part.getJSONArray("clearance");
        if (clearance == null) {
            clearance = new JSONArray();
            part.put("clearance", clearance);
        }
        for (int i = 0; i < clearance.size(); i++) {
            if (invoiceId.equals(clearance.getJSONObject(i).getString("invoiceId"))) {
                return reply("409", "单据状态已变更", null);
            }
        }
        JSONObject entry = new JSONObject();
        entry.put("invoiceId", invoiceId);
        entry.put("action", action);
        entry.put("reason", data.getString("reason"));
        entry.put("requestId", data.getString("requestId"));
        clearance.add(entry);
        JSONObject result = new JSONObject();
        result.put("invoiceId", invoiceId);
        result.put("state", "Cancel".equals(action) ? "Cancelled" : "Rejected");
        result.put("requestId", data.getString("requestId"));
        return reply("200", "success", result);
    }

    /**
     * The refusal for a call without an issued token or of a company not in the data; null when accepted.
     */
    private static Reply refusal(RemoteStubServer server, Request request) {
        String token = request.getQueryParam("access_token");
        if (token == null) {
            token = request.getHeader("Authorization");
        }
        if (server.getTokenOwner(LoginHandlers.KIND_AWS, token) == null) {
            return reply("1300", "token已经失效", null);
        }
        if (server.find(SECTION, "companies", "taxNo", company(request)) == null) {
            return reply("0002", "企业未开通税池", null);
        }
        return null;
    }

    /**
     * The company of the call: header X-Company-Id, else the query parameter of that name.
     */
    private static String company(Request request) {
        String taxNo = request.getHeader("X-Company-Id");
        return taxNo != null ? taxNo : request.getQueryParam("X-Company-Id");
    }

    /**
     * The document of an invoice listed on one of the company's pages, or null.
     */
    private static JSONObject document(RemoteStubServer server, String taxNo, String invoiceId) {
        JSONObject company = server.find(SECTION, "companies", "taxNo", taxNo);
        JSONArray pages = company == null ? null : company.getJSONArray("pages");
        for (int p = 0; pages != null && p < pages.size(); p++) {
            JSONArray page = pages.getJSONArray(p);
            for (int i = 0; i < page.size(); i++) {
                if (invoiceId != null && invoiceId.equals(page.getJSONObject(i).getString("invoiceId"))) {
                    JSONObject document = server.find(SECTION, "documents", "invoiceId", invoiceId);
                    return document == null ? new JSONObject() : document;
                }
            }
        }
        return null;
    }

    private static Reply reply(String errorcode, String message, Object data) {
        JSONObject reply = new JSONObject();
        reply.put("errorcode", errorcode);
        reply.put("message", message);
        if (data != null) {
            reply.put("data", data);
        }
        return Reply.json(reply);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
