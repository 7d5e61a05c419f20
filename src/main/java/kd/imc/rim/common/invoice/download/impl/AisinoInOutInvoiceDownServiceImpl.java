/*
 * Downloads the purchase or sales invoices of one tax number and date range from an upstream
 * deduction service, page by page, and records them against one batch record. invoiceDown builds
 * the query, takes a distributed lock keyed on the record id, fetches page one, and sets status
 * fields from it. downSurplusInvoice then fetches pages 2 to totalPages with the same mutated
 * param object. Each page goes through insertInputOutDataSyncLog, which converts every invoice
 * with convertInvoice, hands the list to insertSyncInputOutDataAccount and adds its size to the
 * record's total_num. The record is saved at the end of every path except the off switch and the
 * busy lock.
 */
package kd.imc.rim.common.invoice.download.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.AisinoDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoConvertUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.LockUtils;

/**
 * “航信” 发票下载，包含 取进销项数据（单税号，单批次）
 */

public class AisinoInOutInvoiceDownServiceImpl extends InvoiceDownService {

    /**
     * One static logger is shared by all instances and by the two static converter methods.
     */
    private static Log LOGGER = LogFactory.getLog(AisinoInOutInvoiceDownServiceImpl.class);

    @Override
    public JSONObject invoiceDown(DynamicObject dynamic, RequestContext requestContext, Long orgId, String holytaxNo) {
        LOGGER.info("开始下载进销项发票{}-{}", holytaxNo, dynamic.get("batch_no"));
        String taskno = dynamic.getString("taskno");
        Long invoice_type = DynamicObjectUtil.getDynamicObjectLongValue(dynamic.get("invoice_type"));

        // A zero orgId falls back to the request's org. The comparison unboxes orgId, so callers
        // must pass a non-null value.
        if (orgId == 0L) {
            orgId = requestContext.getOrgId();
        }

        // When checkOffFlag("3", holytaxNo) is true, the method returns a failure before locking,
        // and the batch record is neither changed nor saved.
        if (this.checkOffFlag("3", holytaxNo)) {
            return ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载已配置关闭,请重新配置",
                            "AisinoInOutInvoiceDownServiceImpl_0",
                            "imc-rim-common", new Object[0]));
        }
        // pageNum starts at 1 here; downSurplusInvoice later overwrites the same key in this param
        // object for each further page.
        int pageNum = 1;
        String status = "1";
        Date startDate = dynamic.getDate("invoice_startdate");
        Date endDate = dynamic.getDate("invoice_enddate");
        // The range is widened to whole days: the start moves to the start of its day and the end
        // to the end of its day, so a one-day range covers that entire day.
        startDate = DateUtils.getDayStart(startDate);
        endDate = DateUtils.getDayEndTime(endDate);
        JSONObject param = new JSONObject();
        param.put("taxNo", holytaxNo);
        param.put("batchNo", taskno);
        param.put("fplx", HolytaxInvoiceTypeEnum.getHolytaxType(invoice_type));
        param.put("pageNum", pageNum);
        param.put("status", status);
        param.put("startDate", DateUtils.format(startDate, "yyyy-MM-dd HH:mm:ss"));
        param.put("endDate", DateUtils.format(endDate, "yyyy-MM-dd HH:mm:ss"));
        // The lock key includes the record id, so two downloads of the same batch record cannot
        // overlap, while different records can run at the same time.
        String key = "rim.aisinoinoutCollectinvoicedata-" + dynamic.get("id");
        JSONObject ajson = ResultContant.createSuccessJSONObject();
        try {
            try (DLock dLock = LockUtils.createDLockByMd5(key, "AisinoInOutInvoiceDownServiceImpl.lock")) {
                if (dLock.tryLock()) {
                    // 获取当前页发票
                    ajson = this.downLoadInvoices(param, orgId);
                    String inout = dynamic.getString("inout");
                    if (null != ajson && ResultContant.isSuccess(ajson)) {
                        // total_num is reset before page one so that the per-page additions in
                        // insertInputOutDataSyncLog count only this run. On the failure branch it
                        // is not reset and keeps its earlier value.
                        dynamic.set("total_num", 0);
                        JSONObject jsonObject = ajson.getJSONObject("data");
                        // A success response without data is turned into a failure: the record is
                        // saved with that message, and no page is stored or fetched.
                        if (ObjectUtils.isEmpty(jsonObject)) {
                            ajson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                                    ResManager.loadKDString("下载全量数据data为空。",
                                            "AisinoInOutInvoiceDownServiceImpl_1",
                                            "imc-rim-common", new Object[0]));
                            setDescription(dynamic, ajson);
                            SaveServiceHelper.save(new DynamicObject[]{dynamic});
                            return ajson;
                        }
                        // getInteger returns an Integer that is unboxed here. If totalPages is
                        // missing, the resulting exception is handled by the outer catch.
                        int totalPages = jsonObject.getInteger("totalPages");
                        // The status pair is "8"/"3" when page one holds invoices and "9"/"4" when
                        // its invoicesData is empty. Only page one decides this; later pages never
                        // change it.
                        dynamic.set("gov_status", "8");
                        dynamic.set("download_errcode", "3");
                        if (CollectionUtils.isEmpty(jsonObject.getJSONArray("invoicesData"))) {
                            dynamic.set("gov_status", "9");
                            dynamic.set("download_errcode", "4");
                        }
                        // Page one is stored while param still holds pageNum 1. Only after that
                        // are the remaining pages fetched.
                        insertInputOutDataSyncLog(dynamic, jsonObject, inout);
                        // 下载剩余页面的发票
                        downSurplusInvoice(dynamic, param, totalPages, orgId, inout);
                        dynamic.set("modifytime", new Date());
                        // A successful run clears the description left by any earlier failure.
                        setDescription(dynamic, "");
                    } else {
                        // A null or unsuccessful response sets download_errcode "5" and copies the
                        // response into the description. The gov_status field is left as it was.
                        dynamic.set("download_errcode", "5");
                        setDescription(dynamic, ajson);
                    }
                    // One save persists the record for both the success and the failure branch.
                    SaveServiceHelper.save(new DynamicObject[]{dynamic});
                    return ajson;
                }
            }
            ajson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("该批次正在在下载中，请稍后再试。",
                            "AisinoInOutInvoiceDownServiceImpl_2",
                            "imc-rim-common", new Object[0]));
            return ajson;
        } catch (Exception e) {
            LOGGER.error("下载全量发票失败" + holytaxNo, e);
            setDescription(dynamic, e.getMessage());
            SaveServiceHelper.save(new DynamicObject[]{dynamic});
            ajson = ResultContant.createJSONObject(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("下载全量发票失败",
                            "AisinoInOutInvoiceDownServiceImpl_3",
                            "imc-rim-common", new Object[0]));
            return ajson;
        }
    }


    private void downSurplusInvoice(DynamicObject dynamic, JSONObject param, int totalPages, Long orgId, String inout) {
        // Zero or one page means page one already held everything.
        if (totalPages <= 1) {
            return;
        }
        JSONObject data;
        JSONObject ajson = null;
        // Example: with totalPages 3, pages 2 and 3 are requested with the same param object, and
        // only its pageNum changes.
        for (int pageNum = 2; pageNum <= totalPages; pageNum++) {
            param.put("pageNum", pageNum);
            ajson = this.downLoadInvoices(param, orgId);
            // A failed page is skipped and the loop moves on. A successful page without data stops
            // the loop, so later pages are not fetched.
            if (null != ajson && ResultContant.isSuccess(ajson)) {
                data = ajson.getJSONObject("data");
                if (ObjectUtils.isEmpty(data)) {
                    LOGGER.info("{}-data返回为空", dynamic.getString("tax_no"));
                    return;
                }
                insertInputOutDataSyncLog(dynamic, data, inout);
            }
        }
    }

    @Override
    public void insertInputOutDataSyncLog(DynamicObject dynamic, JSONObject jsonObject, String inout) {
        // Null or empty page data leaves total_num as it is.
        if (ObjectUtils.isEmpty(jsonObject)) {
            return;
        }
        JSONArray invoices = jsonObject.getJSONArray("invoicesData");
        String batchId = dynamic.getString("batch_no");
        Long taxOrgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamic.get("org"));
        // total_num accumulates across calls and counts raw invoices before conversion. Example:
        // pages of 100, 100 and 37 invoices leave 237.
        int num = dynamic.getInt("total_num");
        if (!CollectionUtils.isEmpty(invoices)) {
            num += invoices.size();
            invoices = convertInvoiceList(invoices);
            insertSyncInputOutDataAccount(invoices, batchId, "5", "3", taxOrgId, inout);
        }
        dynamic.set("total_num", num);
    }

    /**
     * 把航信返回的发票列表逐张转换成标准发票结构
     */
    private JSONArray convertInvoiceList(JSONArray aisinoInvoiceList) {
        // Builds a new array with one converted invoice per input, in the same order; each input
        // object is also modified in place by convertInvoice.
        JSONArray invoiceList = new JSONArray();
        JSONObject aisinoInvoice = null;
        for (int i = 0; i < aisinoInvoiceList.size(); i++) {
            aisinoInvoice = aisinoInvoiceList.getJSONObject(i);
            invoiceList.add(convertInvoice(aisinoInvoice));
        }
        return invoiceList;
    }

    /**
     * Rewrites the upstream invoice JSON in place into the field names and codes that
     * ConvertFieldUtil expects, then builds a fresh JSONObject from the resulting DTO. That object
     * carries platform type codes, status, the three check/authenticate flags and dates formatted
     * as strings.
     */
    private JSONObject convertInvoice(JSONObject aisinoInvoice) {
        LOGGER.info("航信下载发票信息：" + aisinoInvoice);
        // 发票类型
        String holytaxInvoiceType = aisinoInvoice.getString("fplxs");
        Long invoiceType = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);
        invoiceType = AisinoConvertUtil.getAlleleInvoiceType(aisinoInvoice.getString("invoiceNo"), invoiceType);
        aisinoInvoice.put("invoiceType", invoiceType);
        // Invoice types that isEleInvoice accepts carry no invoice code, so it is blanked.
        if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)) {
            aisinoInvoice.put("invoiceCode", "");
        }
        // A non-empty jkshm replaces invoiceNo for the rest of the conversion.
        if (StringUtils.isNotEmpty(aisinoInvoice.getString("jkshm"))) {
            aisinoInvoice.put("invoiceNo", aisinoInvoice.getString("jkshm"));
        }
        // 抵扣用途
        aisinoInvoice.put("deductionPurpose", AisinoConvertUtil.deductionPurposeConvert(aisinoInvoice.getString("rzlx")));
        // 航信 返回 勾选标识（是否已勾选1是0否），认证标识（是否已认证1是0否）。这里回传当前单据时，差分处理 0 未认证 1 已勾选 2 已认证
        String checkFlag = aisinoInvoice.getString("gxzt");
        String checkAuthenticateFlag = aisinoInvoice.getString("rzzt");
        // rzzt "1" gives "2" whatever gxzt is; otherwise gxzt "1" gives "1"; otherwise the flag is
        // "0". Example: gxzt "1" and rzzt "0" give "1".
        String authenticateFlag = "0";
        if ("1".equals(checkAuthenticateFlag)) {
            authenticateFlag = "2";

        } else if ("1".equals(checkFlag)) {
            authenticateFlag = "1";

        }
        aisinoInvoice.put("checkFlag", checkFlag);
        aisinoInvoice.put("checkAuthenticateFlag", checkAuthenticateFlag);
        aisinoInvoice.put("authenticateFlag", authenticateFlag);
        // 海关缴款书的抵扣用途取 yt
        if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            aisinoInvoice.put("deductionPurpose", aisinoInvoice.getString("yt"));
        }
        // cancellationMark 存在时按其值设置发票状态
        String cancellationMark = aisinoInvoice.getString("cancellationMark");
        String originInvoiceStatus = aisinoInvoice.getString("invoiceState");
        // The status passes through four steps in order, and each later step can override the
        // earlier ones: the base value, then the 5/80 rule, then the hx_invalid_status mapping,
        // then the hx_invoice_status mapping. Example: invoiceState "6" becomes "7" unless
        // hx_invoice_status defines a mapping for "6".
        if (StringUtils.isEmpty(originInvoiceStatus)) {
            // 当原始状态为空，默认为0
            aisinoInvoice.put("invoiceStatus", "0");
            // Marks other than those listed leave the default "0".
            if ("Y".equals(cancellationMark)) {
                aisinoInvoice.put("invoiceStatus", "2");
            } else if ("3".equals(cancellationMark)
                    || "H".equals(cancellationMark)) {
                aisinoInvoice.put("invoiceStatus", "3");
            } else if ("5".equals(cancellationMark)
                    || "80".equals(cancellationMark)) {
                aisinoInvoice.put("invoiceStatus", "8");
            } else if ("7".equals(cancellationMark)
                    || "8".equals(cancellationMark)) {
                aisinoInvoice.put("invoiceStatus", cancellationMark);
            }
        } else {
            // 保留原始状态，6 转为 7
            aisinoInvoice.put("invoiceStatus", originInvoiceStatus);
            if ("6".equals(originInvoiceStatus)) {
                aisinoInvoice.put("invoiceStatus", "7");
            }
        }

        // 状态 5 或 80 统一转为 8
        String invoiceStatus = aisinoInvoice.getString("invoiceStatus");
        // This step also catches 5 or 80 arriving through invoiceState, which the else branch
        // above copied unchanged.
        if ("5".equals(invoiceStatus)
                || "80".equals(invoiceStatus)) {
            aisinoInvoice.put("invoiceStatus", "8");
        }

        // cancellationMark 有自定义映射时覆盖原先状态
        if (StringUtils.isNotEmpty(cancellationMark)) {
            ErrorCode invalidStatusErrCode = CommonUtils.getCustomErrorCode("hx_invalid_status", cancellationMark);
            if (invalidStatusErrCode != null) {
                aisinoInvoice.put("invoiceStatus", invalidStatusErrCode.getCode());
            }
        }

        //接口返回的状态值是航信定义的，转换成平台的定义
        if (StringUtils.isNotEmpty(originInvoiceStatus)) {
            ErrorCode invoiceErrCode = CommonUtils.getCustomErrorCode("hx_invoice_status", originInvoiceStatus);
            if (invoiceErrCode != null) {
                aisinoInvoice.put("invoiceStatus", invoiceErrCode.getCode());
            }
        }

        // 调用航信接口的负数发票处理
        BigDecimal totalAmount = aisinoInvoice.getBigDecimal("totalAmount");

        aisinoInvoice.put("type", "0");
        // Only a negative totalAmount marks the invoice with type "1"; a zero or missing amount
        // keeps "0".
        if (totalAmount != null && totalAmount.compareTo(BigDecimal.ZERO) < 0) {
            aisinoInvoice.put("type", "1");
        }
        // detailList is the default item key; only air tickets switch to hkystdysList before the
        // DTO conversion.
        String itemsKey = "detailList";
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            converTrainEleInvocie(aisinoInvoice);
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            itemsKey = "hkystdysList";
            converAirEleInvocie(aisinoInvoice, itemsKey);
        }

        // 标准化 时间格式
        aisinoInvoice.put("gxsj", DateUtils.getStandardDate(aisinoInvoice.getString("gxsj")));
        aisinoInvoice.put("rzrq", DateUtils.getStandardDate(aisinoInvoice.getString("rzrq")));
        // 转换成标准发票明细字段
        Object inputDto = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, aisinoInvoice, itemsKey);
        // Serializing the DTO and parsing it back turns it into a JSONObject that can be edited.
        JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(inputDto));
        // The platform type code in the DTO is replaced with its getAwsType mapping.
        invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.getLong("invoiceType")));
        invoice.put("notDeductibleType", aisinoInvoice.getString("bdkyy"));

        String invoiceDate = "";
        String selectAuthenticateTime = "";
        String selectTime = "";
        // Any date missing from the DTO becomes an empty string, not null.
        if (invoice.getDate("invoiceDate") != null) {
            invoiceDate = DateUtils.format(invoice.getDate("invoiceDate"));
        }
        if (invoice.getDate("selectTime") != null) {
            selectTime = DateUtils.format(invoice.getDate("selectTime"));
        }
        if (invoice.getDate("authenticateTime") != null) {
            selectAuthenticateTime = DateUtils.format(invoice.getDate("authenticateTime"));
        }
        invoice.put("checkFlag", checkFlag);
        invoice.put("checkAuthenticateFlag", checkAuthenticateFlag);
        invoice.put("authenticateFlag", authenticateFlag);

        invoice.put("invoiceDate", invoiceDate);
        invoice.put("selectTime", selectTime);
        invoice.put("selectAuthenticateTime", selectAuthenticateTime);

        return invoice;
    }

    @Override
    public JSONObject downLoadInvoices(JSONObject param, Long orgId) {
        // A new AisinoDeductService is built for each call, which means one per page.
        DeductService deductService = new AisinoDeductService(orgId);
        return deductService.downFullInvoice(param);
    }

    /*
        航空电子客票：把特殊要素首项并入发票头，转换国内国际标识，
        从明细中取票价、燃油附加费、民航发展基金和其他税费，并把百分比税率转为小数。
     */
    public static void converAirEleInvocie(JSONObject aisinoInvoice, String itemsKey) {
        if (aisinoInvoice == null) {
            return;
        }
        aisinoInvoice.getJSONObject("itemsKey");
        // The first entry under itemsKey is merged into the invoice header, and putAll overwrites
        // header keys that share its names.
        JSONArray airTrainItem = aisinoInvoice.getJSONArray(itemsKey);
        String taxRateStr = aisinoInvoice.getString("taxRate");
        if (airTrainItem != null && airTrainItem.size() > 0) {
            JSONObject airTrainItemFirst = airTrainItem.getJSONObject(0);
            aisinoInvoice.putAll(airTrainItemFirst);
            //转换国内国际标识
            String gngjbs = airTrainItemFirst.getString("gngjbs");
            // Only D or I, in either case, are converted to "1" or "2". Any other value stays as
            // merged.
            if (StringUtils.isNotBlank(gngjbs)) {
                if ("D".equalsIgnoreCase(gngjbs)) {
                    aisinoInvoice.put("gngjbs", "1");
                } else if ("I".equalsIgnoreCase(gngjbs)) {
                    aisinoInvoice.put("gngjbs", "2");
                }
            }
        }
        // The fare amounts come from detailList, not from itemsKey. When a goods name appears more
        // than once, the last matching line wins.
        JSONArray detailListObj = aisinoInvoice.getJSONArray("detailList");
        BigDecimal ticketPrice = null;
        BigDecimal ryfjf = null;
        BigDecimal mhfzjj = null;
        BigDecimal otherTotalTaxAmount = null;
        BigDecimal taxRate = null;
        if (!CollectionUtils.isEmpty(detailListObj)) {
            JSONObject jsonTemp = null;
            for (int i = 0; i < detailListObj.size(); i++) {
                jsonTemp = detailListObj.getJSONObject(i);
                String goodsName = jsonTemp.getString("goodsName");
                if (StringUtils.isBlank(goodsName)) {
                    continue;
                }
                switch (goodsName) {
                    case "*运输服务*票价":
                        ticketPrice = jsonTemp.getBigDecimal("detailAmount");
                        // The ticket-price line supplies the rate only when the header had none.
                        if (StringUtils.isEmpty(taxRateStr)) {
                            taxRateStr = jsonTemp.getString("taxrate");
                        }
                        break;
                    case "*运输服务*燃油附加费":

                        ryfjf = jsonTemp.getBigDecimal("detailAmount");
                        break;
                    case "*代收民航发展基金*民航发展基金":
                        mhfzjj = jsonTemp.getBigDecimal("detailAmount");
                        break;
                    case "其他税费":
                        otherTotalTaxAmount = jsonTemp.getBigDecimal("detailAmount");
                        break;
                    default:
                        break;
                }
            }
            // Only amounts that were found are written, so absent lines leave any existing keys
            // untouched.
            if (ticketPrice != null) {
                aisinoInvoice.put("ticketPrice", ticketPrice);
            }
            if (ryfjf != null) {
                aisinoInvoice.put("ryfjf", ryfjf);
            }
            if (mhfzjj != null) {
                aisinoInvoice.put("mhfzjj", mhfzjj);
            }
            if (otherTotalTaxAmount != null) {
                aisinoInvoice.put("otherTotalTaxAmount", otherTotalTaxAmount);
            }
        }
        // A trailing % means a percentage: "9%" becomes 9 divided by 100, which is 0.0900000000 at
        // scale 10. "0.09" without % is kept as 0.09. Text that cannot be parsed is logged, and
        // taxRate keeps its prior value.
        if (StringUtils.isNotEmpty(taxRateStr)) {
            boolean containsPercent = taxRateStr.endsWith("%");
            taxRateStr = taxRateStr.replace("%", "");
            try {
                taxRate = new BigDecimal(taxRateStr);
                if (containsPercent) {
                    // 百分比转小数
                    taxRate = taxRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                }
                aisinoInvoice.put("taxRate", taxRate);
            } catch (Exception e) {
                LOGGER.info("航信taxRate转换异常");
            }
        }

    }

    /**
     * Handles electronic train tickets: merges the tldzkptdys object into the invoice header and
     * maps ywlx 0/1/2 to 1/2/3. It also takes the ticket price from detailList and normalizes
     * taxRate as the air-ticket converter does. Unlike that converter, it reads taxRate after the
     * merge, so a rate supplied by the special element is used.
     */
    public static void converTrainEleInvocie(JSONObject aisinoInvoice) {
        if (aisinoInvoice == null) {
            return;
        }

        String trainSpecialEleKey = "tldzkptdys";
        JSONObject trainSpecialElement = aisinoInvoice.getJSONObject(trainSpecialEleKey);
        if (trainSpecialElement != null) {
            String ywlx = trainSpecialElement.getString("ywlx");
            aisinoInvoice.putAll(trainSpecialElement);
            // 业务类型 0/1/2 转为 1/2/3
            if ("0".equals(ywlx)) {
                ywlx = "1";
            } else if ("1".equals(ywlx)) {
                ywlx = "2";
            } else if ("2".equals(ywlx)) {
                ywlx = "3";
            }
            // ywlx values other than 0, 1 or 2, including null, are written back unchanged.
            aisinoInvoice.put("ywlx", ywlx);
        }
        JSONArray detailListObj = aisinoInvoice.getJSONArray("detailList");
        BigDecimal ticketPrice = null;
        BigDecimal taxRate = null;
        String taxRateStr = aisinoInvoice.getString("taxRate");
        if (!CollectionUtils.isEmpty(detailListObj)) {
            JSONObject jsonTemp = null;
            for (int i = 0; i < detailListObj.size(); i++) {
                jsonTemp = detailListObj.getJSONObject(i);
                String goodsName = jsonTemp.getString("goodsName");
                if (StringUtils.isBlank(goodsName)) {
                    continue;
                }
                // If several lines are the fare line, the last one sets ticketPrice. The rate
                // comes from the first of them only when no header rate exists.
                if (goodsName.equals("*运输服务*票价")) {
                    ticketPrice = jsonTemp.getBigDecimal("detailAmount");
                    if (StringUtils.isEmpty(taxRateStr)) {
                        taxRateStr = jsonTemp.getString("taxrate");
                    }
                }
            }
            if (ticketPrice != null) {
                aisinoInvoice.put("ticketPrice", ticketPrice);
            }
        }

        // Same percentage handling as the air converter: "9%" becomes 0.0900000000, and text that
        // cannot be parsed is logged and left as it was.
        if (StringUtils.isNotEmpty(taxRateStr)) {
            boolean containsPercent = taxRateStr.endsWith("%");
            taxRateStr = taxRateStr.replace("%", "");
            try {
                taxRate = new BigDecimal(taxRateStr);
                if (containsPercent) {
                    // 百分比转小数
                    taxRate = taxRate.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
                }
                aisinoInvoice.put("taxRate", taxRate);
            } catch (Exception e) {
                LOGGER.info("航信taxRate转换异常");
            }
        }

    }


}
