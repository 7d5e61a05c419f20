/*
 * Keeps the local record of which invoices an outside bill uses and how much of each, and keeps
 * each invoice's expense status and used/available amounts in step with that record. The public
 * entry points turn the request's status or bussinSysBillStatus into a bill status and pass it to
 * saveExpense, together with whether the bill must already exist and whether only the status
 * changes; most of them run it in a new transaction that rolls back on any error. saveExpense
 * loads or creates the bill and rewrites its invoice relations, checking reuse and amounts first
 * when the status counts as used. It then pushes the status to every relation, totals their
 * amounts onto the bill, writes attachments, covers and vouchers, and finally recomputes every
 * invoice involved, old and new. delete and the package-level updateBillStatus reach the same
 * recomputation through updateInvoiceMain.
 */
package kd.imc.rim.common.expense.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the relation between an outside bill and the invoices it uses: the bill (rim_expense),
 * one rim_expense_relation row per invoice, the bill's attachment links (rim_attach_relation,
 * relation_type 1), its covers (rim_cover and rim_cover_relation) and vouchers (rim_vouch and
 * rim_vouch_relation). A bill is identified by its expense id and, when given, its resource
 * (the outside system). After each change the invoices involved get their expense status and
 * used/available amounts recomputed from all bills that use them.
 */
public class ExpenseService {

    private static final Log logger = LogFactory.getLog(ExpenseService.class);

    /** The source code of cover links, the one FpzsLocalService.getExpenseCover reads. */
    static final String COVER_RELATION_RESOURCE = "4";

    /** Bill resource of the bills synced from the public invoice cloud. */
    static final String RESOURCE_AWS = "aws";

    /**
     * Update-type code meaning "keep what is stored and add to it". Any other value, including
     * null, means replace. It is used for both the invoice list and the attachment list.
     */
    private static final String UPDATE_TYPE_APPEND = "02";

    private static final String EXPENSE_FIELDS = "id,expense_id,expense_num,expense_type,entityid,resource,status,"
            + "bussinsysbillstatus,orgid,expense_amount,creator_id,creator_name,reimbursingid,create_time,update_time";

    /**
     * Relation fields that sumUsed and isSameBill read. The two queries that feed them each
     * prepend one extra field: status in updateInvoiceMain and expense_num in checkUsage.
     */
    private static final String USAGE_FIELDS = "expense_id,resource,reimbursingid,serial_no,expense_amount,"
            + "availabilityremainamount";

    /**
     * Fields loaded for the stored relations that saveRelations may reuse; setRelation then
     * overwrites them and sets more fields besides.
     */
    private static final String RELATION_FIELDS = "id,expense_id,expense_num,expense_type,entityid,resource,"
            + "reimbursingid,serial_no,expense_amount,status,bussinsysbillstatus,check_status,use_type,orgid";

    /**
     * 单据开具：creates the bill, or replaces the stored one of the same id, with the status its
     * bussinSysBillStatus gives.
     */
    public void billCreate(ExpenseDTO dto) {
        // The status here always comes from bussinSysBillStatus. mustExist is false, so the call
        // either creates the bill or updates the stored one with the same id.
        inNewTransaction(dto, BussinSysBillStatusEnum.convertExpenseStatus(dto.getBussinSysBillStatus()), false, false);
    }

    /**
     * 单据更新：the bill must exist. Without bussinSysBillStatus its status stays as stored.
     */
    public void billUpdate(ExpenseDTO dto) {
        // A null status tells saveExpense to keep the stored status; an empty bussinSysBillStatus
        // is never passed to the converter.
        String status = StringUtils.isEmpty(dto.getBussinSysBillStatus()) ? null
                : BussinSysBillStatusEnum.convertExpenseStatus(dto.getBussinSysBillStatus());
        inNewTransaction(dto, status, true, false);
    }

    /**
     * 单据状态更新：the bill must exist; only its status (and, for a posted bill, its vouchers)
     * changes. A deleted bill ("5") releases its invoices.
     */
    public void statusUpdate(ExpenseDTO dto) {
        // statusOnly is true, so the invoice list, attachments and covers are ignored. Vouchers in
        // the request are still written, and the invoices are still recomputed under the new
        // status.
        inNewTransaction(dto, BussinSysBillStatusEnum.convertExpenseStatus(dto.getBussinSysBillStatus()), true, true);
    }

    /**
     * 保存单据发票关系 in a transaction of its own.
     */
    public void save(ExpenseDTO dto) {
        // Runs in a new transaction; an invalid explicit status is rejected by getSaveStatus
        // before the transaction opens.
        inNewTransaction(dto, getSaveStatus(dto), false, false);
    }

    /**
     * Same as {@link #save(ExpenseDTO)} inside the caller's transaction.
     */
    public void saveSingle(ExpenseDTO dto) {
        // No transaction is opened here, so a failure propagates and the caller's transaction
        // decides whether the writes made so far roll back.
        saveExpense(dto, getSaveStatus(dto), false, false);
    }

    /**
     * Deletes the bill with its invoice, cover and voucher links and its own attachment links
     * (relation_type 1; attachments of its invoices stay); the invoices it used are recomputed.
     * Only expenseId (and resource, when given) is read.
     */
    public void delete(ExpenseDTO dto) {
        String expenseId = checkExpenseId(dto);
        QFilter[] billFilters = getBillFilters(expenseId, dto.getResource());
        // The serial numbers are read before the relations are deleted; afterwards no row would
        // tell which invoices need recomputing.
        List<String> serialNos = querySerialNos(billFilters);
        DeleteServiceHelper.delete(InputEntityConstant.INVOICE_EXPENSE_RELATION, billFilters);
        DeleteServiceHelper.delete(InputEntityConstant.INVOICE_EXPENSE, billFilters);
        // Attachment, cover and voucher links are matched on expense_id alone. When a resource is
        // given, they are removed for every bill with this id, whatever its resource.
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        DeleteServiceHelper.delete(InputEntityConstant.ATTACH_EXPENSE_RELATION, new QFilter[] {expenseFilter,
                new QFilter("relation_type", "=", ExpenseConstant.TYPE_ATTACHMENT_RELATION_1)});
        DeleteServiceHelper.delete(InputEntityConstant.COVER_EXPENSE_RELATION, new QFilter[] {expenseFilter});
        DeleteServiceHelper.delete(InputEntityConstant.VOUCH_RELATION, new QFilter[] {expenseFilter});
        // A null dto means no org move, only status and amounts. The deleted relations no longer
        // count, so an invoice that no other bill uses falls back to EXPENS_STATUS_1 with its full
        // total available.
        updateInvoiceMain(serialNos, null);
    }

    /**
     * Recomputes rim_invoice expense_status (the furthest status among the bills using the invoice,
     * "1" when none does), used_amount (their amounts) and available_amount (total minus used).
     * When dto asks for it (updateInvoiceOrg), its invoices also move to the bill's org.
     */
    public void updateInvoiceMain(List<String> serialNos, ExpenseDTO dto) {
        // A null or empty list returns at once with no queries.
        if (serialNos == null || serialNos.isEmpty()) {
            return;
        }
        // Duplicates are dropped while order is kept, so each serial number appears once in the IN
        // filters.
        List<String> serials = new ArrayList<>(new LinkedHashSet<>(serialNos));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_MAIN,
                "id,serial_no,total_amount,expense_status,used_amount,available_amount,org,org_id",
                new QFilter[] {new QFilter("serial_no", "in", serials)});
        // Serial numbers with no stored invoice are skipped without error.
        if (invoices == null || invoices.length == 0) {
            return;
        }
        // Only relations whose status is in the used list are read, so relations of bills in any
        // other status add neither amount nor status.
        DynamicObjectCollection relations = QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "status," + USAGE_FIELDS, new QFilter[] {new QFilter("serial_no", "in", serials),
                        new QFilter("status", "in", ExpenseConstant.getUsedStatus())});
        Map<String, BigDecimal> totalMap = new HashMap<>(invoices.length);
        for (DynamicObject invoice : invoices) {
            totalMap.put(invoice.getString("serial_no"), BigDecimalUtil.transDecimal(invoice.get("total_amount")));
        }
        Map<String, BigDecimal> usedMap = sumUsed(relations, totalMap);
        Map<String, String> statusMap = new HashMap<>(serials.size());
        // A status's position in getUsedStatus ranks how far along it is, and a later position
        // wins. With two bills on one invoice, in the first and third listed statuses, the invoice
        // gets the third.
        List<String> statusOrder = Arrays.asList(ExpenseConstant.getUsedStatus());
        for (DynamicObject relation : relations) {
            String serialNo = relation.getString("serial_no");
            String status = relation.getString("status");
            String top = statusMap.get(serialNo);
            if (top == null || statusOrder.indexOf(status) > statusOrder.indexOf(top)) {
                statusMap.put(serialNo, status);
            }
        }
        Set<String> orgSerials = new LinkedHashSet<>(8);
        // The org move applies only when the dto asks for it, has a positive orgId and has an
        // invoice list. It reaches only those of its invoices that were loaded here.
        long orgId = 0L;
        if (dto != null && dto.isUpdateInvoiceOrg() && dto.getOrgId() != null && dto.getOrgId() > 0L
                && dto.getInvoiceList() != null) {
            orgId = dto.getOrgId();
            for (ExpenseInvoiceDTO invoiceDTO : dto.getInvoiceList()) {
                orgSerials.add(invoiceDTO.getSerialNo());
            }
        }
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serial_no");
            // An invoice with no used relation gets used 0 and available equal to its total. For
            // example, total 100 gives used 0 and available 100; with relations summing 60 it
            // gives used 60 and available 40.
            BigDecimal used = usedMap.containsKey(serialNo) ? usedMap.get(serialNo) : BigDecimal.ZERO;
            String status = statusMap.get(serialNo);
            // With no used relation left, expense_status returns to EXPENS_STATUS_1; this is how
            // delete, a dropped invoice or a non-used bill status releases an invoice.
            invoice.set("expense_status", status == null ? ExpenseConstant.EXPENS_STATUS_1 : status);
            invoice.set("used_amount", used);
            invoice.set("available_amount", BigDecimalUtil.transDecimal(invoice.get("total_amount")).subtract(used));
            if (orgSerials.contains(serialNo)) {
                invoice.set("org", orgId);
                invoice.set("org_id", orgId);
            }
        }
        // All loaded invoices are saved in one call, including those whose values did not change.
        SaveServiceHelper.save(invoices);
    }

    private void inNewTransaction(ExpenseDTO dto, String status, boolean mustExist, boolean statusOnly) {
        // requiresNew gives this bill's writes a transaction of their own, independent of any
        // caller transaction. On any Throwable the error is logged with the bill id, the handle is
        // marked for rollback and the error is rethrown to the caller.
        try (TXHandle h = TX.requiresNew()) {
            try {
                saveExpense(dto, status, mustExist, statusOnly);
            } catch (Throwable e) {
                logger.error("保存单据发票关系失败，单据id：" + dto.getExpenseId(), e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * The status a plain save stores: the "status" the caller sent, else the one its
     * bussinSysBillStatus gives. Only "1" and the used statuses are accepted.
     */
    private static String getSaveStatus(ExpenseDTO dto) {
        // An explicit status wins over bussinSysBillStatus, e.g. status "1" is stored as sent. Any
        // value that is neither "1" nor a used status is rejected with PARAM_ERROR before anything
        // is written.
        String status = dto.getStatus();
        if (StringUtils.isEmpty(status)) {
            return BussinSysBillStatusEnum.convertExpenseStatus(dto.getBussinSysBillStatus());
        }
        if (!ExpenseConstant.EXPENS_STATUS_1.equals(status) && !ExpenseConstant.isUsed(status)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据状态[%s]错误，请检查。", "ExpenseService_6", "imc-rim-common"), status));
        }
        return status;
    }

    private void saveExpense(ExpenseDTO dto, String status, boolean mustExist, boolean statusOnly) {
        String expenseId = checkExpenseId(dto);
        // A missing resource is stored as an empty string on a new bill, while getBillFilters
        // treats a blank resource as matching any resource.
        String resource = StringUtils.defaultString(dto.getResource());
        QFilter[] billFilters = getBillFilters(expenseId, dto.getResource());
        DynamicObject[] expenses = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_EXPENSE, EXPENSE_FIELDS,
                billFilters);
        // When several bills match, as can happen with a blank resource and one id under several
        // resources, only the first is updated.
        DynamicObject expense = expenses == null || expenses.length == 0 ? null : expenses[0];
        if (expense == null && mustExist) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据“%s”不存在。", "ExpenseService_1", "imc-rim-common"), expenseId));
        }
        Date now = new Date();
        if (expense == null) {
            expense = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.INVOICE_EXPENSE);
            expense.set("expense_id", expenseId);
            expense.set("resource", resource);
            expense.set("create_time", now);
            // A new bill with no resolved status gets EXPENS_STATUS_30.
            expense.set("status", status == null ? ExpenseConstant.EXPENS_STATUS_30 : status);
        } else if (status != null) {
            expense.set("status", status);
        }
        // The status is read back from the object, so relations follow the status actually stored,
        // including a kept one.
        String billStatus = expense.getString("status");
        expense.set("update_time", now);
        setHeader(expense, dto);

        // The serial numbers stored before this save are collected first, so invoices dropped from
        // the bill are recomputed too and released.
        Set<String> serialNos = new LinkedHashSet<>(querySerialNos(billFilters));
        // A null invoice list leaves the relations untouched. An empty list still reaches
        // saveRelations, which then removes them all unless the update type is "02".
        if (!statusOnly && dto.getInvoiceList() != null) {
            serialNos.addAll(saveRelations(dto, billFilters, billStatus));
        }
        // This runs after saveRelations, so new rows and kept rows alike take billStatus. In
        // statusOnly mode it is the only change made to relations.
        updateRelationStatus(billFilters, billStatus, dto.getBussinSysBillStatus());
        // The bill amount is the sum of all its stored relations after the rewrite. For example,
        // with append, a kept 30 plus a new 70 gives 100.
        expense.set("expense_amount", sumRelationAmount(billFilters));
        SaveServiceHelper.save(new DynamicObject[] {expense});

        // Attachments and covers are skipped for a status-only change.
        if (!statusOnly) {
            saveAttachRelations(expenseId, dto);
            saveCovers(expenseId, dto.getCoverDTOList());
        }
        // Vouchers are written only for a non-empty list, even in statusOnly mode; they are keyed
        // by expense id and resource.
        if (dto.getVoucherList() != null && !dto.getVoucherList().isEmpty()) {
            VoucherService.saveVoucherRows(expenseId, resource, dto.getVoucherList());
        }
        // The invoices are recomputed last, after all relation writes, so the used amounts include
        // this bill's new rows. dto is passed so the invoices can move to the bill's org.
        updateInvoiceMain(new ArrayList<>(serialNos), dto);
    }

    private static String checkExpenseId(ExpenseDTO dto) {
        // A null request or a blank expense id is rejected with PARAM_NULL.
        if (dto == null || StringUtils.isBlank(dto.getExpenseId())) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(),
                    ResManager.loadKDString("“单据ID”不能为空。", "ExpenseService_0", "imc-rim-common"));
        }
        return dto.getExpenseId();
    }

    /**
     * A blank resource matches the id across every resource; a given resource narrows the match to
     * that resource. The same filters select both the bill and its relations.
     */
    static QFilter[] getBillFilters(String expenseId, String resource) {
        QFilter idFilter = new QFilter("expense_id", "=", expenseId);
        if (StringUtils.isBlank(resource)) {
            return new QFilter[] {idFilter};
        }
        return new QFilter[] {idFilter, new QFilter("resource", "=", resource)};
    }

    /**
     * The list may hold duplicates; updateInvoiceMain removes them.
     */
    private static List<String> querySerialNos(QFilter[] billFilters) {
        DynamicObjectCollection rows = QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "serial_no", billFilters);
        List<String> serialNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            serialNos.add(row.getString("serial_no"));
        }
        return serialNos;
    }

    /**
     * Only non-null, non-empty values overwrite, so a partial update leaves the other header
     * fields as stored. orgId and currencyId are written only when positive.
     */
    private static void setHeader(DynamicObject expense, ExpenseDTO dto) {
        setIfPresent(expense, "expense_num", dto.getExpenseNum());
        setIfPresent(expense, "expense_type", dto.getExpenseType());
        setIfPresent(expense, "entityid", dto.getEntityId());
        setIfPresent(expense, "bussinsysbillstatus", dto.getBussinSysBillStatus());
        if (dto.getOrgId() != null && dto.getOrgId() > 0L) {
            expense.set("orgid", dto.getOrgId());
        }
        setIfPresent(expense, "creator_id", dto.getBillUser());
        setIfPresent(expense, "creator_name", dto.getCreatorName());
        setIfPresent(expense, "reimbursingid", getReimbursingId(dto));
        setIfPresent(expense, "view_page", dto.getViewPage());
        setIfPresent(expense, "original_id", dto.getOriginalId());
        setIfPresent(expense, "original_type", dto.getOriginalType());
        setIfPresent(expense, "batch", dto.getBatch());
        setIfPresent(expense, "bill_total_amount", dto.getBillTotalAmount());
        setIfPresent(expense, "bill_total_tax_amount", dto.getBillTotalTaxAmount());
        setIfPresent(expense, "paymentmethod", dto.getPaymentMethod());
        setIfPresent(expense, "payment_terms", dto.getPaymentTerms());
        setIfPresent(expense, "due_date", dto.getDueDate());
        setIfPresent(expense, "expense_time", dto.getExpenseTime());
        setIfPresent(expense, "full_pay_flag", dto.getFullPayFlag());
        setIfPresent(expense, "bussinsys_user_id", dto.getBussinSysUserId());
        setIfPresent(expense, "user_login_id", dto.getUserLoginId());
        if (dto.getCurrencyId() > 0L) {
            expense.set("currency_id", dto.getCurrencyId());
        }
    }

    /**
     * Only null and the empty string count as absent; values such as 0 or false are written.
     */
    private static void setIfPresent(DynamicObject obj, String field, Object value) {
        if (value != null && !"".equals(value)) {
            obj.set(field, value);
        }
    }

    /**
     * A reimbursing id that was sent wins; otherwise ExpenseConstant derives it from the expense
     * id and the entity id.
     */
    private static String getReimbursingId(ExpenseDTO dto) {
        if (StringUtils.isNotEmpty(dto.getReimbursingId())) {
            return dto.getReimbursingId();
        }
        return ExpenseConstant.getExpenseReimbursingid(dto.getExpenseId(), dto.getEntityId());
    }

    /**
     * Writes one relation per invoice of the list. With invoiceUpdateType "02" the bill's other
     * relations stay; otherwise ("01") they are removed. Returns the serial numbers written.
     */
    private List<String> saveRelations(ExpenseDTO dto, QFilter[] billFilters, String billStatus) {
        // Entries are keyed by serial number. A serial number sent twice keeps its first position
        // but the later entry's values.
        Map<String, ExpenseInvoiceDTO> invoiceMap = new LinkedHashMap<>(dto.getInvoiceList().size());
        for (ExpenseInvoiceDTO invoiceDTO : dto.getInvoiceList()) {
            invoiceMap.put(invoiceDTO.getSerialNo(), invoiceDTO);
        }
        List<String> serialNos = new ArrayList<>(invoiceMap.keySet());
        Map<String, DynamicObject> invoiceRows = new HashMap<>(serialNos.size());
        // The invoice query is skipped for an empty list, since the IN filter would have nothing
        // to match.
        if (!serialNos.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(InputEntityConstant.INVOICE_MAIN,
                    "serial_no,invoice_no,total_amount,check_status,org",
                    new QFilter[] {new QFilter("serial_no", "in", serialNos)});
            for (DynamicObject row : rows) {
                invoiceRows.put(row.getString("serial_no"), row);
            }
        }
        // Every serial number is checked before anything is deleted or saved, so one unknown
        // invoice fails the whole request with PARAM_ERROR.
        for (String serialNo : serialNos) {
            if (!invoiceRows.containsKey(serialNo)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "发票流水号“%s”对应的发票不存在。", "ExpenseService_3", "imc-rim-common"), serialNo));
            }
        }
        // Reuse and amount checks run only under a used bill status. checkUsage also fills in
        // missing amounts on the DTOs, which setRelation then stores.
        if (ExpenseConstant.isUsed(billStatus)) {
            checkUsage(dto, invoiceMap, invoiceRows);
        }

        DynamicObject[] stored = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                RELATION_FIELDS, billFilters);
        Map<String, DynamicObject> storedMap = new HashMap<>(8);
        List<Object> removeIds = new ArrayList<>(8);
        // The first stored row of each requested serial number is kept for reuse. Later duplicates
        // of it are always removed, and rows for serial numbers not requested are removed unless
        // the update type is "02". For example, stored A, A, B with request A and type "01": the
        // first A is reused, and the second A and B are deleted.
        for (DynamicObject relation : stored) {
            String serialNo = relation.getString("serial_no");
            if (invoiceMap.containsKey(serialNo) && !storedMap.containsKey(serialNo)) {
                storedMap.put(serialNo, relation);
            } else if (!UPDATE_TYPE_APPEND.equals(dto.getInvoiceUpdateType()) || storedMap.containsKey(serialNo)) {
                removeIds.add(relation.getPkValue());
            }
        }
        if (!removeIds.isEmpty()) {
            DeleteServiceHelper.delete(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                    new QFilter[] {new QFilter("id", "in", removeIds)});
        }

        Date now = new Date();
        List<DynamicObject> saveList = new ArrayList<>(invoiceMap.size());
        for (ExpenseInvoiceDTO invoiceDTO : invoiceMap.values()) {
            DynamicObject invoiceRow = invoiceRows.get(invoiceDTO.getSerialNo());
            DynamicObject relation = storedMap.get(invoiceDTO.getSerialNo());
            // Only a new row gets a create_time; a reused row keeps its id and create time.
            if (relation == null) {
                relation = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.INVOICE_EXPENSE_RELATION);
                relation.set("create_time", now);
            }
            // Every other field of a reused row is overwritten from the request and the invoice.
            setRelation(relation, dto, invoiceDTO, invoiceRow, billStatus);
            relation.set("update_time", now);
            saveList.add(relation);
        }
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        // Only the requested serial numbers are returned; the removed ones were already collected
        // by saveExpense before this call.
        return serialNos;
    }

    private static void setRelation(DynamicObject relation, ExpenseDTO dto, ExpenseInvoiceDTO invoiceDTO,
            DynamicObject invoiceRow, String billStatus) {
        // Header fields come from the request, not from the stored bill, so a field the request
        // leaves null is written as null here even though setHeader keeps it on the bill.
        relation.set("expense_id", dto.getExpenseId());
        relation.set("expense_num", dto.getExpenseNum());
        relation.set("expense_type", dto.getExpenseType());
        relation.set("entityid", dto.getEntityId());
        relation.set("resource", StringUtils.defaultString(dto.getResource()));
        relation.set("reimbursingid", getReimbursingId(dto));
        relation.set("serial_no", invoiceDTO.getSerialNo());
        // usedByOthers is null, so a missing amount becomes the invoice total. Under a used
        // status, checkUsage has already set the remaining amount on the DTO.
        relation.set("expense_amount", getUseAmount(invoiceDTO, invoiceRow, null));
        relation.set("status", billStatus);
        relation.set("bussinsysbillstatus", dto.getBussinSysBillStatus());
        relation.set("use_type", ExpenseConstant.USE_TYPE);
        relation.set("check_status", invoiceRow.getString("check_status"));
        Long orgId = invoiceDTO.getOrgId();
        // A positive org on the invoice entry wins; otherwise the invoice's stored org is used.
        relation.set("orgid", orgId != null && orgId > 0L ? orgId
                : DynamicObjectUtil.getDynamicObjectLongValue(invoiceRow.get("org")));
        relation.set("deduction_flag", invoiceDTO.getDeductionFlag());
        relation.set("preset_deduction_purpose", invoiceDTO.getDeductionPurpose());
        relation.set("not_deductible_type", invoiceDTO.getNotDeductibleType());
        relation.set("deduction_amount", invoiceDTO.getDeductionAmount());
        relation.set("effective_tax_amount", invoiceDTO.getEffectiveTaxAmount());
        relation.set("output_amount", invoiceDTO.getOutputAmount());
        relation.set("remark", invoiceDTO.getRemark());
        relation.set("entry_id", invoiceDTO.getEntryId());
        relation.set("original_state", invoiceDTO.getOriginalState());
        relation.set("invoice_resource", invoiceDTO.getInvoiceResource());
        relation.set("inv_folder_no", invoiceDTO.getInvFolderNo());
        relation.set("initial_inv_amount", invoiceDTO.getInitialInvAmount());
        relation.set("final_inv_amount", invoiceDTO.getFinalInvAmount());
        relation.set("bill_tax_amount", invoiceDTO.getBillTaxAmount());
        relation.set("availabilityremainamount", invoiceDTO.getAvailabilityRemainAmount());
        relation.set("rollout_tax_amount", invoiceDTO.getRolloutTaxAmount());
        relation.set("rolloutreason", invoiceDTO.getRolloutReason());
        relation.set("account_item_code", invoiceDTO.getAccountItemCode());
        relation.set("account_item_descript", invoiceDTO.getAccountItemDescript());
        // ext_info is stored as a JSON string, or null when not sent.
        relation.set("ext_info", invoiceDTO.getExtInfo() == null ? null : invoiceDTO.getExtInfo().toJSONString());
    }

    /**
     * The amount the bill uses: the one sent, else what the other bills leave of the total.
     */
    private static BigDecimal getUseAmount(ExpenseInvoiceDTO invoiceDTO, DynamicObject invoiceRow, BigDecimal usedByOthers) {
        // Example: total 100 and others using 30. With nothing sent the result is 70; with 50 sent
        // it is 50 whatever the others use.
        if (invoiceDTO.getExpenseAmount() != null) {
            return invoiceDTO.getExpenseAmount();
        }
        BigDecimal total = BigDecimalUtil.transDecimal(invoiceRow.get("total_amount"));
        return usedByOthers == null ? total : total.subtract(usedByOthers);
    }

    /**
     * An invoice used by another bill needs isAllowRepeat (on the invoice or the bill), and all
     * bills together may use at most its total: for a positive invoice 0 <= used <= total, for a
     * negative one total <= used <= 0. The same bill under its cloud copy (resource "aws",
     * reimbursingid = this bill id) does not count as another bill.
     */
    private static void checkUsage(ExpenseDTO dto, Map<String, ExpenseInvoiceDTO> invoiceMap,
            Map<String, DynamicObject> invoiceRows) {
        // This loads all used relations of the requested invoices, this bill's own included; those
        // are filtered out next.
        DynamicObjectCollection rows = QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "expense_num," + USAGE_FIELDS,
                new QFilter[] {new QFilter("serial_no", "in", new ArrayList<>(invoiceMap.keySet())),
                        new QFilter("status", "in", ExpenseConstant.getUsedStatus())});
        List<DynamicObject> others = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // This bill's own rows, including its cloud copy, are excluded, so saving the bill
            // again does not count its previous amount against itself.
            if (!isSameBill(row, dto)) {
                others.add(row);
            }
        }
        Map<String, BigDecimal> totalMap = new HashMap<>(invoiceRows.size());
        for (Map.Entry<String, DynamicObject> entry : invoiceRows.entrySet()) {
            totalMap.put(entry.getKey(), BigDecimalUtil.transDecimal(entry.getValue().get("total_amount")));
        }
        Map<String, BigDecimal> usedMap = sumUsed(others, totalMap);
        Map<String, Set<String>> billMap = new HashMap<>(8);
        for (DynamicObject other : others) {
            String serialNo = other.getString("serial_no");
            Set<String> bills = billMap.get(serialNo);
            if (bills == null) {
                bills = new LinkedHashSet<>(4);
                billMap.put(serialNo, bills);
            }
            // Bills are named by expense_num, or by expense_id when the number is empty, for the
            // error message.
            bills.add(StringUtils.defaultIfEmpty(other.getString("expense_num"), other.getString("expense_id")));
        }
        for (ExpenseInvoiceDTO invoiceDTO : invoiceMap.values()) {
            String serialNo = invoiceDTO.getSerialNo();
            DynamicObject invoiceRow = invoiceRows.get(serialNo);
            String invoiceNo = invoiceRow.getString("invoice_no");
            // Reuse is allowed when either the invoice entry or the bill sets allowRepeat.
            boolean allowRepeat = Boolean.TRUE.equals(invoiceDTO.getAllowRepeat()) || Boolean.TRUE.equals(dto.getAllowRepeat());
            // Only reuse by another bill fails; an invoice used only by this bill passes whatever
            // allowRepeat says.
            if (billMap.containsKey(serialNo) && !allowRepeat) {
                throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager.loadKDString(
                        "发票“%1$s”已被单据“%2$s”使用，保存失败。", "ExpenseService_4", "imc-rim-common"),
                        invoiceNo, String.join(",", billMap.get(serialNo))));
            }
            BigDecimal usedByOthers = usedMap.containsKey(serialNo) ? usedMap.get(serialNo) : BigDecimal.ZERO;
            BigDecimal total = BigDecimalUtil.transDecimal(invoiceRow.get("total_amount"));
            // The amount is written back into the DTO, so the relation stores the computed
            // remainder rather than the full total.
            BigDecimal amount = getUseAmount(invoiceDTO, invoiceRow, usedByOthers);
            invoiceDTO.setExpenseAmount(amount);
            BigDecimal allUsed = usedByOthers.add(amount);
            // Negative invoice, e.g. total -100 with others using -30. Sending -80 gives -110,
            // which is below -100, so the save fails reporting -70 remaining. Sending 5 fails as a
            // positive amount.
            if (total.compareTo(BigDecimal.ZERO) < 0) {
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager.loadKDString(
                            "负数发票“%1$s”使用金额小于等于0，保存失败。", "ExpenseService_10", "imc-rim-common"), invoiceNo));
                }
                if (allUsed.compareTo(total) < 0) {
                    throwOverAmount(invoiceNo, total.subtract(usedByOthers));
                }
            } else {
                if (amount.compareTo(BigDecimal.ZERO) < 0) {
                    throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager.loadKDString(
                            "正数发票“%1$s”使用金额需大于等于0，保存失败。", "ExpenseService_11", "imc-rim-common"), invoiceNo));
                }
                if (allUsed.compareTo(total) > 0) {
                    throwOverAmount(invoiceNo, total.subtract(usedByOthers));
                }
            }
        }
    }

    /**
     * The remaining amount is total minus what the others use, formatted through fieldToString.
     */
    private static void throwOverAmount(String invoiceNo, BigDecimal remain) {
        throw new MsgException(ErrorType.ALL_REPEAT.getCode(), String.format(ResManager.loadKDString(
                "发票“%1$s”使用金额超出剩余可用金额%2$s元，保存失败。", "ExpenseService_9", "imc-rim-common"),
                invoiceNo, DynamicObjectUtil.fieldToString(remain)));
    }

    /**
     * The amount the relations use of each invoice: a row whose bill leaves no remaining amount
     * (availabilityremainamount "0") takes the whole total, others their own amount; the cloud copy
     * (resource "aws") of a bill that also uses the invoice locally is counted once; the sum is
     * capped at the total.
     */
    private static Map<String, BigDecimal> sumUsed(List<DynamicObject> relations, Map<String, BigDecimal> totalMap) {
        // Each non-cloud row's serial number and bill id are joined by a newline into one key, so
        // a cloud row can be matched to the local bill it copies.
        Set<String> localBills = new HashSet<>(relations.size());
        for (DynamicObject relation : relations) {
            if (!RESOURCE_AWS.equals(relation.getString("resource"))) {
                localBills.add(relation.getString("serial_no") + '\n' + relation.getString("expense_id"));
            }
        }
        Map<String, BigDecimal> usedMap = new HashMap<>(totalMap.size());
        for (DynamicObject relation : relations) {
            String serialNo = relation.getString("serial_no");
            // A cloud row whose reimbursingid names a local bill on the same invoice is skipped,
            // so the same use is not counted twice.
            if (RESOURCE_AWS.equals(relation.getString("resource"))
                    && localBills.contains(serialNo + '\n' + relation.getString("reimbursingid"))) {
                continue;
            }
            BigDecimal total = totalMap.containsKey(serialNo) ? totalMap.get(serialNo) : BigDecimal.ZERO;
            // Only the exact string "0" marks a row as taking the whole total; any other value
            // uses the row's own expense_amount.
            BigDecimal amount = "0".equals(relation.getString("availabilityremainamount")) ? total
                    : BigDecimalUtil.transDecimal(relation.get("expense_amount"));
            BigDecimal used = usedMap.containsKey(serialNo) ? usedMap.get(serialNo).add(amount) : amount;
            // The cap compares absolute values, so negative invoices are capped too. Total 100
            // with rows 60 and 70 stores 100; total -100 with rows -60 and -70 stores -100.
            usedMap.put(serialNo, used.abs().compareTo(total.abs()) > 0 ? total : used);
        }
        return usedMap;
    }

    private static boolean isSameBill(DynamicObject relation, ExpenseDTO dto) {
        String expenseId = relation.getString("expense_id");
        String resource = relation.getString("resource");
        // The same id counts as the same bill whatever the row's resource when the request has no
        // resource.
        if (dto.getExpenseId().equals(expenseId)
                && (StringUtils.isBlank(dto.getResource()) || dto.getResource().equals(resource))) {
            return true;
        }
        // A cloud row whose reimbursingid is this bill's id is the cloud copy of this bill.
        if (RESOURCE_AWS.equals(resource) && dto.getExpenseId().equals(relation.getString("reimbursingid"))) {
            return true;
        }
        // When the request is itself the cloud copy, a row whose id equals the request's
        // reimbursing id is the local bill.
        return RESOURCE_AWS.equals(dto.getResource()) && expenseId != null && expenseId.equals(getReimbursingId(dto));
    }

    private static void updateRelationStatus(QFilter[] billFilters, String billStatus, String bussinSysBillStatus) {
        // Every relation of the bill takes the bill status. bussinsysbillstatus is set only when
        // one was sent, so an empty value keeps the stored one.
        DynamicObject[] relations = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "id,status,bussinsysbillstatus", billFilters);
        if (relations == null || relations.length == 0) {
            return;
        }
        for (DynamicObject relation : relations) {
            relation.set("status", billStatus);
            if (StringUtils.isNotEmpty(bussinSysBillStatus)) {
                relation.set("bussinsysbillstatus", bussinSysBillStatus);
            }
        }
        SaveServiceHelper.save(relations);
    }

    /**
     * Sums the amounts stored on all the bill's relations after the rewrite; a bill with no
     * relations gets zero.
     */
    private static BigDecimal sumRelationAmount(QFilter[] billFilters) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "expense_amount", billFilters)) {
            sum = sum.add(BigDecimalUtil.transDecimal(row.get("expense_amount")));
        }
        return sum;
    }

    /**
     * Links the bill to its attachments (relation_type 1). With attachmentUpdateType "02" the
     * stored links stay; otherwise they are replaced. A list that was not sent changes nothing.
     */
    private static void saveAttachRelations(String expenseId, ExpenseDTO dto) {
        // A null list changes nothing. An empty list with a type other than "02" deletes every
        // attachment link of the bill and adds none.
        List<ExpenseAttachDTO> attachList = dto.getAttachDTOList();
        if (attachList == null) {
            return;
        }
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        QFilter typeFilter = new QFilter("relation_type", "=", ExpenseConstant.TYPE_ATTACHMENT_RELATION_1);
        Set<Long> linked = new LinkedHashSet<>(8);
        // In append mode the stored links are kept and their ids seed the set; otherwise all
        // type-1 links of the bill are deleted first.
        if (UPDATE_TYPE_APPEND.equals(dto.getAttachmentUpdateType())) {
            for (DynamicObject row : QueryServiceHelper.query(InputEntityConstant.ATTACH_EXPENSE_RELATION, "attach_id",
                    new QFilter[] {expenseFilter, typeFilter})) {
                linked.add(row.getLong("attach_id"));
            }
        } else {
            DeleteServiceHelper.delete(InputEntityConstant.ATTACH_EXPENSE_RELATION, new QFilter[] {expenseFilter, typeFilter});
        }
        List<DynamicObject> saveList = new ArrayList<>(attachList.size());
        for (ExpenseAttachDTO attachDTO : attachList) {
            long attachId = getAttachId(attachDTO);
            // The set holds both kept ids and newly added ones, so an attachment that is already
            // linked, or listed twice, is linked only once.
            if (!linked.add(attachId)) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.ATTACH_EXPENSE_RELATION);
            relation.set("expense_id", expenseId);
            relation.set("attach_id", attachId);
            relation.set("relation_type", ExpenseConstant.TYPE_ATTACHMENT_RELATION_1);
            relation.set("relation_id", "");
            saveList.add(relation);
        }
        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * The stored attachment of the entry (by id, else by number); an entry with neither but with a
     * URL is stored as a new attachment.
     */
    private static long getAttachId(ExpenseAttachDTO attachDTO) {
        DynamicObject row = null;
        // Only a numeric id is looked up; an empty or non-numeric id falls through to the
        // attachment number.
        if (StringUtils.isNumeric(attachDTO.getAttachId())) {
            row = QueryServiceHelper.queryOne(InputEntityConstant.ATTACH, "id",
                    new QFilter[] {new QFilter("id", "=", Long.valueOf(attachDTO.getAttachId()))});
        }
        if (row == null && StringUtils.isNotEmpty(attachDTO.getAttachNo())) {
            row = QueryServiceHelper.queryOne(InputEntityConstant.ATTACH, "id",
                    new QFilter[] {new QFilter("attach_no", "=", attachDTO.getAttachNo())});
        }
        if (row != null) {
            return row.getLong("id");
        }
        // Found by neither id nor number and without a URL, the entry fails with PARAM_ERROR
        // naming its number, or its id when the number is empty.
        if (StringUtils.isEmpty(attachDTO.getAttachUrl())) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "附件“%s”不存在。", "ExpenseService_5", "imc-rim-common"),
                    StringUtils.defaultIfEmpty(attachDTO.getAttachNo(), attachDTO.getAttachId())));
        }
        Date now = new Date();
        DynamicObject attach = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.ATTACH);
        attach.set("attach_no", attachDTO.getAttachNo());
        attach.set("attach_name", attachDTO.getAttachName());
        attach.set("attach_type", attachDTO.getAttachType());
        attach.set("attach_url", attachDTO.getAttachUrl());
        attach.set("remark", attachDTO.getAttachRemark());
        attach.set("create_time", now);
        attach.set("update_time", now);
        // The new attachment is saved at once so its primary key can be linked.
        SaveServiceHelper.save(new DynamicObject[] {attach});
        return DynamicObjectUtil.getDynamicObjectLongValue(attach.getPkValue());
    }

    /**
     * Stores the covers (rim_cover, one per cover number) and makes them the bill's covers. An
     * empty or missing list changes nothing.
     */
    static void saveCovers(String expenseId, List<ExpenseCoverDTO> covers) {
        // A null or empty list keeps the bill's current covers.
        if (covers == null || covers.isEmpty()) {
            return;
        }
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        // All cover links of the bill are removed before relinking; the covers themselves stay in
        // rim_cover.
        DeleteServiceHelper.delete(InputEntityConstant.COVER_EXPENSE_RELATION, new QFilter[] {expenseFilter});
        Date now = new Date();
        List<DynamicObject> relations = new ArrayList<>(covers.size());
        for (ExpenseCoverDTO coverDTO : covers) {
            // A cover with the same number is reused and its content overwritten, so a number
            // listed twice yields two links to one cover.
            DynamicObject cover = BusinessDataServiceHelper.loadSingle(InputEntityConstant.COVER,
                    new QFilter[] {new QFilter("cover_no", "=", coverDTO.getCoverNo())});
            if (cover == null) {
                cover = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.COVER);
                cover.set("cover_no", coverDTO.getCoverNo());
                cover.set("create_time", now);
            }
            cover.set("file_type", String.valueOf(coverDTO.getFileType()));
            cover.set("local_url", coverDTO.getLocalUrl());
            cover.set("snapshot_url", coverDTO.getSnapshotUrl());
            cover.set("file_base64", coverDTO.getBase64());
            cover.set("internal", coverDTO.isInternal() ? "1" : "0");
            cover.set("update_time", now);
            // Each cover is saved on its own so its primary key is available for the link row.
            SaveServiceHelper.save(new DynamicObject[] {cover});
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.COVER_EXPENSE_RELATION);
            relation.set("expense_id", expenseId);
            // cover_id is stored as the string form of the cover's primary key.
            relation.set("cover_id", String.valueOf(cover.getPkValue()));
            relation.set("resource", COVER_RELATION_RESOURCE);
            relation.set("create_time", now);
            relations.add(relation);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * Sets the status of a stored bill and of its relations, then recomputes its invoices. Does
     * nothing for a bill that is not stored.
     */
    static void updateBillStatus(String expenseId, String status, String bussinSysBillStatus) {
        // A null resource matches every bill with this id, and unlike saveExpense every matched
        // bill is updated.
        QFilter[] billFilters = getBillFilters(expenseId, null);
        DynamicObject[] expenses = BusinessDataServiceHelper.load(InputEntityConstant.INVOICE_EXPENSE,
                "id,status,bussinsysbillstatus,update_time", billFilters);
        if (expenses == null || expenses.length == 0) {
            return;
        }
        for (DynamicObject expense : expenses) {
            expense.set("status", status);
            // A null bussinSysBillStatus keeps the stored value on the bill. An empty one is
            // written to the bill but not to the relations, where updateRelationStatus skips empty
            // values.
            if (bussinSysBillStatus != null) {
                expense.set("bussinsysbillstatus", bussinSysBillStatus);
            }
            expense.set("update_time", new Date());
        }
        SaveServiceHelper.save(expenses);
        updateRelationStatus(billFilters, status, bussinSysBillStatus);
        // updateInvoiceMain is an instance method, so a new service instance is made; the null dto
        // means no org move.
        new ExpenseService().updateInvoiceMain(querySerialNos(billFilters), null);
    }
}
