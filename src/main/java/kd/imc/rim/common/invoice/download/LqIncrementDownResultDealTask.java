/*
 * Applies follow-up work to invoice data returned in a 乐企 download package. supUseDataResult goes
 * through the package entries one at a time. For each entry it finds the stored rim_invoice rows
 * where the given tax number is the buyer, brings their selection fields in line with the tax
 * bureau's gxzt, and saves only the rows that changed. applyDownFile gathers invoice numbers and
 * dates into one file download request and sends it through LqConvertUtil; when a batch number
 * (pclsh) comes back, it writes one rim_down_log row whose taskno is that number. The two methods
 * share no state and can be called in either order.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.LqApiTypeConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 乐企下载数据包的后续处理：发票使用（勾选）结果回写、电子发票文件下载申请
 */
public class LqIncrementDownResultDealTask {

    private static final Log LOGGER = LogFactory.getLog(LqIncrementDownResultDealTask.class);

    /**
     * 数据包中带勾选状态（gxzt 0 未勾选 1 已勾选，yt 用途，skssq 税款所属期 yyyyMM，gxrq 勾选日期）的发票，
     * 回写到该税号作为购方的发票（authenticate_flag、deduction_purpose、tax_period、select_time）：
     * 税局已勾选的记为已勾选（已认证的不变），税局未勾选而本地已勾选或已认证的撤回为未勾选
     */
    public void supUseDataResult(JSONArray leqiInvoices, String awsType, String taxNo) {
        // Each package entry gets its own lookup and its own save, so a package of 50 entries
        // issues up to 50 loads and 50 saves.
        for (int i = 0; i < leqiInvoices.size(); i++) {
            JSONObject leqiInvoice = leqiInvoices.getJSONObject(i);
            if (leqiInvoice == null) {
                continue;
            }
            String gxzt = leqiInvoice.getString("gxzt");
            String invoiceNo = leqiInvoice.getString("fphm");
            if (StringUtils.isBlank(gxzt) || StringUtils.isBlank(invoiceNo)) {
                continue;
            }
            // Rows are matched as purchase invoices of taxNo by invoice number, so several stored
            // rows can match one entry, and all of them are updated alike.
            QFilter filter = new QFilter("buyer_tax_no", "=", taxNo).and("invoice_no", "=", invoiceNo);
            String invoiceCode = leqiInvoice.getString("fpdm");
            if (StringUtils.isNotBlank(invoiceCode)) {
                filter.and("invoice_code", "=", invoiceCode);
            }
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice",
                    "authenticate_flag,deduction_purpose,tax_period,select_time", filter.toArray());
            if (invoices == null || invoices.length == 0) {
                continue;
            }
            // Only gxzt "1" counts as selected; "0" or any other non-blank value takes the
            // unselected branch.
            boolean selected = "1".equals(gxzt);
            String taxPeriod = leqiInvoice.getString("skssq");
            String selectDate = leqiInvoice.getString("gxrq");
            List<DynamicObject> changed = new ArrayList<>(invoices.length);
            for (DynamicObject invoice : invoices) {
                String flag = invoice.getString("authenticate_flag");
                if (selected) {
                    // 已认证的保持已认证
                    if (!"2".equals(flag)) {
                        invoice.set("authenticate_flag", "1");
                    }
                    invoice.set("deduction_purpose", leqiInvoice.getString("yt"));
                    // skssq is parsed with pattern yyyyMM (for example "202403") and gxrq with
                    // YYYY_MM_DD; a blank value clears the stored field rather than keeping the
                    // old one.
                    invoice.set("tax_period", StringUtils.isNotBlank(taxPeriod)
                            ? DateUtils.stringToDate(taxPeriod, "yyyyMM") : null);
                    invoice.set("select_time", StringUtils.isNotBlank(selectDate)
                            ? DateUtils.stringToDate(selectDate, DateUtils.YYYY_MM_DD) : null);
                } else if (DeductionConstant.isSelectStatus(flag)) {
                    // 税局未勾选：撤销本地的勾选状态（预勾选等本地状态不变）
                    invoice.set("authenticate_flag", "0");
                    invoice.set("deduction_purpose", null);
                    invoice.set("tax_period", null);
                    invoice.set("select_time", null);
                } else {
                    // Rows that need no change are left out of the save, so an unselected entry
                    // whose local rows are not in a select status writes nothing.
                    continue;
                }
                changed.add(invoice);
            }
            if (!changed.isEmpty()) {
                SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 申请电子发票文件下载（FPWJSQXZ），成功时记一条文件下载日志（进项 7 / 销项 8，处理中）
     */
    public void applyDownFile(JSONArray invoices, Long invoiceType, String taxNo) {
        // All usable invoices go into one request; an entry is usable when it has etaxInvoiceNo
        // or, failing that, invoiceNo.
        JSONArray fileInvoices = new JSONArray();
        // input starts true and is reassigned for every usable invoice, so the last one decides: a
        // seller tax number equal to taxNo marks the batch as output, and anything else marks it
        // as input.
        boolean input = true;
        for (int i = 0; i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            if (invoice == null) {
                continue;
            }
            String invoiceNo = StringUtils.isNotBlank(invoice.getString("etaxInvoiceNo"))
                    ? invoice.getString("etaxInvoiceNo") : invoice.getString("invoiceNo");
            if (StringUtils.isBlank(invoiceNo)) {
                continue;
            }
            JSONObject item = new JSONObject();
            item.put("fphm", invoiceNo);
            item.put("kprq", DateUtils.format(invoice.getDate("invoiceDate"), DateUtils.YYYY_MM_DD));
            fileInvoices.add(item);
            input = !taxNo.equals(invoice.getString("salerTaxNo"));
        }
        // With no usable invoice nothing is called and no log row is written.
        if (fileInvoices.isEmpty()) {
            return;
        }
        JSONObject param = new JSONObject();
        param.put("api_type", LqApiTypeConstant.INVOICE_XML_DOWNLOAD);
        param.put("nsrsbh", taxNo);
        param.put("fpxx", fileInvoices);
        JSONObject result = LqConvertUtil.invokeService(param);
        JSONObject data = result.getJSONObject("data");
        // A call that fails, returns no data or returns no pclsh is only logged, and the method
        // returns without writing a log row.
        if (!ResultContant.isSuccess(result) || data == null || StringUtils.isBlank(data.getString("pclsh"))) {
            LOGGER.info("乐企发票文件下载申请失败{}：{}", taxNo, result);
            return;
        }
        // One timestamp serves as apply, create and modify time, so the three fields agree.
        Date now = new Date();
        DynamicObject fileLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
        fileLog.set("batch_no", UUID.getBatchNo("DOWN"));
        fileLog.set("taskno", data.getString("pclsh"));
        fileLog.set("org", RequestContext.get().getOrgId());
        fileLog.set("tax_no", taxNo);
        fileLog.set("sync_type", "1");
        fileLog.set("invoice_type", invoiceType);
        fileLog.set("aws_invoice_type", InputInvoiceTypeEnum.getAwsType(invoiceType));
        fileLog.set("inout", input ? InvoiceDownloadConstant.DATA_TYPE_INPUT_DOWN_FILE
                : InvoiceDownloadConstant.DATA_TYPE_OUTPUT_DOWN_FILE);
        fileLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
        fileLog.set("download_errcode", "0");
        fileLog.set("apply_step", 1);
        // total_num is the count of invoices sent in fpxx.
        fileLog.set("total_num", fileInvoices.size());
        fileLog.set("apply_date", now);
        fileLog.set("createtime", now);
        fileLog.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{fileLog});
    }
}
