/*
 * Collects invoices from recognition, manual edits and short-link checks, verifies them through
 * SimplyCheckService when the type needs it, and stores them through the type-specific
 * InvoiceSaveService. Data with checkStatus "1" or "4" goes to save, and anything else goes to
 * saveUncheckInvoice. The callers and these methods pass each invoice as one mutable fastjson
 * JSONObject, which many steps change in place, so the order of reads and writes on it matters.
 * The signing and deletion methods change rim_invoice records, their collector-user and
 * collector-org entries and the per-type body records inside TX.required, and on any Throwable
 * they mark rollback and rethrow. convertUnVatInvoice works out deductible tax for transport
 * tickets and, when configured, calls convertPlace, which asks the msg_placemap service for
 * province, city and area names.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票常见统一入口
 */
public class InvoiceCollectService {

    /**
     * 日志对象
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectService.class);

    /**
     * 票据识别入库
     * 
     * @param invoice
     * @param filePath
     * @param fileHash
     */
    public JSONObject saveInvoice(JSONObject invoice, String filePath, String fileHash) {
        // The method changes the given object and returns it; a null invoice is returned as null
        // with nothing done. filePath and fileHash are not read anywhere in the body.
        if (null != invoice) {
            long start = System.currentTimeMillis();
            // "repeat" is preset to false so the key exists even when serialNo is empty or no save
            // service matches the type.
            invoice.put("repeat", Boolean.FALSE);
            // A non-empty serialNo sends the invoice through the full save flow; without one, only
            // an existing revised record of a non-VAT type is refreshed.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                // newInstance is keyed by the invoiceType string; when it returns null nothing is
                // saved and the invoice keeps repeat=false.
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    // 校验发票是否重复
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoice);
                    // The duplicate check runs before any save, so the flag describes the store as
                    // it was before this invoice was written.
                    invoice.put("repeat", repeatFlag);
                    // Only checkStatus "1" or "4" goes to the main checked store through save;
                    // every other value, including null, goes to the unchecked store.
                    if ("1".equals(invoice.getString("checkStatus")) || "4".equals(invoice.getString("checkStatus"))) {
                        // The saved serialNo, invoice_info, mainId and invoiceId are copied back,
                        // so the caller reads the identifiers the store assigned rather than the
                        // ones it sent.
                        InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("invoice_info", saveResult.getInvoiceInfo());
                        invoice.put("mainId", saveResult.getMainId());
                        invoice.put("invoiceId", saveResult.getInvoiceId());
                    } else {
                        // The "resource" field is passed as the source of the unchecked record.
                        // When getReturnDBFlag is true, the stored record's JSON is merged over
                        // the input, so keys present in the database win over recognised values.
                        InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoice, invoice.getString("resource"));
                        if (saveResult.getReturnDBFlag()) {
                            JSONObject invoiceChild = new JSONObject();
                            invoiceChild = saveResult.getInvoiceJson();
                            invoice.putAll(invoiceChild);
                        }
                        // serialNo is always overwritten with the value from the save result,
                        // which may differ from the one sent in.
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("unCheckId", saveResult.getUnCheckId());
                    }
                }
            } else {
                // Without a serialNo, only types outside the VAT list are handled. invoiceType
                // must be a numeric string here, because Long.parseLong throws on null or
                // non-numeric text.
                List<Long> vateInvoiceList = Arrays.asList(InputInvoiceTypeEnum.getVatTypes());
                String invoiceType = invoice.getString("invoiceType");
                Long invoiceTypel = Long.parseLong(invoiceType);
                if (!vateInvoiceList.contains(invoiceTypel)) {
                    InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
                    String invoiceCode = invoice.getString("invoiceCode");
                    String invoiceNo = invoice.getString("invoiceNo");
                    // Existing records are matched on invoice code and number together; up to 100
                    // ids are fetched, but only the first is loaded.
                    QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
                    QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
                    List<Object> idList =
                        QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] {invoiceCodeFilter, invoiceNoFilter}, null, 100);
                    if (invoiceSaveService != null && !CollectionUtils.isEmpty(idList)) {
                        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
                        if (mainObject != null) {
                            String revise = mainObject.getString("is_revise");
                            // A stored record is merged back only when its is_revise is "1" and
                            // the incoming data was not hand edited (handUpdateFlag not "1"). In
                            // that case the database JSON built by dbResultWithSaveFile overwrites
                            // the matching keys in the recognised invoice.
                            if("1".equals(revise) && !"1".equals(invoice.getString("handUpdateFlag"))) {
                                InvoiceSaveResult saveResult = invoiceSaveService.dbResultWithSaveFile(mainObject,invoice,false);
                                JSONObject invoiceChild = new JSONObject();
                                invoiceChild = saveResult.getInvoiceJson();
                                invoice.putAll(invoiceChild);
                            }
                        }
                    } 
                }
            }
            // Logs file name, page index, serial number and elapsed milliseconds; it runs for
            // every non-null invoice, saved or not.
            logger.info(invoice.getString("fileName") + "第" + invoice.getString("fileIndex") + "页，InvoiceCollectService.saveInvoice发票入库统计信息:"
                + invoice.getString("serialNo") + ",耗时：" + (System.currentTimeMillis() - start));
        }
        
        return invoice;
    }

    /**
     * Checks, if needed, and then saves one invoice, returning a result that holds checkStatus,
     * repeat, data, saveFlag and, on a MsgException, saveMsg. When unChangedFlag is false,
     * isRevise is set to "2" before saving.
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoiceData, boolean unChangedFlag) {
        long start = System.currentTimeMillis();
        JSONObject result = new JSONObject();
        boolean saveFlag = false;
        // These inputs are read before the check because mergeAfterCheck may clear invoiceData and
        // refill it from the check output, which would drop them.
        String handUpdateFlag = invoiceData.getString("handUpdateFlag");
        String resource = invoiceData.getString("resource");
        String delete = invoiceData.getString("delete");
        Boolean uncheckListFlag = invoiceData.getBoolean("uncheckListFlag");
        String oldSerialNo = invoiceData.getString("serialNo");
        // Must run before the getLong("invoiceType") comparisons below, so that short codes are
        // already turned into enum codes.
        normalizeInvoiceType(invoiceData);
        // rim_user is captured as a Long now and written back just before saving, since the check
        // merge can wipe it. transDecimal is expected to give a non-null value here, or longValue
        // throws.
        Long rimUser = BigDecimalUtil.transDecimal(invoiceData.get("rim_user")).longValue();
        Long userId = FpzsMainService.getUserId(invoiceData);
        Long org_id = invoiceData.getLong("org_id");
        // A missing or non-positive org_id falls back to the request org, so the check and the
        // cleanup of the old invoice always get an org.
        if(org_id == null || org_id <= 0) {
            org_id = RequestContext.get().getOrgId(); 
        }
        // checkStatus starts as the boolean true; doCheckInvoice or mergeAfterCheck may replace it
        // with the string "4" or "2".
        result.put("checkStatus", true);
        // The default keeps checkResult non-null when the check is skipped, so the later "0000"
        // test can still call getErrcode.
        CheckResult checkResult = new CheckResult();
        // The check block is skipped only for an electronic air ticket that already has
        // checkStatus "1". For example, such a ticket with checkStatus "2" is checked again, while
        // any other type is always considered.
        if (!InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))
            || !"1".equals(invoiceData.getString("checkStatus"))) {
            // Types that need checking go through the verification service and merge; the rest are
            // converted locally, and that conversion also sets checkStatus to "1".
            if(InputInvoiceTypeEnum.needCheck(invoiceData.getLong("invoiceType"))) {
                checkResult = doCheckInvoice(invoiceData, org_id, result);
                mergeAfterCheck(invoiceData, checkResult, result, resource, delete);
            }else {
                // 无需查验的发票直接转换
                convertUnVatInvoice(invoiceData, true);
            }
        }

        // For HGJKS invoices, totalTaxAmount is replaced with totalAmount, after the check so that
        // the value from the check output is used.
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoiceData.remove("totalTaxAmount");
                invoiceData.put("totalTaxAmount", invoiceData.getBigDecimal("totalAmount"));
            }
        }
        try {
            // The log shows the check outcome and the time spent so far, before any save work.
            logger.info("InvoiceCollectService.checkAndSaveInvoice查验发票统计信息结果：" + result + ",耗时：" + (System.currentTimeMillis() - start));
            // 入库
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
            if (invoiceSaveService != null) {
                // Puts back the rim_user captured before the check, now as a Long.
                invoiceData.put("rim_user", rimUser);
                // 校验发票是否重复
                boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                result.put("repeat", repeatFlag);
                if (!unChangedFlag) {
                    // isRevise "2" marks data that the caller reports as changed.
                    invoiceData.put("isRevise", "2");
                }

                // A checkCode longer than six characters is cut to its last six; for example, a
                // 20-character code keeps only characters 15 to 20.
                String checkCode = invoiceData.getString("checkCode");
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
                    invoiceData.put("checkCode",checkCode.substring(checkCode.length()-6));
                }
                // Sets the collector-relation flags only when the request came from the unchecked
                // list.
                handleCollectOwner(invoiceData, uncheckListFlag, oldSerialNo);
                // 手工修改标识
                if (StringUtils.isNotEmpty(handUpdateFlag)) {
                    // Puts the hand-edit flag back, since the check merge may have removed it.
                    invoiceData.put("handUpdateFlag", handUpdateFlag);
                }
                String checkStatus = invoiceData.getString("checkStatus");
                // Same split as in saveInvoice: "1" or "4" goes to the checked store, anything
                // else to the unchecked store.
                if ("1".equals(checkStatus) || "4".equals(checkStatus)) {
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    invoiceData.put("mainId", saveResult.getMainId());
                } else {
                    // For an unchecked save, if the store assigns a serialNo that differs from
                    // oldSerialNo, the old unchecked row is updated or removed. The new serialNo
                    // must be non-null for the equals call.
                    InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoiceData, resource);
                    invoiceData.put("mainId", saveResult.getMainId());
                    invoiceData.put("unCheckId", saveResult.getUnCheckId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    if (!invoiceData.getString("serialNo").equals(oldSerialNo)) {
                        deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                    }
                }
                String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                // An invoice flagged as having a sales list gets its attachment relations set up
                // after it is saved, so that it has a serial number.
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                }
                // 旧发票serialNo不为空 且新发票serialNo与旧发票serialNo不一致，执行删除旧发票
                if (StringUtils.isNotEmpty(oldSerialNo) && !invoiceData.getString("serialNo").equals(oldSerialNo)) {
                    // Drops the current user and org from the old invoice, which can logically
                    // delete it. repeat is then reported as false unless the new data is checked
                    // ("1"), because the only copy it duplicated was the old one.
                    delOldInvoice(oldSerialNo, org_id, userId, rimUser);
                    if (!"1".equals(invoiceData.getString("checkStatus"))) {
                        result.put("repeat", false);
                    }
                }
                // 查验正常将旧数据假发票表里面的数据删除
                if ("0000".equals(checkResult.getErrcode())) {
                    deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                }
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                    // Electronic air tickets show their issueDate as invoiceDate in the returned
                    // data.
                    invoiceData.put("invoiceDate", invoiceData.get("issueDate"));
                }
                // The result holds the same invoiceData object, not a copy.
                result.put("data", invoiceData);
                saveFlag = true;
            }
        } catch (MsgException e) {
            saveFlag = false;
            result.put("saveMsg", e.getMessage());
        }
        // saveFlag stays false both on a MsgException and when no save service exists for the
        // type.
        result.put("saveFlag", saveFlag);
        logger.info("InvoiceCollectService.checkAndSaveInvoice查验修改保存发票统计信息结果：" + result + ",耗时：" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Values below 1000 are treated as short codes and mapped through getInvoiceType to the enum
     * code; larger values are stored back as a Long so that later getLong calls compare correctly.
     * A missing or empty type is left alone.
     */
    private void normalizeInvoiceType(JSONObject invoiceData) {
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            if (invoiceType < 1000) {
                invoiceData.put("invoiceType", InputInvoiceTypeEnum.getInvoiceType(String.valueOf(invoiceType)).getCode());
            } else {
                invoiceData.put("invoiceType", invoiceType);
            }
        }
    }

    private CheckResult doCheckInvoice(JSONObject invoiceData, Long org_id, JSONObject result) {
        // The check amount depends on the type. For example, with invoiceAmount "100.00" and
        // totalAmount "113.00", a used-car invoice or a type that needReplaceAmountType accepts is
        // checked with 113.00, and other types with 100.00; a blank invoiceAmount falls back to
        // totalAmount.
        Long invoiceType = invoiceData.getLong("invoiceType");
        String invoiceCode = invoiceData.getString("invoiceCode");
        String invoiceNo = invoiceData.getString("invoiceNo");
        String totalAmount = invoiceData.getString("totalAmount");
        String invoiceAmount = invoiceData.getString("invoiceAmount");
        String checkAmount;
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)) {
            // 二手车
            checkAmount = totalAmount;
        } else {
            checkAmount = StringUtils.isEmpty(invoiceAmount) ? totalAmount : invoiceAmount;
        }
        // When not_check_financial is "1", financial invoices skip the check, and "4" is written
        // to both the result and the data. mergeAfterCheck leaves that "4" in place, because its
        // failure branch writes "2" only when the result is not already "4".
        String notCheckFinancial = ImcConfigUtil.getValue("rim_config", "not_check_financial", "0");
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType) && "1".equals(notCheckFinancial)) {
            result.put("checkStatus", "4");
            invoiceData.put("checkStatus", "4");
            return new CheckResult();
        }
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, invoiceData.getString("invoiceDate"),
            BigDecimalUtil.transDecimal(checkAmount), invoiceData.getString("checkCode"), null);
        // For these three types, a stored record with the same code and number supplies its
        // electronic number to the check; without one the value is null.
        if (InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            // 查验时若为数电票则获取电子票号码
            checkParam.setEtaxInvoiceNo(getEtaxInvoiceNo(invoiceCode, invoiceNo));
        }
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId",org_id);
        // Tax number order: buyerTaxNo, then tax_no, then the tax number registered for the org.
        String taxNo = invoiceData.getString("buyerTaxNo");
        if (StringUtils.isEmpty(taxNo)) {
            taxNo = StringUtils.isEmpty(invoiceData.getString("tax_no")) ? TenantUtils.getTaxNoByOrgId(org_id) : invoiceData.getString("tax_no");
        }
        extMap.put("taxNo", taxNo);
        // The extension map sends the org, the tax number and the current user id to the check
        // service.
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        // 校验
        return SimplyCheckService.checkInvoice(checkParam,org_id, taxNo);
    }

    /**
     * Merges the check outcome into invoiceData while keeping the input fields the check output
     * does not carry (files, regions, collection and deduction state). Values are read first
     * because the success path may clear invoiceData.
     */
    private void mergeAfterCheck(JSONObject invoiceData, CheckResult checkResult, JSONObject result, String resource, String delete) {
        Long invoiceType = invoiceData.getLong("invoiceType");
        // 保存参数
        String snapshotUrl = invoiceData.getString("snapshotUrl");
        String pdfurl = CommonUtils.getJsonValue(invoiceData, String.class, "pdfurl", "pdfUrl");
        String fileName = invoiceData.getString("fileName");
        String fileType = invoiceData.getString("fileType");
        String fileIndex = invoiceData.getString("fileIndex");
        String kdcloudUrl = invoiceData.getString("kdcloudUrl");
        String imageUrl = invoiceData.getString("imageUrl");
        String downloadUrl = invoiceData.getString("downloadUrl");
        String ofdUrl = invoiceData.getString("ofdUrl");
        String localUrl = invoiceData.getString("localUrl");

        // 重新识别参数
        String rotationAngle = invoiceData.getString("rotationAngle");
        String region = invoiceData.getString("region");
        String pixel = invoiceData.getString("pixel");
        // 原件状态
        Object originalState = invoiceData.get("originalState");
        Object companySeal = invoiceData.get("companySeal");
        Object continuousNo = invoiceData.get("continuousNo");
        // orgId
        String orgId = invoiceData.getString("org_id");

        String sourceArea = invoiceData.getString("sourceArea");
        String destArea = invoiceData.getString("destArea");
        // 查验状态
        invoiceData.put("errcode", checkResult.getErrcode());
        // 图片类型
        String imageType = invoiceData.getString("imageType");
        String barcode = null;
        String expenseNum = null;
        //其它发票做二维码存储
        if(InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            JSONArray barcodeArray = invoiceData.getJSONArray("barcode");
            if(!CollectionUtils.isEmpty(barcodeArray)) {
                barcode = invoiceData.getString("barcode");
                String expenseNumTemp = (String)barcodeArray.get(0);
                if (StringUtils.isNotEmpty(expenseNumTemp)) {
                    expenseNum = expenseNumTemp;   
                }
            }
        }
        // 查验成功
        if ("0000".equals(checkResult.getErrcode())) {

            String collectType = invoiceData.getString("collect_type");
            Object authenticateFlag = invoiceData.get("authenticateFlag");
            Object authenticateTime = invoiceData.get("authenticateTime");
            Object selectTime = invoiceData.get("selectTime");
            Object taxPeriod = invoiceData.get("taxPeriod");
            Object deductionPurpose = invoiceData.get("deductionPurpose");
            Object effectiveTaxAmount = invoiceData.get("effectiveTaxAmount");
            Object manageStatus = invoiceData.get("manageStatus");
            // 是否需要关联采集人
            String needUserRelation = invoiceData.getString("needUserRelation");
            Object invoiceEntity = checkResult.getData();
            // The check data is serialised and parsed again so that its getter-based fields become
            // plain JSON keys.
            String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
            Long checkInvoiceType = invoiceData.getLong("invoiceType");
            // Electronic air and train tickets keep their input keys and have the check output
            // laid over them, then are enriched from an existing database record. All other types
            // are cleared first, so only the check output remains.
            if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType) || 
                    InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                invoiceData.putAll(JSON.parseObject(invoiceCheckStr));
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbAirEleInfo(checkInvoiceType, invoiceData);   
                }
                if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbTrainEleInfo(checkInvoiceType, invoiceData);   
                }
            }else {
                invoiceData.clear();
                invoiceData.putAll(JSON.parseObject(invoiceCheckStr));
            }
            invoiceData.put("resource", resource);
            // Data from resource "9" or "税盘" is marked allowDeduction "1".
            if("9".equals(resource) || "税盘".equals(resource)) {
                invoiceData.put("allowDeduction", "1");
            }
            String checkStatus = invoiceData.getString("checkStatus");
            // After a successful check, checkStatus always ends as "1", whatever the check data
            // said.
            if (!StringUtils.isNotEmpty(checkStatus) || !"1".equals(checkStatus)) {
                invoiceData.put("checkStatus", "1");
            }
            // These fields are written back even when null, so a null input value overwrites any
            // value the check returned.
            invoiceData.put("collect_type", collectType);
            invoiceData.put("authenticateFlag", authenticateFlag);
            invoiceData.put("authenticateTime", authenticateTime);
            invoiceData.put("selectTime", selectTime);
            invoiceData.put("taxPeriod", taxPeriod);
            invoiceData.put("deductionPurpose", deductionPurpose);
            invoiceData.put("effectiveTaxAmount", effectiveTaxAmount);
            invoiceData.put("manageStatus", manageStatus);
            invoiceData.put("imageType", imageType);
            invoiceData.put("barcode", barcode);
            invoiceData.put("expenseNum", expenseNum);
            invoiceData.put("fileIndex", fileIndex);
            invoiceData.put("delete", delete);
            invoiceData.put("kdcloudUrl", kdcloudUrl);
            invoiceData.put("fileName", fileName);
            // needUserRelation is written back only when non-empty, unlike the fields above.
            if(StringUtils.isNotEmpty(needUserRelation)) {
                invoiceData.put("needUserRelation", needUserRelation);
            }
        }else {
            // On failure the input data is kept, and the description from the check is added along
            // with the saved areas.
            invoiceData.put("description", checkResult.getDescription());
            invoiceData.put("sourceArea", sourceArea);
            invoiceData.put("destArea", destArea);
            // isLqNotCheck2Aws equal to FALSE sets "4"; any other value (TRUE or null) sets "2",
            // unless an earlier step already set "4".
            if (Boolean.FALSE.equals(checkResult.isLqNotCheck2Aws())) {
                result.put("checkStatus", "4");
            } else if(!"4".equals(result.getString("checkStatus"))){
                result.put("checkStatus", "2");
            }
        }
        // The file and re-recognition fields are written back only when at least one of the five
        // URLs is present; imageUrl alone does not count.
        if (StringUtils.isNotEmpty(snapshotUrl) || StringUtils.isNotEmpty(downloadUrl) || StringUtils.isNotEmpty(pdfurl) || StringUtils.isNotEmpty(localUrl)
            || StringUtils.isNotEmpty(ofdUrl)) {
            invoiceData.put("fileName", fileName);
            invoiceData.put("fileIndex", fileIndex);
            invoiceData.put("snapshotUrl",snapshotUrl);
            invoiceData.put("imageUrl", imageUrl);
            invoiceData.put("downloadUrl",downloadUrl);
            invoiceData.put("pdfurl", pdfurl);
            invoiceData.put("ofdUrl", ofdUrl);
            invoiceData.put("localUrl", localUrl);
            invoiceData.put("rotationAngle", rotationAngle);
            invoiceData.put("region", region);
            invoiceData.put("pixel", pixel);
            invoiceData.put("kdcloudUrl", kdcloudUrl);
            invoiceData.put("fileType", fileType);
        }
        // org_id is always written back, as the string read before the merge, even when it was
        // null.
        invoiceData.put("org_id", orgId);
        // Seal, original-state and continuous-number values are written back only when they were
        // present in the input.
        if (null != originalState) {
            invoiceData.put("originalState", originalState);
        }
        if (null != companySeal) {
            invoiceData.put("companySeal", companySeal);
        }
        if (null != continuousNo) {
            invoiceData.put("continuousNo", continuousNo);
        }
    }

    private void handleCollectOwner(JSONObject invoiceData, Boolean uncheckListFlag, String oldSerialNo) {
        // Acts only when uncheckListFlag is TRUE. It uses the request org, not the invoice's
        // org_id. Collector ownership off, or on without the "3" option set, gives
        // needUserRelation "0". With the "3" option set, oldSerialNo is passed on and
        // notSetUserRelationIfExist decides.
        if (uncheckListFlag != null && uncheckListFlag) {
            boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner");
            if (isCollectOwner) {
                boolean isHit = SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "3");
                if (!isHit) {
                    invoiceData.put("needUserRelation", "0");
                } else {
                    invoiceData.put("oldSerialNo", oldSerialNo);
                    InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                }
            } else {
                invoiceData.put("needUserRelation", "0");
            }
        }
    }

    /**
     * Returns the electronic number of a stored rim_invoice with this code and number, or null
     * when none matches.
     */
    private String getEtaxInvoiceNo(String invoiceCode, String invoiceNo) {
        QFilter filterCode = new QFilter("invoice_code", "=", invoiceCode);
        QFilter filterNo = new QFilter("invoice_no", "=", invoiceNo);
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", "electronic_no", new QFilter[] {filterCode, filterNo});
        if (object != null) {
            return object.getString("electronic_no");
        }
        return null;
    }

    /**
     * 查验接口
     * 
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param date
     * @param invoiceAmount
     * @param checkCode
     * @return
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode) {
        // A null businessParam makes the chained call use the request org for the check and skip
        // the merge of caller parameters.
        return checkInvoice(invoiceCode,invoiceNo,invoiceType,date,invoiceAmount,checkCode,null);
    }

    /**
     * 查验接口
     *
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param date
     * @param invoiceAmount
     * @param checkCode
     * @return
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode, JSONObject businessParam) {
        // Chains with isDigitalPaperFlag false, so no electronic number is set on the check.
        return checkInvoice(invoiceCode,invoiceNo,invoiceType,date,invoiceAmount,checkCode,businessParam,false);
    }

    /**
     * 查验接口
     * 
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param date
     * @param invoiceAmount
     * @param checkCode
     * @return
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode,
                                   JSONObject businessParam, boolean isDigitalPaperFlag) {
        // Checks one invoice by its key fields and, on "0000", standardises, saves and returns it.
        // The result always carries errcode and description; data, repeat, serialNo, mainId and
        // invoiceId are added only on a successful save.
        String businessParamOrgKey = "org_id";
        JSONObject result = new JSONObject();
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        Long orgId = null;
        // The org comes from businessParam.org_id when that key exists; getOrgId accepts Integer
        // or Long and falls back to the request org for other types.
        if (businessParam != null && businessParam.containsKey(businessParamOrgKey)) {
            Object o = businessParam.get(businessParamOrgKey);
            orgId = getOrgId(o);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        extMap.put("orgId", orgId);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        if (isDigitalPaperFlag) {
            // 查验时若为数电票则获取电子票号码
            checkParam.setEtaxInvoiceNo(invoiceCode+invoiceNo);
        }
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam,Long.valueOf(RequestContext.get().getOrgId()), taxNo);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        // checkStatus "4" is added only when isLqNotCheck2Aws is exactly FALSE; otherwise the
        // result has no checkStatus key.
        if (Boolean.FALSE.equals(checkResult.isLqNotCheck2Aws())) {
            result.put("checkStatus", "4");
        }
        try {
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                // Electronic air and train tickets are enriched from an existing database record
                // before the status is set.
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbAirEleInfo(checkInvoiceType, invoiceData);   
                }
                if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbTrainEleInfo(checkInvoiceType, invoiceData);   
                }
                String checkStatus = invoiceData.getString("checkStatus");
                // A successful check always sets checkStatus to "1".
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //校验成功后做一次字段标准化
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                // result.data is the same object that later receives businessParam, the delete
                // flag, serialNo and invoice_info, so callers see those values too.
                result.put("data", invoiceData);
                // 入库
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    if (null != businessParam) {
                        // Caller parameters overwrite keys from the check output. A non-empty
                        // isSetUser asks notSetUserRelationIfExist to decide on the collector
                        // relation.
                        invoiceData.putAll(businessParam);
                        if (StringUtils.isNotEmpty(businessParam.getString("isSetUser"))) {
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }
                    }
                    // verify_save 为 0 时 delete 置为 2
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // With verify_save set to "0", the saved record gets delete "2".
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }
                    // 校验发票是否重复
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                    // The duplicate flag is computed before save, so it reflects records that
                    // already existed.
                    result.put("repeat", repeatFlag);
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    
                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    // The sales-list attachment relation is set up after save, once the serial
                    // number exists.
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }
                    result.put("serialNo", saveResult.getSerialNo());
                    result.put("mainId", saveResult.getMainId());
                    result.put("invoiceId", saveResult.getInvoiceId());

                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());

                    // 根据发票号码代码删除未查验的旧数据
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            // A MsgException from saving replaces errcode and description, but any data already
            // put into the result stays.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
        }
        return result;
    }

    /**
     * 查验接口
     *
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param date
     * @param invoiceAmount
     * @param checkCode
     * @param businessParam
     * @param isDigitalPaperFlag
     * @param forceAwsCheck  是否强制调用aws查验
     * @return
     */
    public JSONObject checkInvoice(
            String invoiceCode
            , String invoiceNo
            , Long invoiceType
            , String date
            , BigDecimal invoiceAmount
            , String checkCode
            , JSONObject businessParam
            , boolean isDigitalPaperFlag
            , boolean forceAwsCheck) {
        // Same flow as the eight-argument overload, except that the check implementation comes
        // from the rim_recog_check "cimpl" config and the resolved orgId and forceAwsCheck go to
        // the check service. This overload never adds checkStatus "4" to the result.
        String businessParamOrgKey = "org_id";
        JSONObject result = new JSONObject();
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        Long orgId = null;
        if (businessParam != null && businessParam.containsKey(businessParamOrgKey)) {
            Object o = businessParam.get(businessParamOrgKey);
            orgId = getOrgId(o);
        } else {
            orgId = RequestContext.get().getOrgId();
        }
        extMap.put("orgId", orgId);
        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        if (isDigitalPaperFlag) {
            // 查验时若为数电票则获取电子票号码
            checkParam.setEtaxInvoiceNo(invoiceCode+invoiceNo);
        }
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check","cimpl");
        // Unlike the other overloads, the check service gets the resolved orgId, which may come
        // from businessParam.
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkImplStr, checkParam, orgId, taxNo, forceAwsCheck);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        try {
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                if(InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbAirEleInfo(checkInvoiceType, invoiceData);
                }
                if(InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    putDbTrainEleInfo(checkInvoiceType, invoiceData);
                }
                String checkStatus = invoiceData.getString("checkStatus");
                // A successful check always sets checkStatus to "1" before standardisation.
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //校验成功后做一次字段标准化
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                result.put("data", invoiceData);
                // 入库
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    if (null != businessParam) {
                        // Caller parameters overwrite keys from the check output; a non-empty
                        // isSetUser asks notSetUserRelationIfExist to decide on the collector
                        // relation.
                        invoiceData.putAll(businessParam);
                        if (StringUtils.isNotEmpty(businessParam.getString("isSetUser"))) {
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }
                    }
                    // verify_save 为 0 时 delete 置为 2
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // verify_save "0" saves the record with delete "2".
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }
                    // 校验发票是否重复
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                    // The duplicate flag is read before this save writes the record.
                    result.put("repeat", repeatFlag);
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }
                    result.put("serialNo", saveResult.getSerialNo());
                    result.put("mainId", saveResult.getMainId());
                    result.put("invoiceId", saveResult.getInvoiceId());

                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());

                    // 根据发票号码代码删除未查验的旧数据
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            // A MsgException overwrites errcode and description; data already placed in the result
            // is kept.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
        }
        return result;
    }
    
    /**
     * Looks up a stored rim_invoice by invoice number alone. If one exists, the check data is
     * turned into an entity, converted together with the stored record, and the check data is laid
     * over the converted JSON. invoiceData is then replaced with that merge.
     */
    private void putDbTrainEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), 
            new QFilter[] {invoiceNoFilter});
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert = convertService.convert(mainObject, invoiceDynamicObject, null);
                // The check values win over stored values for every key the check data holds.
                convert.putAll(invoiceData);
                // totalTaxAmount is set from taxAmount after the overlay, so the merged taxAmount
                // decides it.
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData.clear();
                invoiceData.putAll(convert);
            }
        }
    }

    /**
     * Sets invoiceAmount as total minus tax, for example 1100.00 − 90.83 = 1009.17, then enriches
     * the data from a stored record and from the first item line. A failed subtraction, such as a
     * missing amount, is only logged.
     */
    private void putDbAirEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        try {
            BigDecimal totalAmount = BigDecimalUtil.transDecimal(invoiceData.get("totalAmount"));
            // The tax is read through getJsonValue with the keys taxAmount and totalTaxAmount.
            BigDecimal taxAmount = CommonUtils.getJsonValue(invoiceData, BigDecimal.class, "taxAmount","totalTaxAmount");
            BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
            invoiceData.put("invoiceAmount", invoiceAmount);
        }catch (Exception e) {
            logger.error("数电飞机票，设置不含税金额报错, 发票号码："+invoiceData.getString("invoiceNo"), e);
        }
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        // Stored records are matched by invoice number only; when one exists, converted stored
        // values are overlaid by the check data, and totalTaxAmount copies taxAmount.
        DynamicObject mainObject = QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"), 
            new QFilter[] {invoiceNoFilter});
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert = convertService.convert(mainObject, invoiceDynamicObject, null);
                convert.putAll(invoiceData);
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData.clear();
                invoiceData.putAll(convert);
            }
        }
        // 用第一条明细补充发票字段
        JSONArray items = invoiceData.getJSONArray("items");
        if (items != null && items.size() > 0) {
            RecognitionCheckHelper.setFirstItemValue(items.getJSONObject(0),invoiceData);
        }
    }

    /**
     * 企业微信短连链接发票查验接口
     *
     * @param invoiceCode
     * @param invoiceNo
     * @param invoiceType
     * @param date
     * @param invoiceAmount
     * @param checkCode
     * @return
     */
    public JSONObject checkInvoiceOfWx(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode,
                                       JSONObject checkInfo, JSONObject businessParam) {
        // Checks and saves with the request org and its tax number only; businessParam does not
        // change the org. checkInfo must be non-null, because its pdfUrl, imageUrl and snapshotUrl
        // are copied onto the invoice.
        JSONObject result = new JSONObject();
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
        // 查验
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, Long.valueOf(RequestContext.get().getOrgId()),taxNo);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());
        try {
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);

                String checkStatus = invoiceData.getString("checkStatus");
                // Unlike the other check paths, checkStatus is set to "1" only when it is empty; a
                // non-empty value from the check is kept.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus) ) {
                    invoiceData.put("checkStatus", "1");
                }
                //校验成功后做一次字段标准化
                ConvertFieldUtil.getStandardInvoice(invoiceData);
                result.put("data", invoiceData);
                // 入库
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
                if (invoiceSaveService != null) {
                    if (null != businessParam) {
                        // Caller parameters overwrite keys from the check output; no isSetUser
                        // handling is done here.
                        invoiceData.putAll(businessParam);
                    }
                    // 校验发票是否重复
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);

                    // The file URLs are written after the businessParam merge, so checkInfo wins
                    // over any caller value with the same key.
                    invoiceData.put("pdfUrl",checkInfo.getString("pdfUrl"));
                    invoiceData.put("imageUrl",checkInfo.getString("imageUrl"));
                    invoiceData.put("snapshotUrl",checkInfo.getString("snapshotUrl"));

                    result.put("repeat", repeatFlag);
                    // verify_save 为 0 时 delete 置为 2
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // verify_save "0" saves the record with delete "2".
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    // The sales-list attachment relation is set up only after save assigns the
                    // serial number.
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }

                    result.put("serialNo", saveResult.getSerialNo());
                    result.put("mainId", saveResult.getMainId());
                    result.put("invoiceId", saveResult.getInvoiceId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    // 根据发票号码代码删除未查验的旧数据
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }

            }
        } catch (MsgException e) {
            // Here the description comes from getErrorMsg, not getMessage as in the other check
            // paths.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getErrorMsg());
        }
        return result;
    }

    /**
     * 批量发票签收
     * 
     * @param serialNosList
     * @param status
     * @return
     */
    public Pair<Boolean, List<String>> signInvoiceSuccessResult(List<String> serialNosList, String status) {
        // Signs (status "1") or unsigns (any other status) the current tenant's invoices with
        // these serial numbers in one transaction. It returns whether anything was found and the
        // serial numbers actually updated. Collector entries are always refreshed for the current
        // user.
        boolean signFlag = false;
        List<String> successList = Lists.newArrayList();
        try (TXHandle h = TX.required()) {
            try {
                // Sized to the requested count; the list holds only the invoices found.
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                // The tenant filter limits matches to the current tenant, and the query limit
                // equals the number of serial numbers requested.
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] {tenantFilter, serialNosFilter}, null,
                    serialNosList.size());
                RequestContext request = RequestContext.get();
                // The current user id string must parse as a Long; it becomes the receiver when
                // signing.
                Long receiver = Long.parseLong(request.getUserId());
                if (!CollectionUtils.isEmpty(idList)) {
                    // Groups the serial numbers by body entity name, so each body table is loaded
                    // and saved once.
                    Map<String, List<String>> typeMap = new HashMap<String, List<String>>(8);
                    DynamicObject[] invoiceArray =
                        BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        invoice.set("original_state", status);
                        // Signing stamps the time, sets delete "1" and records the receiver;
                        // unsigning clears the time and the receiver but leaves delete as it is.
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        // setMainInvoiceInfo is applied to each main record before it is queued
                        // for saving.
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        // The per-entity list is created on first use and put back after each add.
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<String>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                        successList.add(invoice.getString("serial_no"));
                    }
                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                // Body records get the same original_state as their main record.
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }
                    // The log entry lists every requested serial number, including any not found.
                    if ("1".equals(status)) {
                        InvoiceLog.insert("sign", serialNosList, "");
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "");
                    }
                    // 不判断配置，直接更新采集人信息
                    setUserAndOrg(saveList);
                    // Main records are saved after setUserAndOrg so the collector rows it adds or
                    // updates are stored with them.
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        // With no matching invoices, the flag is false, the list is empty and nothing is logged or
        // saved.
        return Pair.of(signFlag, successList);
    }

    /**
     * 批量发票签收
     * 
     * @param serialNosList
     * @param status
     * @return
     */
    public boolean signInvoice(List<String> serialNosList, String status) {
        // Same signing flow as signInvoiceSuccessResult, but it returns only the flag, adds the
        // request trace id to the log text, and refreshes collector entries only when configured.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] {tenantFilter, serialNosFilter}, null,
                    serialNosList.size());
                RequestContext request = RequestContext.get();
                Long receiver = Long.parseLong(request.getUserId());
                if (!CollectionUtils.isEmpty(idList)) {
                    Map<String, List<String>> typeMap = new HashMap<String, List<String>>(8);
                    DynamicObject[] invoiceArray =
                            BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        invoice.set("original_state", status);
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<String>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                    }
                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }
                    if ("1".equals(status)) {
                        // The log extra field carries "trace:" followed by the request trace id.
                        InvoiceLog.insert("sign", serialNosList, "trace:"+RequestContext.get().getTraceId());
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "trace:"+RequestContext.get().getTraceId());
                    }
                    // 配置开启了采集人才更新
                    boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner");
                    // Collector entries are refreshed only when collector ownership is on and
                    // collectowner_config contains "1".
                    if(isCollectOwner) {
                        // 命中签收
                        boolean isHit = SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "1");
                        if (isHit) {
                            setUserAndOrg(saveList);
                        }
                    } 
                    // Main records are saved after any collector update so those rows are stored
                    // too.
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                // Any Throwable marks the transaction for rollback and is rethrown after logging.
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * For each main record, the current user's collect_user_entry row gets the request org; if the
     * user has no row, one is added with rim_user 0, the request org and the current time. Empty
     * or null lists return at once.
     */
    private void setUserAndOrg(List<DynamicObject> saveList) {
        if (saveList == null || saveList.size() == 0) {
            return;
        }
        for (DynamicObject mainObj : saveList) {
            // 更新或者添加采集人信息
            DynamicObjectCollection userEntry = mainObj.getDynamicObjectCollection("collect_user_entry");
            // 当前用户是否存在
            boolean curUserFlag = Boolean.FALSE;
            // Ids are compared as strings, so a user pk of 123L matches the current user id 123.
            String userId = (RequestContext.get().getCurrUserId() + "");
            if (!CollectionUtils.isEmpty(userEntry)) {
                for (DynamicObject userObj : userEntry) {
                    DynamicObject user = userObj.getDynamicObject("collect_user");
                    if (null != user) {
                        String pk = user.getPkValue() + "";
                        if (pk.equals(userId)) {
                            // Only the first matching row is updated; the loop stops there.
                            userObj.set("collect_user_org", RequestContext.get().getOrgId());
                            curUserFlag = Boolean.TRUE;
                            break;
                        }
                    }
                }
            }
            if (!curUserFlag) {
                DynamicObject item = userEntry.addNew();
                item.set("collect_user", userId);
                item.set("rim_user", 0);
                item.set("collect_user_org", RequestContext.get().getOrgId());
                item.set("collect_user_time", new Date());
            }
        }
    }

    /**
     * 删除发票采集关系
     * 
     * @param serialNo
     * @return
     */
    public boolean delInvoice(String serialNo) {
        // Passes 0L for both the user and rimUser.
        return delInvoice(serialNo, 0L, 0L);
    }

    /**
     * 删除发票采集关系
     * 
     * @param serialNo
     * @return
     */
    public boolean delInvoice(String serialNo, Long userId, Long rimUser) {
        // Removes the collection relation of the stored invoice with this serial number through
        // deleteRelation. It returns false when no record matches and true when serialNo is empty
        // or the removal succeeds.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    QFilter filter = new QFilter("serial_no", "=", serialNo);
                    DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "id", filter.toArray());
                    if (dynamicObject == null) {
                        // Returning inside the try closes the handle without marking rollback.
                        return signFlag;
                    }
                    Long primaryKeyValue = dynamicObject.getLong("id");
                    InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                    invoiceSaveService.deleteRelation(primaryKeyValue, userId, rimUser);
                }
                signFlag = true;
            } catch (Throwable e) {
                // Any Throwable from deleteRelation marks rollback and is rethrown.
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * 发票作废
     * 
     * @param serialNo
     * @return
     */
    public boolean delOldInvoice(String serialNo) {
        // Zeros make the four-argument overload use the request user and org and remove collectors
        // by user rather than by rim_user.
        return delOldInvoice(serialNo, 0L, 0L, 0L);
    }

    /**
     * 发票作废
     * 
     * @param serialNo
     * @return
     */
    public boolean delOldInvoice(String serialNo, Long orgid, Long userId, Long rimUser) {
        // Removes the given collector from the current tenant's invoice with this serial number;
        // if no collector or no collector org remains, the main and body records are logically
        // deleted. The uncheck rows with the same serial number are always physically deleted.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    String tenantNo = TenantUtils.getTenantNo();
                    // A missing or non-positive user or org falls back to the request context.
                    if (userId == null || userId <= 0) {
                        userId = Long.parseLong(RequestContext.get().getUserId());
                    }
                    if(orgid == null || orgid <= 0) {
                        orgid = RequestContext.get().getOrgId();
                    }
                    String orgId = orgid + "";
                    QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    // Up to 100 ids are fetched, but only the first loaded record is changed.
                    List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[] {tenantFilter, serialNoFilter}, null,
                        100);
                    if (!CollectionUtils.isEmpty(idList)) {
                        DynamicObject[] mainDynamicObjects =
                                BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        DynamicObject mainDynamicObject = mainDynamicObjects[0];

                        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
                        // 移除当前用户
                        for (int userIndex = userEntry.size() - 1; userIndex >= 0; userIndex--) {
                            DynamicObject userDynamicObject = userEntry.get(userIndex);
                            DynamicObject user = userDynamicObject.getDynamicObject("collect_user");
                            Long rim_user = userDynamicObject.getLong("rim_user");
                            // rimUser must be non-null, as unboxing it for this test throws
                            // otherwise. A positive rimUser removes rows with that rim_user;
                            // otherwise rows whose collect_user pk equals userId are removed.
                            if (rimUser > 0) {
                                if (Objects.equals(rimUser, rim_user)) {
                                    userEntry.remove(userIndex);
                                }
                            } else {
                                if (user != null && Objects.equals(userId, user.getPkValue())) {
                                    userEntry.remove(userIndex);
                                }
                            }
                        }
                        // 当发票的采集人只有当前登录用户且发票的采集组织也只有当前用户组织时，需要把该用户组织记录移除
                        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
                        // An org row is removed only when it matches the org and no collector rows
                        // remain, so other collectors keep the org entry.
                        for (int orgIndex = orgEntry.size() - 1; orgIndex >= 0; orgIndex--) {
                            DynamicObject orgDynamicObject = orgEntry.get(orgIndex);
                            DynamicObject org = orgDynamicObject.getDynamicObject("collect_org");
                            if (org != null) {
                                String pk = org.getPkValue() + "";
                                if (pk.equals(orgId) && userEntry.size() == 0) {
                                    orgEntry.remove(orgIndex);
                                }
                            }
                        }
                        boolean isDeleted = false;
                        // Either list being empty counts as deleted: delete "3" and zero tax_org
                        // and org_id. For example, an invoice whose only collector is this user in
                        // this org loses both rows and is deleted.
                        if (userEntry.size() == 0 || orgEntry.size() == 0) {
                            // 当采集人或采集组织记录为空时，执行删除逻辑,删除的数据对应字段都需要更新
                            mainDynamicObject.set("delete", "3");
                            mainDynamicObject.set("tax_org", 0L);
                            mainDynamicObject.set("org_id", 0L);
                            isDeleted = true;
                        }
                        // The main record is saved even when only one collector row was removed.
                        SaveServiceHelper.save(new DynamicObject[] {mainDynamicObject});
                        DeleteServiceHelper.delete("rim_invoice_uncheck", new QFilter[] {tenantFilter, serialNoFilter});
                        
                        // Body records are updated only for a logical delete, and the modifier and
                        // modify time are stamped.
                        if(isDeleted) {
                            //更新从表数据
                            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
                            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                            List<String> serialNos = new ArrayList<>();
                            serialNos.add(serialNo);
                            DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, serialNos);
                            if(objList!=null&&objList.length>0) {
                                for(DynamicObject obj: objList) {
                                    obj.set("delete", "3");
                                    obj.set("tax_org", 0L);
                                    obj.set("org", 0L);
                                    obj.set("modifytime", new Date());
                                    obj.set("modifier", userId);
                                }
                                SaveServiceHelper.save(objList);
                            }
                        }
                    }
                }
                // true also when serialNo is empty or no record matches.
                signFlag = true;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }
    
    /**
     * 非增值税发票转换，计算可抵扣税额
     * @param invoiceData
     */
    public void convertUnVatInvoice(JSONObject invoiceData, boolean isNeedConvert) {
        // Short type codes below 1000 are mapped through getInvoiceTypeByAwsType, which is a
        // different lookup from the one in normalizeInvoiceType.
        Long invoiceType = invoiceData.getLong("invoiceType");
        if(invoiceType != null && invoiceType<1000) {
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.toString());
        }
        // Only types accepted by countDeductionType get a tax calculation. invoiceDate must be
        // present here; a Long is read as epoch milliseconds, and anything else is parsed from its
        // string form.
        if (DeductionUtils.countDeductionType(invoiceType)) {
            Object date = invoiceData.get("invoiceDate");
            Date invoiceDate;
            if(date instanceof Long) {
                invoiceDate = new Date(((Long)date).longValue());
            }else {
                invoiceDate = DateUtils.stringToDate(date.toString());
            }
            BigDecimal taxRate = null;
            BigDecimal totalTaxAmount = null;
            // 火车票
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                // The identity number comes from customerIdentityNum, or customerIdNo when that is
                // empty. With isNeedConvert, the sequence number, seat and identity are copied to
                // their stored field names.
                String customerIdentityNum = invoiceData.getString("customerIdentityNum");
                if(StringUtils.isEmpty(customerIdentityNum)) {
                    customerIdentityNum = invoiceData.getString("customerIdNo");
                }
                totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(invoiceDate,
                    invoiceData.getBigDecimal("totalAmount"), invoiceData.getString("passengerName"),
                    customerIdentityNum, invoiceData.getString("stationGetOn"),
                    invoiceData.getString("stationGetOff"), invoiceData.getString("businessType"));
                if(isNeedConvert) {
                    invoiceData.put("sequenceNo", invoiceData.getString("printingSequenceNo"));
                    invoiceData.put("seatGrade", invoiceData.getString("seat"));
                    invoiceData.put("customerIdNo", customerIdentityNum);
                }
            }
            // 飞机票
            else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                // 设置发票是否改签
                setTicketChange(invoiceData);
                String ticketChanges = invoiceData.getString("ticketChanges");
                String endorsement = invoiceData.getString("endorsement");
                // isRebook is true only when the endorsement is "退票费" or "退票手续费" and ticketChanges
                // is "1". Such tickets, and those with internationalFlag "2", get zero deductible
                // tax.
                boolean isRebook = (("退票费".equals(endorsement) || "退票手续费".equals(endorsement)) && "1".equals(ticketChanges));
                String internationalFlag = invoiceData.getString("internationalFlag");
                if(!"2".equals(internationalFlag) && !isRebook) {
                    // otherAmount falls back to otherTotalTaxAmount when it is absent.
                    BigDecimal otherAmount = invoiceData.getBigDecimal("otherAmount");
                    if(otherAmount == null) {
                        otherAmount = invoiceData.getBigDecimal("otherTotalTaxAmount");
                    }
                    totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate,
                        invoiceData.getBigDecimal("invoiceAmount"),
                        invoiceData.getBigDecimal("fuelSurcharge"),
                        invoiceData.getString("customerName"), 
                        otherAmount,
                        invoiceData.getBigDecimal("totalAmount"),
                        invoiceData.getBigDecimal("airportConstructionFee"),
                        invoiceData.getString("placeOfDeparture"),
                        invoiceData.getString("destination"));
                }else {
                    totalTaxAmount = BigDecimal.ZERO;
                }
                if(isNeedConvert) {
                    // With isNeedConvert, the e-ticket number and identity are copied to their
                    // stored field names.
                    invoiceData.put("eticketNo", invoiceData.getString("electronicTicketNum"));
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
            }
            // 公路客票
            else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                // The copy happens before the calculation, so the tax call reads the customerIdNo
                // just taken from customerIdentityNum.
                if(isNeedConvert) {
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
                totalTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(invoiceDate,
                    invoiceData.getBigDecimal("totalAmount"),
                    invoiceData.getString("passengerName"),
                    invoiceData.getString("customerIdNo"),
                    invoiceData.getBigDecimal("insurancePremium"),
                    invoiceData.getString("stationGetOn"),
                    invoiceData.getString("stationGetOff"));
            } 
            // 水运客票
            else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                // Boat tickets read customerIdNo as it is; no field copy is done for them.
                totalTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(invoiceDate,
                    invoiceData.getBigDecimal("totalAmount"),
                    invoiceData.getString("passengerName"),
                    invoiceData.getString("customerIdNo"),
                    invoiceData.getString("stationGetOn"),
                    invoiceData.getString("stationGetOff"));
            }
            // A rate is looked up only when a tax amount was computed; types accepted by
            // countDeductionType but matching none of the branches get null rate and amounts. Both
            // totalTaxAmount and taxAmount get the same value.
            if (null != totalTaxAmount) {
                taxRate = DeductionUtils.taxRateByInvoiceDateAndInvoiceType(invoiceDate, invoiceType);
            }
            invoiceData.put("taxRate", taxRate);
            invoiceData.put("totalTaxAmount", totalTaxAmount);
            invoiceData.put("taxAmount", totalTaxAmount);
        }
        // checkStatus becomes "1" for every type, including those with no deduction calculation.
        invoiceData.put("checkStatus", "1");
        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        // Place conversion runs only when the recognition implementation is unset or the AWS one,
        // and convertplace is "1".
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
            || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if(isAwsRecognition && isConvertPlace) {
            convertPlace(invoiceData);
        }
    }
    /**
     * 判断飞机电子行程单是否为改签
     * @param invoiceJson
     */
    public void setTicketChange(JSONObject invoiceJson) {
        // Starts both ticketChanges and ticket_changes at 1, then switches them to 2 when fare
        // plus airport fee, fuel and other amounts exceed totalAmount. For example, 1000 + 50 + 0
        // + 0 = 1050 against a total of 1000 gives 2; against 1050 it stays 1.
        invoiceJson.put("ticketChanges", 1);
        invoiceJson.put("ticket_changes", 1);
        
        BigDecimal totalAmountTemp = new BigDecimal("0");
        // 获取机建费
        String airportConstructionFeeStr = CommonUtils.getJsonValue(invoiceJson, String.class, "airportConstructionFee", "airport_construction_fee");
        if (StringUtils.isNotEmpty(airportConstructionFeeStr)) {
            try {
                // Each part is read from its camelCase or snake_case key; values that cannot be
                // parsed or that exceed sysMaxAmount are left out of the sum.
                BigDecimal airportConstructionFee = new BigDecimal(airportConstructionFeeStr);
                if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                }
            } catch (Exception e) {
            }
        }
        // 获取燃油费
        String fuelSurchargeStr = CommonUtils.getJsonValue(invoiceJson, String.class, "fuelSurcharge", "fuel_surcharge");
        if (StringUtils.isNotEmpty(fuelSurchargeStr)) {
            try {
                BigDecimal fuelSurcharge = new BigDecimal(fuelSurchargeStr);
                if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
                }
            } catch (Exception e) {
            }
        }
        // 获取其他金额
        String otherAmount = CommonUtils.getJsonValue(invoiceJson, String.class, "otherAmount", "other_amount");
        if (StringUtils.isNotEmpty(otherAmount)) {
            try {
                BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(otherAmount);
                if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception e) {
            }
        }
        
        // 获取票价
        String invoiceAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, "invoiceAmount", "invoice_amount");
        if (StringUtils.isNotEmpty(invoiceAmountStr)) {
            try {
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoiceAmountStr);
                if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(invoiceAmount);
                }
            } catch (Exception e) {
            }
        }
        
        BigDecimal totalAmount = null;
        String totalAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, "totalAmount", "total_amount");
        if (StringUtils.isNotEmpty(totalAmountStr)) {
            // Unlike the parts, a non-numeric totalAmount is not caught, and new BigDecimal
            // throws.
            totalAmount = new BigDecimal(totalAmountStr);
        }
        // 如果票相加的总金额大于价税合计就说明是改签
        if (null != totalAmount && null != totalAmountTemp && totalAmountTemp.compareTo(totalAmount) > 0) {
            invoiceJson.put("ticketChanges", 2);
            invoiceJson.put("ticket_changes", 2);
        }
    }
    
    /**
     * 发票省市区转换
     * @param invoiceJson
     */
    public void convertPlace(JSONObject invoiceJson) {
        // Builds one place query per known location for the invoice type, sends them in one
        // msg_placemap call, and writes "province_city_area" strings to sourceArea and destArea.
        // The same type tests are repeated in the parsing pass so each field is read back from the
        // response under the key it was sent with.
        JSONArray cityArrayParam = new JSONArray();
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceType"))) {
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            // VAT types other than electronic air and train tickets send the invoice code with the
            // seller name plus address and phone, using placeType 61.
            if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                    JSONObject cityParam = new JSONObject();
                    cityParam.put("invoiceCode", invoiceJson.getString("invoiceCode"));
                    // nullToK keeps missing parts from turning into the literal "null" inside the
                    // key.
                    String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                    cityParam.put("salerAddressPhone", salerAddressPhone);
                    cityParam.put("placeType",61);
                    cityArrayParam.add(cityParam);
                }
            }else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
                // Air tickets send departure and destination with key "机场" and placeType 3.
                if(StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                    JSONObject cityParam = new JSONObject();
                    cityParam.put("place", invoiceJson.getString("placeOfDeparture"));
                    cityParam.put("key", "机场");
                    cityParam.put("placeType",3);
                    cityArrayParam.add(cityParam);
                }
                if(StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                    JSONObject cityParam = new JSONObject();
                    cityParam.put("place", invoiceJson.getString("destination"));
                    cityParam.put("key", "机场");
                    cityParam.put("placeType",3);
                    cityArrayParam.add(cityParam);
                }
            }else {
                if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                        JSONObject cityParam = new JSONObject();
                        // Train station names get "站" appended when it is missing, so the same key
                        // is used later for the lookup.
                        cityParam.put("place", invoiceJson.getString("stationGetOn").contains("站")?invoiceJson.getString("stationGetOn"):invoiceJson.getString("stationGetOn")+"站");
                        cityParam.put("key", "火车站");
                        cityParam.put("placeType",1);
                        cityArrayParam.add(cityParam);
                    }
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("stationGetOff").contains("站")?invoiceJson.getString("stationGetOff"):invoiceJson.getString("stationGetOff")+"站");
                        cityParam.put("key", "火车站");
                        cityParam.put("placeType",1);
                        cityArrayParam.add(cityParam);
                    }
                } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                    // Electronic train tickets read departureStation and destinationStation
                    // instead of the paper ticket fields.
                    if(StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("departureStation").contains("站")?invoiceJson.getString("departureStation"):invoiceJson.getString("departureStation")+"站");
                        cityParam.put("key", "火车站");
                        cityParam.put("placeType",1);
                        cityArrayParam.add(cityParam);
                    }
                    if(StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("destinationStation").contains("站")?invoiceJson.getString("destinationStation"):invoiceJson.getString("destinationStation")+"站");
                        cityParam.put("key", "火车站");
                        cityParam.put("placeType",1);
                        cityArrayParam.add(cityParam);
                    }
                } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) ||  InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                    // Road and boat tickets send raw station names with key "交通" and placeType 2.
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("stationGetOn"));
                        cityParam.put("key", "交通");
                        cityParam.put("placeType",2);
                        cityArrayParam.add(cityParam);
                    }
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("stationGetOff"));
                        cityParam.put("key", "交通");
                        cityParam.put("placeType",2);
                        cityArrayParam.add(cityParam);
                    }
                }
            }
        }
        // The remote service is called only when at least one place was collected; otherwise the
        // data is left unchanged.
        if (cityArrayParam.size() > 0) {
            Map<String, Object> placeParam = new HashMap<>();
            placeParam.put("data", cityArrayParam);
            JSONObject placeMapResult = ResultContant.createSuccessJSONObject();
            try{
                // 请求AWS查询发票省市区信息接口
                placeMapResult = AwsFpyService.newInstance().postAppJson("msg_placemap", Long.valueOf(RequestContext.get().getOrgId()), placeParam);
                logger.info("aws省市区接口返回：" + placeMapResult);
            }catch(Exception e) {
                logger.info("调用aws省市区接口异常：{}", e);
            }
            // 解析省市区返回结果
            JSONObject placeMap = new JSONObject();
            // The response is used only when errcode is "0000" and data is present; otherwise
            // placeMap stays empty, and every area becomes "__".
            if(placeMapResult != null&& StringUtils.isNotEmpty(placeMapResult.getString("errcode")) && "0000".equals(placeMapResult.getString("errcode")) && null != placeMapResult.get("data")) {
                placeMap = placeMapResult.getJSONObject("data");
            }
            
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                String cityName = "";
                String areaName = "";
                String provinceName = "";
                // The seller key is rebuilt exactly as it was sent. When it is empty, the
                // invoice-code entry is used, and only its city is taken.
                String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                if (StringUtils.isNotEmpty(salerAddressPhone)) {
                    JSONObject place = placeMap.getJSONObject(salerAddressPhone);
                    if(null != place) {
                        if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                            cityName = place.getString("cityName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                            areaName = place.getString("areaName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                            provinceName = place.getString("provinceName");
                        }
                    }
                }else if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                    JSONObject place = placeMap.getJSONObject(invoiceJson.getString("invoiceCode"));
                    if(null != place&& StringUtils.isNotEmpty(place.getString("cityName"))) {
                        cityName = place.getString("cityName");
                    }
                }
                // Format is province_city_area; for example, a found province "P" and city "C"
                // without an area give "P_C_". VAT invoices always get an empty destArea.
                invoiceJson.put("sourceArea", provinceName + "_" + cityName + "_" + areaName);
                invoiceJson.put("destArea", "");
            }else if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)){
                String placeOfDepartureCityName = "";
                String placeOfDepartureAreaName = "";
                String placeOfDepartureProvinceName = "";
                String destinationCityName = "";
                String destinationAreaName = "";
                String destinationProvinceName = "";
                if(StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                    JSONObject place = placeMap.getJSONObject(invoiceJson.getString("placeOfDeparture"));
                    if(null != place) {
                        if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                            placeOfDepartureCityName = place.getString("cityName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                            placeOfDepartureAreaName = place.getString("areaName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                            placeOfDepartureProvinceName = place.getString("provinceName");
                        }
                    }
                }
                if(StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                    JSONObject place = placeMap.getJSONObject(invoiceJson.getString("destination"));
                    if(null != place) {
                        if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                            destinationCityName = place.getString("cityName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                            destinationAreaName = place.getString("areaName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                            destinationProvinceName = place.getString("provinceName");
                        }
                    }
                }
                // Departure and destination are resolved on their own; either one missing leaves
                // its parts empty.
                invoiceJson.put("sourceArea", placeOfDepartureProvinceName + "_" + placeOfDepartureCityName + "_" + placeOfDepartureAreaName);
                invoiceJson.put("destArea", destinationProvinceName + "_" + destinationCityName + "_" + destinationAreaName);
            }else {
                if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                    String stationGetOnCityName = "";
                    String stationGetOnAreaName = "";
                    String stationGetOnProvinceName = "";
                    String stationGetOffCityName = "";
                    String stationGetOffAreaName = "";
                    String stationGetOffProvinceName = "";
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn")) || StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                        // The stored station field is preferred over the electronic one. Train
                        // types get "站" appended when the localized "站" is missing, matching the
                        // key built for the request.
                        String stationGetOn = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))?invoiceJson.getString("stationGetOn"):invoiceJson.getString("departureStation");
                        if((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOn.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common", new Object[0]))) {
                            stationGetOn = stationGetOn + "站";
                        }
                        JSONObject place = placeMap.getJSONObject(stationGetOn);
                        if(null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                stationGetOnCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                stationGetOnAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                stationGetOnProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    if(StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff")) || StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                        String stationGetOff = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))?invoiceJson.getString("stationGetOff"):invoiceJson.getString("destinationStation");
                        if((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOff.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common", new Object[0]))) {
                            stationGetOff = stationGetOff + "站";
                        }
                        JSONObject place = placeMap.getJSONObject(stationGetOff);
                        if(null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                stationGetOffCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                stationGetOffAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                stationGetOffProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    // The boarding station becomes sourceArea and the alighting station becomes
                    // destArea.
                    invoiceJson.put("sourceArea", stationGetOnProvinceName + "_" + stationGetOnCityName + "_" + stationGetOnAreaName);
                    invoiceJson.put("destArea", stationGetOffProvinceName + "_" + stationGetOffCityName + "_" + stationGetOffAreaName);
                    
                }
            }
        }
    }
    
    /**
     * 根据流水号查询对应文件
     * 
     * @param serialNo
     * @return
     */
    public DynamicObject getFileBySerial(String serialNo) {
        // Returns the current tenant's rim_invoice_file record for this serial number, or null
        // when serialNo is empty or no record matches.
        DynamicObject mainDynamicObject = null;
        if (StringUtils.isNotEmpty(serialNo)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_file", new QFilter[] {tenantFilter, serialNoFilter}, null,
                1);
            if (!CollectionUtils.isEmpty(idList)) {
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice_file");
            }
        }
        return mainDynamicObject;
    }

    /**
     * 根据发票号码代码删除未查验的旧数据
     * 
     * @param invoiceCode
     * @param invoiceNo
     */
    public void deleteUncheckInvoice(String invoiceCode, String invoiceNo) {
        // Finds the current tenant's uncheck rows with this code and number that are not yet
        // marked delete "3", and processes only the first of up to 100.
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        QFilter deleteFilter = new QFilter("delete", "!=", "3");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck", new QFilter[] {tenantFilter, invoiceCodeFilter, invoiceNoFilter, deleteFilter}, null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            DynamicObject[] uncheckDynamicObjectsTemp =
                BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
            DynamicObject uncheckInvoice = uncheckDynamicObjectsTemp[0];
            QFilter serialFilte = new QFilter("serial_no", "=", uncheckInvoice.getString("serial_no"));
            QFilter statusFilte = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            QFilter checkStatusFilte = new QFilter("check_status", "in", CheckContant.getFailStatus());
            // The row is marked delete "3" only when no expense relation with a used status and a
            // failed check status refers to its serial number; otherwise it is kept.
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num", new QFilter[] {serialFilte, statusFilte, checkStatusFilte});
            if (CollectionUtils.isEmpty(collect)) {
                uncheckInvoice.set("delete", "3");
                SaveServiceHelper.save(new DynamicObject[] {uncheckInvoice});
            }
        }
    }

    /**
     * 根据发票流水号删除未查验的旧数据
     * 
     * @param serialNo
     */
    private void deleteUncheckInvoiceBySerialNo(String serialNo, String checkStatus) {
        // Rows with an expense_status other than empty or "1" are kept and stamped with
        // update_time, plus a successful check result when checkStatus is "1". All other rows are
        // physically deleted.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject unCheckObject = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id", new QFilter[] {tenantFilter, serialNoFilter});
        if (unCheckObject == null) {
            return;
        }
        Long unCheckId = unCheckObject.getLong("id");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("rim_invoice_uncheck");
        // Reloads the full entity by id, since queryOne fetched only the id field.
        unCheckObject = BusinessDataServiceHelper.loadSingle(unCheckId, entityType);
        String expense_status = unCheckObject.getString("expense_status");
        if (!StringUtils.isEmpty(expense_status) && !"1".equals(expense_status)) {
            // 更新查验状态
            if ("1".equals(checkStatus)) {
                unCheckObject.set("check_status", "1");
                unCheckObject.set("check_time", new Date());
                unCheckObject.set("check_result", "0000");
            }
            unCheckObject.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] {unCheckObject});
        } else {
            DeleteServiceHelper.delete(entityType, new Object[] {unCheckId});
        }
    }

    /**
     * Turns null and the literal string "null" into an empty string, and everything else into its
     * toString value.
     */
    public String nullToK(Object input) {
        return (input == null || input.equals("null")) ? "" : input.toString();
    }

    /**
     * 添加配置字段到对应的查验结果中去
     * 
     * @param plugin
     */
    public Map<String, Object> addCustomField(AbstractFormPlugin plugin) {
        // Reads a comma-separated field list from the rim_collect_field config keyed by the form's
        // entity id, and returns each field's current model value. Reference values are replaced
        // by their id. It returns null when nothing is configured.
        String entityId = plugin.getView().getEntityId();
        String fieldStr = RimConfigUtils.getConfig("rim_collect_field", entityId);
        if (StringUtils.isNotEmpty(fieldStr)) {
            Map<String, Object> customField = new HashMap<String, Object>(4);
            String[] fields = fieldStr.split(",");
            for (String field : fields) {
                // Empty entries, such as the gap in "a,,b", and fields with no control on the form
                // are skipped.
                if (StringUtils.isNotEmpty(field) && plugin.getControl(field) != null) {
                    Object obj = plugin.getView().getModel().getValue(field);
                    if (obj instanceof DynamicObject) {
                        customField.put(field, ((DynamicObject)obj).get("id"));
                    } else {
                        customField.put(field, obj);
                    }
                }
            }
            return customField;
        }
        return null;
    }

    /**
     * 获取组织id
     * 
     * @param orgId
     * @return
     */
    private Long getOrgId(Object orgId) {
        // Accepts Integer or Long; any other type, including a String such as "100" or null, falls
        // back to the request org.
        Long result = null;
        if (orgId instanceof Integer) {
            result = Long.valueOf(((Integer)orgId).longValue());
        } else if (orgId instanceof Long) {
            result = (Long)orgId;
        } else {
            result = RequestContext.get().getOrgId();
        }
        return result;
    }
}
