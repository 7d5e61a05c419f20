/*
 * Uses the parent's asynchronous 数电 download flow, adding only the login flag given at
 * construction.
 */
package kd.imc.rim.common.invoice.download.impl;

/**
 * 数电进销项全量下载，沿用数电异步下载流程
 */
public class NewEtaxInOutInvoiceDownServiceImpl extends NewEtaxDownServiceImpl {

    /**
     * @param login 是否为登录后的下载（决定“任务处理中”提示的替换）
     */
    public NewEtaxInOutInvoiceDownServiceImpl(boolean login) {
        this.login = login;
    }
}
