/*
 * Runs an invoice check through one of two check services, normalises the result and, in
 * checkInvoiceAndSave, saves the checked invoice. checkInvoice validates the parameters, fills in
 * cache days, org and tax number, and picks the channel. The Lq service is used when the tenant
 * check type or the implementation class selects it. The class named by checkImplStr is used when
 * that call returns "04", when the invoice is forced to it, or when the tenant check type is "1".
 * Successful data is rebuilt as a JSONObject and adjusted, while failures get mapped error codes.
 * Every check that passes validation ends with one rim_check_log record, whether it succeeded or
 * failed.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceResourceEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.CheckFactory;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.LqConvertUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class SimplyCheckService {

    private static Log logger = LogFactory.getLog(SimplyCheckService.class);

    private static final String AWSCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.AwsCheckService";
    /**
     * 立启查验类
     */
    private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";


    /**
     * 查验并保存发票
     *
     * @param checkParam 查验参数
     * @param forceAwsCheck 强制本地aws查验
     * @return 查验结果，包含信息是否查验成功、请求异常等信息，异常时异常信息可通过errorCode查询
     */
    public static CheckResult checkInvoiceAndSave(CheckParam checkParam, Long orgId, String taxNo, Map<String, Object> busiParams, boolean forceAwsCheck) {
        // The "cimpl" setting holds the full name of the check service class, which checkInvoice
        // hands to CheckFactory and also records in the log.
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        CheckResult checkResult = checkInvoice(checkImplStr, checkParam,orgId,taxNo,forceAwsCheck);
        //查验成功后保存发票
        if ("0000".equals(checkResult.getErrcode())) {
            // Serialising the data and parsing it back turns whatever object the service returned
            // into a mutable JSONObject that can be normalised and extended.
            Object oInvoiceCheckInfo = checkResult.getData();
            String sInvoiceCheckInfo = JSONObject.toJSONString(oInvoiceCheckInfo);
            JSONObject invoiceInfo = JSON.parseObject(sInvoiceCheckInfo);
            String checkStatus = invoiceInfo.getString("checkStatus");
            if (StringUtils.isEmpty(checkStatus)) {
                invoiceInfo.put("checkStatus", "1");//默认查验成功
            }
            // The source and collect-type keys are written after this normalisation. busiParams
            // are merged last, so a caller can override them and the default checkStatus.
            ConvertFieldUtil.getStandardInvoice(invoiceInfo);
            invoiceInfo.put("resource",InvoiceResourceEnum.fpzs_scanner);
            invoiceInfo.put("collect_type", CollectTypeEnum.PC_SCAN_GUN.getCode());

            if(busiParams!=null) {
                invoiceInfo.putAll(busiParams);
            }
            // 保存落单
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceInfo.getString("invoiceType"));
            if(service != null){
                String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                // When the verify_save setting is "0", the invoice is saved with delete set to
                // "2".
                if("0".equals(verifySaveFlag)) {
                    invoiceInfo.put("delete", "2");
                }
                InvoiceSaveResult result = service.save(invoiceInfo);

                // 处理销货清单发票校验
                String isSaleListInvoice = invoiceInfo.getString("isSaleListInvoice");
                // Sale-list attachment links are handled only after the save, so the invoice
                // record they refer to already exists.
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceInfo);
                }

                // The save result ids are copied back so the caller receives both the check data
                // and the stored record's serial number, main id and invoice id.
                invoiceInfo.put("serialNo", result.getSerialNo());
                invoiceInfo.put("invoice_info", result.getInvoiceInfo());
                invoiceInfo.put("mainId", result.getMainId());
                invoiceInfo.put("invoiceId", result.getInvoiceId());
            }
            checkResult.setData(invoiceInfo);
        }
        return checkResult;
    }

    /**
     * Resolves the check implementation class from configuration and runs the check without
     * forcing the second channel.
     */
    public static CheckResult checkInvoice(CheckParam checkParam, Long orgId, String taxNo) {
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        return checkInvoice(checkImplStr, checkParam,orgId,taxNo);
    }

    /**
     * Delegates with forceAwsCheck set to false.
     */
    public static CheckResult checkInvoice(String checkImplStr, CheckParam checkParam, Long orgId, String taxNo) {
        return checkInvoice(checkImplStr, checkParam,orgId,taxNo,false);
    }

    /**
     * 查验方法
     *
     * @param checkImplStr 查验实现类全名
     * @param checkParam   查验参数
     * @param forceAwsCheck   强制使用本地aws查验
     * @return 查验结果，包含信息是否查验成功、请求异常等信息，异常时异常信息可通过errorCode查询
     */
    public static CheckResult checkInvoice(String checkImplStr, CheckParam checkParam, Long orgId, String taxNo,
        boolean forceAwsCheck) {
        // The start time is taken before validation, and saveCheckLog stores the elapsed
        // milliseconds as take_time.
        long startTime = System.currentTimeMillis();

        CheckResult checkResult = validateCheckParam(checkParam);
        // A non-empty error code from validation returns immediately, so invalid parameters reach
        // no check service and write no log record.
        if(StringUtils.isNotEmpty(checkResult.getErrcode())){
            return checkResult;
        }

        try {

            // 缓存天数
            if (checkParam.getCacheDate() == 0) {
                String checkdate = RimConfigUtils.getConfig("checkdate");
                if (StringUtils.isNotEmpty(checkdate)) {
                    checkParam.setCacheDate(Integer.parseInt(checkdate));
                } else {
                    checkParam.setCacheDate(7);
                }
            }
            // 回传参数
            if (orgId==null||orgId == 0L) {
                //默认取当前环境orgId
                orgId = RequestContext.get().getOrgId();
            }
            if (StringUtils.isEmpty(taxNo)) {
                //最后兜底逻辑
                taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            }
            // orgId, taxNo and the user id are sent to the check services through the parameter's
            // ext map, after the fallbacks above have filled them in.
            Map<String, Object> extMap = Maps.newHashMap();
            extMap.put("orgId", orgId);
            extMap.put("taxNo", taxNo);
            extMap.put("eid", RequestContext.get().getUserId());
            checkParam.setExtMap(extMap);
            //先获取租户查验方式
            String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
            boolean isLqCheck = false;
            boolean isAwsCheck = false;
            //金融票不查立启 查aws
            boolean isFinanceInvoice = InvoiceConvertUtils.isFinancialInvoice(checkParam.getInvoiceCode(), checkParam.getInvoiceNo())
                || InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(checkParam.getInvoiceType());
            // 区块链发票，立启查验不了，aws查验
            boolean isBlockChainInvoice = InvoiceConvertUtils.isBlockChainType(checkParam.getInvoiceCode(), checkParam.getInvoiceNo());
            // Blockchain and financial invoices are always forced to the checkImplStr service,
            // whatever the caller passed.
            forceAwsCheck = forceAwsCheck || isBlockChainInvoice || isFinanceInvoice;
            boolean needAwsCheck = forceAwsCheck;

            //lqCheckChannel:是否立启查验通道
            boolean lqCheckChannel = "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
            boolean needLqCheck = lqCheckChannel && !needAwsCheck;
            if (needLqCheck) {
                isLqCheck = true;
                isAwsCheck = false;
                checkResult = CheckFactory.getLqCheckService().checkInvoice(checkParam);
                // Only errcode "04" from the Lq service falls through to the second service. Any
                // other Lq result, including success, is kept.
                needAwsCheck = "04".equals(checkResult.getErrcode());//立启接口异常，走aws查验
            }
            //立启查不到,是否路由到aws查验
            String LqNotCheck2awsCheckFlag = ImcConfigEnum.LQ_NOTCHECK_TO_AWS.getConfigValue();
            //个人票、金融票、区块链发票， 立启查不到不路由到aws
            boolean isPersonalInvoice = VerifyUtil.isPersonInvoice(checkParam.getInvoiceType(), checkParam.getBuyerTaxNo(), checkParam.getBuyerName());
            // With the LQ_NOTCHECK_TO_AWS setting at "0", the fallback is cancelled in two cases:
            // a personal invoice that went to Lq, or a blockchain or financial invoice whose
            // tenant uses the Lq channel. The result is also flagged so it does not route to the
            // other service.
            if (((isLqCheck && isPersonalInvoice)
                || ((isBlockChainInvoice|| isFinanceInvoice) && lqCheckChannel))
                && "0".equals(LqNotCheck2awsCheckFlag)) {
                needAwsCheck = false;
                checkResult.setLqNotCheck2Aws(false);//立启接口不在走aws接口
            }
            // Tenant check type "1" always calls the checkImplStr service, even after an Lq call,
            // and its result replaces the Lq result. The flags are reset so later steps treat the
            // data as coming from that service.
            if (needAwsCheck || "1".equals(checkType)) {
                checkResult = CheckFactory.getCheckService(checkImplStr).checkInvoice(checkParam);
                isLqCheck = false;
                isAwsCheck = true;
            }

            // Data from either service is turned into a JSONObject again here, so the adjustments
            // below work on a mutable copy that then replaces the result data.
            if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {
                Object oInvoiceCheckInfo = checkResult.getData();
                String sInvoiceCheckInfo = JSONObject.toJSONString(oInvoiceCheckInfo);
                JSONObject invoiceCheckInfo = JSON.parseObject(sInvoiceCheckInfo);
                Long invoiceType = invoiceCheckInfo.getLong("invoiceType");

                //立启特殊处理
                if (isLqCheck) {
                    // Lq results get a newly generated serial number, and their special-type mark
                    // is converted using the type code mapped from the invoice type.
                    invoiceCheckInfo.put("serialNo", UUID.randomUUID());
                    //转换专用标识
                    String specialTypeMark = invoiceCheckInfo.getString("specialTypeMark");
                    String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
                    invoiceCheckInfo.put("specialTypeMark", LqConvertUtil.converSpecialTypeMark(specialTypeMark, awsType));
                }

                // 非aws查验的卷票需处理明细单价
                if (InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) && !isAwsCheck && !checkResult.isLeqi()) {
                    convertRollItems(invoiceCheckInfo);
                }

                //销货清单发票的处理
                if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                    RecognitionCheckHelper.markSaleListByCheckResult(invoiceCheckInfo);
                }
                checkResult.setData(invoiceCheckInfo);
            } else {
                // A custom error code mapping takes priority and replaces both code and message.
                // Otherwise, only results not produced by the checkImplStr service have their code
                // converted, and their description is replaced only when a text exists for the new
                // code.
                String errCode = checkResult.getErrcode();
                ErrorCode errorCode = CheckContant.getCustomErrorCode(errCode);
                if (errorCode != null) {
                    checkResult.setErrcode(errorCode.getCode());
                    checkResult.setDescription(errorCode.getMessage());
                } else if (!isAwsCheck) {
                    String prodErrCode = CheckContant.convertAisinoErrCode(errCode);
                    checkResult.setErrcode(prodErrCode);
                    //定义错误信息
                    String checkResultDesc = CheckContant.getCheckResultDesc(prodErrCode);
                    if (!StringUtils.isEmpty(checkResultDesc)) {
                        checkResult.setDescription(checkResultDesc);
                    }
                }
            }

        } catch (Throwable t) {
            logger.error("查验失败：", t);
            if (t instanceof MsgException) {
                //业务错误信息异常
                JSONObject exception = JSON.parseObject(t.toString());
                checkResult.setErrcode(exception.getString("errcode"));
                checkResult.setDescription(exception.getString("description"));
            } else {
                checkResult.setErrcode("9999");
                checkResult.setDescription(ResManager.loadKDString("查验接口请求错误", "SimplyCheckService_0", "imc-rim-common", new Object[0]));
            }
        }
        // Logging runs after the try block, so successful, failed and exception paths are all
        // recorded with the final error code.
        saveCheckLog(checkImplStr, checkParam, checkResult, orgId, startTime, RequestContext.get().getUserId());
        return checkResult;
    }


    /**
     * Each failed check overwrites prodErrCode, so the last failure wins. For example, a missing
     * invoice number and a missing date report only the date code. A CheckResult with an empty
     * errcode means the parameters passed.
     */
    private static CheckResult validateCheckParam(CheckParam checkParam) {
        CheckResult checkResult = new CheckResult();
        String prodErrCode = "";
        if(checkParam == null){
            prodErrCode = CheckContant.convertAisinoErrCode("0005");
        }else {
            if (StringUtils.isEmpty(checkParam.getInvoiceNo())) {
                prodErrCode = CheckContant.convertAisinoErrCode("0316");
            }
            if (StringUtils.isEmpty(checkParam.getInvoiceDate())) {
                prodErrCode = CheckContant.convertAisinoErrCode("4008");
            }
            Long invoiceType = checkParam.getInvoiceType();
            boolean typeCheck = InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType);
            // The amount requirement applies only to the six listed types, and it fails only when
            // both invoice money and total amount are null.
            if (typeCheck && checkParam.getInvoiceMoney() == null && checkParam.getTotalAmount() == null) {
                prodErrCode = CheckContant.convertAisinoErrCode("0005");
            }
        }
        if (StringUtils.isNotEmpty(prodErrCode)) {
            checkResult.setErrcode(prodErrCode);
            checkResult.setDescription(CheckContant.getCheckResultDesc(prodErrCode));
        }
        return checkResult;
    }

    /**
     * Builds one rim_check_log entity per call and saves it at once. The user id string must parse
     * as a long.
     */
    private static void saveCheckLog(String checkImplStr, CheckParam checkParam, CheckResult checkResult, Long orgId, long startTime, String eid) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject("rim_check_log");
        object.set("creater", Long.parseLong(eid));
        object.set("create_time", new Date());
        if(!StringUtils.isEmpty(checkImplStr)) {
            // Only the simple class name after the last dot is stored. A name without a dot gives
            // index -1, so the whole string is stored. An empty name is logged as AwsCheckService,
            // even when the Lq service did the check.
            int index = checkImplStr.lastIndexOf('.');
            object.set("interface", checkImplStr.substring(index+1));
        }else{
            object.set("interface", "AwsCheckService");
        }
        object.set("take_time", System.currentTimeMillis() - startTime);
        object.set("invoice_code", checkParam.getInvoiceCode());
        object.set("invoice_no", checkParam.getInvoiceNo());
        object.set("errcode", checkResult.getErrcode());
        object.set("description", checkResult.getDescription());
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    // 处理卷票明细，单价换算为不含税
    private static void convertRollItems(JSONObject invoiceInfo) {
        JSONArray invoiceItems = invoiceInfo.getJSONArray("items");
        // A missing or empty item array leaves the invoice untouched.
        if (invoiceItems == null || invoiceItems.size() <= 0) {
            return;
        }
        for (int k = 0; k < invoiceItems.size(); k++) {
            JSONObject itemInfo = invoiceItems.getJSONObject(k);
            BigDecimal unitPrice = itemInfo.getBigDecimal("unitPrice");
            BigDecimal taxRate = itemInfo.getBigDecimal("taxRate");
            // Items without a unit price or tax rate, or with a zero rate, keep their price, since
            // dividing by 1 would change nothing except the scale.
            if (unitPrice != null && taxRate != null && taxRate.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal divideNum = BigDecimal.ONE.add(itemInfo.getBigDecimal("taxRate"));
                // The result has a scale of 4, rounded HALF_UP. Example: 11.30 at taxRate 0.13
                // gives 11.30 / 1.13 = 10.0000.
                unitPrice = unitPrice.divide(divideNum, 4, RoundingMode.HALF_UP);
                itemInfo.put("unitPrice", unitPrice);
            }
        }
    }
}
