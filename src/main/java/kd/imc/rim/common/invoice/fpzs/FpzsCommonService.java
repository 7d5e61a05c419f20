/*
 * Turns a source system's bill request (a map of fields) into an ExpenseDTO, checking the required
 * fields, filling in defaults and building the invoice, voucher and cover lists. getApiExpenseDTO
 * copies billType into entityId and hands off to getNewExpenseDTO. That method serializes the map
 * to JSON, validates it and fills the DTO, using setBotpBillList for linked bills and getResource
 * for the source code. It also runs one batch query on rim_invoice by serial number to decide
 * whether deduction fields may be derived, then saves the request text through saveExpenseLog in
 * its own transaction. Invalid input stops the conversion with a MsgException carrying the
 * PARAM_ERROR code. The class keeps no state apart from a static logger.
 */
package kd.imc.rim.common.invoice.fpzs;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.SysParamUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * 发票助手通用服务
 *
 */
public class FpzsCommonService {
    
    /**
     * Only shared member; every method is static and works on its arguments alone.
     */
    private static final Log logger = LogFactory.getLog(FpzsCommonService.class);
    
    /**
     * 单据信息，转换为ExpenseDTO
     *
     * @param param 接口参数信息
     * @return 单据信息
     */
    public static ExpenseDTO getApiExpenseDTO(Map<String, Object> param) {
        // 将入参信息解析
        String s = SerializationUtils.toJsonString(param);
        // The full serialized request is logged before any checks run, so rejected calls are still
        // traced.
        logger.info("getApiExpenseDTO-param:" + s);
        JSONObject jsonObj = JSONObject.parseObject(s);
        // getNewExpenseDTO sets the DTO's entityId from billType on its own, so this key mainly
        // appears in the serialized text that is logged and saved there; a JSONObject is a Map, so
        // it can be passed straight on.
        jsonObj.put("entityId", jsonObj.getString("billType"));
        return getNewExpenseDTO(jsonObj);
    }
    
    /**
     * 单据信息，转换为ExpenseDTO
     *
     * @param param 接口参数信息
     * @return 单据信息
     */
    public static ExpenseDTO getNewExpenseDTO(Map<String, Object> param) {
        // 将入参信息解析
        String s = SerializationUtils.toJsonString(param);
        // saveExpenseLog is reached only when nothing throws, so this log line is the only record
        // of a request that fails validation.
        logger.info("getNewExpenseDTO-param:" + s);
        JSONObject jsonObj = JSONObject.parseObject(s);
        // 1、校验参数的合法性
        String billId = jsonObj.getString("billId");
        // The identity fields are checked in the order billId, billNo, bussinSysCode, billType;
        // the first blank one throws. Blank includes whitespace-only values.
        if (StringUtils.isBlank(billId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“来源系统单据唯一ID”不能为空。", "FpzsCommonService_0", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billNo"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“来源系统单据编号”不能为空。", "FpzsCommonService_4", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("bussinSysCode"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“来源系统”不能为空。", "FpzsCommonService_2", "imc-rim-common", new Object[0]));
        }
        if (StringUtils.isBlank(jsonObj.getString("billType"))) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“单据控制规则编码”不能为空。", "FpzsCommonService_3", "imc-rim-common", new Object[0]));
        }
        String billNo = jsonObj.getString("billNo");
        String billType = jsonObj.getString("billType");
        String viewPage = jsonObj.getString("viewPage");
        // bussinSysCode was just checked as non-blank, so here getResource returns that code, not
        // the resource key.
        String resource = getResource(jsonObj);
        // 2、获取单据操作状态
        String status = jsonObj.getString("status");
        // 获取单据人员id
        String billUser = jsonObj.getString("billUser");
        String batch = jsonObj.getString("batch");
        String updateInvoiceOrg = jsonObj.getString("updateInvoiceOrg");
        // isEmpty rather than isBlank: a whitespace-only billUser is kept as given, and only null
        // or "" falls back to the logged-in user.
        if (StringUtils.isEmpty(billUser)) {
            billUser = RequestContext.get().getUserId();
        }
        // The value goes through transDecimal and then longValue, so any fraction is dropped; a
        // result of 0 is treated as "not set" further down.
        Long orgId = BigDecimalUtil.transDecimal((jsonObj.get("orgId"))).longValue();
        
        // 3、组装ExpenseDTO
        ExpenseDTO dto = new ExpenseDTO();
        // The bill-level repeat flag overrides the DTO default only when the key is present.
        Boolean isAllowRepeat = jsonObj.getBoolean("isAllowRepeat");
        if (isAllowRepeat != null) {
            dto.setAllowRepeat(isAllowRepeat);
        }
        
        dto.setExpenseId(billId);
        dto.setExpenseNum(billNo);
        dto.setExpenseType(billType);
        dto.setEntityId(billType);
        dto.setResource(resource);
        dto.setViewPage(viewPage);
        dto.setStatus(status);
        dto.setBillUser(billUser);
        
        dto.setOrgId(orgId);
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        // When only originalId is given, originalType takes the entity id, i.e. billType.
        if (StringUtils.isNotEmpty(dto.getOriginalId())
                && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        dto.setBatch(batch);
        // setBotpBillList catches its own exceptions, so a malformed botpBillList never stops the
        // conversion.
        setBotpBillList(jsonObj, dto);
        // 是否更新关联的发票组织
        if (StringUtils.equals(updateInvoiceOrg, "1")) {
            dto.setUpdateInvoiceOrg(true);
        }
        // 如果都没设置，就设置为当前登录组织
        if (dto.getOrgId() == null || dto.getOrgId() == 0) {
            dto.setOrgId(RequestContext.get().getOrgId());
        }
        
        dto.setOriginalId(jsonObj.getString("originalId"));
        dto.setOriginalType(jsonObj.getString("originalType"));
        if (StringUtils.isNotEmpty(dto.getOriginalId())
                && StringUtils.isEmpty(dto.getOriginalType())) {
            dto.setOriginalType(dto.getEntityId());
        }
        String bussinSysBillStatus = jsonObj.getString("bussinSysBillStatus");
        // The status is mandatory unless rim_operate_method is billUpdate; a given value must pass
        // the enum check on rim_expense_relation.bussinsysbillstatus. On billUpdate the status is
        // stored unchecked.
        if (!"billUpdate".equals(jsonObj.getString("rim_operate_method"))) {
            if (StringUtils.isEmpty(bussinSysBillStatus)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("“系统单据状态”不能为空。", "FpzsCommonService_5",
                                "imc-rim-common", new Object[0]));
            } else {
                CommonUtils.verifyEnmuValue("rim_expense_relation", "bussinsysbillstatus",
                        "bussinSysBillStatus", bussinSysBillStatus);
            }
        }
        dto.setBussinSysBillStatus(bussinSysBillStatus);
        Long applyOrgId = BigDecimalUtil.transDecimal((jsonObj.get("applyOrgId"))).longValue();
        dto.setApplyOrgId(applyOrgId);
        dto.setBussinSysOrgCode(jsonObj.getString("bussinSysOrgCode"));
        dto.setBussinSysBillOrgCode(jsonObj.getString("bussinSysBillOrgCode"));
        // Amounts are read as BigDecimal through getJsonValueAndCheck, which does the type check
        // for each key.
        dto.setBillTotalAmount(CommonUtils.getJsonValueAndCheck(jsonObj, BigDecimal.class, "billTotalAmount"));
        dto.setBillTotalTaxAmount(CommonUtils.getJsonValueAndCheck(jsonObj, BigDecimal.class, "billTotalTaxAmount"));
        
        // A missing or zero currencyId becomes 1, and below a missing or zero countryId becomes
        // 1000001.
        long currencyId = BigDecimalUtil.transDecimal(jsonObj.get("currencyId")).longValue();
        if (currencyId == 0) {
            currencyId = 1L;
        }
        long countryId = BigDecimalUtil.transDecimal(jsonObj.get("countryId")).longValue();
        if (countryId == 0) {
            countryId = 1000001L;
        }
        dto.setCurrencyId(currencyId);
        dto.setCountry(countryId);
        dto.setPaymentTerms(jsonObj.getString("paymentTerms"));
        dto.setPaymentMethod(jsonObj.getString("paymentMethod"));
        // paymentMethod is checked against the rim_expense.paymentmethod enum after it has been
        // set on the DTO.
        CommonUtils.verifyEnmuValue("rim_expense", "paymentmethod", "paymentMethod",
                dto.getPaymentMethod());
        dto.setDueDate(CommonUtils.getJsonValueAndCheck(jsonObj, Date.class, "dueDate"));
        dto.setBussinSysUserId(jsonObj.getString("bussinSysUserId"));
        dto.setUserLoginId(jsonObj.getString("userLoginId"));
        dto.setExpenseTime(CommonUtils.getJsonValueAndCheck(jsonObj, Date.class, "createTime"));
        dto.setUpdateTime(CommonUtils.getJsonValueAndCheck(jsonObj, Date.class, "updateTime"));
        dto.setFullPayFlag(jsonObj.getString("fullPayFlag"));
        dto.setCreatorName(jsonObj.getString("userName"));
        
        // 发票更新类型
        String invoiceUpdateType = jsonObj.getString("invoiceUpdateType");
        // Only a missing or empty value defaults to "01"; attachmentUpdateType below follows the
        // same rule.
        if (StringUtils.isEmpty(invoiceUpdateType)) {
            // 默认01
            invoiceUpdateType = "01";
        }
        dto.setInvoiceUpdateType(invoiceUpdateType);
        
        // 附件更新类型
        String attachmentUpdateType = jsonObj.getString("attachmentUpdateType");
        if (StringUtils.isEmpty(attachmentUpdateType)) {
            // 默认01
            attachmentUpdateType = "01";
        }
        dto.setAttachmentUpdateType(attachmentUpdateType);
        
        // 4、获取发票信息并组装成InvoiceDTO对象
        JSONArray invoiceData = jsonObj.getJSONArray("invoiceData");
        // Invoices are built only when the invoiceData key exists; an empty array yields an empty
        // invoice list instead of none.
        if (invoiceData != null) {
            boolean updateDeductionPurpose = false;
            // The org parameter update_deduction_purpose turns on deriving the deduction purpose
            // from deductionFlag further down; it stays false for an org id that is not positive.
            if (dto.getOrgId() != null && dto.getOrgId() > 0L) {
                updateDeductionPurpose = SysParamUtil.getSysParamByOrgId(dto.getOrgId(), "update_deduction_purpose");
                logger.info("组织id: {}, 单据是否可抵扣写入抵扣用途：{}", dto.getOrgId(), updateDeductionPurpose);
            }
            // 按发票流水号查询发票类型，判断发票类型是否可转抵扣
            List<ExpenseInvoiceDTO> subList = new ArrayList<>(invoiceData.size());
            // Non-blank serial numbers are gathered so that rim_invoice is queried once for all
            // invoices. Each array element is cast to JSONObject.
            List<String> serialNoList = invoiceData.stream().map(obj -> (JSONObject) obj)
                    .filter(obj -> StringUtils.isNotBlank(obj.getString("serialNo")))
                    .map(obj -> obj.getString("serialNo"))
                    .collect(Collectors.toList());
            Map<String, Boolean> SerialNoMap = new HashMap<>(invoiceData.size());
            if (!CollectionUtils.isEmpty(serialNoList)) {
                // Rows with a blank serial_no or an invoice_type that is not positive are skipped,
                // so those serials never enter the map; if one serial appears in several rows, the
                // last row read wins.
                QFilter filter = new QFilter("serial_no", "in", serialNoList);
                DynamicObjectCollection collection = QueryServiceHelper
                        .query("rim_invoice", "invoice_type,serial_no", new QFilter[] {filter});
                for (DynamicObject object : collection) {
                    if (StringUtils.isNotBlank(object.getString("serial_no"))
                            && object.getLong("invoice_type") > 0) {
                        long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.getLong("invoice_type"));
                        SerialNoMap.put(object.getString("serial_no"), InputInvoiceTypeEnum.canTransportDeduction(invoiceType));
                    }
                }
            }
            
            for (int i = 0; i < invoiceData.size(); i++) {
                JSONObject invoice = invoiceData.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                // A missing or empty serial rejects the whole request. A whitespace-only serial
                // passes this check but was left out of the query, so it is treated as not
                // convertible to deduction.
                if (StringUtils.isEmpty(serialNo)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("“发票流水号”不能为空。", "FpzsCommonService_10",
                                    "imc-rim-common", new Object[0]));
                }
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                // Each invoice's repeat flag defaults to false, whatever the bill-level setting
                // is.
                Boolean allowRepeat = invoice.getBoolean("isAllowRepeat");
                if (allowRepeat == null) {
                    allowRepeat = false;
                }
                invoiceDto.setAllowRepeat(allowRepeat);
                // 单据金额
                BigDecimal billAmount =
                        CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class, "billAmount");
                invoiceDto.setExpenseAmount(billAmount);
                
                invoiceDto.setSerialNo(serialNo);
                String deductionPurpose = invoice.getString("deductionPurpose");
                // deductionPurpose must pass the preset_deduction_purpose enum check before it is
                // stored.
                CommonUtils.verifyEnmuValue("rim_expense_relation", "preset_deduction_purpose",
                        "deductionPurpose", deductionPurpose);
                invoiceDto.setDeductionPurpose(deductionPurpose);
                
                String notDeductibleType = invoice.getString("notDeductibleType");
                // For purpose "2", a given notDeductibleType is kept only if it is in
                // NOT_DEDUCTIBLE_TYPE_LIST. Example: type "9" is not in the list, so the stored
                // value is "5".
                if ("2".equals(deductionPurpose)) { // 不抵扣
                    if (StringUtils.isNotBlank(notDeductibleType) && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST
                            .contains(notDeductibleType)) {
                        invoiceDto.setNotDeductibleType(notDeductibleType);
                    } else {
                        // 缺省为5
                        invoiceDto.setNotDeductibleType("5");
                    }
                }
                
                // deductionFlag is normalized from "true"/"1" to "1" and from "false"/"0" to "0";
                // any other value leaves the DTO flag unset.
                String deductionFlag = invoice.getString("deductionFlag");
                if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                    // 抵扣标识：1-是
                    invoiceDto.setDeductionFlag("1");
                } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                    // 抵扣标识：0-否
                    invoiceDto.setDeductionFlag("0");
                }
                
                logger.info("单据是否可抵扣写入抵扣用途: 发票流水号: {}, 传入的抵扣标识deductionFlag：{}, 抵扣用途：{}", invoiceDto.getSerialNo(), invoice.getString(
                        "deductionFlag"), invoiceDto.getDeductionPurpose());
                // Serials not found in the query map default to false, which leaves the derivation
                // below open for them.
                Boolean canTransportDeduction = false;
                if (StringUtils.isNotBlank(serialNo) && SerialNoMap.containsKey(serialNo)) {
                    canTransportDeduction = SerialNoMap.get(serialNo);
                }
                if (!canTransportDeduction) {
                    // Runs only when the invoice type cannot be converted to deduction (or is
                    // unknown), the org parameter is on, the caller gave no purpose and a
                    // deductionFlag was given. The flag is then set to "1" and the purpose taken
                    // from it. Example: flag "0" gives purpose "2" and notDeductibleType "5" when
                    // none was passed. A flag such as "yes" sets "1" but leaves the purpose blank.
                    if (updateDeductionPurpose && StringUtils.isBlank(invoiceDto.getDeductionPurpose()) && StringUtils.isNotBlank(deductionFlag)) {
                        invoiceDto.setDeductionFlag("1");
                        logger.info("单据是否可抵扣写入抵扣用途 参数生效, dto的抵扣标识：{}", invoiceDto.getDeductionFlag());
                        if ("true".equals(deductionFlag) || "1".equals(deductionFlag)) {
                            // 抵扣用途：1-抵扣
                            invoiceDto.setDeductionPurpose("1");
                        } else if ("false".equals(deductionFlag) || "0".equals(deductionFlag)) {
                            // 抵扣用途：2-不抵扣
                            invoiceDto.setDeductionPurpose("2");
                            if (StringUtils.isNotBlank(notDeductibleType) && DeductionConstant.NOT_DEDUCTIBLE_TYPE_LIST.contains(notDeductibleType)) {
                                invoiceDto.setNotDeductibleType(notDeductibleType);
                            } else {
                                // 缺省为5
                                invoiceDto.setNotDeductibleType("5");
                            }
                        }
                    }
                }
                
                // 抵扣税额
                invoiceDto.setDeductionAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "deductionTaxAmount"));
                // 有效抵扣税额
                invoiceDto.setEffectiveTaxAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "effectiveTaxAmount"));
                // 销项金额
                invoiceDto.setOutputAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "outputAmount"));
                
                invoiceDto.setRemark(invoice.getString("remark"));
                invoiceDto.setEntryId(invoice.getString("entryId"));
                invoiceDto.setOriginalState(invoice.getString("originalState"));
                // The invoice's own org comes from invoiceOrgId and is separate from the bill's
                // orgId.
                invoiceDto.setOrgId(invoice.getLong("invoiceOrgId"));
                invoiceDto.setExtInfo(invoice.getJSONObject("extInfo"));

                invoiceDto.setInvoiceResource(invoice.getString("invoiceResource"));
                invoiceDto.setInvFolderNo(invoice.getString("invFolderNo"));
                // 初始发票金额
                invoiceDto.setInitialInvAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "initialInvAmount"));
                // 最终发票金额
                invoiceDto.setFinalInvAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "finalInvAmount"));
                // 单据税额
                invoiceDto.setBillTaxAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "billTaxAmount"));
                // 是否有剩余可分摊金额
                String availabilityRemainAmount = invoice.getString("availabilityRemainAmount");
                // Only "N" in any case maps to "0"; every other value, including a missing one,
                // means an amount remains ("1").
                if ("N".equalsIgnoreCase(availabilityRemainAmount)) {
                    invoiceDto.setAvailabilityRemainAmount("0");
                } else {
                    invoiceDto.setAvailabilityRemainAmount("1");
                }
                // 转出税额
                invoiceDto.setRolloutTaxAmount(CommonUtils.getJsonValueAndCheck(invoice, BigDecimal.class,
                        "rolloutTaxAmount"));
                // 转出原因
                CommonUtils.verifyEnmuValue("rim_expense_relation", "rolloutreason",
                        "rolloutReason", invoice.getString("rolloutReason"));
                invoiceDto.setRolloutReason(invoice.getString("rolloutReason"));
                // 会计科目编码
                invoiceDto.setAccountItemCode(invoice.getString("accountItemCode"));
                // 会计科目描述
                invoiceDto.setAccountItemDescript(invoice.getString("accountItemDescript"));
                subList.add(invoiceDto);
            }
            
            dto.setInvoiceList(subList);
        }
        
        // The whole request object is passed in, so attachments come from the top-level JSON
        // rather than from the invoice entries.
        dto.setAttachList(jsonObj);
        // 5、获取凭证信息并组装成VoucherDTO对象
        if (BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode()
                .equals(dto.getBussinSysBillStatus())) {
            JSONArray voucherInfo = jsonObj.getJSONArray("voucherInfo");
            // A null or empty voucherInfo array is rejected for a posted bill.
            if (!CollectionUtils.isNotEmpty(voucherInfo)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                        ResManager.loadKDString("单据入账，“凭证内容”不能为空。", "ExpenseService_16",
                                "imc-rim-common", new Object[0]));
            }
            List<ExpenseVoucherDTO> subList = new ArrayList<>(voucherInfo.size());
            for (int i = 0; i < voucherInfo.size(); i++) {
                ExpenseVoucherDTO voucherDTO = new ExpenseVoucherDTO();
                JSONObject voucher = voucherInfo.getJSONObject(i);
                // Each voucher carries the bill-level resource found earlier.
                voucherDTO.setResource(resource);
                String bookDate = voucher.getString("bookDate");
                if (StringUtils.isBlank(bookDate)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("凭证“记账日期”不能为空。", "FpzsCommonService_8",
                                    "imc-rim-common", new Object[0]));
                }
                // These getJsonValueAndCheck calls serve only to check the date format; the result
                // is discarded and the raw string is stored. A blank businessDate is not rejected.
                CommonUtils.getJsonValueAndCheck(voucher, Date.class, "bookDate");
                voucherDTO.setAccountTime(bookDate);
                CommonUtils.getJsonValueAndCheck(voucher, Date.class, "businessDate");
                voucherDTO.setBusinessDate(voucher.getString("businessDate"));
                String voucherId = voucher.getString("voucherId");
                if (StringUtils.isBlank(voucherId)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("“凭证id”不能为空。", "FpzsCommonService_6",
                                    "imc-rim-common", new Object[0]));
                }
                voucherDTO.setVouchId(voucherId);
                String voucherNo = voucher.getString("voucherNo");
                if (StringUtils.isBlank(voucherNo)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("“凭证号码”不能为空。", "FpzsCommonService_7",
                                    "imc-rim-common", new Object[0]));
                }
                voucherDTO.setVouchNo(voucherNo);
                // 所属账期
                String accountPeriod = voucher.getString("accountPeriod");
                // The account period must be present and match yyyyMM. For example "202403"
                // passes, while "2024-03" fails with a message that quotes the bad value.
                if (!StringUtils.isNotEmpty(accountPeriod)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            ResManager.loadKDString("凭证“所属账期”不能为空。", "FpzsCommonService_9",
                                    "imc-rim-common", new Object[0]));
                }
                if (!DateUtils.matchyyyyMM(accountPeriod)) {
                    throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                            String.format(ResManager.loadKDString("凭证所属账期[%s]格式错误，正确格式为：yyyyMM。", "FpzsCommonService_11",
                                    "imc-rim-common", new Object[0]), accountPeriod));
                }
                // 解析为该月第一天 00:00:00
                Date accountDate = DateUtils.stringToDate(accountPeriod, "yyyyMM");
                // The account date is stored as a formatted string, not as a Date.
                voucherDTO.setAccountDate(DateUtils.format(accountDate));
                subList.add(voucherDTO);
            }
            dto.setVoucherList(subList);
        }
        
        // 6、获取封面信息并组装成ExpenseCoverDTO对象
        JSONObject coverData = jsonObj.getJSONObject("coverData");
        // The cover step and the trimmed log text below apply only when coverData is present.
        if (coverData != null) {
            List<ExpenseCoverDTO> coverList = new ArrayList<>(1);
            ExpenseCoverDTO expenseCoverDTO = new ExpenseCoverDTO();
            // The cover number can come from either the coveNo or the coverNo key; the type below
            // likewise accepts coverType or coveType.
            String coverNo =
                    CommonUtils.getJsonValue(coverData, String.class, true, "coveNo", "coverNo");
            // A cover is added only when it has a number and either base64 content or a file URL;
            // otherwise no cover list is set, but the log is still written.
            if (StringUtils.isNotBlank(coverNo) && (
                    StringUtils.isNotBlank(coverData.getString("base64"))
                            || StringUtils.isNotBlank(coverData.getString("coverFileURL")))) {
                expenseCoverDTO.setCoverNo(coverNo);
                expenseCoverDTO.setBase64(coverData.getString("base64"));
                expenseCoverDTO.setLocalUrl(coverData.getString("coverFileURL"));
                expenseCoverDTO.setSnapshotUrl(coverData.getString("snapshotUrl"));
                String type =
                        CommonUtils.getJsonValue(coverData, String.class, true, "coverType", "coveType");
                // "pdf" in any case or "1" gives file type 1; anything else, null included, gives
                // 2.
                if (type != null && (type.equalsIgnoreCase("pdf") || ("1".equals(type)))) {
                    expenseCoverDTO.setFileType(1);
                } else {
                    expenseCoverDTO.setFileType(2);
                }
                String internal = coverData.getString("internal");
                // "Y" in any case or "1" marks the cover as internal.
                boolean isInternal = "Y".equalsIgnoreCase(internal) || "1".equals(internal);
                expenseCoverDTO.setInternal(isInternal);
                coverList.add(expenseCoverDTO);
                dto.setCoverDTOList(coverList);
            }
            // jsonObj was parsed from a copy of the input, so removing coverData changes only the
            // logged text. The base64 is replaced by a summary. Example: one valid cover with 1000
            // base64 characters logs count 1 and length 1000, while an invalid cover logs count 0,
            // a null number and length 0.
            jsonObj.remove("coverData");
            jsonObj.put("coverMsg", String.format(ResManager.loadKDString("封面数量%1$s,封面编码:%2$s,base64:%3$s", "AbstractFpzsService_0",
                    "imc-rim-common", new Object[0]), coverList.size(), expenseCoverDTO.getCoverNo(),
                    StringUtils.length(expenseCoverDTO.getBase64())));
            // The log type is String.valueOf of rim_operate_method, so a missing key is stored as
            // "null".
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, jsonObj.toJSONString());
        } else {
            // Without a cover, the original serialized request text is saved unchanged.
            saveExpenseLog(String.valueOf(param.get("rim_operate_method")), billId, billNo, s);
        }
        return dto;
    }
    
    /**
     * 设置botp关系
     * @param jsonObj 参数
     * @param dto 单据dto
     */
    public static void setBotpBillList(JSONObject jsonObj, ExpenseDTO dto) {
        // Any exception here is logged at info level without details; if it happens mid-loop, the
        // DTO's botp list stays unset.
        try {
            JSONArray botpBillArray = jsonObj.getJSONArray("botpBillList");
            if (botpBillArray != null) {
                List<Map<String, String>> botpBillList = new ArrayList<>(botpBillArray.size());
                for (int i = 0; i < botpBillArray.size(); i++) {
                    JSONObject rowIdObject = botpBillArray.getJSONObject(i);
                    // Each entry keeps only billId and entityId; a missing key is stored as a null
                    // value.
                    Map<String, String> resultMap = new java.util.HashMap<>(2);
                    resultMap.put("billId",rowIdObject.getString("billId"));
                    resultMap.put("entityId",rowIdObject.getString("entityId"));
                    botpBillList.add(resultMap);
                }

                dto.setBotpBillList(botpBillList);
            }
        } catch (Exception e) {
            logger.info("处理botp关联关系出错");
        }
    }

    /**
     * 保存入参日志
     *
     * @param logType   日志类型
     * @param billId    单据ID
     * @param billNo    单据编号
     * @param remark    日志内容
     */
    public static void saveExpenseLog(String logType, String billId, String billNo, String remark) {
        // 日志保存与单据操作隔离；若入参日志保存失败，不影响单据业务
        try (TXHandle h = TX.requiresNew()) {
            // Runs inside a new transaction, apart from the caller's. A failed insert marks only
            // this transaction for rollback, and the Throwable is swallowed so the bill operation
            // goes on.
            try {
                InvoiceLog.insertExpenseLog(logType, billId, billNo, remark);
            } catch (Throwable e) {
                h.markRollback();
            }
        }
    }
    
    /**
     * Returns a single space for a null object. Otherwise it prefers a non-blank bussinSysCode and
     * then falls back to the resource key, which may be null.
     */
    public static String getResource(JSONObject param) {
        if (param == null) {
            return " ";
        }
        String resource = param.getString("bussinSysCode");
        if (StringUtils.isNotBlank(resource)) {
            return resource;
        }
        return param.getString("resource");
    }
}
