/*
 * Automatically submits or revokes the tax-bureau recording of purchased invoices for one tax
 * number. AutoRecorded checks its inputs, finds the deduction type and its DeductService, and
 * reads the current tax period and a page size. startRecord then alternates between two steps:
 * queryInvoiceByConfig fetches a page of rim_invoice rows that match the config, and invokeRecord
 * validates that page and passes it on. invokeRecord sends the valid invoices through
 * batchRecordedInvoices, which splits them by maxSizeRecorded and calls recordedCommit. Each pass
 * runs the same query with no offset, so the loop only moves on if processed invoices stop
 * matching the filters; otherwise it ends after the configured maximum number of passes.
 */
package kd.imc.rim.common.invoice.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.invoice.deduction.AutoDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.compress.utils.Sets;

public class AutoRecordedService {

    private static Log LOGGER = LogFactory.getLog(AutoRecordedService.class);

    /**
     * Period options that build account_date bounds from the tax period; when the period cannot be
     * fetched, queryInvoiceByConfig returns null for these options instead of building filters
     * from a null date.
     */
    private static Set<String> needTaxPeriodSet = Sets.newHashSet("1", "2", "3", "12", "23");

    /**
     * Fallback page size, used when the configured query_invoice_size is zero or negative; it is
     * also the full-page length that keeps startRecord looping.
     */
    private static final int DEFAULT_SIZE = 500;

    /**
     * Entry point for one organisation and tax number. Every exception inside the try is logged
     * and swallowed, so one failing tax number does not stop the caller; the dkType lookup runs
     * before the try and is not covered.
     */
    public void AutoRecorded(DynamicObject config, Long orgId, String taxNo) {
        String dkType = DeductionConstant.getRecordedDkType(taxNo);
        try {
            // An orgId of 0 counts as missing, but a null orgId passes this check because
            // Objects.equals(null, 0L) is false.
            if (StringUtils.isEmpty(taxNo) || Objects.equals(orgId, Long.valueOf("0"))) {
                LOGGER.info("税号或者组织id为空,{}-{}", taxNo, orgId);
                return;
            }
            if (AllEleAuthUtil.shouldInterceptAutoDeduct(taxNo, dkType)) {
                LOGGER.info("税号:{}-RPA模式数电账号多税号校验拦截，跳过自动入账", taxNo);
                return;
            }
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
            if (deductService == null) {
                LOGGER.info("税局接口配置错误");
                return;
            }

            // A missing period is only logged; taxperiod stays null. Period options in
            // needTaxPeriodSet then make the query return null, while configs without a period
            // option still run.
            String taxperiodStr = deductService.syncGetTaxperiod(taxNo);
            Date taxperiod = null;
            if (StringUtils.isNotEmpty(taxperiodStr)) {
                taxperiod = DateUtils.stringToDate(taxperiodStr, "yyyyMM");
            } else {
                LOGGER.info("获取当前属期错误{}", taxNo);
            }
            int queryInvoiceSize = RimConfigUtils.getPageSizeFromConfig(DEFAULT_SIZE, "rim_recorded", "query_invoice_size");
            if (queryInvoiceSize <= 0) {
                queryInvoiceSize = DEFAULT_SIZE;
            }
            startRecord(config, taxperiod, orgId, taxNo, queryInvoiceSize);

        } catch (Exception e) {
            LOGGER.info("autoDeductSelectError" + taxNo, e);
        }

    }

    /**
     * The loop ends on any of these: force_stop_task is "1", more than maxTimes passes (default
     * 200), a null or empty page, or a page shorter than queryInvoiceSize. For example, with size
     * 500, pages of 500, 500 and 120 give three passes. The stop flag is read once before the
     * loop, so changing it mid-run has no effect until the next call.
     */
    public void startRecord(DynamicObject config, Date taxperiod, Long orgId, String taxNo, int queryInvoiceSize) {
        DynamicObjectCollection invoiceList;
        int i = 0;
        String stopTask = ImcConfigUtil.getValue("rim_recorded", "force_stop_task");
        int maxTimes = RimConfigUtils.getPageSizeFromConfig(200, "rim_recorded", "record_max_query_times");
        do {
            i += 1;
            // i is incremented before the test, so with maxTimes 200 at most 200 queries run.
            if ("1".equals(stopTask) || i > maxTimes) {
                return;
            }
            invoiceList = queryInvoiceByConfig(config, taxperiod, orgId, taxNo, queryInvoiceSize);
            // A null page also lands here; queryInvoiceByConfig returns null when no expense
            // serial numbers match or the needed tax period is missing.
            if (CollectionUtils.isEmpty(invoiceList)) {
                break;
            }
            invokeRecord(invoiceList, config, taxNo, orgId);

        } while (invoiceList.size() == queryInvoiceSize);
    }

    /**
     * operate_type "2" selects revoke; any other value selects commit. The built parameter is read
     * as a map from a tax-number key to an object holding an invoices array, and each key is
     * handled on its own.
     */
    private void invokeRecord(DynamicObjectCollection invoiceList, DynamicObject config, String taxNo, Long orgId) {
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }
        String dkType = DeductionConstant.getRecordedDkType(taxNo);
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dkType);
        String opereateType = "recorded_commit";
        if ("2".equals(config.getString("operate_type"))) {
            opereateType = "recorded_revoke";
        }
        JSONObject recordedParam = RecordedConstant.createRecordedParamNew(invoiceList, opereateType, "1", config);
        if (recordedParam != null) {
            for (Map.Entry<String, Object> entry : recordedParam.entrySet()) {
                String taxNoPram = entry.getKey();
                if (StringUtils.isBlank(taxNoPram)) {
                    continue;
                }
                JSONObject configObj = recordedParam.getJSONObject(taxNoPram);
                if (configObj == null) {
                    continue;
                }
                JSONArray invoices = configObj.getJSONArray("invoices");
                if (org.apache.commons.collections.CollectionUtils.isEmpty(invoices)) {
                    continue;
                }
                // 税局要求发票必填项，满足条件才能发送
                List<JSONObject> invoiceSuccessList = new ArrayList<>(1);
                // Each invoice is checked by itself for the fields the tax bureau requires.
                // Failing invoices are dropped without a per-invoice log, and the rest still go
                // out.
                for (int i = 0; i < invoices.size(); i++) {
                    JSONObject jsonObject = invoices.getJSONObject(i);
                    JSONObject checkResult = deductService.checkRecordedInvoiceParam(jsonObject, opereateType);
                    if (ResultContant.isSuccess(checkResult)) {
                        invoiceSuccessList.add(jsonObject);
                    }
                }
                if (org.apache.commons.collections.CollectionUtils.isEmpty(invoiceSuccessList)) {
                    LOGGER.info("必填性校验未通过，不存在需要调用税局入账的发票数据:{}");
                    continue;
                }
                JSONObject param = new JSONObject();
                // The request carries the method's taxNo and orgId, not the map key.
                // batchRecordedInvoices uses this taxNo to pick the service and to log the account
                // record.
                param.put("taxNo", taxNo);
                param.put("operateType", opereateType);
                param.put("orgId", orgId);
                param.put("selectOperaTypeAuto", "2");
                // Only dkType "5" and "4" lead to a recordedCommit call: "5" sends all valid
                // invoices in one batch, and "4" splits them by purpose. For any other value,
                // nothing is sent for this entry.
                if ("5".equals(dkType)) {
                    param.put("dktype", "5");
                    param.put("invoiceSuccessList", invoiceSuccessList);
                    // The exception is caught per batch, so the remaining tax-number entries and
                    // purpose groups are still processed.
                    try {
                        batchRecordedInvoices(param, opereateType);
                    } catch (Exception e) {
                        LOGGER.info("自动入帐错误", e);
                    }
                    continue;
                } else if ("4".equals(dkType)) {
                    // 税局入账用途必须一致，不一致按照不同入账用途分批入账
                    Map<String, List<JSONObject>> taxRecordedPurposeMap = invoiceSuccessList.stream().
                            collect(Collectors.groupingBy(t -> t.getString("nextEntryMarkStatus")));
                    // Example: three invoices with nextEntryMarkStatus A, A and B give two calls,
                    // one with two invoices and one with one. Each group gets its own copy of
                    // param, so the invoices and purpose of one group do not carry into the next.
                    for (Map.Entry<String, List<JSONObject>> etaxEntry : taxRecordedPurposeMap.entrySet()) {
                        JSONObject paramNewEtax = new JSONObject();
                        paramNewEtax.putAll(param);
                        paramNewEtax.put("dktype", "4");
                        paramNewEtax.put("invoiceSuccessList", etaxEntry.getValue());
                        paramNewEtax.put("nextEntryMarkStatus", etaxEntry.getKey());
                        try {
                            batchRecordedInvoices(paramNewEtax, opereateType);
                        } catch (Exception e) {
                            LOGGER.info("自动入帐错误", e);
                        }
                    }
                }
            }
        } else {
            LOGGER.info("自动入账，组装入账参数，构建的发票数据为空， 税号：{}" + taxNo);
        }
    }

    /**
     * dktype and the service are looked up again from the taxNo inside param. Lists larger than
     * maxSizeRecorded are split with ListUtils.splitList. Each chunk is committed separately, so
     * one chunk can fail while the others succeed.
     */
    private void batchRecordedInvoices(JSONObject param, String opereateType) {
        String taxNo = param.getString("taxNo");
        String dktype = DeductionConstant.getRecordedDkType(taxNo);
        RecordedConstant recordedConstant = new RecordedConstant();
        DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
        List<JSONObject> invoiceList = (List) param.get("invoiceSuccessList");
        // For type "4", this flag limits the account record to one per call, taken from the first
        // successful chunk, however many chunks follow.
        boolean logRecorded = false;
        if (invoiceList.size() > deductService.maxSizeRecorded) {
            List<List<JSONObject>> lists = ListUtils.splitList(invoiceList, deductService.maxSizeRecorded);
            for (List<JSONObject> list : lists) {
                JSONObject paramSplit = new JSONObject();
                paramSplit.putAll(param);
                paramSplit.put("invoices", list);
                JSONObject result = deductService.recordedCommit(paramSplit);
                // A null response is replaced with a failure object (errcode 2002 and the
                // parameter-error description). isSuccess then treats it as failed, and the chunk
                // is skipped instead of causing a null dereference.
                if (result == null) {
                    result = new JSONObject();
                    result.put("errcode", "2002");
                    result.put("description", ErrorType.PARAM_ERROR.getName());
                }
                if (ResultContant.isSuccess(result)) {
                    // The response is attached to the chunk's own param, so dealInvoiceSuccess
                    // gets exactly the invoices that were sent with it.
                    paramSplit.put("result", result);
                    recordedConstant.dealInvoiceSuccess(paramSplit, opereateType);
                    if (!logRecorded && "4".equals(dktype)) {
                        String account = result.getString("account");
                        AllEleAuthUtil.insertAccountRecord(account, "2", taxNo);
                        logRecorded = true;
                    }
                }
            }
        } else {
            // This branch writes into the caller's param directly; in the "4" path that is the
            // per-group copy, so the groups stay separate.
            param.put("invoices", invoiceList);

            JSONObject result = deductService.recordedCommit(param);
            if (result == null) {
                result = new JSONObject();
                result.put("errcode", "2002");
                result.put("description", ErrorType.PARAM_ERROR.getName());
            }
            if (ResultContant.isSuccess(result)) {
                param.put("result", result);
                recordedConstant.dealInvoiceSuccess(param, opereateType);
                if ("4".equals(dktype)) {
                    String account = result.getString("account");
                    AllEleAuthUtil.insertAccountRecord(account, "2", taxNo);
                }
            }
        }

    }

    /**
     * Builds the query filters from the config fields. A "-1" anywhere in a multi-value field
     * means that field is not restricted. Returns null when expense bills are configured but no
     * serial numbers match, or when the period option needs a tax period that is missing.
     * Otherwise it returns at most queryInvoiceSize rows, oldest createtime first.
     */
    public DynamicObjectCollection queryInvoiceByConfig(DynamicObject config, Date taxperiod, Long orgId, String taxno, final int queryInvoiceSize) {
        String startQueryLog = ImcConfigUtil.getValue("rim_recorded", "view_query_condition");
        // orgId is added only when the child-org list is non-empty. An empty list adds no org
        // filter at all, rather than a filter on orgId alone.
        List<Long> orgList = TenantUtils.queryChildOrgIdList(taxno);
        if (!CollectionUtils.isEmpty(orgList) && orgId != null && !orgList.contains(orgId)) {
            orgList.add(orgId);
        }
        String deductionFlag = config.getString("deduction_flag");
        List<String> deductionFlagList = null;
        // The deduction flags are parsed here, but their filter is added later, after the
        // check-status filter.
        if (StringUtils.isNotEmpty(deductionFlag) && !deductionFlag.contains("-1")) {
            deductionFlagList = CommonUtils.getMultiValues(deductionFlag);
        }
        Set<String> serialNos = Sets.newHashSet();
        DynamicObjectCollection businessbill = config.getDynamicObjectCollection("businessbill");
        List<String> expenseTypeNumbers = Lists.newArrayList();
        // The expense-type numbers of the configured business bills are turned into invoice serial
        // numbers. When none match, null is returned, which startRecord treats as nothing left to
        // process.
        if (!CollectionUtils.isEmpty(businessbill)) {
            for (DynamicObject d : businessbill) {
                DynamicObject fbasedataid = d.getDynamicObject("fbasedataid");
                expenseTypeNumbers.add(fbasedataid.getString("number"));
            }
            AutoDeductSelectService autoDeductSelectService = new AutoDeductSelectService();
            serialNos = autoDeductSelectService.getExpenseSerialNos(orgList, expenseTypeNumbers, new ArrayList<>());
            if (CollectionUtils.isEmpty(serialNos)) {
                LOGGER.info("没有单据数据,不抵扣{}", taxno);
                return null;
            }
        }
        List<QFilter> filters = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(orgList)) {
            filters.add(new QFilter("org", "in", orgList.toArray()));
        }
        String invoiceresouce = config.getString("invoiceresouce");
        if (StringUtils.isNotEmpty(invoiceresouce) && !invoiceresouce.contains("-1")) {
            filters.add(new QFilter("collect_type", "in", CommonUtils.getMultiValues(invoiceresouce)));
        }
        String invoicetype = config.getString("invoicetype");
        List<Long> recordedInvoiceTypes = Lists.newArrayList();
        if (StringUtils.isNotEmpty(invoicetype) && !invoicetype.contains("-1")) {
            List<String> values = CommonUtils.getMultiValues(invoicetype);
            for (String value : values) {
                // "00" is skipped, and only values that map to a VAT type are kept. If every
                // configured value is filtered out, the invoice_type filter is built from an empty
                // list.
                if ("00".equals(value)) {
                    continue;
                }
                Long longType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(value);
                if (InputInvoiceTypeEnum.isVatType(longType)) {
                    recordedInvoiceTypes.add(longType);
                }
            }
        } else { // 如果没配置，默认以下类型
            Collections.addAll(recordedInvoiceTypes, InputInvoiceTypeEnum.getTaxRecordedTypes());
        }
        filters.add(new QFilter("invoice_type", "in", recordedInvoiceTypes.toArray()));
        if (!CollectionUtils.isEmpty(serialNos)) {
            filters.add(new QFilter("serial_no", "in", serialNos.toArray()));
        }
        String receipttype = config.getString("receipttype");
        if (StringUtils.isNotEmpty(receipttype) && !receipttype.contains("-1")) {
            filters.add(new QFilter("original_state", "in", CommonUtils.getMultiValues(receipttype)));
        }
        String authenticateFlag = config.getString("authenticate_flag");
        List<String> authenticateFlagList = null;
        if (StringUtils.isNotEmpty(authenticateFlag) && !authenticateFlag.contains("-1")) {
            authenticateFlagList = CommonUtils.getMultiValues(authenticateFlag);
        }
        if (!CollectionUtils.isEmpty(authenticateFlagList)) {
            filters.add(new QFilter("authenticate_flag", "in", authenticateFlagList.toArray()));
        }
        String invovicestatus = config.getString("invovicestatus");
        if (StringUtils.isNotEmpty(invovicestatus) && !invovicestatus.contains("-1")) {
            filters.add(new QFilter("expense_status", "in", CommonUtils.getMultiValues(invovicestatus)));
        }

        String checkStatus = config.getString("check_status");
        // When check_status is not configured, only the success statuses from CheckContant are
        // queried.
        QFilter checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        if (StringUtils.isNotEmpty(checkStatus) && !checkStatus.contains("-1")) { // 查验状态
            checkFilter = new QFilter("check_status", "in", CommonUtils.getMultiValues(checkStatus));
        }
        filters.add(checkFilter);
        if (!CollectionUtils.isEmpty(deductionFlagList)) {
            filters.add(new QFilter("deduction_flag", "in", deductionFlagList.toArray()));
        }

        String periodConfig = config.getString("preiod");
        if (StringUtils.isNotEmpty(periodConfig)) {
            // Commas are removed so that multi-selections map to the combined options; for example
            // "1,2" becomes "12" and "2,3" becomes "23".
            periodConfig = periodConfig.replace(",", "").trim();
            // The log line is written only when view_query_condition is "1", but the early return
            // happens either way.
            if (needTaxPeriodSet.contains(periodConfig) && checkTaxperiod(taxperiod)) {
                if (StringUtils.equals("1", startQueryLog)) {
                    LOGGER.info("税号：{}， 当前税期为空，不自动入帐", taxno);
                }
                return null;
            }
            // taxperiod is the parsed start of period month M. Option "1" takes account dates
            // before M, "2" within M, "3" from M+1 on, "12" before M+1, and "23" from M on. Any
            // other value adds no account_date filter.
            if ("1".equals(periodConfig)) {// 历史属期
                filters.add(new QFilter("account_date", "<", taxperiod));
            } else if ("2".equals(periodConfig)) {// 当前属期
                filters.add(new QFilter("account_date", ">=", taxperiod));
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("3".equals(periodConfig)) {// 未来属期
                filters.add(new QFilter("account_date", ">=", DateUtils.addMonth(taxperiod, 1)));
            } else if ("12".equals(periodConfig)) {// 历史属期 + 当前属期
                filters.add(new QFilter("account_date", "<", DateUtils.addMonth(taxperiod, 1)));
            } else if ("23".equals(periodConfig)) {// 当前属期 + 未来属期
                filters.add(new QFilter("account_date", ">=", taxperiod));
            }
        }
        QFilter taxnoFilter = new QFilter("buyer_tax_no", "=", taxno);
        filters.add(taxnoFilter);
        filters.add(new QFilter("delete", "=", "1"));
        // Revoke takes invoices that are already recorded. Commit takes unrecorded invoices, or,
        // when submit_revoke is on, the recorded-and-revoked statuses from RecordedConstant.
        boolean isRecordedRevoke = "2".equals(config.getString("operate_type"));
        if (isRecordedRevoke) {
            filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getAlreadyRecordedStatus()));
        } else {
            boolean submitRevoke = (Boolean) config.get("submit_revoke");
            if (submitRevoke) {
                LOGGER.info("已开启对撤销的发票自动提交");
                // 提交时需要开启对未提交的或撤销的进行提交
                filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getAlreadyRecordedAndRevokeStatus()));
            } else {
                filters.add(new QFilter("tax_recorded_status", "in", RecordedConstant.getNotRecordedStatus()));
            }
        }
        // Extra filters from the invoice-select service are added on top of the config-based ones.
        List<QFilter> ekFilterList = EkServiceFactory.getInvoiceSelectService().getAutoRecordedQFilter(config);
        if (ekFilterList != null && !ekFilterList.isEmpty()) {
            filters.addAll(ekFilterList);
        }
        // 日期限制
        Date now = new Date();
        // Limits invoice_date to the range from one year ago up to, but not including, one day
        // from now.
        filters.add(new QFilter("invoice_date", ">=", DateUtils.addYear(now, -1)));
        filters.add(new QFilter("invoice_date", "<", DateUtils.addDay(now, 1)));
        String invoicestatus = config.getString("invoice_status");
        // The statuses 1, 2, 3, 4, 6 and 8 are always stripped. Configuring "0,2" queries only
        // "0". Configuring just "2" leaves nothing, so the query falls back to the default of 0
        // and 7.
        if (StringUtils.isNotEmpty(invoicestatus) && !StringUtils.contains(invoicestatus, "-1")) {
            List<String> multiValues = CommonUtils.getMultiValues(invoicestatus);
            multiValues.remove("2");
            multiValues.remove("8");
            multiValues.remove("1");
            multiValues.remove("3");
            multiValues.remove("6");
            multiValues.remove("4");
            if (!multiValues.isEmpty()) {
                filters.add(new QFilter("invoice_status", "in", multiValues));
            } else {
                filters.add(new QFilter("invoice_status", "in", new String[]{"0", "7"}));
            }
        } else {
            filters.add(new QFilter("invoice_status", "in", new String[]{"0", "7"}));
        }
        String riskLevel = config.getString("risk_level");
        // The blank level " " is always added to the configured levels. Without a configured
        // level, commit queries take only blank, 0 and 1, and revoke queries have no risk filter.
        if (StringUtils.isNotEmpty(riskLevel) && !StringUtils.contains(riskLevel, "-1")) {
            List<String> riskLevels = CommonUtils.getMultiValues(riskLevel);
            riskLevels.add(" ");
            filters.add(new QFilter("invoice_risk_level", "in", riskLevels));
        } else if (!isRecordedRevoke) {
            // 未配置风险等级时，仅取空、0、1
            filters.add(new QFilter("invoice_risk_level", "in", new String[]{" ", "0", "1"}));
        }
        // 过滤失败次数不符合重试要求的发票
        int maxNum = RimConfigUtils.getPageSizeFromConfig(6, "rim_deduction", "auto_rz_nums");
        // auto_recorded_num is compared with <=, so with the default of 6 an invoice is still
        // picked up while its count is 6.
        filters.add(new QFilter("auto_recorded_num", "<=", maxNum));
        // Sorting by createtime and capping at queryInvoiceSize makes each pass take the oldest
        // matches. A full page keeps startRecord looping.
        DynamicObjectCollection vatInvoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time,tax_recorded_period,account_date",
                filters.toArray(new QFilter[filters.size()]), "createtime asc", queryInvoiceSize);
        if (StringUtils.equals("1", startQueryLog)) {
            LOGGER.info("自动入账查询条件：" + filters.toString());
            LOGGER.info("查询结果条数：{}", CollectionUtils.isEmpty(vatInvoiceCollection) ? 0 : vatInvoiceCollection.size());
        }
        return vatInvoiceCollection;
    }

    /**
     * 当前属期获取失败时，不自动入帐
     */
    private boolean checkTaxperiod(Date taxperiod) {

        // A null period makes period-based filters impossible, so the caller returns null for
        // those options.
        return taxperiod == null;
    }

}
