/*
 * Exercises GetPullEmailService and MailApiService against the server held by STAND_IN, whose JSON
 * seeds four mail tasks, one invoice record and the two files they point to. Every test starts
 * from one enabled rim_supplier_mail row saved in setUp and a cleared sync-time cache, so the pull
 * window is computed afresh. Pulling takes two calls in a fixed order: manualGetEmail stores the
 * tasks and a batch, then getFile fetches the files and invoices of the stored tasks. The config
 * test reads back what the server kept for a mailbox.
 */
package kd.imc.rim.common.invoice.supplierticket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * Supplier mailboxes against the invoice-cloud stand-in: the task list of a pull window, the files
 * and invoices of each task, and the mailbox config and enable flag pushed to the cloud.
 */
class GetPullEmailServiceTest {

    private static final long ORG_ID = 100L;
    private static final String INBOX = "inbox@buyer.test";
    /**
     * The same bytes are served for both m1.pdf and photo.jpg, so only the task's file entries
     * (serialNo, parseState, failMsg) tell the two files apart.
     */
    private static final String PDF = Base64.getEncoder().encodeToString("%PDF-1.4 m1".getBytes(StandardCharsets.UTF_8));

    /**
     * Static, so the data built by serverData is shared by all tests; setUp removes what one test
     * pushed into it.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(serverData());

    /**
     * Each task differs from 101 in one respect: 102 was sent 72 hours ago, 103 belongs to org
     * 200, and 104 was received by another mailbox; 101 alone carries files.
     */
    private static String serverData() {
        // One base time for every send time, so the 2-hour and 72-hour offsets are measured from
        // the same instant.
        Date now = new Date();
        return "{" + StandIn.AWS_CLIENT + ","
                + " \"files\": {\"m1.pdf\": {\"base64\": \"" + PDF + "\"}, \"photo.jpg\": {\"base64\": \"" + PDF + "\"}},"
                + " \"fpzs\": {\"invoices\": [{\"serialNo\": \"M1\", \"invoiceType\": \"4\", \"invoiceCode\": \"3300231130\","
                + "   \"invoiceNo\": \"33330001\", \"invoiceDate\": \"2024-05-06\", \"salerName\": \"供货一厂\","
                + "   \"salerTaxNo\": \"91330000000000001X\", \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"totalAmount\": 113,"
                + "   \"invoiceFiles\": [{\"resource\": \"1\", \"fileExtends\": \"pdf\", \"fileName\": \"m1.pdf\","
                + "     \"updateTime\": \"2024-05-06 10:00:00\", \"file\": \"m1.pdf\"}]}]},"
                + " \"mail\": {\"tasks\": ["
                + task(101, ORG_ID, INBOX, hoursAgo(now, 2), "[{\"attachName\": \"m1.pdf\", \"file\": \"m1.pdf\","
                        + " \"serialNo\": \"M1\", \"checkStatus\": \"1\", \"parseState\": \"2\"},"
                        + " {\"attachName\": \"photo.jpg\", \"file\": \"photo.jpg\", \"parseState\": \"0\", \"failMsg\": \"非发票文件\"}]") + ","
                + task(102, ORG_ID, INBOX, hoursAgo(now, 72), "[]") + ","
                + task(103, 200L, INBOX, hoursAgo(now, 2), "[]") + ","
                + task(104, ORG_ID, "other@buyer.test", hoursAgo(now, 2), "[]") + "]}}";
    }

    @BeforeEach
    void setUp() {
        // A sync time cached by an earlier test would move the start of the window and could
        // exclude task 101.
        CacheHelper.remove("rim_mail_sync_time");
        // syncConfig in the config test adds a mailboxes list to the shared data; dropping it
        // gives each test the same server state.
        STAND_IN.server().getData().getJSONObject("mail").remove("mailboxes");
        // The tenant set here is what the server records with a synced mailbox config.
        RequestContext rc = RequestContext.get();
        rc.setUserId("10");
        rc.setOrgId(ORG_ID);
        rc.setTenantId("tenant-1");
        DynamicObject mailbox = BusinessDataServiceHelper.newDynamicObject("rim_supplier_mail");
        mailbox.set("mail_address", INBOX);
        mailbox.set("createorg", ORG_ID);
        mailbox.set("enable", "1");
        // Starts at 0; after getFile it reads 1.
        mailbox.set("syn_count", 0);
        SaveServiceHelper.save(new DynamicObject[] {mailbox});
    }

    @Test
    void pullTasksThenFilesAndInvoices() {
        // No getFile key in the batch parameters on this first pull.
        new GetPullEmailService().manualGetEmail(mailboxes(), batchParam(null));

        // Only the org's task of this mailbox inside the last day is kept.
        DynamicObjectCollection tasks = QueryServiceHelper.query("rim_mail_task",
                "task_id,org,batch_no,send_address,mail_title,handle_status,reply_flag", null);
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        assertEquals("101", task.getString("task_id"));
        assertEquals(ORG_ID, task.getLong("org"));
        assertEquals("supplier-101@seller.test", task.getString("send_address"));
        assertEquals("发票 101", task.getString("mail_title"));
        assertEquals("0", task.getString("reply_flag"));
        DynamicObject batch = QueryServiceHelper.queryOne("rim_mail_batch", "total_num,handle_status",
                new QFilter[] {new QFilter("batch_no", "=", task.getString("batch_no"))});
        // The batch counts one task, the only one kept, and stays at status "0" until the files
        // are fetched.
        assertEquals(1, batch.getInt("total_num"));
        assertEquals("0", batch.getString("handle_status"));

        // getFile works from the stored tasks, so it finds nothing unless manualGetEmail ran
        // first.
        new GetPullEmailService().getFile();

        DynamicObject pulled = QueryServiceHelper.queryOne("rim_mail_task", "handle_status,total_num", null);
        assertEquals("1", pulled.getString("handle_status"));
        // total_num becomes 2, the two file entries of task 101 (m1.pdf and photo.jpg).
        assertEquals(2, pulled.getInt("total_num"));
        // The file with serialNo M1 takes invoice_no and saler_name from the invoice record that
        // has the same serialNo.
        DynamicObject file = QueryServiceHelper.queryOne("rim_mail_file", "org,task_id,invoice_no,saler_name,handle_status,file_url",
                new QFilter[] {new QFilter("serial_no", "=", "M1")});
        assertEquals(ORG_ID, file.getLong("org"));
        assertEquals("33330001", file.getString("invoice_no"));
        assertEquals("供货一厂", file.getString("saler_name"));
        assertEquals("1", file.getString("handle_status"));
        // The row keeps the server's URL for m1.pdf, not the Base64 content.
        assertEquals(STAND_IN.server().getFileUrl("m1.pdf"), file.getString("file_url"));
        // photo.jpg has parseState "0", and its failMsg is stored as the file's description.
        assertEquals("非发票文件", QueryServiceHelper.queryOne("rim_mail_file", "description",
                new QFilter[] {new QFilter("file_name", "=", "photo.jpg")}).getString("description"));
        // An rim_invoice row is written for M1 as well, carrying the task's org.
        DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", "org_id,invoice_no",
                new QFilter[] {new QFilter("serial_no", "=", "M1")});
        assertEquals(ORG_ID, invoice.getLong("org_id"));
        assertEquals(1, QueryServiceHelper.queryOne("rim_supplier_mail", "syn_count", null).getInt("syn_count"));
        // The batch turns to "1" once its task has been fetched.
        assertEquals("1", QueryServiceHelper.queryOne("rim_mail_batch", "handle_status", null).getString("handle_status"));

        // The next pull starts where this one ended: no task is stored twice, and its batch has no mail.
        new GetPullEmailService().manualGetEmail(mailboxes(), batchParam("1"));
        // Task 101 is still on the server, yet the task count stays at 1.
        assertEquals(1, QueryServiceHelper.query("rim_mail_task", "id", null).size());
        // A batch that finds no new task is closed as "1" with the description "无邮件信息".
        assertEquals(1, QueryServiceHelper.query("rim_mail_batch", "id",
                new QFilter[] {new QFilter("handle_status", "=", "1"), new QFilter("description", "=", "无邮件信息")}).size());
    }

    @Test
    void refusedPullsAreRecorded() {
        // A wrong clientsecret in the config cache makes the server refuse the request.
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "clientsecret", "wrong");
        new GetPullEmailService().manualGetEmail(mailboxes(), batchParam(null));
        // A refused pull marks the batch "2", puts the server's reply with its traceid in the
        // description, and stores no task.
        DynamicObject batch = QueryServiceHelper.queryOne("rim_mail_batch", "handle_status,description", null);
        assertEquals("2", batch.getString("handle_status"));
        assertTrue(batch.getString("description").contains("traceid"), batch.getString("description"));
        assertEquals(0, QueryServiceHelper.query("rim_mail_task", "id", null).size());

        // configure puts back the server's settings, including the right secret, so this pull
        // succeeds.
        RemoteStubConfig.configure(STAND_IN.server());
        // Cleared again so the refused pull leaves no sync time that shifts this window.
        CacheHelper.remove("rim_mail_sync_time");
        new GetPullEmailService().manualGetEmail(mailboxes(), batchParam(null));
        // The secret is broken only after the tasks are stored, so it is getFile that is refused.
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "clientsecret", "wrong");
        new GetPullEmailService().getFile();
        DynamicObject task = QueryServiceHelper.queryOne("rim_mail_task", "handle_status,description", null);
        // The refused fetch marks the task "2" and writes no file row.
        assertEquals("2", task.getString("handle_status"));
        assertEquals(0, QueryServiceHelper.query("rim_mail_file", "id", null).size());
    }

    @Test
    void mailboxConfigAndEnableFlagReachTheCloud() {
        MailApiService api = new MailApiService();
        JSONObject config = new JSONObject();
        config.put("orgId", ORG_ID);
        config.put("mail_address", INBOX);
        config.put("imap_address", "imap.buyer.test");
        config.put("port", 993);
        config.put("auth_code", "imap-code");
        config.put("pull_encrypt", true);
        // "0000" is the success code returned for the config push.
        assertEquals("0000", api.syncConfig(config).getString("errcode"));
        // find looks up the entry under mail.mailboxes of the server data whose mail_address
        // matches.
        JSONObject kept = STAND_IN.server().find("mail", "mailboxes", "mail_address", INBOX);
        assertEquals("imap.buyer.test", kept.getString("imap_address"));
        // tenantId comes from the request context, and orgId is not forwarded: it serves only to
        // get the token.
        assertEquals("tenant-1", kept.getString("tenantId"));
        assertNull(kept.get("orgId"));

        JSONObject flag = new JSONObject();
        flag.put("orgId", ORG_ID);
        flag.put("mail_address", INBOX);
        flag.put("enable", "0");
        assertEquals("0000", api.syncEnableFlag(flag).getString("errcode"));
        // The enable flag overwrites the enable value of the mailbox entry already kept.
        assertEquals("0", STAND_IN.server().find("mail", "mailboxes", "mail_address", INBOX).getString("enable"));

        // Without orgId no token can be had: 0201, and nothing reaches the cloud.
        JSONObject noOrg = new JSONObject();
        noOrg.put("mail_address", "other@buyer.test");
        noOrg.put("imap_address", "imap.buyer.test");
        assertEquals("0201", api.syncConfig(noOrg).getString("errcode"));
        flag.put("orgId", ORG_ID);
        flag.put("mail_address", "other@buyer.test");
        assertEquals("0002", api.syncEnableFlag(flag).getString("errcode"));
    }

    /**
     * The fields manualGetEmail reads from each mailbox, including syn_time and createorg.
     */
    private static DynamicObjectCollection mailboxes() {
        return QueryServiceHelper.query("rim_supplier_mail", "id,mail_address,syn_time,createorg", null);
    }

    /**
     * The getFile key is set only when given, so null leaves it out entirely.
     */
    private static JSONObject batchParam(String getFile) {
        JSONObject param = new JSONObject();
        param.put("task_type", "1");
        param.put("mail_type", "1");
        if (getFile != null) {
            param.put("getFile", getFile);
        }
        return param;
    }

    /**
     * taskId also feeds the subject and sender, which the pull assertions check.
     */
    private static String task(int taskId, long orgId, String receiveAddress, String sendTime, String files) {
        return "{\"taskId\": " + taskId + ", \"orgId\": " + orgId + ", \"receiveAddress\": \"" + receiveAddress + "\","
                + " \"mailSubject\": \"发票 " + taskId + "\", \"mailUser\": \"supplier-" + taskId + "@seller.test\","
                + " \"sendTime\": \"" + sendTime + "\", \"files\": " + files + "}";
    }

    /**
     * The L suffix makes the product long, so values above 596 hours do not wrap in int
     * arithmetic; 72 gives 259,200,000 ms before now.
     */
    private static String hoursAgo(Date now, int hours) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now.getTime() - hours * 3600000L));
    }
}
