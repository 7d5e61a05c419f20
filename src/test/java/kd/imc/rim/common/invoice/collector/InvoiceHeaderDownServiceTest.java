/*
 * Calls the two application methods of InvoiceHeaderDownService for the buyer TAX_NO and checks
 * the rows they write to rim_down_log. DATA maps that buyer to the e-tax account etax-user. An
 * accepted application leaves one log per call, holding a non-empty task number, the account, the
 * invoice types and the period. A refused application leaves no log. The second test spoils the
 * shared client secret, then reloads the whole config from the server in finally.
 */
package kd.imc.rim.common.invoice.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.stub.server.RemoteStubConfig;

/**
 * New e-tax header download application: each accepted application is recorded as a download log.
 */
class InvoiceHeaderDownServiceTest {

    private static final Long ORG_ID = 100L;
    private static final String TAX_NO = "91330100MA2BUYER01";
    private static final String DATA = "{" + StandIn.AWS_CLIENT + ","
            + " \"tax\": {\"accounts\": {\"" + TAX_NO + "\": \"etax-user\"}, \"invoices\": []}}";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn(DATA);

    @Test
    void unselectedAndTaxPeriodApplicationsAreLogged() {
        InvoiceHeaderDownService service = new InvoiceHeaderDownService(ORG_ID);
        // The status list "0,7" passed here is expected back in the log's json_tag, under
        // searchOpt.multInvoiceStatus.
        service.applyUnSelectTable(TAX_NO, "0", "2024-03-01", "2024-03-31", "0,7");
        // For the period 202403 the log is expected to carry the end date 2024-03-31, the last day
        // of that month. It should also record aws_invoice_type "21" and the HGJKS type code.
        service.applySelectedTable(TAX_NO, "1", "2", "202403");

        // The assertions expect the row with sync_type "10" before the one with "8", which is text
        // order. So index 0 is the period log and index 1 the unselected log.
        DynamicObjectCollection logs = QueryServiceHelper.query("rim_down_log",
                "sync_type,gov_status,taskno,account,invoice_type,aws_invoice_type,invoice_startdate,invoice_enddate,json_tag",
                new QFilter[]{new QFilter("tax_no", "=", TAX_NO)}, "sync_type");
        assertEquals(2, logs.size());
        DynamicObject period = logs.get(0);
        assertEquals("10", period.getString("sync_type"));
        assertEquals("6", period.getString("gov_status"));
        assertFalse(period.getString("taskno").isEmpty());
        assertEquals("etax-user", period.getString("account"));
        assertEquals("21", period.getString("aws_invoice_type"));
        assertEquals(InputInvoiceTypeEnum.HGJKS.getCode().longValue(), period.getLong("invoice_type"));
        assertEquals("2024-03-31", DateUtils.format(period.getDate("invoice_enddate")));
        DynamicObject unselected = logs.get(1);
        assertEquals("8", unselected.getString("sync_type"));
        assertEquals("2024-03-01", DateUtils.format(unselected.getDate("invoice_startdate")));
        JSONObject searchOpt = JSON.parseObject(unselected.getString("json_tag")).getJSONObject("searchOpt");
        assertEquals("0,7", searchOpt.getString("multInvoiceStatus"));
    }

    @Test
    void refusedApplicationWritesNoLog() {
        // Changing only the AWS client secret makes the application fail, which is expected to
        // leave rim_down_log empty.
        ImcConfigUtil.putCache(RemoteStubConfig.AWS_TYPE, "clientsecret", "wrong-secret");
        try {
            new InvoiceHeaderDownService(ORG_ID).applySelectedTable(TAX_NO, "0", "1", "");
            assertTrue(QueryServiceHelper.query("rim_down_log", "id", new QFilter[0]).isEmpty());
        } finally {
            // configure reloads the config from the shared server, which undoes the wrong secret
            // for later tests.
            RemoteStubConfig.configure(STAND_IN.server());
        }
    }
}
