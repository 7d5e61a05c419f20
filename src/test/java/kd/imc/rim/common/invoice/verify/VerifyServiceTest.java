/*
 * Tests two VerifyService rules on data reset per test, with org 100 on the request context. The
 * NEXTWEEK date operator is checked at now, 7 days and 14 days ahead. For the buyer address, a
 * sim_invoice_setting row for tax number BUYER supplies the company address, and a config value of
 * "2" for buyer_address_phone makes getVerifyItem return one item. compare with that item returns
 * null when the invoice address matches and a non-null result when it differs.
 */
package kd.imc.rim.common.invoice.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Compliance rules the verification rests on: the "next week" date operator, and the buyer address
 * compared with the company's default address regardless of whitespace.
 */
class VerifyServiceTest {

    /**
     * Links the setting's taxno to the taxNo passed in param, which is how the company address is
     * found.
     */
    private static final String BUYER = "91330100VERIFYBUY1";

    @BeforeEach
    void resetData() {
        StubDb.reset();
        RequestContext.get().setOrgId(100L);
    }

    @Test
    void nextWeekOperator() {
        Date now = new Date();
        // Only 7 days ahead falls under NEXTWEEK; now and 14 days ahead both fall outside it.
        assertTrue(VerifyService.compare(DateUtils.addDay(now, 7), CompareTypeEnum.NEXTWEEK.getId(), null, null));
        assertFalse(VerifyService.compare(now, CompareTypeEnum.NEXTWEEK.getId(), null, null));
        assertFalse(VerifyService.compare(DateUtils.addDay(now, 14), CompareTypeEnum.NEXTWEEK.getId(), null, null));
    }

    @Test
    void buyerAddressIsComparedWithoutWhitespace() {
        DynamicObject setting = BusinessDataServiceHelper.newDynamicObject("sim_invoice_setting");
        setting.set("taxno", BUYER);
        setting.set("invoiceaddr", "杭州市文三路8号 0571-88886666");
        // ischeck "1" marks this setting row as one to check against.
        setting.set("ischeck", "1");
        SaveServiceHelper.save(new DynamicObject[]{setting});
        // The same config object is given to getVerifyItem directly and to compare inside param
        // under rimVerifyConfig.
        JSONObject config = JSONObject.parseObject("{\"buyer_address_phone\": \"2\"}");
        Map<String, Object> param = new HashMap<>();
        param.put("taxNo", BUYER);
        param.put("rimVerifyConfig", config);
        Map<String, Object> invoice = new HashMap<>();
        invoice.put("invoice_type", InputInvoiceTypeEnum.SPECIAL_PAPER.getCode());
        invoice.put("serial_no", "VERIFY-1");
        // Differs from the setting only in a tab where the setting has a space.
        invoice.put("buyer_address_phone", "杭州市文三路8号\t0571-88886666");

        List<VerifyItem> items = VerifyService.getVerifyItem(config, param, invoice);
        assertEquals(1, items.size());
        // null means the address check passed.
        assertNull(VerifyService.compare(items.get(0), param, invoice));

        // The street and number differ, not only the whitespace, so compare reports a result.
        invoice.put("buyer_address_phone", "杭州市文二路9号 0571-88886666");
        assertNotNull(VerifyService.compare(items.get(0), param, invoice));
    }
}
