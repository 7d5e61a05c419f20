package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 进销项发票批量下载申请：向税局渠道申请下载，每次申请记一条下载日志（rim_down_log）
 */
public abstract class InputOutInvoiceApplyService {

    private static final String[] FAIL_STATUS = {InvoiceDownloadConstant.GOV_STATUS_INOUT_FAIL,
            InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL};

    /**
     * 按初始化配置的发票类型和日期区间逐段申请（区间 {startDate, endDate}），已申请的区间跳过
     */
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        String dataType = "2".equals(initDynamicObject.getString("output_download")) ? "2" : "1";
        List<String> awsTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
        for (Map<String, Date> dateMap : initDateList) {
            Date startDate = dateMap.get("startDate");
            Date endDate = dateMap.get("endDate");
            for (String awsType : awsTypes) {
                if (isApplyHistory(null, awsType, dataType, taxNo, startDate, endDate).getLeft()) {
                    applyInputOutDownInvoice(null, initDynamicObject, awsType, dataType, orgId, taxNo, startDate, endDate);
                }
            }
        }
    }

    /**
     * 申请当月（月初至今天）的数据，已申请时跳过
     */
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType,
                                 Long orgId, String taxNo) {
        Date endDate = DateUtils.trunc(new Date());
        Date startDate = DateUtils.getFirstDateOfMonth(endDate);
        if (isApplyHistory(null, invoiceType, dataType, taxNo, startDate, endDate).getLeft()) {
            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);
        }
    }

    /**
     * 向渠道申请下载并记录下载日志；成功时返回结果带顶层 batchNo（下载日志批次号）
     *
     * @param logId    重新申请的下载日志id，为空时新增日志
     * @param dataType 进销项标识（inout）
     */
    public abstract JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType,
                                                        String dataType, Long orgId, String taxNo, Date begin, Date end);

    /**
     * 是否支持该发票类型的下载：类型须可识别；海关缴款书和代扣代缴完税凭证只支持一般纳税人的进项下载
     */
    public boolean checkDownCustom(String dataType, String invoiceType, String taxNo) {
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (type <= 0) {
            return false;
        }
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(type) || InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(type)) {
            return InvoiceDownloadConstant.DATA_TYPE_INPUT.equals(dataType) && !TenantUtils.isSmallScaleTaxpayer(taxNo);
        }
        return true;
    }

    /**
     * 同一税号、类型、进销项和日期区间是否可以申请：left 为 false 表示已有未失败的申请（right 为其日志id）
     *
     * @param logId 不参与比较的下载日志id，可为空
     */
    public Pair<Boolean, Long> isApplyHistory(Long logId, String awsType, String inout, String taxNo, Date startDate, Date endDate) {
        QFilter filter = new QFilter("tax_no", "=", taxNo)
                .and("inout", "=", inout)
                .and("invoice_type", "=", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType))
                .and("invoice_startdate", "=", startDate)
                .and("invoice_enddate", "=", endDate)
                .and("gov_status", "not in", FAIL_STATUS);
        if (logId != null) {
            filter.and("id", "!=", logId);
        }
        DynamicObject applied = QueryServiceHelper.queryOne("rim_down_log", "id", filter.toArray());
        if (applied == null) {
            return Pair.of(Boolean.TRUE, null);
        }
        return Pair.of(Boolean.FALSE, applied.getLong("id"));
    }

    /**
     * 按原下载日志的类型、进销项和日期重新申请，结果写回该日志
     */
    public void againApply(long downLogId) {
        DynamicObject downLog = BusinessDataServiceHelper.loadSingle(downLogId, "rim_down_log");
        if (downLog == null) {
            return;
        }
        String awsType = downLog.getString("aws_invoice_type");
        if (StringUtils.isBlank(awsType)) {
            awsType = InputInvoiceTypeEnum.getAwsType(DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("invoice_type")));
        }
        applyInputOutDownInvoice(downLogId, null, awsType, downLog.getString("inout"),
                DynamicObjectUtil.getDynamicObjectLongValue(downLog.get("org")), downLog.getString("tax_no"),
                downLog.getDate("invoice_startdate"), downLog.getDate("invoice_enddate"));
    }

    /**
     * 渠道返回的批次流水号转为申请结果：data {taskNo, inout, awsInvoiceType, invoiceType, startDate, endDate}；
     * 未返回批次流水号时为失败结果，data 同样带上申请的类型和日期，以便重新申请
     */
    public JSONObject convertApplyResult(String pclsh, String dataType, String awsType, Date begin, Date end) {
        JSONObject data = new JSONObject();
        data.put("taskNo", pclsh);
        data.put("inout", dataType);
        data.put("awsInvoiceType", awsType);
        data.put("invoiceType", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType));
        data.put("startDate", begin);
        data.put("endDate", end);
        if (StringUtils.isBlank(pclsh)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("申请未返回批次流水号", "InputOutInvoiceApplyService_0", "imc-rim-common"), data);
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 申请结果写入下载日志（logId 有值时更新该日志，否则新增）：成功为处理中（6），失败为申请失败（7）；
     * 结果中补充下载日志批次号 batchNo
     */
    public void dealResult(JSONObject result, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {
        DynamicObject downLog = null;
        if (logId != null && logId > 0) {
            downLog = BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");
        }
        if (downLog == null) {
            downLog = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
            downLog.set("batch_no", UUID.getBatchNo("DOWN"));
            downLog.set("org", orgId);
            downLog.set("tax_no", taxNo);
            downLog.set("sync_type", "1");
            downLog.set("total_num", 0);
            downLog.set("createtime", new Date());
        }
        String description = result.getString("description");
        JSONObject data = result.getJSONObject("data");
        downLog.set("inout", data.getString("inout"));
        downLog.set("invoice_type", data.getLong("invoiceType"));
        downLog.set("aws_invoice_type", data.getString("awsInvoiceType"));
        downLog.set("invoice_startdate", data.getDate("startDate"));
        downLog.set("invoice_enddate", data.getDate("endDate"));
        if (ResultContant.isSuccess(result)) {
            downLog.set("taskno", data.getString("taskNo"));
            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_HANDLING);
            downLog.set("download_errcode", "0");
            description = "";
        } else {
            downLog.set("gov_status", InvoiceDownloadConstant.GOV_STATUS_INOUT_APPLY_FAIL);
            downLog.set("download_errcode", "16");
        }
        if (StringUtils.isNotEmpty(description) && description.length() > 100) {
            description = description.substring(0, 100);
        }
        downLog.set("description", description);
        downLog.set("apply_date", new Date());
        downLog.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{downLog});
        result.put("batchNo", downLog.getString("batch_no"));
    }
}
