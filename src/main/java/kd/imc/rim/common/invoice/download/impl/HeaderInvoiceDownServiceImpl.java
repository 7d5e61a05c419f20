package kd.imc.rim.common.invoice.download.impl;

/**
 * 数电表头异步下载（下载日志 sync_type 8/9/10），沿用数电异步下载流程
 */
public class HeaderInvoiceDownServiceImpl extends NewEtaxDownServiceImpl {
}
