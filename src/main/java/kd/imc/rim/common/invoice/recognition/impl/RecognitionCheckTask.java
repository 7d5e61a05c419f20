/*
 * Runs one locally uploaded file through recognition and checking, sending it by file type to the
 * voucher, e-invoice zip/xml, Excel or generic recognition service, and records its state in a
 * cache keyed by page id and url. The constructor marks the file "waiting". execute then builds
 * the result with getLocalInvoiceResult and passes it to dealSuccess unless businessParam carries
 * noDealFlag. Any throwable marks the cache "fail" with a cause message and returns an empty JSON
 * object.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.EInvoiceZipXmlDealService;
import kd.imc.rim.common.service.ElectAccVoucherService;
import kd.imc.rim.common.service.ExcelInvoiceUploadService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.FileUtils;

public class RecognitionCheckTask extends RecognitionCheckParentTask {

    /**
     * 发票助手本地上传模式
     */
    public RecognitionCheckTask(RequestContext ctx, String source, String pageId, JSONObject businessParam, Map<String, Object> customParam, String url, String fileName) {
        super(ctx, source, pageId, businessParam, customParam, url, fileName);
        // Marking the file as waiting at construction makes it show as pending in the cache before
        // execute starts.
        saveCacheFile(pageId, url, "waiting");
    }

    /**
     * 执行
     */
    @Override
    public JSONObject execute() {
        logger.info("begin local RecognitionCheckTask :{},{}", url, fileName);
        try {
            // Binds the captured request context to the current thread, so the
            // RequestContext.get() call that supplies the default org id reads the uploader's
            // context.
            RequestContext.copyAndSet(this.ctx);
            if (StringUtils.isEmpty(url)) {
                // An empty url returns null, not an empty object, and leaves the cache entry at
                // "waiting".
                return null;
            }
            JSONObject invoiceResult = getLocalInvoiceResult();
            logger.info("发票助手本地上传最终数据返回：{}-{}", pageId, invoiceResult);
            // 发票助手上传发票后自动保存
            Object noDealFlag = businessParam == null ? null : businessParam.get("noDealFlag");
            // Only the key's presence matters: any non-null value, even false, skips dealSuccess.
            if (null == noDealFlag) {
                dealSuccess(invoiceResult, pageId);
            }

            return invoiceResult;
        } catch (Throwable throwable) {
            logger.info("RecognitionCheckTask throwable:{}", throwable);
            // 异常时，构建异常后的数据并返回
            saveCacheFile(pageId, url, "fail");
            if (throwable instanceof MsgException) {
                // MsgException already carries user-facing text. Any other failure gets a generic
                // localized message with the trace id filled into %s.
                saveCacheCause(pageId, url, "fail", ((MsgException) throwable).getErrorMsg());
            } else {
                saveCacheCause(pageId, url, "fail",
                        String.format(ResManager.loadKDString("处理失败：[%s]", "RecognitionCheckTask_0", "imc-rim-common", new Object[0]), ctx.getTraceId()));
            }
            return new JSONObject();
        }
    }

    private JSONObject getLocalInvoiceResult() throws Exception {
        JSONObject invoiceResult = new JSONObject();

        // The customParam orgId replaces this default only when it converts to a positive long.
        // "0", "-1" or an unconvertible value all keep the context org.
        Long orgId = RequestContext.get().getOrgId();
        if (this.customParam != null) {
            try {
                long org = BigDecimalUtil.transDecimal(customParam.get("orgId")).longValue();
                if (org > 0) {
                    orgId = org;
                }
            } catch (Exception ee) {//获取orgId异常使用默认orgId
                ;
            }
        }
        String recogType = "";
        if (businessParam != null) {
            recogType = businessParam.getString("recogType");
        }
        // recogType "2" skips the voucher and zip/xml branches. For a zip file that leaves
        // invoiceResult empty, and since zips are excluded below too, the task returns an empty
        // object.
        if (!"2".equals(recogType)) {
            //电子凭证上传
            boolean isNeedDeal = FileUtils.checkFileType(fileName, "zip", "ofd", "pdf");
            if (isNeedDeal) {
                ElectAccVoucherService electAccVoucherService = new ElectAccVoucherService();
                invoiceResult = electAccVoucherService.dealVoucher(url, fileName, orgId, businessParam, null);
            }

            //电子发票的zip，xml
            boolean isZipXmlEI = FileUtils.checkFileType(fileName, "zip", "xml");
            // A zip the voucher service already handled with errcode "0000" is not parsed again.
            // Otherwise the zip/xml result overwrites the voucher result. An xml file only ever
            // takes this branch.
            if (isZipXmlEI && !"0000".equals(invoiceResult.getString("errcode"))) {
                invoiceResult = EInvoiceZipXmlDealService.analysisAndCheckSave(url, fileName, orgId, businessParam, null);
            }
        }

        // xbrl处理过的不再次处理
        String xbrlErrCode = invoiceResult.getString("errcode");
        // "0000" means success. Any other code, or none, sends the file on to the fallback
        // services.
        boolean dealResult = StringUtils.isEmpty(xbrlErrCode) || !xbrlErrCode.equals("0000");
        boolean isZip = FileUtils.checkFileType(fileName, "zip");
        //xbrl处理完不再次处理
        if (dealResult && (!isZip)) {
            if (FileUtils.isExcel(fileName)) {
                // excel 上传
                invoiceResult = ExcelInvoiceUploadService.getInstance().uploadExcelInvoice(url, fileName, null, businessParam);
            } else {
                logger.info("RecognitionCheckTask识别url:{}{}", fileName, url);
                invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(url, fileName, null, businessParam);
            }
        }
        return invoiceResult;
    }
}
