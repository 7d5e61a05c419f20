/*
 * The entry points are save for a checked invoice, which holds a distributed lock on type, code
 * and number; saveUncheckInvoice for rim_invoice_uncheck; and dbResultWithSaveFile, which returns
 * the stored copy. save runs doSave in one transaction. The type row is found or made and then
 * filled. The header is loaded by tenant and serial or created, then filled and stamped with
 * status, collectors and ext_info. Both rows are saved and the file goes to saveFile. Instances
 * come from newInstance, which sets invoiceType, and getInvoiceType prefers that over the JSON.
 * The JSON passed in is written to as well, receiving serialNo, mainId, invoiceId and the
 * save-method keys.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.constant.BillMatchConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognitionnew.task.FileSaveTask;
import kd.imc.rim.common.invoice.save.impl.AirEleSaveService;
import kd.imc.rim.common.invoice.save.impl.ElectricSaveService;
import kd.imc.rim.common.invoice.save.impl.FinancialSaveService;
import kd.imc.rim.common.invoice.save.impl.OrdinarySaveService;
import kd.imc.rim.common.invoice.save.impl.OverSeaSaveService;
import kd.imc.rim.common.invoice.save.impl.OverseaReceiptSaveService;
import kd.imc.rim.common.invoice.save.impl.SpecialSaveService;
import kd.imc.rim.common.invoice.save.impl.TaxProofSaveService;
import kd.imc.rim.common.invoice.save.impl.TollSaveService;
import kd.imc.rim.common.invoice.save.impl.TrainEleSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Stores one invoice: the header in rim_invoice, the typed body in the entity of its type
 * (InputInvoiceTypeEnum.getEntity) with its item lines; its file goes to FileSaveTask, run in the
 * saving thread. The subclasses in invoice/save/impl fill the type-specific fields through the hooks
 * setMainFieldValue, setInvoiceFieldValue and setInvoiceItemsValue; a type without a subclass is
 * filled from its model class (InputInvoiceTypeEnum.getClazzByCode), camelCase JSON key to
 * snake_case field.
 */
public class InvoiceSaveService {

    private static final Log logger = LogFactory.getLog(InvoiceSaveService.class);


    /**
     * Prefixed so that the lock names of this save stay apart from other DLock users; getLockKey
     * supplies the rest.
     */
    private static final String LOCK_KEY_PREFIX = "rim.InvoiceSave-";

    /**
     * Columns that getFileInfoFromHis reads from rim_invoice_file_his.
     */
    private static final String FILE_HIS_FIELDS = "serial_no,image_url,ofd_url,pdf_url,snapshot_url,xml_url,"
            + "original_type,original_filename,file_hash,original_state,rotation_angle,region,pixel,"
            + "file_source,invoice_original_state";

    /**
     * Stored field of a model field (model class name + "." + field name) where it is not the
     * snake_case of the name: the air itinerary fields AirConvertService reads and the zero-rate
     * flag of the general invoice lines that GeneralConvertService reads.
     */
    private static final Map<String, String> FIELD_KEYS = new HashMap<>(8);

    static {
        FIELD_KEYS.put("AirInvoice.electronicTicketNum", "eticket_no");
        FIELD_KEYS.put("AirInvoice.customerIdentityNum", "customer_id_no");
        FIELD_KEYS.put("AirInvoice.salesUnitCode", "agent_code");
        FIELD_KEYS.put("AirInvoice.otherTotalTaxAmount", "other_amount");
        FIELD_KEYS.put("AirInvoice.seatGradeName", "seatgrade_name");
        // Item lines look up this map too, by the simple name of the item class.
        FIELD_KEYS.put("GeneralEleItems.zeroTaxRateFlag", "zerotaxrate_flag");
    }

    /**
     * Type code of the invoice being saved, set by newInstance.
     */
    protected Long invoiceType;

    /**
     * Resolves the saver of a type given as its code or as its aws type text. Returns null for
     * an empty, 0 or unknown type.
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        // A type without an entity cannot be stored, so no saver is returned for it.
        if (type == null || type == 0L || StringUtils.isEmpty(InputInvoiceTypeEnum.getEntity(type))) {
            return null;
        }
        InvoiceSaveService service = newImpl(type);
        if (service == null) {
            // Falls back to the reflective base class only when a model class exists to copy
            // fields from; otherwise the result is null.
            if (InputInvoiceTypeEnum.getClazzByCode(type) == null) {
                return null;
            }
            service = new InvoiceSaveService();
        }
        // Set after construction, so it is not yet set while a subclass constructor runs.
        service.invoiceType = type;
        return service;
    }

    private static InvoiceSaveService newImpl(Long type) {
        // Maps groups of types to one saver each. The electric saver also takes TOLL_ELE_INVOICE,
        // while TOLL_ELECTRON has its own.
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(type)) {
            return new OrdinarySaveService();
        } else if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(type) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(type)) {
            return new SpecialSaveService();
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(type) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(type)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(type)) {
            return new ElectricSaveService();
        } else if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(type)) {
            return new TollSaveService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
            return new AirEleSaveService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(type)) {
            return new TrainEleSaveService();
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(type)) {
            return new FinancialSaveService();
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(type)) {
            return new TaxProofSaveService();
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(type)) {
            return new OverSeaSaveService();
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(type)) {
            return new OverseaReceiptSaveService();
        }
        // Types without a branch fall back to the base class in newInstance.
        return null;
    }

    /**
     * Saves a checked invoice. The save holds a lock on getLockKey; a busy lock throws
     * REPEAT_SAVE_INVOICE with the key as data. invoiceUniqueKey and saveMethod are put into the
     * JSON.
     */
    public InvoiceSaveResult save(JSONObject invoice) {
        // Written into the caller's JSON, so the change stays visible to the caller after the
        // call.
        invoice.put(InvoiceSaveConstant.PARAM_SAVE_METHOD, InvoiceSaveConstant.SAVE_METHOD_SAVE);
        String lockKey = getLockKey(invoice);
        // Without code and number there is nothing to collide on, so the save runs without a lock.
        if (StringUtils.isEmpty(lockKey)) {
            return doSave(invoice);
        }
        invoice.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY, lockKey);
        // try-with-resources closes the lock object, and the inner finally unlocks only after
        // tryLock has succeeded, so a failed tryLock never reaches unlock.
        try (DLock lock = DLock.create(LOCK_KEY_PREFIX + lockKey, "invoice save")) {
            // A second save of the same invoice that runs at the same time fails at once with
            // REPEAT_SAVE_INVOICE instead of waiting for the first.
            if (!lock.tryLock()) {
                throw new MsgException(ErrorType.REPEAT_SAVE_INVOICE.getCode(), ErrorType.REPEAT_SAVE_INVOICE.getName(), lockKey);
            }
            try {
                return doSave(invoice);
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * The ek service hooks in at three points: after the collector update, before the rows are
     * saved, and after the transaction block closes.
     */
    private InvoiceSaveResult doSave(JSONObject invoice) {
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        InvoiceSaveResult result = new InvoiceSaveResult();
        // TX.required joins an open transaction or starts one. Any Throwable marks the rollback
        // and is rethrown, so the saves below are undone together.
        try (TXHandle h = TX.required()) {
            try {
                String tenantNo = TenantUtils.getTenantNo();
                // Looked up by tenant, code and number; a new one receives its serial here.
                DynamicObject typeObject = getInvoiceDynamicObject(invoice);
                // A stored type row that has no serial gets one now, so the header below can be
                // found by it.
                if (StringUtils.isEmpty(typeObject.getString("serial_no"))) {
                    setSerialNo(invoice, typeObject);
                }
                String serialNo = typeObject.getString("serial_no");
                // Written back so that the hooks and the caller see the serial actually used.
                invoice.put("serialNo", serialNo);

                // The header is found by serial, not by code and number, so the type row decides
                // which header belongs to the invoice.
                DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice",
                        new QFilter[] {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
                boolean isNew = mainObject == null;
                if (isNew) {
                    mainObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
                    mainObject.set("tenant_no", tenantNo);
                    mainObject.set("serial_no", serialNo);
                    mainObject.set("createtime", new Date());
                    mainObject.set("creator", getUserId(invoice));
                    // New headers start with expense_status "1" and original_state "0", which
                    // setMainInvoiceInfo turns into ",or_0,ex_1".
                    mainObject.set("expense_status", "1");
                    mainObject.set("original_state", "0");
                } else if (!invoice.containsKey("prev_check_status")) {
                    invoice.put("prev_check_status", mainObject.getString("check_status"));
                }
                // Taken before setMainStatus can change it, for the verify copy in saveFile.
                String oldOriginalState = mainObject.getString("original_state");

                // The type row first: its mapping can add to the JSON what the header reads (the currency id).
                setInvoiceFieldValue(invoice, typeObject);
                setMainFieldValue(invoice, mainObject);
                setMainStatus(invoice, mainObject, isNew);
                // Set on every save, so a changed code or number changes billno too.
                mainObject.set("billno", getBillNo(invoice));
                JSONObject fileJson = getFileJson(invoice);
                // A null fileType means the JSON carries no file URL; then neither ext_info nor
                // rim_invoice_file is touched.
                String fileType = getFileType(fileJson);
                if (StringUtils.isNotEmpty(fileType)) {
                    setExtInfo(mainObject, InvoiceSaveConstant.EXT_FILETYPE_NOW, fileType);
                }

                // The type row mirrors the header's delete flag, original state and orgs, so it
                // must be filled after setMainStatus.
                typeObject.set("delete", mainObject.getString("delete"));
                typeObject.set("original_state", mainObject.getString("original_state"));
                typeObject.set("org", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org")));
                typeObject.set("tax_org", DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("tax_org")));
                if (typeObject.get("createtime") == null) {
                    typeObject.set("createtime", new Date());
                }
                typeObject.set("modifytime", new Date());
                typeObject.set("modifier", getUserId(invoice));

                // Counted before setUserAndOrg, so that the code below can see whether this save
                // added a collector.
                int collectorCount = mainObject.getDynamicObjectCollection("collect_user_entry").size();
                // needUserRelation "0", as set by notSetUserRelationIfExist, skips the collector
                // update; any other value, or none, adds the user and org.
                if (!"0".equals(invoice.getString("needUserRelation"))) {
                    setUserAndOrg(String.valueOf(getUserId(invoice)), String.valueOf(getOrgId(invoice)),
                            BigDecimalUtil.transDecimal(invoice.get("rim_user")).longValue(), mainObject, false);
                    ekService.afterSetUserAndOrg(mainObject);
                }
                // MN counts the collections: "1" for the first, one more for each new collector.
                int collectNum = BigDecimalUtil.transDecimal(parseExtInfo(mainObject).get("MN")).intValue();
                // Worked case: a stored header with MN "2" whose collectors grow from 2 to 3 rows
                // gets MN "3". The same user collecting again adds no row, so MN stays "2". A new
                // header, or an MN of 0 or less, is set to "1".
                if (isNew || collectNum <= 0) {
                    setExtInfo(mainObject, "MN", "1");
                } else if (mainObject.getDynamicObjectCollection("collect_user_entry").size() > collectorCount) {
                    setExtInfo(mainObject, "MN", String.valueOf(collectNum + 1));
                }
                // Rebuilt last, once the check and original states are final.
                setMainInvoiceInfo(mainObject);

                // The ek service's last chance to change either row before it is stored.
                ekService.beforeSave(mainObject, typeObject, invoice);
                // The type row is saved first, then the header, both inside the transaction above.
                SaveServiceHelper.save(new DynamicObject[] {typeObject});
                SaveServiceHelper.save(new DynamicObject[] {mainObject});
                if (StringUtils.isNotEmpty(fileType)) {
                    // oldOriginalState is the header's state before this save; saveFile keeps it
                    // in the verify copy.
                    saveFile(serialNo, invoice, oldOriginalState);
                }

                result.setSerialNo(serialNo);
                result.setInvoiceInfo(mainObject.getString("invoice_info"));
                // The pk may still be unset after a save, in which case getPk queries it by
                // serial.
                result.setMainId(getPk(mainObject, "rim_invoice", serialNo));
                result.setInvoiceId(getPk(typeObject, InputInvoiceTypeEnum.getEntity(getInvoiceType(invoice)), serialNo));
                // Written into the caller's JSON for the steps that follow the save.
                invoice.put("mainId", result.getMainId());
                invoice.put("invoiceId", result.getInvoiceId());
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        // Runs after the transaction block has closed, and only when no exception left it.
        ekService.afterSave(result);
        return result;
    }

    /**
     * Status fields of a saved header: check status, visibility (delete), source, original
     * state and collecting org.
     */
    private void setMainStatus(JSONObject invoice, DynamicObject mainObject, boolean isNew) {
        // An empty checkStatus keeps the stored one.
        String checkStatus = invoice.getString("checkStatus");
        if (StringUtils.isNotEmpty(checkStatus)) {
            mainObject.set("check_status", checkStatus);
        }
        // "2" (kept out of the pool) never hides an invoice that is already in it.
        String oldDelete = mainObject.getString("delete");
        String delete = invoice.getString("delete");
        // Traces: an empty flag becomes "1"; "2" on a header stored as "1" becomes "1"; "2" on a
        // new header, whose old flag is null, stays "2".
        if (StringUtils.isEmpty(delete) || (InputInvoiceConstant.DELETE_FLAG_DISABLE.equals(delete)
                && InputInvoiceConstant.DELETE_FLAG_ENABLE.equals(oldDelete))) {
            delete = InputInvoiceConstant.DELETE_FLAG_ENABLE;
        }
        mainObject.set("delete", delete);
        // These fields change only when the JSON carries a value, so an empty one keeps what is
        // stored.
        setNotEmpty(mainObject, "resource", invoice.getString("resource"));
        setNotEmpty(mainObject, "collect_type", invoice.getString("collect_type"));
        setNotEmpty(mainObject, "is_revise", invoice.getString("isRevise"));
        setNotEmpty(mainObject, "company_seal", invoice.getString("companySeal"));
        setNotEmpty(mainObject, "continuous_no", invoice.getString("continuousNo"));
        String originalState = invoice.getString("originalState");
        if (StringUtils.isNotEmpty(originalState)) {
            String oldOriginalState = mainObject.getString("original_state");
            mainObject.set("original_state", originalState);
            // An explicit originalTime wins. Otherwise the time is stamped only on the move to
            // "1", so saving an original again keeps its first time.
            Date originalTime = getObject(invoice, "originalTime", Date.class);
            if (originalTime != null) {
                mainObject.set("original_time", originalTime);
            } else if ("1".equals(originalState) && !"1".equals(oldOriginalState)) {
                mainObject.set("original_time", new Date());
            }
        }
        // The org moves only when the JSON names one or the header is new; a missing org then
        // falls back to the context org. The org field itself is filled only while it is empty, so
        // later saves change org_id but not org.
        long orgId = BigDecimalUtil.transDecimal(getJSONValue(invoice, Object.class, "org_id", "orgId")).longValue();
        if (orgId > 0 || isNew) {
            orgId = getOrgId(invoice);
            mainObject.set("org_id", orgId);
            if (DynamicObjectUtil.getDynamicObjectLongValue(mainObject.get("org")) <= 0) {
                mainObject.set("org", orgId);
            }
        }
        long taxOrg = BigDecimalUtil.transDecimal(invoice.get("tax_org")).longValue();
        // tax_org is only ever set, never cleared.
        if (taxOrg > 0) {
            mainObject.set("tax_org", taxOrg);
        }
        mainObject.set("modifytime", new Date());
        mainObject.set("modifier", getUserId(invoice));
    }

    /**
     * Stores an invoice that did not pass the check in rim_invoice_uncheck; its typed body and
     * file go into invoice_detail_tag as {"detail":…, "file":…}. When a checked copy of the same
     * invoice is stored already, that copy is returned instead (returnDBFlag).
     */
    public InvoiceSaveResult saveUncheckInvoice(JSONObject invoice, String resource) {
        // Unlike save, no lock is taken here; the key is only recorded in the JSON.
        invoice.put(InvoiceSaveConstant.PARAM_SAVE_METHOD, InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK);
        String lockKey = getLockKey(invoice);
        if (StringUtils.isNotEmpty(lockKey)) {
            invoice.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY, lockKey);
        }
        String tenantNo = TenantUtils.getTenantNo();
        QFilter[] invoiceFilters = getInvoiceFilters(invoice, tenantNo);
        if (invoiceFilters != null) {
            // Only a checked copy (check_status "1") that is not marked deleted turns this call
            // into a read of the stored invoice.
            QFilter[] checkedFilters = new QFilter[] {invoiceFilters[0], invoiceFilters[1], invoiceFilters[2],
                    new QFilter("check_status", "=", "1"), new QFilter("delete", "!=", InputInvoiceConstant.DELETE_FLAG_DELETE)};
            DynamicObject checked = BusinessDataServiceHelper.loadSingle("rim_invoice", checkedFilters);
            if (checked != null) {
                // overrideFile is false, so the incoming file is stored only when the checked
                // invoice has no file yet.
                return dbResultWithSaveFile(checked, invoice, false);
            }
        }
        InvoiceSaveResult result = new InvoiceSaveResult();
        try (TXHandle h = TX.required()) {
            try {
                DynamicObject uncheckObject = null;
                // Lookup order: the given serial first, then tenant with code and number, then a
                // new row.
                String serialNo = invoice.getString("serialNo");
                if (StringUtils.isNotEmpty(serialNo)) {
                    uncheckObject = BusinessDataServiceHelper.loadSingle("rim_invoice_uncheck",
                            new QFilter[] {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
                }
                if (uncheckObject == null && invoiceFilters != null) {
                    uncheckObject = BusinessDataServiceHelper.loadSingle("rim_invoice_uncheck", new QFilter[] {invoiceFilters[0],
                            invoiceFilters[1], invoiceFilters[2], new QFilter("delete", "!=", InputInvoiceConstant.DELETE_FLAG_DELETE)});
                }
                if (uncheckObject == null) {
                    uncheckObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_uncheck");
                    uncheckObject.set("tenant_no", tenantNo);
                    setSerialNo(invoice, uncheckObject);
                    uncheckObject.set("createtime", new Date());
                    uncheckObject.set("expense_status", "1");
                    uncheckObject.set("original_state", "0");
                }
                serialNo = uncheckObject.getString("serial_no");
                invoice.put("serialNo", serialNo);
                // The detail row is built in memory only; it is never saved to the type entity,
                // just serialised into invoice_detail_tag.
                String entity = InputInvoiceTypeEnum.getEntity(getInvoiceType(invoice));
                DynamicObject detailObject = BusinessDataServiceHelper.newDynamicObject(entity);
                detailObject.set("tenant_no", tenantNo);
                detailObject.set("serial_no", serialNo);
                setInvoiceFieldValue(invoice, detailObject);
                setMainFieldValue(invoice, uncheckObject);
                String checkStatus = invoice.getString("checkStatus");
                // Defaults to "0" when the JSON has no status.
                uncheckObject.set("check_status", StringUtils.isEmpty(checkStatus) ? "0" : checkStatus);
                // The check's errcode is kept as check_result; an empty one keeps the stored
                // result.
                setNotEmpty(uncheckObject, "check_result", invoice.getString("errcode"));
                uncheckObject.set("check_time", new Date());
                // The resource argument wins over the JSON's resource.
                setNotEmpty(uncheckObject, "resource", StringUtils.isNotEmpty(resource) ? resource : invoice.getString("resource"));
                setNotEmpty(uncheckObject, "collect_type", invoice.getString("collect_type"));
                String delete = invoice.getString("delete");
                // Unlike save, "2" is stored as given here, even over an earlier "1".
                uncheckObject.set("delete", StringUtils.isEmpty(delete) ? InputInvoiceConstant.DELETE_FLAG_ENABLE : delete);
                // Set on every call, falling back to the context org.
                uncheckObject.set("org_id", getOrgId(invoice));
                uncheckObject.set("update_time", new Date());

                JSONObject detailTag = new JSONObject();
                detailTag.put("detail", DynamicObjectUtil.dynamicObject2Json(detailObject));
                // An empty JSON when the invoice has no file URL.
                detailTag.put("file", getFileJson(invoice));
                uncheckObject.set("invoice_detail_tag", detailTag.toJSONString());
                setMainInvoiceInfo(uncheckObject);
                SaveServiceHelper.save(new DynamicObject[] {uncheckObject});

                result.setSerialNo(serialNo);
                result.setInvoiceInfo(uncheckObject.getString("invoice_info"));
                // mainId and invoiceId stay null on this path.
                result.setUnCheckId(getPk(uncheckObject, "rim_invoice_uncheck", serialNo));
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return result;
    }

    /**
     * Returns the stored invoice as API JSON (returnDBFlag set). The incoming file is stored for
     * it when it has none yet, or always when overrideFile is set.
     */
    public InvoiceSaveResult dbResultWithSaveFile(DynamicObject rimInvoice, JSONObject invoice, boolean overrideFile) {
        String serialNo = rimInvoice.getString("serial_no");
        Long type = DynamicObjectUtil.getDynamicObjectLongValue(rimInvoice.get("invoice_type"));
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        JSONObject fileJson = getFileJson(invoice);
        // Example: with a file and an existing rim_invoice_file row, the file is stored only when
        // overrideFile is true; without a row it is always stored.
        if (StringUtils.isNotEmpty(getFileType(fileJson))
                && (overrideFile || !QueryServiceHelper.exists("rim_invoice_file", new QFilter[] {serialFilter}))) {
            // The stored original_state is passed on as the state before this save.
            saveFile(serialNo, invoice, rimInvoice.getString("original_state"));
        }
        String entity = InputInvoiceTypeEnum.getEntity(type);
        DynamicObject typeObject = null;
        if (StringUtils.isNotEmpty(entity)) {
            // A type without an entity leaves typeObject null and invoiceId unset.
            typeObject = BusinessDataServiceHelper.loadSingle(entity, new QFilter[] {serialFilter});
        }
        // The API JSON is built from the header and the type row; the incoming JSON plays no part
        // in it.
        JSONObject dbJson = InvoiceConvertService.newInstance(type).convert(rimInvoice, typeObject, null);
        Long mainId = DynamicObjectUtil.getDynamicObjectLongValue(rimInvoice.getPkValue());
        dbJson.put("serialNo", serialNo);
        dbJson.put("mainId", mainId);
        InvoiceSaveResult result = new InvoiceSaveResult();
        result.setReturnDBFlag(true);
        result.setInvoiceJson(dbJson);
        result.setSerialNo(serialNo);
        result.setMainId(mainId);
        result.setInvoiceInfo(rimInvoice.getString("invoice_info"));
        if (typeObject != null) {
            result.setInvoiceId(DynamicObjectUtil.getDynamicObjectLongValue(typeObject.getPkValue()));
        }
        return result;
    }

    /**
     * Hands the file to FileSaveTask and keeps the verify copy (serial + "_v") that
     * VerifyUtil.recoverFile reads: the new row of a first file (file_source "0"), or the replaced
     * row when the urls changed (file_source "1"), with the invoice's original state before the save.
     */
    private static void saveFile(String serialNo, JSONObject invoice, String invoiceOriginalState) {
        // The row is read before and after FileSaveTask so that the two states can be compared.
        String tenantNo = TenantUtils.getTenantNo();
        QFilter[] filters = {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)};
        DynamicObject before = BusinessDataServiceHelper.loadSingle("rim_invoice_file", filters);
        // call is invoked directly, so the file is stored on this thread before the comparison
        // below.
        new FileSaveTask(RequestContext.get(), serialNo, invoice).call();
        DynamicObject after = BusinessDataServiceHelper.loadSingle("rim_invoice_file", filters);
        Map<String, Object> newMap = after == null ? null : DynamicObjectUtil.dynamicObject2Map(after);
        // For a first file the copy is the new row; otherwise it is the old row.
        Map<String, Object> copy = before == null ? newMap : DynamicObjectUtil.dynamicObject2Map(before);
        // Nothing is recorded when FileSaveTask left no row, or when fileChange finds no
        // difference to an existing row.
        if (newMap == null || before != null && !FileSaveTask.fileChange(copy, newMap)) {
            return;
        }
        // Copied into a new map before keys are overwritten, so newMap is untouched when it is the
        // same object.
        copy = new HashMap<>(copy);
        copy.put("serial_no", serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX);
        copy.put("file_source", before == null ? "0" : "1");
        // An empty state is stored as "0".
        copy.put("invoice_original_state", StringUtils.defaultIfEmpty(invoiceOriginalState, "0"));
        // Only one verify copy is kept, so the previous one is deleted first.
        deleteFileInfoFromHis(serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX, tenantNo);
        // For a first file an empty map is passed as the new state.
        FileSaveTask.saveHis(copy, before == null ? new HashMap<>() : newMap);
    }

    /**
     * True when the invoice is already in the pool (a rim_invoice row of the same code and number
     * with delete "1").
     */
    public boolean checkInvoiceExists(JSONObject invoice) {
        // Without an invoice number there is no query, and the result is false.
        QFilter[] filters = getInvoiceFilters(invoice, TenantUtils.getTenantNo());
        if (filters == null) {
            return false;
        }
        return QueryServiceHelper.exists("rim_invoice",
                new QFilter[] {filters[0], filters[1], filters[2], new QFilter("delete", "=", InputInvoiceConstant.DELETE_FLAG_ENABLE)});
    }

    /**
     * Sets needUserRelation "0" when the invoice (by oldSerialNo, serialNo, or code and number) is
     * already in the pool, so the save keeps its collectors as they are.
     */
    public static void notSetUserRelationIfExist(JSONObject invoice) {
        if (findPoolInvoice(invoice) != null) {
            invoice.put("needUserRelation", "0");
        }
    }

    /**
     * The delete flag for an invoice saved during expense sign-off: "1" when it is already in the
     * pool, otherwise "2" until the expense check takes it in.
     */
    public String setInvoiceFiled(JSONObject invoice) {
        return findPoolInvoice(invoice) != null ? InputInvoiceConstant.DELETE_FLAG_ENABLE : InputInvoiceConstant.DELETE_FLAG_DISABLE;
    }

    /**
     * Works in two steps: by serial (oldSerialNo before serialNo), then by tenant, number and
     * code. Only rows with delete "1" count, and the row returned holds only id.
     */
    private static DynamicObject findPoolInvoice(JSONObject invoice) {
        String tenantNo = TenantUtils.getTenantNo();
        QFilter deleteFilter = new QFilter("delete", "=", InputInvoiceConstant.DELETE_FLAG_ENABLE);
        String serialNo = invoice.getString("oldSerialNo");
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = invoice.getString("serialNo");
        }
        if (StringUtils.isNotEmpty(serialNo)) {
            DynamicObject row = QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[] {
                new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo), deleteFilter});
            if (row != null) {
                return row;
            }
        }
        QFilter[] filters = getInvoiceFilters(invoice, tenantNo);
        if (filters == null) {
            return null;
        }
        return QueryServiceHelper.queryOne("rim_invoice", "id", new QFilter[] {filters[0], filters[1], filters[2], deleteFilter});
    }

    /**
     * Tenant, number and (when there is one) code of the invoice, or null without a number.
     */
    private static QFilter[] getInvoiceFilters(JSONObject invoice, String tenantNo) {
        String invoiceNo = invoice.getString("invoiceNo");
        if (StringUtils.isEmpty(invoiceNo)) {
            return null;
        }
        String invoiceCode = invoice.getString("invoiceCode");
        // The array always has three slots; the third is null when the JSON has no code.
        QFilter codeFilter = StringUtils.isEmpty(invoiceCode) ? null : new QFilter("invoice_code", "=", invoiceCode);
        return new QFilter[] {new QFilter("tenant_no", "=", tenantNo), new QFilter("invoice_no", "=", invoiceNo), codeFilter};
    }

    /**
     * Header fields of rim_invoice (also of rim_invoice_uncheck) from the invoice JSON; keys the
     * JSON does not carry leave the stored value.
     */
    public void setMainFieldValue(JSONObject invoiceJson, DynamicObject rimInvoice) {
        // invoice_type is the only field set unconditionally, even when it resolves to null.
        rimInvoice.set("invoice_type", getInvoiceType(invoiceJson));
        setNotNull(rimInvoice, "invoice_code", invoiceJson.getString("invoiceCode"));
        setNotNull(rimInvoice, "invoice_no", invoiceJson.getString("invoiceNo"));
        setInvoiceDate(getObject(invoiceJson, "invoiceDate", Date.class), rimInvoice);
        setNotNull(rimInvoice, "total_amount", getObject(invoiceJson, "totalAmount", BigDecimal.class));
        // The alternative keys are tried in order, e.g. an invoiceAmount of "" falls through to
        // amount and then to invoiceMoney.
        setNotNull(rimInvoice, "invoice_amount", getJSONValue(invoiceJson, BigDecimal.class, "invoiceAmount", "amount", "invoiceMoney"));
        setNotNull(rimInvoice, "total_tax_amount", getJSONValue(invoiceJson, BigDecimal.class, "totalTaxAmount", "taxAmount"));
        setNotNull(rimInvoice, "buyer_name", invoiceJson.getString("buyerName"));
        setNotNull(rimInvoice, "buyer_tax_no", invoiceJson.getString("buyerTaxNo"));
        setNotNull(rimInvoice, "saler_name", invoiceJson.getString("salerName"));
        setNotNull(rimInvoice, "saler_tax_no", invoiceJson.getString("salerTaxNo"));
        setNotNull(rimInvoice, "check_code", invoiceJson.getString("checkCode"));
        setNotNull(rimInvoice, "invoice_status", invoiceJson.getString("invoiceStatus"));
        // setNotEmpty here means an empty etaxInvoiceNo keeps the stored number, whereas the
        // setNotNull lines store an empty string as it is.
        setNotEmpty(rimInvoice, "electronic_no", invoiceJson.getString("etaxInvoiceNo"));
        setNotNull(rimInvoice, "authenticate_flag", invoiceJson.getString("authenticateFlag"));
        setNotNull(rimInvoice, "authenticate_time", getObject(invoiceJson, "authenticateTime", Date.class));
        setNotNull(rimInvoice, "select_time", getObject(invoiceJson, "selectTime", Date.class));
        setNotNull(rimInvoice, "tax_period", getObject(invoiceJson, "taxPeriod", Date.class));
        setNotNull(rimInvoice, "deduction_purpose", invoiceJson.getString("deductionPurpose"));
        setNotNull(rimInvoice, "effective_tax_amount", getObject(invoiceJson, "effectiveTaxAmount", BigDecimal.class));
        setNotNull(rimInvoice, "manage_status", invoiceJson.getString("manageStatus"));
    }

    /**
     * Common fields of the type entity. A type without a subclass is filled here from its model
     * class, item lines included.
     */
    public void setInvoiceFieldValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        // Serial and tenant are set only when missing, so a loaded row keeps its own.
        if (StringUtils.isEmpty(dynamicObject.getString("serial_no"))) {
            setSerialNo(invoiceJson, dynamicObject);
        }
        if (StringUtils.isEmpty(dynamicObject.getString("tenant_no"))) {
            dynamicObject.set("tenant_no", TenantUtils.getTenantNo());
        }
        // An exact class test, so a subclass that calls super gets only serial and tenant, never
        // the reflective copy.
        if (getClass() == InvoiceSaveService.class) {
            Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(getInvoiceType(invoiceJson));
            if (clazz != null) {
                setModelFieldValue(invoiceJson, dynamicObject, clazz);
            }
            setInvoiceItemsValue(invoiceJson, dynamicObject);
        }
    }

    /**
     * Item lines from "items" through the item model of the type (getItemClazzByCode); a type
     * without one, or JSON without items, keeps its lines.
     */
    public void setInvoiceItemsValue(JSONObject invoiceJson, DynamicObject dynamicObject) {
        Class<?> itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(getInvoiceType(invoiceJson));
        JSONArray items = invoiceJson.getJSONArray("items");
        if (itemClazz == null || items == null) {
            return;
        }
        DynamicObjectCollection collection;
        try {
            // An entity without an items collection throws on access and is left alone.
            collection = dynamicObject.getDynamicObjectCollection("items");
        } catch (Exception e) {
            return;
        }
        if (collection == null) {
            return;
        }
        // The lines are rebuilt from scratch, with seq starting at 0 in JSON order; an empty items
        // array clears every stored line.
        collection.clear();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject itemObject = collection.addNew();
            itemObject.set("seq", i);
            setModelFieldValue(items.getJSONObject(i), itemObject, itemClazz);
        }
    }

    /**
     * Tag of special business marks; only the ordinary and electric savers keep one.
     */
    public void setSpecialTypeMarkInfoTag(JSONObject invoiceJson, DynamicObject dynamicObject) {
    }

    /**
     * Key of the save lock: type, code and number; null (no lock) without code and number.
     */
    public String getLockKey(JSONObject invoiceJson) {
        // Example: type 4, no code and number "123" give "4123", so the lock is named
        // "rim.InvoiceSave-4123".
        String invoiceCode = StringUtils.defaultString(invoiceJson.getString("invoiceCode"));
        String invoiceNo = StringUtils.defaultString(invoiceJson.getString("invoiceNo"));
        if (invoiceCode.isEmpty() && invoiceNo.isEmpty()) {
            return null;
        }
        return getInvoiceType(invoiceJson) + invoiceCode + invoiceNo;
    }

    /**
     * billno of rim_invoice: code and number, or the serial without them.
     */
    public String getBillNo(JSONObject invoiceJson) {
        // Example: code "044" and number "123" give "044123"; with both missing the result is the
        // serial, which may itself be null.
        String billNo = StringUtils.defaultString(invoiceJson.getString("invoiceCode"))
                + StringUtils.defaultString(invoiceJson.getString("invoiceNo"));
        return billNo.isEmpty() ? invoiceJson.getString("serialNo") : billNo;
    }

    /**
     * The stored type entity of the invoice (tenant, code and number), or a new one with tenant and
     * serial.
     */
    public DynamicObject getInvoiceDynamicObject(JSONObject invoiceJson) {
        String entityId = InputInvoiceTypeEnum.getEntity(getInvoiceType(invoiceJson));
        String tenantNo = TenantUtils.getTenantNo();
        String invoiceNo = invoiceJson.getString("invoiceNo");
        DynamicObject idObject = null;
        if (StringUtils.isNotEmpty(invoiceNo)) {
            String invoiceCode = invoiceJson.getString("invoiceCode");
            QFilter codeFilter = StringUtils.isEmpty(invoiceCode) ? null : new QFilter("invoice_code", "=", invoiceCode);
            // Only the id is queried here; the full row is loaded by it below.
            idObject = QueryServiceHelper.queryOne(entityId, "id", new QFilter[] {new QFilter("tenant_no", "=", tenantNo),
                new QFilter("invoice_no", "=", invoiceNo), codeFilter});
        }
        DynamicObject invoiceDynamicObject;
        if (idObject == null) {
            invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityId);
            invoiceDynamicObject.set("tenant_no", tenantNo);
            setSerialNo(invoiceJson, invoiceDynamicObject);
        } else {
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entityId);
        }
        return invoiceDynamicObject;
    }

    /**
     * Serial of a new record: the JSON serialNo, unless a stored invoice of another code or number
     * holds it; otherwise a new one, which is put back into the JSON.
     */
    public void setSerialNo(JSONObject invoiceJson, DynamicObject dynamicObject) {
        String serialNo = invoiceJson.getString("serialNo");
        if (StringUtils.isNotEmpty(serialNo)) {
            DynamicObject stored = QueryServiceHelper.queryOne("rim_invoice", "invoice_code,invoice_no", new QFilter[] {
                new QFilter("tenant_no", "=", TenantUtils.getTenantNo()), new QFilter("serial_no", "=", serialNo)});
            // Example: serialNo "S1" held by a stored invoice with number "2", while the JSON has
            // number "1", gives a new UUID. The same number and code keep "S1", with a null code
            // and "" counting as equal.
            if (stored != null && !(StringUtils.equals(stored.getString("invoice_no"), invoiceJson.getString("invoiceNo"))
                    && StringUtils.equals(StringUtils.defaultString(stored.getString("invoice_code")),
                        StringUtils.defaultString(invoiceJson.getString("invoiceCode"))))) {
                serialNo = null;
            }
        }
        if (StringUtils.isEmpty(serialNo)) {
            serialNo = UUID.randomUUID();
            // Written back so that later steps and the caller use the new serial.
            invoiceJson.put("serialNo", serialNo);
        }
        dynamicObject.set("serial_no", serialNo);
    }

    /**
     * Rebuilds the invoice_info tag from the check, original and expense states.
     */
    public void setMainInvoiceInfo(DynamicObject rimInvoice) {
        String checkStatus = StringUtils.defaultIfEmpty(rimInvoice.getString("check_status"), "0");
        String originalState = StringUtils.defaultIfEmpty(rimInvoice.getString("original_state"), "0");
        String expenseStatus = StringUtils.defaultIfEmpty(rimInvoice.getString("expense_status"), "1");
        // Example: check "1", original "0" and an empty expense status give "cs_1,or_0,ex_1".
        rimInvoice.set("invoice_info", "cs_" + checkStatus + ",or_" + originalState + ",ex_" + expenseStatus);
    }

    /**
     * Adds the user (by rim_user when rimUser is set) to collect_user_entry and the org to
     * collect_org_entry when they are not there yet; refreshTime also restamps an existing
     * collector.
     */
    public void setUserAndOrg(String userId, String orgId, Long rimUser, DynamicObject rimInvoice, boolean refreshTime) {
        // The ids arrive as text and are converted; when neither the user nor the rim user is
        // positive, no collector row is touched.
        long user = BigDecimalUtil.transDecimal(userId).longValue();
        long org = BigDecimalUtil.transDecimal(orgId).longValue();
        long rim = rimUser == null ? 0L : rimUser;
        DynamicObjectCollection userEntry = rimInvoice.getDynamicObjectCollection("collect_user_entry");
        if (user > 0 || rim > 0) {
            DynamicObject userRow = null;
            for (DynamicObject row : userEntry) {
                // A positive rim_user is the only match key; the user id is then ignored.
                boolean match = rim > 0 ? rim == row.getLong("rim_user")
                        : user == DynamicObjectUtil.getDynamicObjectLongValue(row.get("collect_user"));
                if (match) {
                    userRow = row;
                    break;
                }
            }
            if (userRow == null) {
                userRow = userEntry.addNew();
                if (user > 0) {
                    // A row added for the rim user alone has no collect_user.
                    userRow.set("collect_user", user);
                }
                userRow.set("rim_user", rim);
                userRow.set("collect_user_time", new Date());
            } else if (refreshTime) {
                userRow.set("collect_user_time", new Date());
            }
            // The org is also written to an existing collector row, so the last org wins.
            if (org > 0) {
                userRow.set("collect_user_org", org);
            }
        }
        if (org > 0) {
            DynamicObjectCollection orgEntry = rimInvoice.getDynamicObjectCollection("collect_org_entry");
            for (DynamicObject row : orgEntry) {
                if (org == DynamicObjectUtil.getDynamicObjectLongValue(row.get("collect_org"))) {
                    // An org that is already listed ends the method; a new one is appended once.
                    return;
                }
            }
            orgEntry.addNew().set("collect_org", org);
        }
    }

    /**
     * Removes a collector from the invoice: by rim_user when rimUser is set, otherwise by user
     * (the current user when userId is not set).
     */
    public void deleteRelation(Long invoiceId, Long userId, Long rimUser) {
        DynamicObject rimInvoice = BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice");
        if (rimInvoice == null) {
            return;
        }
        long rim = rimUser == null ? 0L : rimUser;
        long user = userId == null ? 0L : userId;
        // With neither id given, the current user's rows are removed.
        if (rim <= 0 && user <= 0) {
            user = BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
        }
        DynamicObjectCollection userEntry = rimInvoice.getDynamicObjectCollection("collect_user_entry");
        // Walks backwards, so removing index i does not shift the rows still to visit.
        for (int i = userEntry.size() - 1; i >= 0; i--) {
            DynamicObject row = userEntry.get(i);
            boolean match = rim > 0 ? rim == row.getLong("rim_user")
                    : user == DynamicObjectUtil.getDynamicObjectLongValue(row.get("collect_user"));
            if (match) {
                userEntry.remove(i);
            }
        }
        // Saved even when nothing matched.
        SaveServiceHelper.save(new DynamicObject[] {rimInvoice});
    }

    /**
     * The verify copy of the file history (serial + "_v"): the file the last save replaced
     * (fileSource "1") or the file it added (fileSource "0"); null when there is none.
     */
    public static InvoiceFileInfoDTO getFileInfoFromHis(String serialNo, String tenantNo) {
        // The newest row by operate_time, limited to one row.
        DynamicObjectCollection rows = QueryServiceHelper.query("rim_invoice_file_his", FILE_HIS_FIELDS,
                new QFilter[] {new QFilter("tenant_no", "=", tenantNo),
                    new QFilter("serial_no", "=", serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX)},
                "operate_time desc", 1);
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        InvoiceFileInfoDTO fileInfo = InvoiceFileInfoDTO.fromDynamicObject(row);
        // Empty values default to "0".
        fileInfo.setFileSource(StringUtils.defaultIfEmpty(row.getString("file_source"), "0"));
        fileInfo.setInvoiceOriginalState(StringUtils.defaultIfEmpty(row.getString("invoice_original_state"), "0"));
        return fileInfo;
    }

    /**
     * Removes every history row of that serial for the tenant; saveFile passes the verify serial
     * here.
     */
    public static void deleteFileInfoFromHis(String serialNo, String tenantNo) {
        DeleteServiceHelper.delete("rim_invoice_file_his",
                new QFilter[] {new QFilter("tenant_no", "=", tenantNo), new QFilter("serial_no", "=", serialNo)});
    }

    /**
     * Writes key into the ext_info JSON of the invoice.
     */
    public static void setExtInfo(DynamicObject rimInvoice, String key, String value) {
        // Reads, changes and writes back the whole JSON; unparseable ext_info is replaced by a
        // JSON that holds only the new key.
        JSONObject extInfo = parseExtInfo(rimInvoice);
        extInfo.put(key, value);
        rimInvoice.set("ext_info", extInfo.toJSONString());
    }

    /**
     * Never returns null: empty or invalid text gives {}.
     */
    private static JSONObject parseExtInfo(DynamicObject rimInvoice) {
        String extInfo = rimInvoice.getString("ext_info");
        JSONObject extObject = null;
        if (StringUtils.isNotEmpty(extInfo)) {
            try {
                extObject = JSONObject.parseObject(extInfo);
            } catch (Exception e) {
                extObject = null;
            }
        }
        return extObject == null ? new JSONObject() : extObject;
    }

    /**
     * The first maxLength characters of the text (null stays null).
     */
    public static String subStringByLength(String text, int maxLength) {
        // Counts chars, not bytes, e.g. "abcdef" with 4 gives "abcd"; a negative maxLength makes
        // substring throw.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength);
    }

    public String subString(String text, int maxLength) {
        return subStringByLength(text, maxLength);
    }

    // ---------------------------------------------------------------- field helpers

    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject) {
        setInvoiceDate(invoiceDate, dynamicObject, "invoice_date");
    }

    /**
     * A missing date keeps the stored one.
     */
    public void setInvoiceDate(Date invoiceDate, DynamicObject dynamicObject, String field) {
        // No null is ever written, so a stored date cannot be cleared through this path.
        if (invoiceDate != null) {
            dynamicObject.set(field, invoiceDate);
        }
    }

    public void setSpecialTypeMark(DynamicObject dynamicObject, JSONObject invoiceJson) {
        setNotEmpty(dynamicObject, "special_type_mark", invoiceJson.getString("specialTypeMark"));
    }

    public void setTaxRecordedStatus(DynamicObject dynamicObject, JSONObject invoiceJson) {
        setNotEmpty(dynamicObject, "tax_recorded_status", invoiceJson.getString("taxRecordedStatus"));
    }

    public void setSalerType(DynamicObject dynamicObject, JSONObject invoiceJson) {
        setNotEmpty(dynamicObject, "saler_type", invoiceJson.getString("salerType"));
    }

    /**
     * Original blue invoice of a red one: the JSON keys, else for a negative total the numbers
     * after "原蓝票代码" and "号码" in the remark.
     */
    public void setOriginalInvoice(JSONObject invoiceJson, DynamicObject dynamicObject) {
        String originalCode = invoiceJson.getString("originalInvoiceCode");
        String originalNo = invoiceJson.getString("originalInvoiceNo");
        String remark = invoiceJson.getString("remark");
        // Only a red invoice (negative total) that has a remark is parsed, and keys given in the
        // JSON win over the remark.
        if (StringUtils.isNotEmpty(remark) && BigDecimalUtil.transDecimal(invoiceJson.get("totalAmount")).signum() < 0) {
            if (StringUtils.isEmpty(originalCode) && remark.contains(RimConstellationUntrans.InvoiceSaveService_109)) {
                originalCode = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, RimConstellationUntrans.InvoiceSaveService_109);
            }
            if (StringUtils.isEmpty(originalNo) && remark.contains(RimConstellationUntrans.InvoiceSaveService_100)) {
                originalNo = InvoiceConvertUtils.extractRemarkInvoiceCodeAndNo(remark, RimConstellationUntrans.InvoiceSaveService_100);
            }
        }
        // Both fields are always written, null included, so a save without them clears the stored
        // values.
        dynamicObject.set("original_invoice_code", originalCode);
        dynamicObject.set("original_invoice_no", originalNo);
    }

    /**
     * goods_name to goods_code of the lines stored before they are rebuilt.
     */
    public Map<String, String> getGoodsCodeMap(DynamicObjectCollection items) {
        Map<String, String> goodsCodeMap = new HashMap<>(16);
        if (items == null) {
            return goodsCodeMap;
        }
        for (DynamicObject item : items) {
            String goodsName = item.getString("goods_name");
            String goodsCode = item.getString("goods_code");
            if (StringUtils.isNotEmpty(goodsName) && StringUtils.isNotEmpty(goodsCode)) {
                // A later line of the same name overwrites the code of an earlier one.
                goodsCodeMap.put(goodsName, goodsCode);
            }
        }
        return goodsCodeMap;
    }

    /**
     * seq to line_match_status of the stored lines, for the bill-match types only.
     */
    public Map<Integer, String> getLineMatchStatusMap(DynamicObjectCollection items, Long invoiceType) {
        Map<Integer, String> statusMap = new HashMap<>(16);
        if (items == null || !InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            return statusMap;
        }
        for (DynamicObject item : items) {
            String status = item.getString("line_match_status");
            if (StringUtils.isNotEmpty(status)) {
                // Keyed by seq, so a line keeps its status only if it keeps its position.
                statusMap.put(item.getInt("seq"), status);
            }
        }
        return statusMap;
    }

    /**
     * A "详见…清单" or "合计" line without quantity, unit and price.
     */
    public boolean ignoreGoodsName(String goodsName, BigDecimal num, String unit, BigDecimal unitPrice) {
        if (StringUtils.isEmpty(goodsName)) {
            return false;
        }
        // The line counts as bare only when quantity and price are zero or missing and there is no
        // unit; any detail keeps the line.
        boolean noDetail = (num == null || num.signum() == 0) && StringUtils.isEmpty(unit)
                && (unitPrice == null || unitPrice.signum() == 0);
        if (!noDetail) {
            return false;
        }
        // Whitespace is removed first, so names with spaces in them still match.
        String name = StringUtils.deleteWhitespace(goodsName);
        return (name.contains(RimConstellationUntrans.InvoiceSaveService_105) && name.contains(RimConstellationUntrans.InvoiceSaveService_106))
                || name.contains(RimConstellationUntrans.InvoiceSaveService_104);
    }

    /**
     * goods_code from the line, else the code the stored line of the same name had.
     */
    public void setGoodsCode(DynamicObject item, Map<String, String> goodsCodeMap, JSONObject itemJson) {
        String goodsCode = itemJson.getString("goodsCode");
        if (StringUtils.isEmpty(goodsCode) && goodsCodeMap != null) {
            // Looks up the stored code by the JSON goods name when the line carries none; an
            // unknown name leaves goods_code null.
            goodsCode = goodsCodeMap.get(itemJson.getString("goodsName"));
        }
        item.set("goods_code", goodsCode);
    }

    /**
     * line_match_status of a bill-match type: the stored status of that seq, else "1" (unmatched).
     */
    public void setLineMatchStatus(DynamicObject item, Map<Integer, String> lineMatchStatusMap, Long invoiceType, int seq) {
        if (!InputInvoiceTypeEnum.isBillMatchType(invoiceType)) {
            return;
        }
        String status = lineMatchStatusMap == null ? null : lineMatchStatusMap.get(seq);
        // An empty stored status for that seq is treated as unmatched too.
        item.set("line_match_status", StringUtils.isEmpty(status) ? BillMatchConstant.UNMATCHED_STATUS : status);
    }

    /**
     * The value of key as clazz; null when absent, blank (for non-text) or not convertible.
     */
    public <T> T getObject(JSONObject invoiceJson, String key, Class<T> clazz) {
        if (invoiceJson == null || key == null) {
            return null;
        }
        Object value = invoiceJson.get(key);
        // Blank text for a non-String target counts as absent, e.g. "" for BigDecimal gives null,
        // while "" for String is returned as it is.
        if (value == null || (value instanceof String && clazz != String.class && StringUtils.isBlank((String) value))) {
            return null;
        }
        try {
            // TypeUtils converts the value, e.g. "12.50" to BigDecimal 12.50; any conversion
            // failure is swallowed and gives null.
            return TypeUtils.castToJavaBean(value, clazz);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first of keys with a value (a non-blank one for text).
     */
    public <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String... keys) {
        for (String key : keys) {
            T value = getObject(invoiceJson, key, clazz);
            // Blank text is skipped for String targets too, so "  " under the first key falls
            // through to the next.
            if (value != null && !(value instanceof String && StringUtils.isBlank((String) value))) {
                return value;
            }
        }
        return null;
    }

    public String getJSONStringValue(JSONObject invoiceJson, String... keys) {
        return getJSONValue(invoiceJson, String.class, keys);
    }

    // ---------------------------------------------------------------- private helpers

    private Long getInvoiceType(JSONObject invoiceJson) {
        // The type from newInstance wins; the JSON type is used only when no positive type was
        // set.
        if (invoiceType != null && invoiceType > 0) {
            return invoiceType;
        }
        return InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
    }

    private long getUserId(JSONObject invoiceJson) {
        // OPERATE_USER_ID from the JSON wins over the context user when it is positive.
        long userId = BigDecimalUtil.transDecimal(invoiceJson.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (userId <= 0) {
            userId = BigDecimalUtil.transDecimal(RequestContext.get().getUserId()).longValue();
        }
        return userId;
    }

    private long getOrgId(JSONObject invoiceJson) {
        // org_id is read before orgId, and a value of 0 or less falls back to the context org.
        long orgId = BigDecimalUtil.transDecimal(getJSONValue(invoiceJson, Object.class, "org_id", "orgId")).longValue();
        if (orgId <= 0) {
            orgId = RequestContext.get().getOrgId();
        }
        return orgId;
    }

    private static Long getPk(DynamicObject dynamicObject, String entity, String serialNo) {
        // Falls back to a query by serial alone when the object has no positive pk; the result is
        // 0 when nothing is found.
        long pk = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.getPkValue());
        if (pk <= 0 && StringUtils.isNotEmpty(entity)) {
            DynamicObject row = QueryServiceHelper.queryOne(entity, "id", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
            pk = row == null ? 0L : row.getLong("id");
        }
        return pk;
    }

    /**
     * Empty strings are stored; only null is skipped.
     */
    private static void setNotNull(DynamicObject dynamicObject, String field, Object value) {
        if (value != null) {
            dynamicObject.set(field, value);
        }
    }

    private static void setNotEmpty(DynamicObject dynamicObject, String field, String value) {
        if (StringUtils.isNotEmpty(value)) {
            dynamicObject.set(field, value);
        }
    }

    /**
     * Copies every simple field of the model class that the JSON carries onto its stored field
     * of the target, FIELD_KEYS or else the snake_case name (invoiceType, which the JSON may hold as aws type, is left out).
     */
    private void setModelFieldValue(JSONObject json, DynamicObject target, Class<?> clazz) {
        if (json == null) {
            return;
        }
        for (Field field : clazz.getDeclaredFields()) {
            Class<?> fieldType = field.getType();
            // Skipped: statics, invoiceType, keys the JSON lacks, and any field not of the six
            // simple types, such as item lists.
            if (Modifier.isStatic(field.getModifiers()) || "invoiceType".equals(field.getName()) || !json.containsKey(field.getName())
                    || !(fieldType == String.class || fieldType == BigDecimal.class || fieldType == Date.class
                        || fieldType == Long.class || fieldType == Integer.class || fieldType == Boolean.class)) {
                continue;
            }
            try {
                String fieldKey = FIELD_KEYS.get(clazz.getSimpleName() + "." + field.getName());
                // A key that is present but null or blank sets the field to null rather than
                // leaving it.
                target.set(fieldKey != null ? fieldKey : toFieldKey(field.getName()), getObject(json, field.getName(), fieldType));
            } catch (Exception e) {
                logger.info("跳过字段" + field.getName() + ":" + e.getMessage());
            }
        }
    }

    /**
     * Example: "totalTaxAmount" gives "total_tax_amount"; each capital gets its own underscore, so
     * "checkURL" gives "check_u_r_l".
     */
    private static String toFieldKey(String name) {
        StringBuilder key = new StringBuilder(name.length() + 8);
        for (char c : name.toCharArray()) {
            if (Character.isUpperCase(c)) {
                key.append('_').append(Character.toLowerCase(c));
            } else {
                key.append(c);
            }
        }
        return key.toString();
    }

    /**
     * rim_invoice_file fields carried by the invoice JSON (snake_case keys, only those with a
     * value); a kdcloudUrl or localUrl fills the field of its fileType.
     */
    private JSONObject getFileJson(JSONObject invoice) {
        JSONObject fileJson = new JSONObject();
        // Both spellings are accepted, and the first key listed is tried first.
        putNotEmpty(fileJson, "pdf_url", getJSONStringValue(invoice, "pdfUrl", "pdfurl"));
        putNotEmpty(fileJson, "ofd_url", getJSONStringValue(invoice, "ofdUrl", "ofdurl"));
        putNotEmpty(fileJson, "xml_url", getJSONStringValue(invoice, "xmlUrl", "awsXmlUrl"));
        putNotEmpty(fileJson, "image_url", invoice.getString("imageUrl"));
        putNotEmpty(fileJson, "snapshot_url", invoice.getString("snapshotUrl"));
        // kdcloudUrl is read before localUrl; it fills only the slot of its type, and only when no
        // explicit URL filled that slot already.
        String cloudUrl = getJSONStringValue(invoice, "kdcloudUrl", "localUrl");
        if (StringUtils.isNotEmpty(cloudUrl)) {
            // fileType may be the extension or the stored type constant; anything else counts as
            // an image.
            String fileType = StringUtils.defaultString(invoice.getString("fileType")).toLowerCase();
            String field = "image_url";
            if ("ofd".equals(fileType) || InputInvoiceConstant.FILE_TYPE_OFD.equals(fileType)) {
                field = "ofd_url";
            } else if ("pdf".equals(fileType) || InputInvoiceConstant.FILE_TYPE_PDF.equals(fileType)) {
                field = "pdf_url";
            } else if ("xml".equals(fileType) || InputInvoiceConstant.FILE_TYPE_XML.equals(fileType)) {
                field = "xml_url";
            }
            if (!fileJson.containsKey(field)) {
                fileJson.put(field, cloudUrl);
            }
        }
        // An image without a snapshot uses the image as its snapshot.
        if (fileJson.containsKey("image_url") && !fileJson.containsKey("snapshot_url")) {
            fileJson.put("snapshot_url", fileJson.get("image_url"));
        }
        // No URL means an empty JSON, which tells callers there is no file; no metadata is added
        // then.
        if (fileJson.isEmpty()) {
            return fileJson;
        }
        putNotEmpty(fileJson, "original_filename", getJSONStringValue(invoice, "fileName", "originalFileName"));
        putNotEmpty(fileJson, "file_hash", invoice.getString("fileHash"));
        putNotEmpty(fileJson, "region", invoice.getString("region"));
        putNotEmpty(fileJson, "pixel", invoice.getString("pixel"));
        BigDecimal rotationAngle = getObject(invoice, "rotationAngle", BigDecimal.class);
        if (rotationAngle != null) {
            fileJson.put("rotation_angle", rotationAngle);
        }
        String fileType = getFileType(fileJson);
        // Example: with both xml_url and pdf_url set, getFileType gives "xml", so the type is
        // FILE_TYPE_XML.
        fileJson.put("original_type", "ofd".equals(fileType) ? InputInvoiceConstant.FILE_TYPE_OFD
                : "pdf".equals(fileType) ? InputInvoiceConstant.FILE_TYPE_PDF
                : "xml".equals(fileType) ? InputInvoiceConstant.FILE_TYPE_XML : InputInvoiceConstant.FILE_TYPE_IMAGE);
        // The file is original only when isOriginal is "true" and originalState is "1" together;
        // anything else gives "0".
        fileJson.put("original_state", "true".equals(invoice.getString("isOriginal"))
                && "1".equals(invoice.getString("originalState")) ? "1" : "0");
        return fileJson;
    }

    private static void putNotEmpty(JSONObject json, String key, String value) {
        if (StringUtils.isNotEmpty(value)) {
            json.put(key, value);
        }
    }

    /**
     * Format of the file (xml, ofd, pdf, else the image extension), or null without a file.
     */
    private static String getFileType(JSONObject fileJson) {
        // Priority is xml, then ofd, then pdf, then image.
        if (fileJson.containsKey("xml_url")) {
            return "xml";
        }
        if (fileJson.containsKey("ofd_url")) {
            return "ofd";
        }
        if (fileJson.containsKey("pdf_url")) {
            return "pdf";
        }
        String imageUrl = fileJson.getString("image_url");
        if (StringUtils.isEmpty(imageUrl)) {
            imageUrl = fileJson.getString("snapshot_url");
        }
        if (StringUtils.isEmpty(imageUrl)) {
            return null;
        }
        // Example: ".../b.PNG?x=1" gives "png"; a URL with no dot left once the query is cut off
        // gives "jpg".
        String extension = StringUtils.substringAfterLast(StringUtils.substringBefore(imageUrl, "?"), ".");
        return StringUtils.isEmpty(extension) ? "jpg" : extension.toLowerCase();
    }
}
