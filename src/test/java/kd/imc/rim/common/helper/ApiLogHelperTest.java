/*
 * Tests two logging paths. MailApiService.syncEnableFlag calls the cloud, and the calls are logged
 * into bdm_api_log_new in the background, but only for listed message types. The list holds
 * defaults plus those configured in rim_config under save_log_msg_types, and access_token is left
 * out of the logged text. ILogHelper writes operation logs to bos_log. setUp clears the rim_config
 * cache and sets the org, user, user name and trace id that the log rows are expected to carry.
 * Background saves are awaited by polling.
 */
package kd.imc.rim.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.invoice.supplierticket.MailApiService;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * Invoice-cloud calls are logged (in the background) only for the listed message types, without
 * their token; operation logs go to the host's log service.
 */
class ApiLogHelperTest {

    private static final long ORG_ID = 9600L;

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    @BeforeEach
    void setUp() {
        ImcConfigUtil.removeCache("rim_config");
        RequestContext rc = RequestContext.get();
        rc.setOrgId(ORG_ID);
        rc.setUserId("10");
        rc.setUserName("zhang");
        rc.setTraceId("trace-1");
    }

    @Test
    void listedCloudCallsAreLoggedWithoutToken() throws InterruptedException {
        MailApiService mail = new MailApiService();
        mail.syncEnableFlag(mailbox());
        // Blocks until the background save of the mail call's log appears, or fails after about 5
        // s.
        DynamicObject log = awaitLog("mail_enable_sync");
        assertTrue(log.getString("opdesc").contains("eventType=44"));
        assertFalse(log.getString("opdesc").contains("access_token"));
        // The response column is expected to hold the trace id of the request context.
        assertEquals("trace-1", log.getString("response"));
        assertEquals("zhang", log.getString("username"));
        assertTrue(log.getString("request_tag").contains("m@example.com"));
        assertTrue(log.getString("response_tag").contains("errcode"));
        // the token call before it is not a listed type
        Thread.sleep(300);
        assertEquals(1, QueryServiceHelper.query("bdm_api_log_new", "id", new QFilter[0]).size());

        // configured types are logged too
        ImcConfigUtil.putCache("rim_config", "save_log_msg_types", "mail_x,,aws_token");
        mail.syncEnableFlag(mailbox());
        assertNotNull(awaitLog("aws_token"));
        // the second call's own log is written in the background too: wait for it before the next test resets the data
        for (int i = 0; i < 50 && QueryServiceHelper.query("bdm_api_log_new", "id", new QFilter[0]).size() < 3; i++) {
            Thread.sleep(100);
        }
        // Three rows: the first mail call, plus the token call and the mail call of the second
        // sync.
        assertEquals(3, QueryServiceHelper.query("bdm_api_log_new", "id", new QFilter[0]).size());
    }

    @Test
    void operationLogsGoToTheHostLogService() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setAppId("rim");
        // The plugin's view has app id "rim", which becomes bizappid on the first log.
        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(new IFormView(parameter));
        // An org of 0 is replaced by the context org, 9600, while the explicit 77 in the next log
        // is kept.
        ILogHelper.saveLog(ILogHelper.buildLogInfo(plugin, "提交预勾选", "结果：成功", "rim_ready_dudect_select", 0L));
        ILogHelper.saveLog(ILogHelper.buildLogInfo("", "删除", "流水号S1", "rim_invoice", 77L));
        // A null log info writes nothing, so only two rows exist.
        ILogHelper.saveLog(null);

        // Ordered by id, so the rows come back in save order.
        DynamicObjectCollection logs = QueryServiceHelper.query("bos_log", "userid,bizappid,bizobjid,orgid,opname,opdescription",
                new QFilter[0], "id");
        assertEquals(2, logs.size());
        assertEquals("rim", logs.get(0).getString("bizappid"));
        assertEquals(ORG_ID, logs.get(0).getLong("orgid"));
        assertEquals(10L, logs.get(0).getLong("userid"));
        assertEquals("结果：成功", logs.get(0).getString("opdescription"));
        assertEquals(" ", logs.get(1).getString("bizappid"));
        assertEquals(77L, logs.get(1).getLong("orgid"));
    }

    private static JSONObject mailbox() {
        JSONObject mailbox = new JSONObject();
        mailbox.put("orgId", ORG_ID);
        mailbox.put("mail_address", "m@example.com");
        mailbox.put("imap_address", "imap.example.com");
        mailbox.put("port", "993");
        mailbox.put("auth_code", "code");
        mailbox.put("enable", "1");
        return mailbox;
    }

    /**
     * The log row of the message type, waiting up to 5 s for the background save.
     */
    private static DynamicObject awaitLog(String msgType) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            DynamicObject log = QueryServiceHelper.queryOne("bdm_api_log_new", "opname,opdesc,request_tag,response,response_tag,username",
                    new QFilter[] {new QFilter("opname", "=", msgType)});
            if (log != null) {
                return log;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no log of " + msgType);
    }
}
