package kd.imc.rim.common.invoice.download.impl;

/**
 * 数电进销项异步下载，沿用数电异步下载流程
 */
public class InOutputInvoiceDownServiceImpl extends NewEtaxDownServiceImpl {
}
