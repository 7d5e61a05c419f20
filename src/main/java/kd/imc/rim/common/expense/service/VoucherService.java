/*
 * Every public method turns a loose Map into a JSONObject with toJson and reads the required
 * billId with getBillId. Voucher entries come through getVoucherArray, which accepts either a
 * voucherInfo array or a single voucher given at the top level. saveVoucher checks every entry as
 * it turns it into an ExpenseVoucherDTO before saveVoucherRows writes anything, and only then
 * marks the bill posted. deleteVoucher removes relation rows and resets the status only when no
 * link is left. Each call that succeeds ends by writing an expense log with the whole parameter
 * JSON, and getVoucherInfoList builds parameters in that same shape from general-ledger vouchers.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.BussinSysBillStatusEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.InputEntityConstant;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseVoucherDTO;
import kd.imc.rim.common.invoice.fpzs.FpzsCommonService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Links between accounting vouchers and bills: rim_vouch (one row per voucher id) and
 * rim_vouch_relation (voucher id, bill id). A bill that gets vouchers is posted (会计入账, "65");
 * one that loses its last voucher goes back to 已用未入账 ("60"). Also saves a bill's cover.
 * <p>
 * Voucher parameter: {billId, billNo, voucherInfo: [{voucherId, voucherNo, bookDate,
 * businessDate, accountPeriod (yyyyMM)}]}; a single voucher may also be given at the top level.
 */
public class VoucherService {

    /** General-ledger voucher entity read by getVoucherInfoList. */
    private static final String GL_VOUCHER = "gl_voucher";

    /**
     * 创建/更新报销封面: {billId, billNo, coverData: {coverNo | coveNo, base64 | coverFileURL,
     * coverType, snapshotUrl, internal}}.
     */
    public void saveVoucherCover(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String billId = getBillId(json);
        JSONObject coverData = json.getJSONObject("coverData");
        // When there is no coverData object, the cover fields are read from the top level of the
        // parameter itself.
        if (coverData == null) {
            coverData = json;
        }
        // Both key spellings, coverNo and coveNo, are looked up, and the same goes for coverType
        // and coveType below.
        String coverNo = CommonUtils.getJsonValue(coverData, String.class, true, "coverNo", "coveNo");
        if (StringUtils.isBlank(coverNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“封面编码”不能为空。", "VoucherService_0", "imc-rim-common"));
        }
        String base64 = coverData.getString("base64");
        String fileUrl = coverData.getString("coverFileURL");
        // Only one of base64 and coverFileURL is required. Both are stored as given, so the blank
        // one is passed on blank.
        if (StringUtils.isBlank(base64) && StringUtils.isBlank(fileUrl)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("封面文件不能为空。", "VoucherService_1", "imc-rim-common"));
        }
        ExpenseCoverDTO cover = new ExpenseCoverDTO();
        cover.setCoverNo(coverNo);
        cover.setBase64(base64);
        cover.setLocalUrl(fileUrl);
        cover.setSnapshotUrl(coverData.getString("snapshotUrl"));
        String type = CommonUtils.getJsonValue(coverData, String.class, true, "coverType", "coveType");
        // A type of "pdf" in any case, or "1", gives file type 1. Anything else, including a
        // missing type, gives 2: for example "PDF" gives 1 and "ofd" gives 2.
        cover.setFileType("pdf".equalsIgnoreCase(type) || "1".equals(type) ? 1 : 2);
        String internal = coverData.getString("internal");
        // The value is true only for "Y", "y" or "1". Any other value, or none, gives false.
        cover.setInternal("Y".equalsIgnoreCase(internal) || "1".equals(internal));
        List<ExpenseCoverDTO> covers = new ArrayList<>(1);
        covers.add(cover);
        // saveCovers gets a one-element list, so each call stores exactly one cover for the bill.
        ExpenseService.saveCovers(billId, covers);
        log(ResManager.loadKDString("凭证覆盖保存", "VoucherService_100", "imc-rim-common"), billId, json);
    }

    /**
     * Stores the vouchers of the parameter and links them to the bill, which becomes posted.
     */
    public void saveVoucher(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String billId = getBillId(json);
        List<ExpenseVoucherDTO> vouchers = new ArrayList<>(4);
        // JSON.toJSON turns each entry, whether a JSONObject or a plain Map, into a JSONObject.
        // toVoucherDTO throws on the first entry that lacks voucherId or voucherNo, and this loop
        // finishes before any row is written.
        for (Object item : getVoucherArray(json)) {
            // Every voucher gets the top-level resource of the parameter.
            vouchers.add(toVoucherDTO((JSONObject) JSON.toJSON(item), json.getString("resource")));
        }
        // This is reached when voucherInfo is an empty array, or when it is absent and there is no
        // top-level voucherId.
        if (vouchers.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“凭证内容”不能为空。", "VoucherService_2", "imc-rim-common"));
        }
        saveVoucherRows(billId, json.getString("resource"), vouchers);
        // The status changes only after all voucher rows and links have been saved without an
        // exception.
        ExpenseService.updateBillStatus(billId, ExpenseConstant.EXPENS_STATUS_65,
                BussinSysBillStatusEnum.BILL_POSTED_TO_ACCOUNTS.getCode());
        log(ResManager.loadKDString("保存凭证关系", "VoucherService_101", "imc-rim-common"), billId, json);
    }

    /**
     * Removes the bill's links to the listed vouchers (all of them when none is listed). A posted
     * bill left without vouchers goes back to "60".
     */
    public void deleteVoucher(Map<String, Object> param) {
        JSONObject json = toJson(param);
        String billId = getBillId(json);
        List<String> voucherIds = new ArrayList<>(4);
        for (Object item : getVoucherArray(json)) {
            // An entry may be a voucher object or a bare id. An object gives its voucherId, and
            // anything else is taken by its string form: 1001 becomes "1001". Blank ids are
            // skipped.
            String voucherId = item instanceof JSONObject || item instanceof Map
                    ? ((JSONObject) JSON.toJSON(item)).getString("voucherId") : String.valueOf(item);
            if (StringUtils.isNotBlank(voucherId)) {
                voucherIds.add(voucherId);
            }
        }
        // A separate voucherIds array is added to the same list, so both forms can be mixed in one
        // call. Its entries are not checked for blanks.
        JSONArray ids = json.getJSONArray("voucherIds");
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                voucherIds.add(ids.getString(i));
            }
        }
        QFilter expenseFilter = new QFilter("expense_id", "=", billId);
        // When no id is given at all, every relation of the bill is removed.
        if (voucherIds.isEmpty()) {
            DeleteServiceHelper.delete(InputEntityConstant.VOUCH_RELATION, new QFilter[] {expenseFilter});
        } else {
            DeleteServiceHelper.delete(InputEntityConstant.VOUCH_RELATION,
                    new QFilter[] {expenseFilter, new QFilter("vouch_id", "in", voucherIds)});
        }
        // This check runs after the delete, so a bill still linked to another voucher stays
        // posted.
        if (!QueryServiceHelper.exists(InputEntityConstant.VOUCH_RELATION, new QFilter[] {expenseFilter})) {
            DynamicObject expense = QueryServiceHelper.queryOne(InputEntityConstant.INVOICE_EXPENSE, "status",
                    new QFilter[] {expenseFilter});
            // Only a bill at status 65 is reset to 60. A bill in any other status, or one that is
            // not found, is left unchanged.
            if (expense != null && ExpenseConstant.EXPENS_STATUS_65.equals(expense.getString("status"))) {
                ExpenseService.updateBillStatus(billId, ExpenseConstant.EXPENS_STATUS_60, null);
            }
        }
        log(ResManager.loadKDString("删除凭证关系", "VoucherService_102", "imc-rim-common"), billId, json);
    }

    /**
     * One voucher parameter per bill of a DAP write-back; billPkMap maps the bill id to the id of
     * its general-ledger voucher (gl_voucher: billno, bookeddate, bizdate). A voucher that is not
     * found is given by its id alone.
     */
    public List<JSONObject> getVoucherInfoList(Map<Long, Long> billPkMap) {
        List<JSONObject> result = new ArrayList<>(billPkMap.size());
        List<Object> voucherPks = new ArrayList<>(billPkMap.size());
        // Only non-null voucher ids go into the query, converted to Long for the id filter.
        for (Object voucherPk : billPkMap.values()) {
            if (voucherPk != null) {
                voucherPks.add(Long.valueOf(String.valueOf(voucherPk)));
            }
        }
        // Rows are keyed by the string form of their id, so each one matches String.valueOf of a
        // map value in the loop below.
        Map<String, DynamicObject> voucherMap = new HashMap<>(voucherPks.size());
        if (!voucherPks.isEmpty()) {
            DynamicObjectCollection rows = QueryServiceHelper.query(GL_VOUCHER, "id,billno,bookeddate,bizdate",
                    new QFilter[] {new QFilter("id", "in", voucherPks)});
            for (DynamicObject row : rows) {
                voucherMap.put(row.getString("id"), row);
            }
        }
        // One parameter is built per map entry, in the map's iteration order, whether or not its
        // voucher row was found.
        for (Map.Entry<?, ?> entry : billPkMap.entrySet()) {
            String voucherId = String.valueOf(entry.getValue());
            JSONObject voucher = new JSONObject();
            voucher.put("voucherId", voucherId);
            // voucherNo starts as the id. It is replaced by billno only when the row is found and
            // its billno is not empty.
            voucher.put("voucherNo", voucherId);
            DynamicObject row = voucherMap.get(voucherId);
            if (row != null) {
                voucher.put("voucherNo", StringUtils.defaultIfEmpty(row.getString("billno"), voucherId));
                Date bookDate = row.getDate("bookeddate");
                if (bookDate != null) {
                    voucher.put("bookDate", DateUtils.format(bookDate));
                    // Both fields come from the booked date. accountPeriod is its year and month
                    // in yyyyMM, the format toVoucherDTO checks when the parameter is saved.
                    voucher.put("accountPeriod", DateUtils.format(bookDate, "yyyyMM"));
                }
                Date bizDate = row.getDate("bizdate");
                if (bizDate != null) {
                    voucher.put("businessDate", DateUtils.format(bizDate));
                }
            }
            JSONArray voucherInfo = new JSONArray();
            voucherInfo.add(voucher);
            JSONObject param = new JSONObject();
            // The bill id is sent in its string form, as getBillId reads it.
            param.put("billId", String.valueOf(entry.getKey()));
            param.put("voucherInfo", voucherInfo);
            result.add(param);
        }
        return result;
    }

    /**
     * Stores the vouchers (one rim_vouch row per voucher id) and links each to the bill once.
     */
    static void saveVoucherRows(String expenseId, String resource, List<ExpenseVoucherDTO> vouchers) {
        // One timestamp is used for the create and update times of every row written in this call.
        Date now = new Date();
        for (ExpenseVoucherDTO voucherDTO : vouchers) {
            QFilter vouchFilter = new QFilter("vouch_id", "=", voucherDTO.getVouchId());
            // An existing rim_vouch row for the id is updated in place. A voucher sent again, even
            // for another bill, therefore keeps one row holding the latest values, and create_time
            // is set only on a new row.
            DynamicObject vouch = BusinessDataServiceHelper.loadSingle(InputEntityConstant.VOUCH, new QFilter[] {vouchFilter});
            if (vouch == null) {
                vouch = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.VOUCH);
                vouch.set("vouch_id", voucherDTO.getVouchId());
                vouch.set("create_time", now);
            }
            vouch.set("vouch_no", voucherDTO.getVouchNo());
            vouch.set("account_time", voucherDTO.getAccountTime());
            vouch.set("business_date", voucherDTO.getBusinessDate());
            vouch.set("account_date", voucherDTO.getAccountDate());
            // The voucher's own resource is used first. If it is null the call's resource is used,
            // and if both are null an empty string is stored.
            vouch.set("resource", StringUtils.defaultString(voucherDTO.getResource(), StringUtils.defaultString(resource)));
            vouch.set("update_time", now);
            SaveServiceHelper.save(new DynamicObject[] {vouch});
            QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
            // A link is inserted only when this voucher–bill pair is not linked yet, so repeating
            // a save makes no duplicate link.
            if (!QueryServiceHelper.exists(InputEntityConstant.VOUCH_RELATION, new QFilter[] {vouchFilter, expenseFilter})) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(InputEntityConstant.VOUCH_RELATION);
                relation.set("vouch_id", voucherDTO.getVouchId());
                relation.set("expense_id", expenseId);
                relation.set("create_time", now);
                SaveServiceHelper.save(new DynamicObject[] {relation});
            }
        }
    }

    private static JSONObject toJson(Map<String, Object> param) {
        // A null or empty map is rejected with PARAM_NULL before anything else is read.
        if (param == null || param.isEmpty()) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        // A JSONObject argument is used as it is. Any other map is converted through JSON.toJSON.
        return param instanceof JSONObject ? (JSONObject) param : (JSONObject) JSON.toJSON(param);
    }

    private static String getBillId(JSONObject json) {
        String billId = json.getString("billId");
        if (StringUtils.isBlank(billId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“来源系统单据唯一ID”不能为空。", "FpzsCommonService_0", "imc-rim-common"));
        }
        return billId;
    }

    private static JSONArray getVoucherArray(JSONObject json) {
        JSONArray voucherInfo = json.getJSONArray("voucherInfo");
        // When voucherInfo is absent, the whole parameter counts as one voucher if it has a
        // non-blank voucherId; otherwise the result is empty. A voucherInfo array that is present
        // but empty is returned as it is.
        if (voucherInfo == null) {
            voucherInfo = new JSONArray();
            if (StringUtils.isNotBlank(json.getString("voucherId"))) {
                voucherInfo.add(json);
            }
        }
        return voucherInfo;
    }

    private static ExpenseVoucherDTO toVoucherDTO(JSONObject voucher, String resource) {
        String voucherId = voucher.getString("voucherId");
        if (StringUtils.isBlank(voucherId)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“凭证id”不能为空。", "FpzsCommonService_6", "imc-rim-common"));
        }
        String voucherNo = voucher.getString("voucherNo");
        if (StringUtils.isBlank(voucherNo)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                    ResManager.loadKDString("“凭证号码”不能为空。", "FpzsCommonService_7", "imc-rim-common"));
        }
        ExpenseVoucherDTO dto = new ExpenseVoucherDTO();
        dto.setResource(resource);
        dto.setVouchId(voucherId);
        dto.setVouchNo(voucherNo);
        // The book and business dates are stored as the text received; only accountPeriod is
        // checked.
        dto.setAccountTime(voucher.getString("bookDate"));
        dto.setBusinessDate(voucher.getString("businessDate"));
        String accountPeriod = voucher.getString("accountPeriod");
        // accountPeriod is optional. When given, it must match yyyyMM, and it is parsed with that
        // pattern and stored as the text DateUtils.format gives for the parsed date.
        if (StringUtils.isNotEmpty(accountPeriod)) {
            if (!DateUtils.matchyyyyMM(accountPeriod)) {
                throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "凭证所属账期[%s]格式错误，正确格式为：yyyyMM。", "FpzsCommonService_11", "imc-rim-common"), accountPeriod));
            }
            dto.setAccountDate(DateUtils.format(DateUtils.stringToDate(accountPeriod, "yyyyMM")));
        }
        return dto;
    }

    private static void log(String operation, String billId, JSONObject json) {
        // billNo is optional here. The whole parameter is logged, including any base64 cover
        // content sent to saveVoucherCover.
        FpzsCommonService.saveExpenseLog(operation, billId, json.getString("billNo"), json.toJSONString());
    }
}
