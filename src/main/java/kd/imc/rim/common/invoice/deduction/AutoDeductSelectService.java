/*
 * Collects the serial numbers of invoices linked to expense documents of given types, as the
 * document scope for automatic selection or recording. It first queries the expense entity by
 * type, an optional organisation list and an optional status list to get expense ids, then queries
 * the relation entity for those ids and types and returns the distinct, non-blank serial numbers.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputEntityConstant;

/**
 * 自动勾选/入账的单据范围
 */
public class AutoDeductSelectService {

    public AutoDeductSelectService() {
    }

    /**
     * 这些组织（为空不限）中给定单据类型的单据（rim_expense）所关联发票（rim_expense_relation）的序列号；
     * expenseStatus 非空时只取这些单据状态的单据。
     */
    public Set<String> getExpenseSerialNos(List<Long> orgIds, List<String> expenseTypeNumbers, List<?> expenseStatus) {
        Set<String> serialNos = new HashSet<>(16);
        // Without any document type nothing is queried and an empty set is returned; null or empty
        // orgIds and expenseStatus mean no restriction.
        if (expenseTypeNumbers == null || expenseTypeNumbers.isEmpty()) {
            return serialNos;
        }
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("expense_type", "in", expenseTypeNumbers));
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("orgid", "in", orgIds));
        }
        if (expenseStatus != null && !expenseStatus.isEmpty()) {
            filters.add(new QFilter("status", "in", expenseStatus));
        }
        DynamicObjectCollection expenses = QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE, "expense_id",
                filters.toArray(new QFilter[0]));
        // Blank ids are dropped and duplicates collapse in the set; an empty set skips the second
        // query.
        Set<String> expenseIds = new HashSet<>(expenses.size());
        for (DynamicObject expense : expenses) {
            if (StringUtils.isNotBlank(expense.getString("expense_id"))) {
                expenseIds.add(expense.getString("expense_id"));
            }
        }
        if (expenseIds.isEmpty()) {
            return serialNos;
        }
        // The type filter is repeated on the relation query, so a relation of another type that
        // shares an expense id is not included.
        DynamicObjectCollection relations = QueryServiceHelper.query(InputEntityConstant.INVOICE_EXPENSE_RELATION,
                "serial_no", new QFilter[]{new QFilter("expense_id", "in", new ArrayList<>(expenseIds)),
                        new QFilter("expense_type", "in", expenseTypeNumbers)});
        for (DynamicObject relation : relations) {
            if (StringUtils.isNotBlank(relation.getString("serial_no"))) {
                serialNos.add(relation.getString("serial_no"));
            }
        }
        return serialNos;
    }
}
