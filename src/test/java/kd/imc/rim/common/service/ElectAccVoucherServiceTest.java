/*
 * Feeds voucher files to ElectAccVoucherService.dealVoucher after uploading them through
 * FileConvertUtils. It then reads the result's errcode and the rows saved in rim_invoice_voucher
 * and rim_invoice. setUp links org ORG_ID to an enterprise with isvoucher 1, and that link is the
 * only difference from org 200 in the refusal test. A voucher is either a zip pairing the XBRL
 * with a .sign entry, or the same XBRL signed in place as XML or embedded in a PDF with a detached
 * CMS signature; a one-byte change to either signed form must give 0004. signedPdf and tampered
 * are package-visible so that RecognitionCheckServiceTest builds its forged PDF with them.
 */
package kd.imc.rim.common.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Date;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.w3c.dom.Document;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.StandIn;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Electronic accounting voucher intake: a voucher zip (XBRL instance and its signature) becomes a
 * stored voucher and a saved invoice, with the XBRL taken out at the invoice-cloud stand-in; local
 * analysis takes a PDF or an XML only when its signature verifies.
 */
class ElectAccVoucherServiceTest {

    private static final long ORG_ID = 100L;
    /**
     * Written into the XBRL; the rim_invoice checks look for this number.
     */
    private static final String INVOICE_NO = "24330000000000000021";

    /**
     * One server for the class, holding only the AWS_CLIENT settings and no tax or recognition
     * data.
     */
    @RegisterExtension
    static final StandIn STAND_IN = new StandIn("{" + StandIn.AWS_CLIENT + "}");

    /**
     * Sets user 1 on the request context before every test. The org row links by epinfo to the
     * enterprise's primary key, which is read after that enterprise, with isvoucher 1, is saved.
     */
    @BeforeEach
    void resetData() {
        RequestContext.get().setUserId("1");
        DynamicObject enterprise = BusinessDataServiceHelper.newDynamicObject("bdm_enterprise_baseinfo");
        enterprise.set("isvoucher", "1");
        SaveServiceHelper.save(new DynamicObject[]{enterprise});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bdm_org");
        org.set("id", ORG_ID);
        org.set("epinfo", enterprise.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{org});
    }

    /**
     * A zip whose signature bytes are sig yields errcode 0000 and one invoice of type
     * ELECTRIC_SPECIAL with a mainId. The voucher row, found by the invoice's serialNo, has
     * xbrl_type inv, an xbrl_name starting with the zip entry's base name and an underscore, and
     * the CertSubjectInfo text as cert_subject_info.
     */
    @Test
    void signedVoucherZipBecomesVoucherAndInvoice() throws IOException {
        JSONObject result = deal(voucherZip("sig".getBytes(StandardCharsets.UTF_8)), "voucher.zip", ORG_ID);

        assertEquals("0000", result.getString("errcode"));
        JSONObject invoice = result.getJSONArray("data").getJSONObject(0);
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), invoice.getLong("invoiceType"));
        assertNotNull(invoice.getString("mainId"));
        DynamicObject voucher = QueryServiceHelper.queryOne("rim_invoice_voucher", "xbrl_type,xbrl_name,cert_subject_info",
                new QFilter[]{new QFilter("serial_no", "=", invoice.getString("serialNo"))});
        assertEquals("inv", voucher.getString("xbrl_type"));
        assertTrue(voucher.getString("xbrl_name").startsWith("inv_spcl_issuer_20240601_"));
        assertEquals("CN=Tax Authority", voucher.getString("cert_subject_info"));
        assertTrue(QueryServiceHelper.exists("rim_invoice", new QFilter[]{new QFilter("invoice_no", "=", INVOICE_NO)}));
    }

    /**
     * An empty .sign entry gives 0004, and so does a correctly signed zip for org 200, which setUp
     * never linked to an enterprise. After both calls, no rim_invoice row with INVOICE_NO exists.
     */
    @Test
    void unsignedVoucherAndNonPilotOrgAreRefused() throws IOException {
        JSONObject unsigned = deal(voucherZip(new byte[0]), "voucher.zip", ORG_ID);
        assertEquals("0004", unsigned.getString("errcode"));

        JSONObject otherOrg = deal(voucherZip("sig".getBytes(StandardCharsets.UTF_8)), "voucher.zip", 200L);
        assertEquals("0004", otherOrg.getString("errcode"));
        assertTrue(!QueryServiceHelper.exists("rim_invoice", new QFilter[]{new QFilter("invoice_no", "=", INVOICE_NO)}));
    }

    /**
     * Sets rimpl to local under rim_recog_check for local analysis only within this test, and the
     * finally blanks it again so later tests do not run with it. One fresh RSA pair signs both the
     * XML and the PDF, and the changed copies are dealt with before the valid ones.
     */
    @Test
    void localAnalysisTakesOnlyAVoucherWhoseSignatureVerifies() throws Exception {
        ImcConfigUtil.putCache("rim_recog_check", "rimpl", "local");
        try {
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            String xml = new String(signedXml(keys), StandardCharsets.UTF_8);
            // Replacing 113.00 alters only TotalAmountIncludingTax, because the signature's base64
            // values contain no dot. The signed digest therefore no longer matches the document.
            byte[] changedXml = xml.replace("113.00", "114.00").getBytes(StandardCharsets.UTF_8);
            assertEquals("0004", deal(changedXml, "voucher.xml", ORG_ID).getString("errcode"));
            byte[] pdf = signedPdf(voucherPdf(), keys);
            assertEquals("0004", deal(tampered(pdf), "voucher.pdf", ORG_ID).getString("errcode"));

            // The untouched pdf still verifies because tampered works on a clone.
            assertEquals("0000", deal(pdf, "voucher.pdf", ORG_ID).getString("errcode"));
            assertEquals("0000", deal(xml.getBytes(StandardCharsets.UTF_8), "voucher.xml", ORG_ID).getString("errcode"));
        } finally {
            ImcConfigUtil.putCache("rim_recog_check", "rimpl", "");
        }
    }

    /**
     * Uploads with the extension after the last dot (voucher.zip gives zip) and passes an empty
     * JSONObject and null as dealVoucher's last two arguments.
     */
    private static JSONObject deal(byte[] file, String fileName, long orgId) throws IOException {
        String url = FileConvertUtils.upload(file, fileName.substring(fileName.lastIndexOf('.') + 1));
        return new ElectAccVoucherService().dealVoucher(url, fileName, orgId, new JSONObject(), null);
    }

    /** The voucher XBRL with an enveloped XML signature by the given keys. */
    private static byte[] signedXml(KeyPair keys) throws Exception {
        // Parses the XBRL namespace-aware, which the DOM XML signature API needs. The empty
        // reference URI covers the whole document, and the enveloped transform leaves the
        // Signature element out of its own SHA-256 digest. The KeyValue carries the public key, so
        // the signature can be checked without a certificate. The signature is appended under the
        // root element, and the document is written back out with an identity transformer.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xbrl().getBytes(StandardCharsets.UTF_8)));
        XMLSignatureFactory signatures = XMLSignatureFactory.getInstance("DOM");
        Reference reference = signatures.newReference("", signatures.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(signatures.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo signedInfo = signatures.newSignedInfo(signatures.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                (C14NMethodParameterSpec) null), signatures.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(reference));
        KeyInfoFactory keyInfos = signatures.getKeyInfoFactory();
        signatures.newXMLSignature(signedInfo, keyInfos.newKeyInfo(Collections.singletonList(keyInfos.newKeyValue(keys.getPublic()))))
                .sign(new DOMSignContext(keys.getPrivate(), document.getDocumentElement()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toByteArray();
    }

    /** A PDF with the voucher XBRL as its embedded file. */
    private static byte[] voucherPdf() throws IOException {
        // One blank page is added, and the XBRL is registered under the name voucher.xml in the
        // embedded-files name tree of the catalog.
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            document.addPage(new PDPage());
            PDComplexFileSpecification spec = new PDComplexFileSpecification();
            spec.setFile("voucher.xml");
            spec.setEmbeddedFile(new PDEmbeddedFile(document, new ByteArrayInputStream(xbrl().getBytes(StandardCharsets.UTF_8))));
            PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
            files.setNames(Collections.singletonMap("voucher.xml", spec));
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            names.setEmbeddedFiles(files);
            document.getDocumentCatalog().setNames(names);
            document.save(out);
            return out.toByteArray();
        }
    }

    /** The PDF signed (CMS, detached) by the given keys, with a certificate of their own. */
    static byte[] signedPdf(byte[] pdf, KeyPair keys) throws Exception {
        // The certificate is self-signed: issuer and subject are both CN=Voucher Issuer, the
        // serial is 1, and it is valid from now for 86,400,000 ms, which is 24 hours. It is built
        // with the same ContentSigner as the CMS. PDFBox hands the lambda the bytes to be signed,
        // and generate with false leaves them out of the CMS, giving the detached form the
        // subfilter names. saveIncremental appends the signature after the original bytes.
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate());
        X500Name issuer = new X500Name("CN=Voucher Issuer");
        X509CertificateHolder certificate = new JcaX509v3CertificateBuilder(issuer, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), issuer, keys.getPublic()).build(signer);
        try (PDDocument document = PDDocument.load(pdf); ByteArrayOutputStream signed = new ByteArrayOutputStream()) {
            PDSignature signature = new PDSignature();
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ADBE_PKCS7_DETACHED);
            document.addSignature(signature, content -> {
                try {
                    CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
                    generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                            .build(signer, certificate));
                    generator.addCertificate(certificate);
                    return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
                } catch (OperatorCreationException | CMSException e) {
                    // The signing callback may only throw IOException, so the BouncyCastle checked
                    // exceptions are wrapped in one.
                    throw new IOException(e);
                }
            });
            document.saveIncremental(signed);
            return signed.toByteArray();
        }
    }

    /** The signed PDF with one byte of the header's binary comment, inside the signed range, changed. */
    static byte[] tampered(byte[] signedPdf) {
        // Works on a clone so that the caller's signed PDF stays valid for later use; XOR with 1
        // flips the lowest bit of byte 11.
        byte[] changed = signedPdf.clone();
        changed[11] ^= 1;
        return changed;
    }

    /**
     * Both entry names share the base inv_spcl_issuer_20240601, with the XBRL as .xml and the
     * given bytes as .sign; an empty array gives the unsigned case.
     */
    private static byte[] voucherZip(byte[] signature) throws IOException {
        return RecognitionCheckServiceTest.zip("inv_spcl_issuer_20240601.xml", xbrl().getBytes(StandardCharsets.UTF_8),
                "inv_spcl_issuer_20240601.sign", signature);
    }

    /**
     * A minimal XBRL instance whose amounts agree, 100.00 + 13.00 = 113.00. The 113.00 is what the
     * changed-XML case replaces, and CertSubjectInfo is the text later found in cert_subject_info.
     */
    private static String xbrl() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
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
    }
}
