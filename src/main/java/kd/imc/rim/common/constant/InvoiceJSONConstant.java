/*
 * Names the keys and values used in the JSON objects stored with invoices: file-type values (ofd,
 * pdf, xml), column names for file lists, URLs and update time, and the codes that record whether
 * a file came from the user or from the tax side.
 */
package kd.imc.rim.common.constant;

/**
 * 发票在BOS中存储的JSONObject对应的Key
 */
public class InvoiceJSONConstant {
    public static final String FILE_TYPE_OFD = "ofd";
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_XML = "xml";

    public static final String COLUMN_INVOICE_FILES = "invoiceFiles";
    public static final String COLUMN_XML_FILE = "xmlFile";
    public static final String COLUMN_FILE_EXTENDS = "fileExtends";

    public static final String COLUMN_URL = "url";
    public static final String COLUMN_FILE_NAME = "fileName";
    public static final String COLUMN_OFD_URL = "ofdUrl";
    public static final String COLUMN_PDF_URL = "pdfUrl";
    public static final String COLUMN_XML_URL = "xmlUrl";
    public static final String COLUMN_AWS_XML_URL = "awsXmlUrl";
    public static final String COLUMN_SNAPSHOT_URL = "snapshotUrl";
    public static final String COLUMN_FILE_TYPE = "fileType";
    public static final String COLUMN_KDCLOUD_URL = "kdcloudUrl";
    public static final String COLUMN_RESOURCE = "resource";
    public static final String COLUMN_UPDATE_TIME = "updateTime";

    /**
     * Stored under COLUMN_RESOURCE: "1" marks a user-supplied file and "2" a file from the tax
     * side.
     */
    public static final String RESOURCE_FROM_USER = "1";

    public static final String RESOURCE_FROM_TAX = "2";

}
