/*
 * Looks up invoice records and turns serial numbers, invoice codes and numbers, ids or JSON
 * condition objects into ORM filters, then returns loaded entities, maps or lists of serial
 * numbers. The two condition-driven methods work the same way. Each reads optional keys from a
 * fastjson object and builds one nullable QFilter per condition. It picks a sort order from the
 * first date-style condition present, clamps the page number and size, then runs a paged DataSet
 * query on rim_invoice and collects the non-empty serial_no values. Static helpers convert JSON
 * values into dates, strings and IN or equals filters, and two raw-SQL methods batch their lookups
 * fifty items at a time. The instance methods are thin QueryServiceHelper wrappers over the fixed
 * field-list constants.
 */
package kd.imc.rim.common.invoice.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimUserService;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票查询公共方法类
 */
public class InvoiceQueryService {
    /**
     * 日志
     */
    private static Log LOGGER = LogFactory.getLog(InvoiceQueryService.class);

    /**
     * 发票导航列表查询字段(不包含扩展和明细字段)
     */
    private static final String mainFields = "serial_no, invoice_type.id as invoice_type, saler_name, "
            + "invoice_date, invoice_code, invoice_no, total_amount, total_tax_amount, expense_status";

    /**
     * 移动端发票列表字段
     */
    public static final String INVOICE_LIST_MOBILE_FIELDS = "id, serial_no, invoice_type.id as invoice_type, "
            + "saler_name, buyer_name, invoice_date, total_amount, "
            + "invoice_code, invoice_no, total_tax_amount, expense_status, check_status, "
            + "original_state, authenticate_flag, invoice_info";

    /**
     * 根据发票流水号和租户号查询发票
     */
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, String[] serialNos) {

        // 构建查询条件
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        // Both filters are ANDed. Primary keys are fetched first, capped at 10000 by the key
        // query, and the full entities are then loaded by those keys using the entity's metadata
        // type.
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);

        // 查询主键
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] { tenantFilter, serialFilter },
                null, 10000);
        // A null or empty key list makes the method return null rather than an empty array, so
        // callers must null-check the result before iterating.
        if (!CollectionUtils.isEmpty(idList)) {
            // 加载数据
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entity));
        }
        return null;
    }

    /**
     * Same two-step key-then-load flow as the array overload, but it takes a List; matches beyond
     * 10000 keys are cut off by the key query limit as well.
     */
    @SdkDeprecated
    public static DynamicObject[] loadBySerialNo(String entity, String tenantNo, List<String> serialNos) {

        // 构建查询条件
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);

        // 查询主键
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] { tenantFilter, serialFilter },
                null, 10000);
        if (!CollectionUtils.isEmpty(idList)) {
            // 加载数据
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType(entity));
        }
        return null;
    }

    /**
     * 先查询单据头
     *
     * 根据发票流水号和租户号查询发票
     */
    public static DynamicObject[] queryInvoiceHead(String entity, String tenantNo, List<String> serialNos) {
        // 构建查询条件
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        // Unlike the key-then-load methods, this loads in a single call and only with the field
        // list that MetadataUtil gives for the entity, so the returned objects carry just those
        // properties; there is no null branch here and the load result is passed through
        // unchanged.
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);

        // 获取实体的headFields
        String fields = MetadataUtil.getFields(entity);

        // 加载数据
        DynamicObject[] collect = BusinessDataServiceHelper.load(entity, fields,
                new QFilter[] { tenantFilter, serialFilter });

        return collect;
    }

    /**
     * Same as loadBySerialNo, except that ids come from a plain query of the id column with no
     * 10000 cap, and any Collection such as a Set is accepted; no match returns null.
     */
    public static DynamicObject[] loadAllBySerialNo(String entity, String tenantNo, Collection<String> serialNos) {

        // 构建查询条件
        QFilter tenantFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        QFilter serialFilter = new QFilter("serial_no", QCP.in, serialNos);

        // 查询主键
        DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id",
                new QFilter[] { tenantFilter, serialFilter });
        if (!CollectionUtils.isEmpty(collection)) {
            // 加载数据
            Object[] idArray = collection.stream().map(s -> s.get("id")).toArray();
            return BusinessDataServiceHelper.load(idArray, EntityMetadataCache.getDataEntityType(entity));
        }
        return null;
    }

    /**
     * 查询发票文件
     */
    public static DynamicObject queryInvoiceFile(String tenantNo, String serialNo) {
        // Filters on the serial number alone; if several file rows share that serial number, only
        // the first row the query returns is kept, and null means no file row exists.
        QFilter serialFilter = new QFilter("serial_no", QCP.equals, serialNo);
        DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
                "serial_no,file_hash,original_type,pdf_url,ofd_url,image_url,snapshot_url,icon_url,"
                        + "rotation_angle,region,pixel",
                new QFilter[] { serialFilter });
        if (!CollectionUtils.isEmpty(fileCollection)) {
            return fileCollection.get(0);
        }
        return null;
    }

    /**
     * 通过收票用户查询发票流水号<br/>
     * 限制当前操作人的收票记录, 支持按【开票日期】、【创建时间】、【报销状态】条件分页查询。<br/>
     * 
     * <pre>
     * 公共条件: 
     * {
     *   "userId": "发票归属人",
     *   "userType": "用户类型",
     *   "resource": "用户来源",
     *   "pageNo": "页码",
     *   "pageSize": "页大小"
     * }
     * 发票日期: 
     * {
     *   "invoiceDateStart": "发票日期开始，未传时取startTime",
     *   "invoiceDateEnd": "发票日期结束，未传时取endTime",
     * }
     * 创建时间:
     * {
     *   "createTimeStart": "创建时间开始",
     *   "createTimeEnd": "创建时间结束",
     * }
     * 其他限制条件(报销状态) :
     * {
     *   "expenseStatus": "报销状态，多个逗号分隔"
     * }
     * </pre>
     */
    public static List<String> queryPersonalSerialByCondition(JSONObject param) {
        // A null or empty parameter object ends the call with an empty list before any user lookup
        // or record creation happens.
        if (param == null || param.isEmpty()) {
            return Lists.newArrayList();
        }
        // 用户相关条件
        String userType = param.getString("userType");
        String resource = param.getString("resource");
        // The external user id and user type go to FpzsMainService.getUser; when it returns a
        // Pair, the left side is parsed later as the platform user id, and when it returns null
        // the code falls back to a third-party user record.
        Pair<String, String> userInfo = FpzsMainService.getUser(param.getString("userId"), userType);
        Long rimUser = 0L;
        String userId = null;
        if (userInfo == null) {
            // The openId is the MD5 hex of tenant id, resource and userId concatenated in that
            // order, so the same external user from the same source in the same tenant always
            // yields the same key.
            String openId = MD5.md5Hex(RequestContext.get().getTenantId() + resource + param.getString("userId"));
            if (!StringUtils.isEmpty(param.getString("userId"))) {
                // createRimUser runs only when userId is non-empty; the id it returns becomes the
                // rim_user filter value, and a value of 0 leaves no user condition.
                rimUser = RimUserService.createRimUser(param.getString("userId"), resource, "third", openId, "");
            }
        } else {
            userId = userInfo.getLeft();
        }
        QFilter collectUserFilter = null;
        // A mapped platform user filters on collect_user, otherwise the third-party record filters
        // on rim_user; with neither, the method returns an empty list, so this query never runs
        // without a user condition.
        if (StringUtils.isNotEmpty(userId)) {
            collectUserFilter = new QFilter("collect_user_entry.collect_user", QCP.equals, Long.parseLong(userId));
        } else if (rimUser != 0L) {
            collectUserFilter = new QFilter("collect_user_entry.rim_user", QCP.equals, rimUser);
        }
        if (collectUserFilter == null) {
            return Lists.newArrayList();
        }

        // 其他限制条件
        QFilter expenseStatusFilter = null;
        String expenseStatus = getJSONValue(param, String.class, "expenseStatus");
        if (expenseStatus != null && !StringUtils.isBlank(expenseStatus)) {
            // A comma switches to an IN filter over the split parts, e.g. "0,1" gives
            // expense_status IN ("0","1"); a value without a comma becomes a plain equals filter.
            if (expenseStatus.indexOf(',') >= 0) {
                String[] types = expenseStatus.split(",");
                expenseStatusFilter = new QFilter("expense_status", QCP.in, types);
            } else {
                expenseStatusFilter = new QFilter("expense_status", QCP.equals, expenseStatus);
            }
        }

        // The raw value goes through BigDecimalUtil.transDecimal and is truncated to int; any
        // result below 1 becomes page 1.
        int pageNo = BigDecimalUtil.transDecimal(param.get("pageNo")).intValue();
        if (pageNo < 1) {
            pageNo = 1;
        }
        // Page size is clamped: below 1 falls back to 50 and above 500 is cut to 500, e.g. 0 gives
        // 50 and 800 gives 500.
        int pageSize = BigDecimalUtil.transDecimal(param.get("pageSize")).intValue();
        if (pageSize < 1) {
            pageSize = 50;
        } else if (pageSize > 500) {
            pageSize = 500;
        }

        // 组装参数
        String orderBys = null;
        // Every query from this method includes delete equal to "1", whatever other conditions are
        // given.
        QFilter deleteFilter = new QFilter("delete", QCP.equals, "1");

        // 发票日期
        QFilter invoiceDateStartFilter = createDateStrictFilter(param, "invoiceDateStart", 0, "invoice_date", QCP.large_equals);
        if (invoiceDateStartFilter == null) {
            invoiceDateStartFilter = createDateFilter(param, "startTime", 0, "invoice_date", QCP.large_equals);
        }

        // End dates use addDay 1 with less_than, so an end day D becomes invoice_date before 00:00
        // of D+1 and the whole of day D is included.
        QFilter invoiceDateEndFilter = createDateStrictFilter(param, "invoiceDateEnd", 1, "invoice_date", QCP.less_than);
        if (invoiceDateEndFilter == null) {
            invoiceDateEndFilter = createDateFilter(param, "endTime", 1, "invoice_date", QCP.less_than);
        }
        // 按照发票日期、ID排序
        if (invoiceDateStartFilter != null || invoiceDateEndFilter != null) {
            // Invoice-date ordering wins over create-time ordering, because the later branch only
            // sets orderBys while it is still empty; id as the second key gives rows with equal
            // dates a fixed order between pages.
            orderBys = "invoice_date,id";
        }

        // 创建时间
        QFilter createTimeStartFilter = createDateStrictFilter(param, "createTimeStart", 0, "createtime",
                QCP.large_equals);
        // createTimeEnd also goes through the strict converter, so a malformed value raises
        // MsgException instead of being ignored.
        QFilter creatTimeEndFilter = createDateStrictFilter(param, "createTimeEnd", 1, "createtime", QCP.less_than);
        if ((createTimeStartFilter != null || creatTimeEndFilter != null) && StringUtils.isEmpty(orderBys)) {
            // 按照创建时间、ID排序
            orderBys = "createtime,id";
        }

        ORM orm = ORM.create();
        DataSet ds = null;
        // 默认按照ID排序
        if (StringUtils.isEmpty(orderBys)) {
            orderBys = "id";
        }
        try {
            // from is the zero-based row offset, e.g. pageNo 3 with pageSize 50 skips the first
            // 100 rows.
            int from = (pageNo - 1) * pageSize;
            // Conditions that were not supplied stay as null entries in the filter array; only
            // serial_no is selected.
            ds = orm.queryDataSet("rim.common.InvoiceQueryService", "rim_invoice", "serial_no",
                    new QFilter[] { deleteFilter, invoiceDateStartFilter, invoiceDateEndFilter, createTimeStartFilter,
                            creatTimeEndFilter, expenseStatusFilter, collectUserFilter },
                    orderBys, from, pageSize);
            // The DataSet is converted into a collection here and closed in the finally block,
            // whether the conversion succeeds or throws.
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_invoice");
            if (collection != null) {
                LOGGER.info("本次查询数据结果数量为：{}", collection.size());
                List<String> list = new ArrayList<>(collection.size());
                for (DynamicObject obj : collection) {
                    String seralNo = obj.getString("serial_no");
                    // Blank serial numbers are dropped, so the list can be shorter than pageSize
                    // even when the page is full.
                    if (!StringUtils.isEmpty(seralNo)) {
                        list.add(seralNo);
                    }
                }
                LOGGER.info("本次查询发票流水号数量为：{}", list.size());
                return list;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return null;
    }

    /**
     * 根据流水号查询发票数据
     * 
     * @return 发票主表数据列表
     */
    public List<Map<String, Object>> queryBySerialNos(List<Long> orgIds, String tenantNo, List<String> serialNos) {
        // An empty or null serial list returns an immutable empty list without querying; the
        // tenant and org filters are built only when those values are supplied.
        if (CollectionUtils.isEmpty(serialNos)) {
            return Collections.emptyList();
        }
        QFilter tenantNoFilter = null;
        QFilter orgIdFilter = null;
        if (StringUtils.isNotBlank(tenantNo)) {
            tenantNoFilter = new QFilter("tenant_no", QCP.equals, tenantNo);
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            orgIdFilter = new QFilter("org_id", QCP.in, orgIds);
        }
        QFilter serialNoFilter = new QFilter("serial_no", QCP.in, serialNos);

        // 通过流水号查询发票主表数据
        DynamicObjectCollection mainCollection = queryMainInvoiceData(
                new QFilter[] { tenantNoFilter, serialNoFilter, orgIdFilter });

        // Each row of the mainFields query becomes a map, with invoice_type holding the type id
        // through its alias.
        List<Map<String, Object>> mainMapList = DynamicObjectUtil.dynamicObjectColletction2ListMap(mainCollection);

        return mainMapList;
    }

    /**
     * 查询发票主表信息
     */
    public DynamicObjectCollection queryMainInvoiceData(QFilter[] qFilters) {
        // Runs the rim_invoice query with the mainFields column list and whatever filter array the
        // caller passes.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", mainFields, qFilters);

        return collection;
    }

    /**
     * 根据流水号查询无抵扣发票数据
     *
     * @param invoiceTypeCode 发票类型
     * @return 发票字段数据
     */
    public Map<String, Object> queryNoVatInvoiceData(Long invoiceTypeCode, String serialNo) {

        // InputInvoiceTypeEnum maps the type code to an entity name; rim_inv_air reads
        // customer_name and every other entity reads passenger_name, so the map holds one of those
        // two fields.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeCode);

        QFilter serialNoFilter = new QFilter("serial_no", QCP.equals, serialNo);

        // 航空票查询客户名称，其余查询乘客姓名
        if ("rim_inv_air".equals(entity)) {
            DynamicObject noVatObject = QueryServiceHelper.queryOne(entity, "customer_name", new QFilter[] { serialNoFilter });
            return DynamicObjectUtil.dynamicObjectToMap(noVatObject);
        } else {
            DynamicObject noVatObject = QueryServiceHelper.queryOne(entity, "passenger_name", new QFilter[] { serialNoFilter });
            return DynamicObjectUtil.dynamicObjectToMap(noVatObject);
        }

    }

    /**
     * 通过发票流水号集合，查询无抵扣发票子集合信息
     * 
     * @param invoiceTypeCode 发票类型
     * @param serialNos       发票流水号
     */
    public List<Map<String, Object>> queryChildInvoiceData(Long invoiceTypeCode, List<String> serialNos,
            List<QFilter> qFilters) {
        // Needs a type code plus either serial numbers or extra filters; without them an empty
        // list is returned and no query runs.
        if (invoiceTypeCode == null || (CollectionUtils.isEmpty(serialNos) && CollectionUtils.isEmpty(qFilters))) {
            return Collections.emptyList();
        }
        // When the caller passes a non-null list, it is appended to in place, so the serial and
        // type filters stay in that list after the call.
        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        if (CollectionUtils.isNotEmpty(serialNos)) {
            qFilters.add(new QFilter("serial_no", QCP.in, serialNos));
        }
        // The type filter is always added, so even a call with only extra filters is limited to
        // rows whose invoice_type equals the code.
        qFilters.add(new QFilter("invoice_type", QCP.equals, invoiceTypeCode));

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper
                .query(InputInvoiceTypeEnum.getEntity(invoiceTypeCode), "serial_no", qFilters.stream().toArray(QFilter[]::new));

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据发票流水号、组织id和过滤条件查询发票信息
     * 
     * @return 发票主表数据列表
     */
    public List<Map<String, Object>> queryBySerialNosAndFilter(List<Long> orgIds, Long invoiceTypeCode, String tenantNo, List<String> serialNos,
            List<QFilter> qFilters) {

        // Returns an empty list when both serial numbers and extra filters are missing, so the
        // query is never run with only tenant, org or type limits.
        if (CollectionUtils.isEmpty(serialNos) && CollectionUtils.isEmpty(qFilters)) {
            return Collections.emptyList();
        }

        if (qFilters == null) {
            qFilters = new ArrayList<>();
        }
        // The caller's non-null filter list is extended in place with the tenant, org, type and
        // serial conditions that are present.
        if (StringUtils.isNotBlank(tenantNo)) {
            qFilters.add(new QFilter("tenant_no", QCP.equals, tenantNo));
        }
        if (CollectionUtils.isNotEmpty(orgIds)) {
            qFilters.add(new QFilter("org_id", QCP.in, orgIds));
        }
        // A type code of 1 adds no invoice_type condition, so that code matches rows of every
        // type.
        if (invoiceTypeCode != null && 1 != invoiceTypeCode) {
            qFilters.add(new QFilter("invoice_type", QCP.equals, invoiceTypeCode));
        }
        if (CollectionUtils.isNotEmpty(serialNos)) {
            qFilters.add(new QFilter("serial_no", QCP.in, serialNos));
        }
        // Reads rim_invoice with mainFields, so the maps match those returned by queryBySerialNos.
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("rim_invoice", mainFields,
                qFilters.stream().toArray(QFilter[]::new));

        return DynamicObjectUtil.dynamicObjectColletction2ListMap(dynamicObjectCollection);
    }

    /**
     * 根据过滤条件查询发票基本字段数据
     */
    public DynamicObjectCollection queryByFilter(QFilter qFilter, String orderBys, int top) {
        // Uses the mobile field list; orderBys is passed through as given and top caps the number
        // of rows returned.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", INVOICE_LIST_MOBILE_FIELDS,
                new QFilter[] { qFilter }, orderBys, top);
        return collection;
    }

    /**
     * 根据过滤条件查询单张发票基本字段数据
     */
    public DynamicObject loadMobOneByFilter(QFilter qFilter) {
        // Returns one rim_invoice row with the mobile field list for a single filter.
        DynamicObject object = QueryServiceHelper.queryOne("rim_invoice", INVOICE_LIST_MOBILE_FIELDS,
                new QFilter[] { qFilter });
        return object;
    }

    /**
     * 根据过滤条件查询发票基本字段数据
     */
    public DynamicObjectCollection queryByFilter(QFilter qFilter) {
        // Same mobile field list as the paged overload, but with no order and no row cap.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", INVOICE_LIST_MOBILE_FIELDS,
                new QFilter[] { qFilter });
        return collection;
    }

    /**
     * 根据过滤条件查询发票指定字段数据
     */
    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
        // The mainFields parameter shadows the class constant, so the caller's field list is the
        // one that is queried.
        return QueryServiceHelper.query("rim_invoice", mainFields,
                new QFilter[] { qFilter });
    }

    /**
     * The parameter here also shadows the constant; the caller chooses the fields of the single
     * row returned.
     */
    public DynamicObject queryOne(String mainFields, QFilter qFilter) {
        return QueryServiceHelper.queryOne("rim_invoice", mainFields,
                new QFilter[] { qFilter });
    }

    /**
     * Builds OR'ed (code, number) pairs against t_rim_invoice with bound parameters and runs them
     * every 50 items, e.g. 120 items run as 50, 50 and 20; the result maps "code-number" to the
     * serial number.
     */
    public static Map<String, String> querySerialByCodeAndNo(JSONArray param) {
        Map<String, String> result = new HashMap<>(param.size());
        String selectSql = "select fserial_no,finvoice_code,finvoice_no,finvoice_type from t_rim_invoice where ";
        StringBuilder whereSql = new StringBuilder();
        whereSql.append(selectSql);
        List<Object> params = new ArrayList<>();
        int i = 0;
        for (int idx = 0; idx < param.size(); idx++) {
            JSONObject map = param.getJSONObject(idx);
            i++;
            // The length test is only true once a condition has been appended after the select
            // text, so " or " goes between conditions and never right after WHERE.
            if (whereSql.length() > selectSql.length() + 1) {
                whereSql.append(" or ");
            }
            whereSql.append("(finvoice_code=? and finvoice_no=?)");
            params.add(map.getString("invoiceCode"));
            params.add(map.getString("invoiceNo"));
            // 每50条执行一次
            if (i % 50 == 0) {
                List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString(), params.toArray());
                if (queryList != null && !queryList.isEmpty()) {
                    changeReuslt(result, queryList);
                }
                // After a batch runs, a fresh builder with only the select text and an empty
                // parameter list start the next batch.
                whereSql = new StringBuilder();
                whereSql.append(selectSql);
                params.clear();
            }
        }
        // The leftover conditions after the last full batch run here; when the count is an exact
        // multiple of 50, only the select text remains and nothing runs.
        if (whereSql.length() - selectSql.length() > 0) {
            List<Map<String, Object>> queryList = DBUtils.query(whereSql.toString(), params.toArray());
            if (queryList != null && !queryList.isEmpty()) {
                changeReuslt(result, queryList);
            }
        }
        return result;
    }

    /**
     * Result columns are read by their upper-case names; a later row with the same code and number
     * overwrites the earlier serial number in the map.
     */
    private static void changeReuslt(Map<String, String> result, List<Map<String, Object>> queryList) {
        if (queryList != null && !queryList.isEmpty()) {
            for (Map<String, Object> map : queryList) {
                result.put(String.valueOf(map.get("FINVOICE_CODE")) + '-' + String.valueOf(map.get("FINVOICE_NO")),
                        String.valueOf(map.get("FSERIAL_NO")));
            }
        }
    }

    /**
     * Each item adds a bracketed group of number and type conditions, plus the code condition when
     * isEle is false, and these groups are OR'ed and run in batches of 50 like
     * querySerialByCodeAndNo.
     */
    public static Map<String, String> querySerialNoByTypeCodeAndNo(final JSONArray array, boolean isEle) {

        // 1、参数准备
        Map<String, String> result = new HashMap<>(array.size());

        // 2、原生sql
        String select = "SELECT FSERIAL_NO,FINVOICE_CODE,FINVOICE_NO,FINVOICE_TYPE FROM T_RIM_INVOICE WHERE ";

        StringBuilder sb = new StringBuilder();
        sb.append(select);
        // 3、sql参数
        List<Object> params = new ArrayList<>();
        // 4、批次大小
        int batchSize = 50;

        for (int i = 0; i < array.size(); i++) {
            // " or " is added only when the builder already holds more than the select prefix,
            // that is from the second condition of a batch on.
            if (sb.length() > select.length()) {
                sb.append(" or ");
            }
            JSONObject invoice = array.getJSONObject(i);
            sb.append("(");
            if (!isEle) {
                sb.append("FINVOICE_CODE=?");
                params.add(invoice.getString("invoiceCode"));
                sb.append(" and ");
            }
            sb.append("FINVOICE_NO=?");
            params.add(invoice.getString("invoiceNo"));
            sb.append(" and ");
            // The item's invoiceType string is turned into the stored type id with
            // getInvoiceTypeByAwsType before being bound.
            Long typeId = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            sb.append("FINVOICE_TYPE=?");
            params.add(typeId);
            sb.append(")");

            // 分批执行
            if ((i + 1) % batchSize == 0) {
                List<Map<String, Object>> batch = DBUtils.query(sb.toString(), params.toArray());
                appendData(result, batch, isEle);
                // 重置状态
                sb.setLength(0);
                sb.append(select);
                params.clear();
            }
        }

        // 处理剩余数据
        if (sb.length() > select.length()) {
            // Runs the partial final batch, which is present whenever the item count is not a
            // multiple of 50.
            List<Map<String, Object>> batch = DBUtils.query(sb.toString(), params.toArray());
            appendData(result, batch, isEle);
        }

        return result;
    }

    /**
     * Keys are rebuilt from the returned rows, with the type turned back through getAwsType:
     * type-number when isEle is true, and type-number-code otherwise. Callers must build lookup
     * keys in this exact order, which differs from the code-number keys of querySerialByCodeAndNo.
     */
    private static void appendData(Map<String, String> allMap, List<Map<String, Object>> subList, boolean isEle) {
        if (subList != null && !subList.isEmpty()) {
            for (Map<String, Object> map : subList) {
                String awsType = InputInvoiceTypeEnum.getAwsType(map.get("FINVOICE_TYPE"));
                String k;
                if (isEle) {
                    k = awsType + '-' + map.get("FINVOICE_NO");
                } else {
                    k = awsType + '-' + map.get("FINVOICE_NO") + '-' + map.get("FINVOICE_CODE");
                }
                allMap.put(k, String.valueOf(map.get("FSERIAL_NO")));
            }
        }
    }

    /**
     * 根据条件查询流水号<br/>
     * 支持按流水号、费用ID直接查询，或按【开票日期】、【认证标志】、【创建时间】等条件分页查询。<br/>
     * 
     * <pre>
     * 直接查询: 
     * {
     *   "serialNos": "流水号数组",
     *   "expenseId": "费用ID",
     *   "entityId": "实体ID"
     * }
     * 公共条件: 
     * {
     *   "orgIds": "组织id数组，优先于orgNumber",
     *   "orgNumber": "组织编码数组",
     *   "orgType": "为1时orgNumber是第三方组织编码",
     *   "checkAuth": "未传组织时为1则按权限组织过滤",
     *   "pageNo": "页码",
     *   "pageSize": "每次查询条数"
     * }
     * 限制条件1: 
     * {
     *   "invoiceDateStart": "发票日期开始",
     *   "invoiceDateEnd": "发票日期结束",
     * }
     * 限制条件2: 
     * {
     *   "createTimeStart": "创建开始时间",
     *   "createTimeEnd": "创建结束时间",
     *   "updateTime": "修改开始时间",
     *   "updateTimeEnd": "修改结束时间",
     * }
     * 其他限制条件 :
     * {
     *   "invoiceCode": "发票代码",
     *   "invoiceNo": "发票号码",
     *   "invoiceType": "发票类型",
     *   "taxPeriod": "发票归属期文本(\"2022-09\", 或者\"202209\")",
     *   "expenseStatus": "报销状态，多个逗号分隔",
     *   "authenticateFlag": "认证标志，多个逗号分隔",
     *   "invoiceStatus": "发票状态，多个逗号分隔"
     * }
     * </pre>
     */
    public static List<String> querySerialByCondition(JSONObject param) {
        // A non-empty serialNos array ends the call: its entries come back as given, without
        // checking that they exist and without applying any other condition.
        JSONArray array = param.getJSONArray("serialNos");
        if (array != null && !array.isEmpty()) {
            // 直接根据流水号查询
            List<String> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
            return list;
        }
        // 根据费用ID和实体类型查询
        String expenseId = param.getString("expenseId");
        // When expenseId is present, rim_expense_relation alone decides the result and the paged
        // invoice query is skipped.
        if (!StringUtils.isEmpty(expenseId)) {
            String entityId = param.getString("entityId");
            QFilter entityIdFilter = null;
            if (!StringUtils.isEmpty(entityId)) {
                entityIdFilter = new QFilter("entityid", QCP.equals, entityId);
            }
            QFilter filter = new QFilter("expense_id", QCP.equals, expenseId);
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[] { filter, entityIdFilter });
            // 再按"实体ID_费用ID"查询并合并结果
            QFilter filter2 = new QFilter("expense_id", QCP.equals, entityId + "_" + expenseId);
            // A second lookup uses the combined key entityId + "_" + expenseId and its rows are
            // appended without de-duplication, so a serial number linked under both keys appears
            // twice.
            DynamicObjectCollection collection2 = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[] { filter2, entityIdFilter });
            if (collection2.size() > 0) {
                collection.addAll(collection2);
            }
            LOGGER.info("查询发票，参数：{}，{}，结果：{}", filter, entityIdFilter, collection);
            List<String> serialList = new ArrayList<>(collection.size());
            collection.forEach(expense -> {
                serialList.add(expense.getString("serial_no"));
            });
            return serialList;
        }
        // Page number and size use the same limits as the personal query: at least 1, and a size
        // of 50 by default and 500 at most.
        int pageNo = BigDecimalUtil.transDecimal(param.get("pageNo")).intValue();
        if (pageNo < 1) {
            pageNo = 1;
        }
        int pageSize = BigDecimalUtil.transDecimal(param.get("pageSize")).intValue();
        if (pageSize < 1) {
            pageSize = 50;
        } else if (pageSize > 500) {
            pageSize = 500;
        }

        // 组装参数
        String orderBys = null;
        QFilter deleteFilter = new QFilter("delete", QCP.equals, "1");

        // 发票日期
        QFilter invoiceDateStartFilter = createDateFilter(param, "invoiceDateStart", 0, "invoice_date", QCP.large_equals);
        if (invoiceDateStartFilter == null) {
            invoiceDateStartFilter = createDateFilter(param, "startTime", 0, "invoice_date", QCP.large_equals);
        }

        QFilter invoiceDateEndFilter = createDateFilter(param, "invoiceDateEnd", 1, "invoice_date", QCP.less_than);
        if (invoiceDateEndFilter == null) {
            invoiceDateEndFilter = createDateFilter(param, "endTime", 1, "invoice_date", QCP.less_than);
        }
        // 按照发票日期、ID排序
        if (invoiceDateStartFilter != null || invoiceDateEndFilter != null) {
            orderBys = "invoice_date,id";
        }

        // 创建时间
        QFilter createTimeStartFilter = createDateFilter(param, "createTimeStart", 0, "createtime", QCP.large_equals);
        QFilter creatTimeEndFilter = createDateFilter(param, "createTimeEnd", 1, "createtime", QCP.less_than);
        // creatTimeEnd is read as a second key name for the create-time end when createTimeEnd
        // yields nothing.
        if (creatTimeEndFilter == null) {
            creatTimeEndFilter = createDateFilter(param, "creatTimeEnd", 1, "createtime", QCP.less_than);
        }
        if ((createTimeStartFilter != null || creatTimeEndFilter != null) && StringUtils.isEmpty(orderBys)) {
            // 按照创建时间、ID排序
            orderBys = "createtime,id";
        }

        // 修改时间
        QFilter updateTimeFilter = null;
        // updateTime replaces any order chosen so far with modifytime,id, while updateTimeEnd only
        // sets that order when none has been chosen yet.
        Date updateTime = getJSONValue(param, Date.class, "updateTime");
        if (updateTime != null) {
            // 按照修改时间、ID排序
            orderBys = "modifytime,id";
            updateTimeFilter = new QFilter("modifytime", QCP.large_equals, updateTime);
        }

        // 修改时间
        QFilter updateTimeEndFilter = null;
        Date updateTimeEnd = getJSONValue(param, Date.class, "updateTimeEnd");
        if (updateTimeEnd != null) {
            updateTimeEndFilter = new QFilter("modifytime", QCP.less_than, updateTimeEnd);
            // 按照修改时间、ID排序
            if (StringUtils.isEmpty(orderBys)) {
                orderBys = "modifytime,id";
            }
        }

        // 组织
        QFilter orgNumberFilter = null;
        JSONArray orgNumber = param.getJSONArray("orgNumber");
        JSONArray orgIds = param.getJSONArray("orgIds");
        // orgIds take priority over orgNumber, and orgNumber takes priority over checkAuth; only
        // one of the three sources can set the org filter.
        if (!CollectionUtils.isEmpty(orgIds)) {
            List<Long> longs = ListUtils.parseLongList(orgIds);
            orgNumberFilter = new QFilter("org", QCP.in, longs);
        } else {
            if (!CollectionUtils.isEmpty(orgNumber)) {
                // 按第三方组织编码或组织编码查询组织id
                List<Object> pks = null;
                // With orgType "1" the numbers are third-party codes, looked up in bdm_third_org,
                // and their orgid column supplies the org ids.
                if ("1".equals(param.getString("orgType"))) {
                    QFilter idFilter = new QFilter("third_org_no", QCP.in, orgNumber);
                    DynamicObjectCollection thirdOrgObject = QueryServiceHelper.query("bdm_third_org", "id,third_org_no,org_no,orgid",
                            new QFilter[]{idFilter});
                    if (!CollectionUtils.isEmpty(thirdOrgObject)) {
                        pks = new ArrayList<>(thirdOrgObject.size());
                        for (DynamicObject org : thirdOrgObject) {
                            pks.add(BigDecimalUtil.transDecimal(org.get("orgid")).longValue());
                        }
                    }
                } else {
                    QFilter filter = new QFilter("number", QCP.in, orgNumber);
                    // Plain org numbers resolve to bos_org primary keys, with at most 1000 taken.
                    pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[] { filter }, null, 1000);
                }
                // Org codes that match nothing return null instead of running the query without an
                // org limit.
                if (CollectionUtils.isEmpty(pks)) {
                    LOGGER.info("组织编码不存在:{}", orgNumber);
                    return null;
                }
                orgNumberFilter = new QFilter("org", QCP.in, pks);
            } else {
                // With checkAuth "1" and no org given, a user without all-org permission is
                // limited to their permitted orgs; a user with all-org permission gets no org
                // filter, and a user with no permitted org gets null.
                if ("1".equals(param.getString("checkAuth"))) {
                    HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs("rim",
                            "rim_invoice", "47150e89000000ac");
                    if (!hasPermOrgResult.hasAllOrgPerm()) {
                        // 非全功能用户，根据有权限的组织查询用户的所属发票
                        if (CollectionUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                            LOGGER.info("当前用户没有全票池查询权限");
                            return null;
                        }
                        LOGGER.info("非全功能用户查询有权限的组织");
                        orgNumberFilter = new QFilter("org", QCP.in, hasPermOrgResult.getHasPermOrgs());
                    }
                }
            }
        }

        // 发票类型
        QFilter invoiceTypeFilter = null;
        String invoiceType = getJSONValue(param, String.class, "invoiceType");
        // Each comma-separated part is mapped with getInvoiceTypeByAwsType and kept only when the
        // id is above 0; if no valid type remains, the method returns null and no query runs.
        if (invoiceType != null && !"".equals(invoiceType)) {
            if (invoiceType.indexOf(',') >= 0) {
                String[] types = invoiceType.split(",");
                if (types != null) {
                    List<Long> typeList = new ArrayList<>(types.length);
                    for (String type : types) {
                        Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(type);
                        if (typeLong > 0) {
                            typeList.add(typeLong);
                        }
                    }
                    if (!typeList.isEmpty()) {
                        invoiceTypeFilter = new QFilter("invoice_type", QCP.in, typeList);
                    }
                }
            } else {
                Long typeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                if (typeLong > 0) {
                    invoiceTypeFilter = new QFilter("invoice_type", QCP.equals, typeLong);
                }
            }
            if (invoiceTypeFilter == null) {
                LOGGER.info("发票类型错误{}", invoiceType);
                return null;
            }
        }

        // 发票代码
        QFilter invoiceCodeFilter = createStringFilter(param, "invoiceCode", "invoice_code");

        // 发票号码
        QFilter invoiceNoFilter = createListFilter(param, "invoiceNo", "invoice_no");

        // 发票状态
        QFilter invoiceStatusFilter = createListFilter(param, "invoiceStatus", "invoice_status");

        // 认证标志
        QFilter authenticateFlagFilter = createListFilter(param, "authenticateFlag", "authenticate_flag");

        // 可抵扣标志
        QFilter transportFilter = createListFilter(param, "transportDeduction", "transport_deduction");

        // 销方税号
        QFilter salerTaxNoFilter = createListFilter(param, "salerTaxNo", "saler_tax_no");

        // 购方税号
        QFilter buyerTaxNoFilter = createListFilter(param, "buyerTaxNo", "buyer_tax_no");

        // 报销状态
        QFilter expenseStatusFilter = null;
        // Expense status follows the same rule as in the personal query: a comma gives an IN over
        // the parts, otherwise an equals.
        String expenseStatus = getJSONValue(param, String.class, "expenseStatus");
        if (expenseStatus != null && !StringUtils.isBlank(expenseStatus)) {
            if (expenseStatus.indexOf(',') >= 0) {
                String[] types = expenseStatus.split(",");
                expenseStatusFilter = new QFilter("expense_status", QCP.in, types);
            } else {
                expenseStatusFilter = new QFilter("expense_status", QCP.equals, expenseStatus);
            }
        }

        // 勾选时间
        QFilter selectTimeStartFilter = createDateFilter(param, "selectTimeStart", 0, "select_time", QCP.large_equals);
        // The select-time end uses addDay 1 with less_than, so the whole end day is included, like
        // the other date ranges.
        QFilter selectTimeEndFilter = createDateFilter(param, "selectTimeEnd", 1, "select_time", QCP.less_than);

        // 归属期
        String taxPeriod = param.getString("taxPeriod");
        QFilter taxPeriodStartFilter = null;
        QFilter taxPeriodEndFilter = null;
        if (!StringUtils.isEmpty(taxPeriod)) {
            // Dashes are removed, so "yyyy-MM" and "yyyyMM" both parse with the yyyyMM pattern,
            // and an eight-character value parses as yyyyMMdd.
            taxPeriod = taxPeriod.replace("-", "");
            Date taxPeriodDate = null;
            if (taxPeriod.length() == 6) {
                taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
            } else if (taxPeriod.length() == 8) {
                taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMMdd");
            }
            // The month containing the parsed date bounds tax_period: greater than or equal to its
            // first date and less than its last date, both as DateUtils computes them.
            taxPeriodStartFilter = new QFilter("tax_period", QCP.large_equals, DateUtils.getFirstDateOfMonth(taxPeriodDate));
            taxPeriodEndFilter = new QFilter("tax_period", QCP.less_than, DateUtils.getLastDateOfMonth(taxPeriodDate));
        }

        // 判断交通类型
        if (transportFilter != null && invoiceTypeFilter == null) {
            // A transport-deduction condition without an explicit type limits the query to the
            // transport types from InputInvoiceTypeEnum.
            Long[] transportTypes = InputInvoiceTypeEnum.getTransportTypes();
            List<Long> typeArray = new ArrayList<>(16);
            for (Long type : transportTypes) {
                typeArray.add(type);
            }
            invoiceTypeFilter = new QFilter("invoice_type", QCP.in, typeArray);
        }
        // Without a type filter, select-time conditions limit rows to the deduction types, and a
        // tax period alone limits them to deduction plus transport types; the sort falls back to
        // select_time, then tax_period, only when no earlier condition has chosen one.
        if (selectTimeStartFilter != null || selectTimeEndFilter != null || taxPeriodStartFilter != null) {
            if (invoiceTypeFilter == null) {
                if (selectTimeStartFilter != null || selectTimeEndFilter != null) {
                    // 勾选条件只查抵扣类发票
                    invoiceTypeFilter = new QFilter("invoice_type", QCP.in, InputInvoiceTypeEnum.getDeductionTypes());
                } else if (taxPeriodStartFilter != null) {
                    // 归属期查抵扣类和交通类发票
                    List<Long> typeArray = new ArrayList<>(16);
                    Long[] deductionTypes = InputInvoiceTypeEnum.getDeductionTypes();
                    Long[] transportTypes = InputInvoiceTypeEnum.getTransportTypes();
                    for (Long type : deductionTypes) {
                        typeArray.add(type);
                    }
                    for (Long type : transportTypes) {
                        typeArray.add(type);
                    }
                    invoiceTypeFilter = new QFilter("invoice_type", QCP.in, typeArray);
                }
            }
            if (StringUtils.isEmpty(orderBys)) {
                if (selectTimeStartFilter != null || selectTimeEndFilter != null) {
                    // 按照勾选时间、ID排序
                    orderBys = "select_time,id";
                } else if (taxPeriodStartFilter != null) {
                    // 按照归属期、ID排序
                    orderBys = "tax_period,id";
                }
            }
        }

        // 创建用户ID
        Long creatorId = BigDecimalUtil.transDecimal(getJSONValue(param, String.class, "creatorId")).longValue();
        // A positive creatorId is used directly; otherwise a creatorNo is resolved through
        // bos_user, and an unknown number returns null instead of dropping the condition.
        if (creatorId <= 0) {
            String creatorNo = getJSONValue(param, String.class, "creatorNo");
            if (!StringUtils.isEmpty(creatorNo)) {
                creatorId = getUserIdByUserNo(creatorNo);
                if (creatorId <= 0) {
                    LOGGER.info("用户编码不存在{}", creatorNo);
                    return null;
                }
            }
        }
        QFilter creatorFilter = null;
        if (creatorId > 0) {
            creatorFilter = new QFilter("creator", QCP.equals, creatorId);
        }

        // 收票用户ID
        Long collectUserId = BigDecimalUtil.transDecimal(getJSONValue(param, String.class, "collectUserId")).longValue();
        // The collecting user is resolved like the creator: a positive id first, then a user
        // number, and an unknown number returns null.
        if (collectUserId <= 0) {
            String collectUserNo = getJSONValue(param, String.class, "collectUserNo");
            if (!StringUtils.isEmpty(collectUserNo)) {
                collectUserId = getUserIdByUserNo(collectUserNo);
                if (collectUserId <= 0) {
                    LOGGER.info("用户编码不存在{}", collectUserNo);
                    return null;
                }
            }
        }
        QFilter collectUserFilter = null;
        if (collectUserId > 0) {
            collectUserFilter = new QFilter("collect_user_entry.collect_user", QCP.equals, collectUserId);
        }

        ORM orm = ORM.create();
        DataSet ds = null;
        // 默认按照ID排序
        if (StringUtils.isEmpty(orderBys)) {
            orderBys = "id";
        }
        try {
            // The offset is computed as in the personal query, e.g. page 2 of size 100 starts at
            // row 100.
            int from = (pageNo - 1) * pageSize;
            // Every optional condition goes in as a possibly-null entry, together with the fixed
            // delete condition, in one paged serial_no query.
            ds = orm.queryDataSet("rim.common.InvoiceQueryService", "rim_invoice", "serial_no",
                    new QFilter[] { deleteFilter, invoiceDateStartFilter, invoiceDateEndFilter, createTimeStartFilter,
                            creatTimeEndFilter, updateTimeFilter, updateTimeEndFilter, orgNumberFilter, invoiceTypeFilter, salerTaxNoFilter,
                            buyerTaxNoFilter, invoiceCodeFilter, invoiceNoFilter, invoiceStatusFilter, authenticateFlagFilter, transportFilter,
                            expenseStatusFilter, selectTimeStartFilter, selectTimeEndFilter, taxPeriodStartFilter, taxPeriodEndFilter,
                            creatorFilter, collectUserFilter },
                    orderBys, from, pageSize);
            DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "rim_invoice");
            if (collection != null) {
                List<String> list = new ArrayList<>(collection.size());
                for (DynamicObject obj : collection) {
                    // Rows with empty serial numbers are skipped, so the list may hold fewer than
                    // pageSize items.
                    String seralNo = obj.getString("serial_no");
                    if (!StringUtils.isEmpty(seralNo)) {
                        list.add(seralNo);
                    }
                }
                return list;
            }
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
        return null;
    }

    /**
     * 根据用户编码查询用户id
     */
    private static Long getUserIdByUserNo(String userNo) {
        QFilter filter = new QFilter("number", QCP.equals, userNo);
        // Reads the user by number through the cache; 0 signals not found, and both callers treat
        // any value up to 0 as invalid.
        DynamicObject receiverObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user", "id,name", filter.toArray());
        if (receiverObj != null) {
            return receiverObj.getLong("id");
        }
        return 0L;
    }

    /**
     * Any conversion exception is swallowed and reported as null, so a malformed value looks the
     * same as a missing key.
     */
    private static <T> T getJSONValue(JSONObject invoiceJson, Class<T> clazz, String key) {
        try {
            T value = invoiceJson.getObject(key, clazz);
            return value;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns the converted value, including null for an absent key, but turns a conversion
     * exception into MsgException naming the key.
     */
    private static <T> T getStrictJSONValue(JSONObject invoiceJson, Class<T> clazz, String key) {
        try {
            T value = invoiceJson.getObject(key, clazz);
            return value;
        } catch (Exception e) {
        }
        throw new MsgException(key + ": format error");
    }

    /**
     * Unlike createListFilter, an empty string still produces an equals filter here; only a null
     * or unconvertible value skips it.
     */
    private static QFilter createStringFilter(JSONObject param, String paramKey, String property) {
        if (param == null) {
            return null;
        }
        String date = getJSONValue(param, String.class, paramKey);
        if (date == null) {
            return null;
        }
        return new QFilter(property, QCP.equals, date);
    }

    private static QFilter createListFilter(JSONObject param, String paramKey, String property) {
        if (param == null) {
            return null;
        }
        String string = getJSONValue(param, String.class, paramKey);
        if (string == null || StringUtils.isEmpty(string)) {
            return null;
        }
        // Empty parts are dropped, e.g. "a,,b" becomes IN (a, b), while "," splits into no parts
        // and the method returns null.
        if (string.indexOf(',') >= 0) {
            String[] types = string.split(",");
            if (types != null) {
                List<String> typeList = new ArrayList<>(types.length);
                for (String type : types) {
                    if (!StringUtils.isEmpty(type)) {
                        typeList.add(type);
                    }
                }
                if (!typeList.isEmpty()) {
                    return new QFilter(property, QCP.in, typeList);
                }
            }
        } else {
            return new QFilter(property, QCP.equals, string);
        }
        return null;
    }

    /**
     * Reads the collector entry rows of the invoices, then the matching bos_user rows, and returns
     * one map per collecting user keyed by invoice id; invoiceIdSet must not be null, because its
     * size is read first.
     */
    public static Map<Long, List<Map<String, Object>>> queryCollectUserInfo(Set<Long> invoiceIdSet) {
        // key是发票Id，value是该发票对应的所有收票用户信息
        Map<Long, List<Map<String, Object>>> result = new HashMap<>(invoiceIdSet.size());
        if (invoiceIdSet.isEmpty()) {
            return result;
        }
        Set<Long> collectUserIdSet = new LinkedHashSet<>();
        DynamicObjectCollection collectUserEntries = QueryServiceHelper.query("rim_invoice",
                "id,collect_user_entry.collect_user.id,collect_user_entry.collect_user_time",
                new QFilter[] { new QFilter("id", QCP.in, invoiceIdSet.toArray(new Long[] {})) });
        if (collectUserEntries != null) {
            for (DynamicObject entry : collectUserEntries) {
                long invoiceId = entry.getLong("id");
                long userId = entry.getLong("collect_user_entry.collect_user.id");
                // Entries with user id 0 are skipped, so invoices without any collecting user have
                // no key in the result.
                if (userId != 0) {
                    collectUserIdSet.add(userId);
                    Map<String, Object> entryMap = new HashMap<>(8);
                    entryMap.put("collectUserId", userId);
                    entryMap.put("collectUserTime", entry.get("collect_user_entry.collect_user_time"));
                    result.computeIfAbsent(invoiceId, k -> new ArrayList<>()).add(entryMap);
                }
            }
        }
        // When no collecting user was found, the map is returned without the second query.
        if (collectUserIdSet.isEmpty()) {
            return result;
        }
        // 关联用户信息
        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id,number,name,phone",
                new QFilter[] { new QFilter("id", QCP.in, collectUserIdSet.toArray(new Long[] {})) });
        if (users != null) {
            Map<Long, DynamicObject> userMap = new HashMap<>(users.size());
            for (DynamicObject user : users) {
                userMap.put(user.getLong("id"), user);
            }
            for (List<Map<String, Object>> entryList : result.values()) {
                for (Map<String, Object> entryMap : entryList) {
                    // Users missing from bos_user keep only their id and collect time; the number,
                    // name and phone keys are added only for users that are found.
                    long userId = (Long) entryMap.get("collectUserId");
                    DynamicObject user = userMap.get(userId);
                    if (user != null) {
                        entryMap.put("collectUserNumber", user.getString("number"));
                        entryMap.put("collectUserName", user.getString("name"));
                        entryMap.put("collectUserPhone", user.getString("phone"));
                    }
                }
            }
        }
        return result;
    }

    /**
     * The lenient path: an absent or unparsable value gives null, and a date is truncated to
     * midnight after addDay days are added.
     */
    private static QFilter createDateFilter(JSONObject param, String paramKey, int addDay, String property, String cp) {
        if (param == null) {
            return null;
        }
        Date date = getJSONValue(param, Date.class, paramKey);
        Date newDate = convertData(date, addDay);
        if (newDate != null) {
            return new QFilter(property, cp, newDate);
        }
        return null;
    }

    private static QFilter createDateStrictFilter(JSONObject param, String paramKey, int addDay, String property, String cp) {
        if (param == null) {
            return null;
        }
        // createTimeStart and createTimeEnd values longer than ten characters keep their time of
        // day and skip the day shift; shorter values are set to midnight and, for the end, moved
        // one day on.
        Date date = getStrictJSONValue(param, Date.class, paramKey);
        // 创建时间带时分秒时不转换
        if ("createTimeStart".equals(paramKey) || "createTimeEnd".equals(paramKey)) {
            String dateStr = param.getString(paramKey);
            if (StringUtils.isNotEmpty(dateStr) && dateStr.length() > 10) {
                return new QFilter(property, cp, date);
            }
        }
        Date newDate = convertData(date, addDay);
        if (newDate != null) {
            return new QFilter(property, cp, newDate);
        }
        return null;
    }

    /**
     * Adds addDay days in the default time zone and then zeroes the time, e.g. addDay 1 applied at
     * 14:30 on day D gives 00:00 on day D+1.
     */
    private static Date convertData(Date date, int addDay) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, addDay);
            calendar.set(Calendar.HOUR_OF_DAY, 0);// 把时分秒设为0点
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar.getTime();
        }
        return null;
    }

    /**
     * Returns the serial numbers of the given invoice ids in query order; when nothing matches,
     * the result is an empty list rather than null.
     */
    public static List<String> getSerialNoListByIds(List<Long> mainIds) {
        QFilter qFilter = new QFilter("id", QCP.in, mainIds);
        DynamicObjectCollection objects = QueryServiceHelper.query("rim_invoice", "serial_no", qFilter.toArray());
        List<String> serialNos = Lists.newArrayList();
        if (!CollectionUtils.isEmpty(objects)) {
            serialNos = objects.stream().map(s -> s.getString("serial_no")).collect(Collectors.toList());
        }
        return serialNos;
    }
}
