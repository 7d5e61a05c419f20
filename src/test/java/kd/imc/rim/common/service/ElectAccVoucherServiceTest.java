/*
 * Exercises ElectAccVoucherService.dealVoucher end to end. A zip holding an XBRL instance and a
 * signature entry is uploaded and dealt for an org, and the test checks the returned JSON, the
 * stored rim_invoice_voucher row and the rim_invoice row. Before each test an enterprise flagged
 * isvoucher and an org pointing at it are saved, so org 100 passes the voucher check while any
 * other org is refused. voucherZip builds the package with the zip helper of
 * RecognitionCheckServiceTest, and the StandIn extension serves the uploaded file.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Electronic accounting voucher intake: a voucher zip (XBRL instance and its signature) becomes a
 * stored voucher and a saved invoice, with the XBRL taken out at the invoice-cloud stand-in.
 */
class ElectAccVoucherServiceTest {

    /**
     * Only this org is linked to the voucher-enabled enterprise in resetData; the refusal test
     * uses 200 to fall outside it.
     */
    private static final long ORG_ID = 100L;
    /**
     * Shared by the XBRL body and the rim_invoice lookups, so both sides change together.
     */
    private static final String INVOICE_NO = "24330000000000000021";

    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    @BeforeEach
    void resetData() {
        // The request context gets a user before any row is saved or any voucher is dealt.
        RequestContext.get().setUserId("1");
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("isvoucher", "1");
        // The enterprise is saved first so that its primary key exists when the org row points at
        // it through epinfo.
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", ORG_ID);
        org.set("epinfo", enterprise.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{org});
    }

    @Test
    void signedVoucherZipBecomesVoucherAndInvoice() throws IOException {
        // A non-empty signature entry makes the voucher count as signed; the refusal test sends an
        // empty one.
        JSONObject result = deal(voucherZip("sig".getBytes(StandardCharsets.UTF_8)), ORG_ID);

        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        // The instance carries type code 01 and the issuer schema, and the result must map this to
        // the electric special invoice type.
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), invoice.getLong("invoiceType"));
        assertNotNull(invoice.getString("mainId"));
        // The voucher row is found by the serialNo that the result hands back, which ties the
        // reply to what was stored.
        DynamicObject voucher = QueryServiceHelper.queryOne("rim_invoice_voucher", "xbrl_type,xbrl_name,cert_subject_info",
                new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serialNo"))});
        assertEquals("inv", voucher.getString("xbrl_type"));
        // xbrl_name is expected to start with the base name of the .xml entry followed by an
        // underscore, so a suffix is appended after it.
        assertTrue(voucher.getString("xbrl_name").startsWith("inv_spcl_issuer_20240601_"));
        // cert_subject_info is taken from the CertSubjectInfo element of the instance.
        assertEquals("CN=Tax Authority", voucher.getString("cert_subject_info"));
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter[]{new QFilter("invoice_no", "=", INVOICE_NO)}));
    }

    @Test
    void unsignedVoucherAndNonPilotOrgAreRefused() throws IOException {
        // An empty signature entry is refused with 0004, the same code that an org without voucher
        // rights gets.
        JSONObject unsigned = deal(voucherZip(new byte[0]), ORG_ID);
        assertEquals("0004", unsigned.getString("errcode"));

        JSONObject otherOrg = deal(voucherZip("sig".getBytes(StandardCharsets.UTF_8)), 200L);
        assertEquals("0004", otherOrg.getString("errcode"));
        // Neither refused call may leave an invoice behind.
        assertTrue(!QueryServiceHelper.exists("rim_invoice", new QFilter[]{new QFilter("invoice_no", "=", INVOICE_NO)}));
    }

    private static JSONObject deal(byte[] zip, long orgId) throws IOException {
        // dealVoucher takes a URL, so the zip is uploaded through FileConvertUtils first.
        String url = FileConvertUtils.upload(zip, "zip");
        // Only the URL, the file name and the org change between tests; the empty JSONObject and
        // null fill the remaining parameters.
        return new ElectAccVoucherService().dealVoucher(url, "voucher.zip", orgId, new JSONObject(), null);
    }

    private static byte[] voucherZip(byte[] signature) throws IOException {
        // The schemaRef href and the inv: elements carry every value the assertions read back:
        // number, type code, amounts, seller and certificate subject.
        String xbrl = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<xbrli:xbrl xmlns:xbrli=\"http://www.xbrl.org/2003/instance\" xmlns:link=\"http://www.xbrl.org/2003/linkbase\""
                + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:inv=\"urn:voucher:inv\">"
                + "<link:schemaRef xlink:type=\"simple\" xlink:href=\"inv_spcl_issuer_2023.xsd\"/>"
                + "<inv:InvoiceNumber contextRef=\"c\">" + INVOICE_NO + "</inv:InvoiceNumber>"
                + "<inv:InvoiceTypeCode contextRef=\"c\">01</inv:InvoiceTypeCode>"
                + "<inv:DateOfIssue contextRef=\"c\">2024-06-01</inv:DateOfIssue>"
                + "<inv:TotalAmountExcludingTax contextRef=\"c\">100.00</inv:TotalAmountExcludingTax>"
                + "<inv:TotalTaxAmount contextRef=\"c\">13.00</inv:TotalTaxAmount>"
                + "<inv:TotalAmountIncludingTax contextRef=\"c\">113.00</inv:TotalAmountIncludingTax>"
                + "<inv:SellerName contextRef=\"c\">Seller Ltd</inv:SellerName>"
                + "<inv:SellerTaxID contextRef=\"c\">91330100SALER0003</inv:SellerTaxID>"
                + "<inv:CertSubjectInfo contextRef=\"c\">CN=Tax Authority</inv:CertSubjectInfo>"
                + "</xbrli:xbrl>";
        // Entry names and contents are passed alternately, and the .xml and .sign entries share
        // one base name.
        return RecognitionCheckServiceTest.zip("inv_spcl_issuer_20240601.xml", xbrl.getBytes(StandardCharsets.UTF_8),
                "inv_spcl_issuer_20240601.sign", signature);
    }
}
