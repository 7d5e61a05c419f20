/*
 * Builds the rows the bill-match tests work on, using BusinessDataServiceHelper and
 * SaveServiceHelper against the StubDb that StandIn empties before each test. baseData must run
 * first, from a test class's @BeforeEach, because invoice and bill refer by fixed ids to the org,
 * supplier and invoice type it saves. invoice writes a header row and a body row that share one
 * serial number; bill writes an in-stock bill with numbered lines. loadOne and load read rows back
 * through a single equality filter.
 */
package kd.imc.rim.common.billmatch;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.DateUtils;

/**
 * Test data of the bill-match jobs: one buyer org, one supplier with an amount-priority rule
 * (absolute amount tolerance 1), special electronic invoices and in-stock bills of that supplier.
 */
public final class BillMatchTestData {

    public static final long ORG_ID = 100L;
    public static final String USER_ID = "1001";
    public static final String BUYER_TAX_NO = "91330100BUYER00001";
    public static final long SUPPLIER_ID = 2001L;
    public static final String SUPPLIER_NAME = "宁波供货有限公司";
    public static final Long INVOICE_TYPE = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
    /**
     * Gives the StandIn data {"aws": {...}}; the braces are needed because AWS_CLIENT is only a
     * member fragment.
     */
    public static final String SERVER_DATA = "{" + StandIn.AWS_CLIENT + "}";

    private BillMatchTestData() {
    }

    public static void baseData() {
        // Keeps StandIn's org but replaces its default user for the test.
        RequestContext context = RequestContext.get();
        context.setOrgId(ORG_ID);
        context.setUserId(USER_ID);

        // row sets fixed ids, so invoice and bill can refer to org, supplier and invoice type
        // without reading them back.
        DynamicObject org = row("bos_org", ORG_ID);
        org.set("number", "ORG-100");
        org.set("name", "杭州采购有限公司");
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("number", BUYER_TAX_NO);
        enterprise.set("name", "杭州采购有限公司");
        enterprise.set("org", ORG_ID);
        DynamicObject supplier = row("bd_supplier", SUPPLIER_ID);
        supplier.set("number", "S-2001");
        supplier.set("name", SUPPLIER_NAME);
        supplier.set("enable", "1");
        DynamicObject invoiceType = row("bd_invoicetype", INVOICE_TYPE);
        invoiceType.set("name", "电子专用发票");
        // The rule gets no fixed id; tests find it again by its number "RULE-1".
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("rim_bill_match_rule");
        rule.set("number", "RULE-1");
        rule.set("enable", "1");
        rule.set("priority", "1");
        rule.set("priority_rule", "1");
        rule.set("store_date", "1");
        rule.set("invoice_date", "1");
        // Together, these three fields make the absolute amount tolerance of 1 that the class
        // comment names.
        rule.set("invoice_amount", true);
        rule.set("percent_abs_amount", "1");
        rule.set("abs_amount", BigDecimal.ONE);
        // All five rows go into one save call.
        SaveServiceHelper.save(new DynamicObject[]{org, enterprise, supplier, invoiceType, rule});
    }

    /**
     * An invoice header and its special-invoice body; each line is {goods name, quantity, unit price, amount, line status}.
     */
    public static void invoice(String serialNo, String invoiceDate, String matchStatus, String checkStatus, Object[]... lines) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object[] line : lines) {
            total = total.add(new BigDecimal(line[3].toString()));
        }
        DynamicObject header = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        DynamicObject body = BusinessDataServiceHelper.newDynamicObject("rim_inv_special");
        // Header and body get the same identifying fields, so both can be found by serial_no and
        // agree on number, buyer, seller and total.
        for (DynamicObject invoice : new DynamicObject[]{header, body}) {
            invoice.set("serial_no", serialNo);
            invoice.set("tenant_no", " ");
            invoice.set("invoice_type", INVOICE_TYPE);
            invoice.set("org", ORG_ID);
            invoice.set("invoice_code", "");
            // invoice_no is a fixed prefix plus the serial number, e.g. "2433G" for serial "G".
            invoice.set("invoice_no", "2433" + serialNo);
            invoice.set("invoice_date", DateUtils.stringToDate(invoiceDate, "yyyy-MM-dd"));
            invoice.set("buyer_tax_no", BUYER_TAX_NO);
            invoice.set("buyer_name", "杭州采购有限公司");
            invoice.set("saler_name", SUPPLIER_NAME);
            invoice.set("total_amount", total);
        }
        // Only the header carries match, check and delete status; the match status is a parameter
        // so tests can start from any state.
        header.set("match_status", matchStatus);
        header.set("check_status", checkStatus);
        header.set("delete", "0");
        DynamicObjectCollection items = body.getDynamicObjectCollection("items");
        for (Object[] line : lines) {
            DynamicObject item = items.addNew();
            item.set("goods_name", line[0]);
            // Every line gets the same spec and unit as the bill lines, so only name, quantity,
            // price and amount can differ between the two sides. A test that needs another unit
            // changes the saved body afterwards.
            item.set("spec_model", "Q235");
            item.set("unit", "件");
            // A null quantity or price stays null instead of failing in BigDecimal, which allows
            // discount lines.
            item.set("num", line[1] == null ? null : new BigDecimal(line[1].toString()));
            item.set("unit_price", line[2] == null ? null : new BigDecimal(line[2].toString()));
            item.set("detail_amount", new BigDecimal(line[3].toString()));
            item.set("line_match_status", line[4]);
        }
        SaveServiceHelper.save(new DynamicObject[]{header, body});
    }

    /**
     * An audited in-stock bill of the supplier for the buyer org; each line is {material name, quantity, unit price, amount}.
     */
    public static long bill(String billNo, String system, Object[]... lines) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("rim_instock_bill");
        bill.set("billno", billNo);
        bill.set("supplier", SUPPLIER_ID);
        bill.set("org", ORG_ID);
        // The issue date is the time of the call, not a parameter, and the bill and every line
        // start in match status "1".
        bill.set("issue_date", new Date());
        bill.set("system", system);
        bill.set("match_status", "1");
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        int seq = 0;
        for (Object[] line : lines) {
            seq++;
            DynamicObject item = items.addNew();
            // uniqueid is billNo-seq with seq starting at 1, e.g. "RK-1-1" and "RK-1-2" for a
            // two-line bill; relation rows name bill lines by this value as materialid.
            item.set("uniqueid", billNo + "-" + seq);
            item.set("line_match_status", "1");
            item.set("material_no", "M-" + seq);
            item.set("material_name", line[0]);
            item.set("spec_model", "Q235");
            item.set("unit_text", "件");
            item.set("num", new BigDecimal(line[1].toString()));
            item.set("unit_price", new BigDecimal(line[2].toString()));
            item.set("amount", new BigDecimal(line[3].toString()));
            item.set("orderno", "PO-" + billNo);
            item.set("material_seq", String.valueOf(seq));
        }
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // The id is read from the object after the save call.
        return bill.getLong("id");
    }

    public static DynamicObject loadOne(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter(field, "=", value)});
    }

    public static DynamicObject[] load(String entity, String field, Object value) {
        // Only the id field is loaded, which is enough for tests that count matching rows.
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[]{new QFilter(field, "=", value)});
    }

    private static DynamicObject row(String entity, long id) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        return obj;
    }
}
