/*
 * Checks InvoiceSaveService, chosen by invoice type code, against a stub database. Each type is
 * saved into rim_invoice plus its own type entity and lines, then read back through
 * InvoiceConvertService as API JSON. Further tests cover resaving the same invoice, the
 * distributed save lock keyed by the invoice's unique key, the line handling of particular type
 * savers, and the currency lookup for overseas types. Every input comes from one JSON template
 * that the invoice helper adapts per type.
 */
package kd.imc.rim.common.invoice.save;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StubDb;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * Storing one invoice of each type (rim_invoice, the type entity and its lines) and reading it
 * back as API JSON; then the save rules: a second save updates in place, the save lock, and the
 * line rules of the type savers.
 */
class InvoiceSaveServiceTest {

    /**
     * Each test starts with an empty stub database and user 100001, which is the first collecting
     * user in the resave test.
     */
    @BeforeEach
    void setUp() {
        StubDb.reset();
        RequestContext.get().setOrgId(100L);
        RequestContext.get().setUserId("100001");
    }

    /**
     * Runs for every type except ALL_INVOICE.
     */
    @ParameterizedTest
    @EnumSource(value = InputInvoiceTypeEnum.class, names = "ALL_INVOICE", mode = EnumSource.Mode.EXCLUDE)
    void savesEachTypeAndConvertsItBack(InputInvoiceTypeEnum type) {
        InvoiceSaveResult result = InvoiceSaveService.newInstance(String.valueOf(type.getCode())).save(invoice(type, "20240001"));

        // The save result gives three keys: mainId for rim_invoice, invoiceId for the type entity,
        // and the serialNo that links the two.
        DynamicObject main = BusinessDataServiceHelper.loadSingle(result.getMainId(), "rim_invoice");
        assertEquals(type.getCode(), main.getDynamicObject("invoice_type").getPkValue());
        assertEquals("20240001", main.getString("invoice_no"));
        // compareTo ignores scale, so a stored 113.00 equals 113.
        assertEquals(0, new BigDecimal("113").compareTo(main.getBigDecimal("total_amount")));
        DynamicObject body = BusinessDataServiceHelper.loadSingle(result.getInvoiceId(), InputInvoiceTypeEnum.getEntity(type.getCode()));
        assertEquals(result.getSerialNo(), body.getString("serial_no"));
        // Types with an item class store the template's one line; the other types store no lines.
        boolean hasLines = InputInvoiceTypeEnum.getItemClazzByCode(type.getCode()) != null;
        assertEquals(hasLines ? 1 : 0, body.getDynamicObjectCollection("items").size());

        // convert is given null as its third argument. The API JSON reports the aws type as
        // invoiceType, not the internal code.
        JSONObject api = InvoiceConvertService.newInstance(type.getCode()).convert(main, body, null);
        assertEquals(result.getSerialNo(), api.getString("serialNo"));
        assertEquals(type.getAwsType(), api.getString("invoiceType"));
        assertEquals("20240001", api.getString("invoiceNo"));
        assertEquals(0, new BigDecimal("113").compareTo(api.getBigDecimal("totalAmount")));
        // The general types report their total as invoiceAmount.
        String amount = "rim_inv_general".equals(InputInvoiceTypeEnum.getEntity(type.getCode())) ? "113" : "100";
        assertEquals(0, new BigDecimal(amount).compareTo(api.getBigDecimal("invoiceAmount")), api.getString("invoiceAmount"));
        // Every type reports 13, the template's totalTaxAmount, and on failure the message shows
        // the actual value.
        assertEquals(0, new BigDecimal("13").compareTo(api.getBigDecimal("totalTaxAmount")), api.getString("totalTaxAmount"));
    }

    @Test
    void secondSaveUpdatesTheStoredInvoice() {
        InvoiceSaveService service = InvoiceSaveService.newInstance("4");
        JSONObject first = invoice(InputInvoiceTypeEnum.SPECIAL_PAPER, "20240002");
        // The first save carries an extra zero-amount line H, and the second save has only the
        // template line. After both saves the body holds a single line.
        first.getJSONArray("items").add(JSON.parseObject("{\"goodsName\": \"H\", \"detailAmount\": 0}"));
        InvoiceSaveResult saved = service.save(first);
        JSONObject again = invoice(InputInvoiceTypeEnum.SPECIAL_PAPER, "20240002");
        // A different operate_user on the resave adds a second collect_user_entry row, and
        // ext_info MN becomes 2.
        again.put("operate_user", 100002L);
        InvoiceSaveResult resaved = service.save(again);

        // The resave returns the same serial number and main id, and no second rim_inv_special row
        // is created.
        assertEquals(saved.getSerialNo(), resaved.getSerialNo());
        assertEquals(saved.getMainId(), resaved.getMainId());
        assertEquals(1, QueryServiceHelper.query("rim_inv_special", "id", new QFilter[0]).size());
        DynamicObject main = BusinessDataServiceHelper.loadSingle(saved.getMainId(), "rim_invoice");
        assertEquals(2, main.getDynamicObjectCollection("collect_user_entry").size());
        assertEquals("2", JSON.parseObject(main.getString("ext_info")).getString("MN"));
        assertEquals(1, BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), "rim_inv_special")
                .getDynamicObjectCollection("items").size());

        // Codes 0 and 999 have no saver, so newInstance returns null.
        assertNull(InvoiceSaveService.newInstance("0"));
        assertNull(InvoiceSaveService.newInstance("999"));
    }

    @Test
    void busySaveLockOfATaxProofIsARepeatSave() throws Exception {
        InvoiceSaveService service = InvoiceSaveService.newInstance(String.valueOf(InputInvoiceTypeEnum.TAX_PROOF.getCode()));
        JSONObject proof = invoice(InputInvoiceTypeEnum.TAX_PROOF, "20240003");
        service.save(proof);
        // The first save writes invoiceUniqueKey into the input JSON, and the key includes the
        // buyer tax number. The lock name below is built from this key.
        String key = proof.getString("invoiceUniqueKey");
        assertTrue(key.contains("91330100MA2BUYER01"), key);

        // The lock is taken and later closed on the same single worker thread. It is therefore
        // held by a thread other than the one calling save.
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            DLock held = other.submit(() -> {
                DLock lock = DLock.create("rim.InvoiceSave-" + key, "test");
                lock.tryLock();
                return lock;
            }).get();
            // While the lock is held, the repeat save fails with MsgException code 3111.
            MsgException e = assertThrows(MsgException.class, () -> service.save(invoice(InputInvoiceTypeEnum.TAX_PROOF, "20240003")));
            assertEquals("3111", e.getErrorCode());
            // Closing the lock on the worker thread releases it before the executor is shut down.
            other.submit(held::close).get();
        } finally {
            other.shutdown();
        }
    }

    @Test
    void lineRulesOfTheTypeSavers() {
        JSONObject financial = invoice(InputInvoiceTypeEnum.FINANCIAL_INVOICE, "20240004");
        // Two financial lines, each with one auxiliary line, are stored as two auxiliaryItems rows
        // on the body.
        financial.put("items", JSON.parseArray("[{\"itemName\": \"A\", \"auxiliaryItems\": [{\"auxItemName\": \"A1\"}]},"
                + " {\"itemName\": \"B\", \"auxiliaryItems\": [{\"auxItemName\": \"B1\"}]}]"));
        InvoiceSaveResult saved = InvoiceSaveService.newInstance("25").save(financial);
        assertEquals(2, BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), "rim_inv_financial")
                .getDynamicObjectCollection("auxiliaryItems").size());

        JSONObject ordinary = invoice(InputInvoiceTypeEnum.ORDINARY_PAPER, "20240005");
        // A line named (详见销货清单) with amount 100 is added after the template line, and only one
        // line is stored.
        ordinary.getJSONArray("items").add(JSON.parseObject("{\"goodsName\": \"(详见销货清单)\", \"detailAmount\": 100}"));
        saved = InvoiceSaveService.newInstance("3").save(ordinary);
        assertEquals(1, BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), "rim_inv_ordinary")
                .getDynamicObjectCollection("items").size());

        JSONObject air = invoice(InputInvoiceTypeEnum.AIR_ELE_INVOICE, "20240006");
        // issuingStatus is stored on the air body as issuing_status.
        air.put("invoiceStatus", "0");
        air.put("issuingStatus", "正常");
        saved = InvoiceSaveService.newInstance("28").save(air);
        assertEquals("正常", BusinessDataServiceHelper.loadSingle(saved.getInvoiceId(), "rim_inv_air_ele").getString("issuing_status"));
    }

    @Test
    void overseasHeaderTakesTheCurrencyFoundByName() {
        // One currency whose number is USD and whose name is 美元. The checked save finds it by
        // number and the unchecked save finds it by name.
        DynamicObject currency = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        currency.set("number", "USD");
        currency.set("name", "美元");
        SaveServiceHelper.save(new DynamicObject[] {currency});
        for (InputInvoiceTypeEnum type : new InputInvoiceTypeEnum[] {InputInvoiceTypeEnum.OVERSEA_INVOICE,
            InputInvoiceTypeEnum.OVERSEA_RECEIPT}) {
            InvoiceSaveService service = InvoiceSaveService.newInstance(String.valueOf(type.getCode()));
            JSONObject checked = invoice(type, "C-" + type.getCode());
            checked.put("currencyName", "USD");
            InvoiceSaveResult saved = service.save(checked);
            assertEquals(currency.getPkValue(), BusinessDataServiceHelper.loadSingle(saved.getMainId(), "rim_invoice").get("currencyid"));

            JSONObject unchecked = invoice(type, "U-" + type.getCode());
            unchecked.put("currencyName", "美元");
            // saveUncheckInvoice writes to rim_invoice_uncheck, and the row is found there by its
            // invoice number.
            service.saveUncheckInvoice(unchecked, "1");
            assertEquals(currency.getPkValue(), QueryServiceHelper.queryOne("rim_invoice_uncheck", "currencyid",
                    new QFilter[] {new QFilter("invoice_no", "=", "U-" + type.getCode())}).get("currencyid"));
        }
    }

    private static JSONObject invoice(InputInvoiceTypeEnum type, String no) {
        JSONObject json = JSON.parseObject("{\"invoiceCode\": \"044001900111\", \"invoiceDate\": \"2024-07-01\","
                + " \"invoiceAmount\": 100, \"totalTaxAmount\": 13, \"totalAmount\": 113, \"salerName\": \"S\", \"buyerName\": \"B\","
                + " \"buyerTaxNo\": \"91330100MA2BUYER01\", \"items\": [{\"goodsName\": \"G\", \"detailAmount\": 100, \"num\": 1,"
                + " \"unitPrice\": 100, \"taxRate\": 0.13, \"taxAmount\": 13}]}");
        // invoiceType is the internal code. The template's single line matches the header amounts:
        // 100 + 13 = 113.
        json.put("invoiceType", type.getCode());
        json.put("invoiceNo", no);
        // The same number goes under invoiceNo, taxPaidProofNo and electronicTicketNum, so each
        // type saver finds it whichever of these keys it reads.
        json.put("taxPaidProofNo", no);
        json.put("electronicTicketNum", no);
        return json;
    }
}
