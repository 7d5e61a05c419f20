/*
 * Stand-in for the outside servers: the supplier-mailbox calls of the invoice cloud's event
 * channel, answered by RemoteStubServer from its data. It is not part of the module.
 *
 * Calls (POST /m3/bill/firmament/img/handle?eventType=<code>&access_token=<t>; a token
 * LoginHandlers did not issue gets "1300"; a request without its required keys gets "0001"):
 *   41 mail_config_sync  {mail_address, imap_address, port, auth_code, pull_encrypt, ..., traceId,
 *                         tenantId}: keeps the mailbox (all keys but traceId) in data.mail.mailboxes,
 *                         replacing the entry of the same mail_address -> {errcode "0000"}
 *   42 mail_task_list    {orgId, startTime, endTime (ms or "yyyy-MM-dd HH:mm:ss"), pageNo, pageSize}
 *                         -> {errcode "0000", totalPage, data [{taskId, receiveAddress, mailSubject,
 *                         mailUser, sendDate, newSendDate, updateTime}]}: the org's tasks whose
 *                         sendTime lies in [startTime, endTime], by taskId, one page of them
 *   43 mail_task_detail  {orgId, taskIdList, pageNo, pageSize} -> {errcode "0000", totalPage,
 *                         data [file]}: the files of the listed tasks of the org, one page of them
 *   44 mail_enable_sync  {mail_address, enable "1"|"0"}: sets enable on the kept mailbox; a mailbox
 *                         never configured gets "0002" -> {errcode "0000"}
 * The events are registered on RemoteStubServer's event path.
 *
 * Data read:
 *   "mail": {
 *     "tasks": [{"taskId" (int), "orgId", "receiveAddress" (the mailbox), "mailSubject",
 *                "mailUser" (the supplier's address), "sendTime" ("yyyy-MM-dd HH:mm:ss"),
 *                "updateTime" (default sendTime),
 *                "files": [{"attachName", "file": name under "files" (served, given as fileUrl) |
 *                           "fileUrl", "serialNo", "invoiceCode", "invoiceNo", "invoiceDate",
 *                           "salerName", "salerTaxNo", "checkStatus", "parseState", "failMsg",
 *                           "createTime" (default sendTime), "ocrResultJson"}]}],
 *     "mailboxes": [mailbox kept by mail_config_sync]
 *   }
 *   "fpzs": {"invoices": [...]}: the recognised invoice of a file's serialNo (served by
 *           FpzsHandlers on the invoice query); a file that does not name its invoiceCode,
 *           invoiceNo, invoiceDate, salerName, salerTaxNo or checkStatus takes them from it.
 */
package kd.imc.stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.BiFunction;

import kd.imc.stub.server.RemoteStubServer.Handler;
import kd.imc.stub.server.RemoteStubServer.Reply;

public final class MailHandlers {

    public static final String EVENT_CONFIG_SYNC = "41";
    public static final String EVENT_TASK_LIST = "42";
    public static final String EVENT_TASK_DETAIL = "43";
    public static final String EVENT_ENABLE_SYNC = "44";

    private static final String SECTION = "mail";
    private static final String[] INVOICE_KEYS = {"invoiceCode", "invoiceNo", "invoiceDate", "salerName",
        "salerTaxNo", "checkStatus"};
    private static final String[] CONFIG_KEYS = {"mail_address", "imap_address", "port", "auth_code"};

    private MailHandlers() {
    }

    static void register(RemoteStubServer server) {
        server.registerEvent(EVENT_CONFIG_SYNC, withToken(MailHandlers::configSync));
        server.registerEvent(EVENT_TASK_LIST, withToken(MailHandlers::taskList));
        server.registerEvent(EVENT_TASK_DETAIL, withToken(MailHandlers::taskDetail));
        server.registerEvent(EVENT_ENABLE_SYNC, withToken(MailHandlers::enableSync));
    }

    /**
     * The call on the request's JSON body, for a token LoginHandlers issued.
     */
    private static Handler withToken(BiFunction<RemoteStubServer, JSONObject, Reply> call) {
        return (s, r) -> LoginHandlers.awsTokenValid(s, r) ? call.apply(s, r.getJson()) : Reply.aws("1300", "token已经失效", null);
    }

    private static Reply taskList(RemoteStubServer server, JSONObject body) {
        String orgId = body.getString("orgId");
        Date start = body.getDate("startTime");
        Date end = body.getDate("endTime");
        if (orgId == null || start == null || end == null) {
            return Reply.aws("0001", "orgId、startTime、endTime不能为空", null);
        }
        JSONArray found = new JSONArray();
        for (Object item : sortedTasks(server)) {
            JSONObject task = (JSONObject) item;
            Date sendTime = task.getDate("sendTime");
            if (orgId.equals(task.getString("orgId")) && sendTime != null && !sendTime.before(start)
                    && !sendTime.after(end)) {
                JSONObject row = new JSONObject();
                row.put("taskId", task.getInteger("taskId"));
                row.put("receiveAddress", task.getString("receiveAddress"));
                row.put("mailSubject", task.getString("mailSubject"));
                row.put("mailUser", task.getString("mailUser"));
                row.put("sendDate", format(sendTime, "yyyy-MM-dd"));
                row.put("newSendDate", format(sendTime, "yyyy-MM-dd HH:mm:ss"));
                row.put("updateTime", task.containsKey("updateTime") ? task.getString("updateTime")
                        : format(sendTime, "yyyy-MM-dd HH:mm:ss"));
                found.add(row);
            }
        }
        return page(found, body);
    }

    private static Reply taskDetail(RemoteStubServer server, JSONObject body) {
        String orgId = body.getString("orgId");
        JSONArray taskIds = body.getJSONArray("taskIdList");
        if (orgId == null || taskIds == null || taskIds.isEmpty()) {
            return Reply.aws("0001", "orgId、taskIdList不能为空", null);
        }
        JSONArray found = new JSONArray();
        for (Object item : sortedTasks(server)) {
            JSONObject task = (JSONObject) item;
            String taskId = task.getString("taskId");
            if (!orgId.equals(task.getString("orgId")) || !containsText(taskIds, taskId)) {
                continue;
            }
            JSONArray files = task.getJSONArray("files");
            for (int i = 0; files != null && i < files.size(); i++) {
                JSONObject file = (JSONObject) JSON.parse(files.getJSONObject(i).toJSONString());
                FpzsHandlers.resolveFile(server, file, "fileUrl");
                file.put("taskId", task.getLong("taskId"));
                if (!file.containsKey("createTime")) {
                    file.put("createTime", format(task.getDate("sendTime"), "yyyy-MM-dd HH:mm:ss"));
                }
                JSONObject invoice = server.find("fpzs", "invoices", "serialNo", file.getString("serialNo"));
                for (String key : INVOICE_KEYS) {
                    if (invoice != null && !file.containsKey(key) && invoice.containsKey(key)) {
                        file.put(key, invoice.get(key));
                    }
                }
                found.add(file);
            }
        }
        return page(found, body);
    }

    private static synchronized Reply configSync(RemoteStubServer server, JSONObject body) {
        for (String key : CONFIG_KEYS) {
            if (isEmpty(body.getString(key))) {
                return Reply.aws("0001", key + "不能为空", null);
            }
        }
        body.remove("traceId");
        JSONArray mailboxes = mailboxes(server);
        JSONObject kept = server.find(SECTION, "mailboxes", "mail_address", body.getString("mail_address"));
        if (kept != null) {
            mailboxes.remove(kept);
        }
        mailboxes.add(body);
        return Reply.aws("0000", "成功", null);
    }

    private static synchronized Reply enableSync(RemoteStubServer server, JSONObject body) {
        String enable = body.getString("enable");
        if (isEmpty(body.getString("mail_address")) || !("1".equals(enable) || "0".equals(enable))) {
            return Reply.aws("0001", "mail_address、enable不能为空", null);
        }
        JSONObject kept = server.find(SECTION, "mailboxes", "mail_address", body.getString("mail_address"));
        if (kept == null) {
            return Reply.aws("0002", "邮箱未配置", null);
        }
        kept.put("enable", enable);
        return Reply.aws("0000", "成功", null);
    }

    private static JSONArray sortedTasks(RemoteStubServer server) {
        JSONArray tasks = (JSONArray) JSON.parse(server.list(SECTION, "tasks").toJSONString());
        tasks.sort((a, b) -> Long.compare(((JSONObject) a).getLongValue("taskId"), ((JSONObject) b).getLongValue("taskId")));
        return tasks;
    }

    private static JSONArray mailboxes(RemoteStubServer server) {
        JSONObject section = server.section(SECTION);
        JSONArray mailboxes = section.getJSONArray("mailboxes");
        if (mailboxes == null) {
            mailboxes = new JSONArray();
            section.put("mailboxes", mailboxes);
        }
        return mailboxes;
    }

    /** One page (pageNo from 1, pageSize default 500) of the rows, with totalPage. */
    private static Reply page(JSONArray rows, JSONObject body) {
        int pageNo = Math.max(1, body.getIntValue("pageNo"));
        int pageSize = body.getIntValue("pageSize") > 0 ? body.getIntValue("pageSize") : 500;
        JSONArray data = RemoteStubServer.page(rows, pageNo, pageSize);
        JSONObject reply = new JSONObject();
        reply.put("errcode", "0000");
        reply.put("description", "成功");
        reply.put("totalPage", (rows.size() + pageSize - 1) / pageSize);
        reply.put("data", data);
        return Reply.json(reply);
    }

    private static boolean containsText(JSONArray values, String value) {
        for (Object item : values) {
            if (item != null && String.valueOf(item).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
