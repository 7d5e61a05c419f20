/*
 * Pre-selects input invoices for tax deduction and reverses such pre-selections, either for a list
 * of invoices, for the rows of an uploaded Excel sheet, or for one invoice found by a scanner.
 * queryInvoice gathers candidate invoices in five type groups and buckets them by type.
 * readyDeductSelect and readyDeductTransport re-read each invoice's stored flag, drop those in the
 * wrong state and pass the rest to DeductInvoiceOperateService; readyDeductSelect also writes the
 * ledger through saveSelectAccount. The Excel path runs recognitionExcel, selectSubmit, checkMust
 * and doPrededuction for each row and writes every outcome into an extra column of the uploaded
 * workbook, which is then saved as a temporary download. The scanner path runs selectInvoiceArray,
 * readySelectByTypeAndSerialNo and checkValid, then vatSelect, trainSelect or elecTrainSelect. The
 * localized messages and a two-thread pool for scanner tasks are static and shared by every
 * instance.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.invoice.deduction.impl.RecognitionReadySelectTask;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 预勾选业务逻辑
 */

public class ReadyDeductSelectSerive {

    /**
     * These texts are resolved once, through getMsg, when the class is initialised; every later
     * use reuses the text loaded at that moment instead of loading it again per request.
     */
    public static final String SELECT_SUCCESS = getMsg("SELECT_SUCCESS");
    public static final String SELECT_FAIL = getMsg("SELECT_FAIL");
    public static final String SELECT_NOTFOUND = getMsg("SELECT_NOTFOUND");
    public static final String SELECT_ILLEGAL = getMsg("SELECT_ILLEGAL");

    /**
     * Maps one of the four constant keys to its localized text; any other key yields an empty
     * string.
     */
    private static String getMsg(String type) {
        if ("SELECT_SUCCESS".equals(type)) {
            return ResManager.loadKDString("预勾选成功。",
                    "ReadyDeductSelectSerive_0", "imc-rim-common");
        } else if ("SELECT_FAIL".equals(type)) {
            return ResManager.loadKDString("预勾选失败",
                    "ReadyDeductSelectSerive_1", "imc-rim-common");
        } else if ("SELECT_NOTFOUND".equals(type)) {
            return ResManager.loadKDString("发票不存在，请检查发票代码和号码是否正确。",
                    "ReadyDeductSelectSerive_2", "imc-rim-common");
        } else if ("SELECT_ILLEGAL".equals(type)) {
            return ResManager.loadKDString("不符合预勾选条件。", "ReadyDeductSelectSerive_3", "imc-rim-common");
        }
        return "";
    }

    private static Log logger = LogFactory.getLog(ReadyDeductSelectSerive.class);

    /**
     * Static, so every instance of this service feeds the same fixed pool of two threads;
     * recognitionReadySelect only submits to it and never waits for a task.
     */
    private static ThreadPool recognitionThreadPool = ThreadPools.newFixedThreadPool("scanner_recognitionSelect_pool", 2);

    /**
     * 预勾选查询发票的通用方法
     */
    public Map<String, List<Map<String, Object>>> queryInvoice(Date maxInvoiceDate, Long orgId, String taxNo, Long taxOrgId, String mainFields) {
        // Passes null for both creation-date bounds and both accounting-date bounds, so the only
        // date condition left is invoice_date <= maxInvoiceDate.
        return queryInvoice(maxInvoiceDate, null, null, null, null, orgId, taxNo, taxOrgId, mainFields);
    }


    /**
     * Runs five queries, one per group of invoice types, each with its own mix of the shared
     * filters, and merges every returned row into one map keyed by the type code from getAwsType.
     * Within a type, rows keep the order of the queries that returned them.
     */
    public Map<String, List<Map<String, Object>>> queryInvoice(Date maxInvoiceDate, Date startCreateDate,
                                                               Date endCreateDate, Date accountDateStart, Date accountDateEnd, Long orgId, String taxNo, Long taxOrgId, String mainFields) {
        Map<String, List<Map<String, Object>>> typeInvoiceMap = new HashMap<>();
        QFilter invoiceDateFilter = new QFilter("invoice_date", "<=", maxInvoiceDate);
        if (startCreateDate != null) {
            // The start bound is truncated to the start of its day and is inclusive.
            invoiceDateFilter.and(new QFilter("createtime", ">=", DateUtils.trunc(startCreateDate)));
        }
        if (endCreateDate != null) {
            // The end bound is one day past endCreateDate, truncated and exclusive, so the whole
            // end day is covered: an end of the 15th at 14:00 becomes createtime < the 16th at
            // 00:00.
            invoiceDateFilter.and(new QFilter("createtime", "<", DateUtils.trunc(DateUtils.addDay(endCreateDate, 1))));
        }
        if (accountDateStart != null) {
            // The accounting-date bounds are used as given, inclusive on both sides and without
            // truncation.
            invoiceDateFilter.and(new QFilter("account_date", ">=", accountDateStart));
        }
        if (accountDateEnd != null) {
            invoiceDateFilter.and(new QFilter("account_date", "<=", accountDateEnd));
        }
        QFilter orgFilter = null;
        // Left null when no organisation is given; the tax organisation below follows the same
        // rule, and both values go into the filter arrays as they are.
        if (orgId != null) {
            orgFilter = new QFilter("org", "=", orgId);
        }
        QFilter taxOrgFilter = null;
        if (taxOrgId != null) {
            taxOrgFilter = new QFilter("tax_org", "=", taxOrgId);
        }
        // Used only by the third query, the paper transport group.
        QFilter deductionFlagFilter = new QFilter("deduction_flag", "=", "1");
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in",
                new Long[]{InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(),
                        InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(),
                        InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode(),
                        InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode()});

        QFilter checkFilter = null;
        // A blank or "0" show_uncheck setting limits results to invoices whose check_status is in
        // CheckContant.getSuccessStatus(). Any other value leaves checkFilter null, so check
        // status is not restricted. Example: setting "1" makes needShow true, and no check
        // condition is added.
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");

        Boolean needShow = Boolean.TRUE;
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = Boolean.FALSE;
        }

        if (!needShow) {
            checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
        }
        // "0" and "4" are the flag values this class treats as not selected and pre-selected:
        // checkValid requires "0", and vatSelect writes "4".
        QFilter authenticateFlagFilter = new QFilter("authenticate_flag", "in", new String[]{"0", "4"});
        QFilter deleteFilter = new QFilter("delete", "=", "1");

        // 农产品查的发票进行过农产品处理的数据
        QFilter agricHandleStatusFilter = new QFilter("agric_handle_status", "!=", "0");

        // 专票等增值税发票
        DeductInvoiceOperateService invoiceOperateService = new DeductInvoiceOperateService();
        // VAT group: the selection flag, check status and agricultural handling conditions all
        // apply.
        QFilter[] qFilters = new QFilter[]{invoiceDateFilter, orgFilter, authenticateFlagFilter,
                invoiceTypeFilter, deleteFilter, taxOrgFilter, checkFilter, agricHandleStatusFilter};
        List<Map<String, Object>> vatDeductCollection = invoiceOperateService.queryNoVatDedectInvoiceData(qFilters, mainFields);

        putTypeInvoiceMap(vatDeductCollection, typeInvoiceMap);

        // 电子机票行程单、电子火车票
        invoiceTypeFilter = new QFilter("invoice_type", "in", new long[]{InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode(), InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode()});
        // Electronic air and train tickets use the same conditions as the VAT group, without the
        // agricultural-handling condition.
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, authenticateFlagFilter, invoiceTypeFilter,
                deleteFilter, taxOrgFilter, checkFilter};
        List<Map<String, Object>> eleAirInvoices = invoiceOperateService.queryNoVatDedectInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(eleAirInvoices, typeInvoiceMap);

        // 纸质机票 纸质火车票 纸质的公路、公路水路票 旅客运输区间内河
        invoiceTypeFilter = new QFilter("invoice_type", "in",
                new Long[]{InputInvoiceTypeEnum.TRAIN_INVOICE.getCode(), InputInvoiceTypeEnum.AIR_INVOICE.getCode(),
                        InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode(), InputInvoiceTypeEnum.BOAT_INVOICE.getCode(),
                        InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()});
        // Transport deduction state "0" or "2"; readyDeductTransport treats "2" as the
        // pre-selected transport state.
        QFilter transportDeductionFilter = new QFilter("transport_deduction", "in", new String[]{"0", "2"});
        // The paper transport group filters on deduction_flag and transport state instead of the
        // selection flag, and adds no check-status condition.
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, deductionFlagFilter,
                invoiceTypeFilter, transportDeductionFilter, deleteFilter, taxOrgFilter};
        List<Map<String, Object>> noVatInvoices = invoiceOperateService.queryNoVatDedectInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(noVatInvoices, typeInvoiceMap);

        // 海关进口
        invoiceTypeFilter = new QFilter("invoice_type", "in", new Long[]{InputInvoiceTypeEnum.HGJKS.getCode(), InputInvoiceTypeEnum.WITHHOLDING.getCode()});
        // Customs and withholding group: selection flag only, with no check-status or agricultural
        // condition.
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, authenticateFlagFilter, invoiceTypeFilter,
                deleteFilter, taxOrgFilter};
        List<Map<String, Object>> customInvoices = invoiceOperateService.queryNoVatDedectInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(customInvoices, typeInvoiceMap);

        // 电子发票普票
        invoiceTypeFilter = new QFilter("invoice_type", "in",
                new Long[]{InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode()});
        // Widening transportDeductionFilter here, after the third query has run, lets ordinary
        // electronic invoices match either by transport state "0"/"2" or by selection flag
        // "0"/"4". These types can be pre-selected on either track (see getAuthenticateFlag). The
        // result of or is not reassigned, so this relies on the filter object being extended in
        // place.
        transportDeductionFilter.or(authenticateFlagFilter);
        qFilters = new QFilter[]{invoiceDateFilter, orgFilter, invoiceTypeFilter,
                transportDeductionFilter, deleteFilter, taxOrgFilter, checkFilter, agricHandleStatusFilter};
        // This group alone goes through queryVatDeductInvoiceData; the other four groups use
        // queryNoVatDedectInvoiceData.
        List<Map<String, Object>> ordinaryInvoices = invoiceOperateService.queryVatDeductInvoiceData(qFilters, mainFields);
        putTypeInvoiceMap(ordinaryInvoices, typeInvoiceMap);
        return typeInvoiceMap;
    }

    /**
     * Buckets rows by the getAwsType of their invoice_type; a null or empty list adds nothing.
     * getOrDefault followed by put stores a new list the first time a type is seen and reuses that
     * list afterwards.
     */
    private void putTypeInvoiceMap(List<Map<String, Object>> deductCollection, Map<String, List<Map<String, Object>>> typeInvoiceMap) {
        if (!CollectionUtils.isEmpty(deductCollection)) {
            for (Map<String, Object> map : deductCollection) {
                String invoiceType = InputInvoiceTypeEnum.getAwsType(map.get("invoice_type"));
                List<Map<String, Object>> invoiceList = typeInvoiceMap.getOrDefault(invoiceType, new ArrayList<>());
                invoiceList.add(map);
                typeInvoiceMap.put(invoiceType, invoiceList);
            }
        }
    }

    /**
     * 发票预勾选上标志
     */
    public int readyDeductSelect(JSONArray taxDeductInvoiceArray, String transportDeduction, Date taxPeriod, String batchNo) {
        // Defaults selectOperaType to "1", the normal pre-selection kind recorded in the ledger.
        return readyDeductSelect(taxDeductInvoiceArray, transportDeduction, taxPeriod, batchNo, "1");
    }

    /**
     * 发票预勾选上标志
     */
    public int readyDeductSelect(JSONArray taxDeductInvoiceArray, String transportDeduction, Date taxPeriod, String batchNo, String selectOperaType) {
        // Counts only the invoices actually updated, which can be fewer than the number submitted.
        int selectCount = 0;
        // "5" is used when the target flag is "4" (select). Any other target keeps "-5", such as
        // the "0" that doPrededuction passes to cancel.
        String deductibleMode = "-5";
        if (!CollectionUtils.isEmpty(taxDeductInvoiceArray)) {
            List<String> readySelectSerialNos = new ArrayList<>(4);
            for (int i = 0; i < taxDeductInvoiceArray.size(); i++) {
                readySelectSerialNos.add(taxDeductInvoiceArray.getJSONObject(i).getString("serial_no"));
            }
            QFilter filter1 = new QFilter("serial_no", "in", readySelectSerialNos);
            // The current flags are read from rim_invoice rather than taken from the incoming
            // JSON, so the state check uses the stored values.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,authenticate_flag", new QFilter[]{filter1});
            List<String> serialNos = null;
            // Selecting keeps invoices whose stored flag is "0", "4" or empty.
            if ("4".equals(transportDeduction)) {
                deductibleMode = "5";
                serialNos = collection.stream().filter(s -> "0".equals(s.getString("authenticate_flag")) || "4".equals(s.getString("authenticate_flag")) || StringUtils.isEmpty(s.getString("authenticate_flag"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            } else {
                // Cancelling keeps only invoices whose stored flag is "4".
                serialNos = collection.stream().filter(s -> "4".equals(s.getString("authenticate_flag"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            }
            // Prunes the caller's array in place, so afterwards it holds only the invoices that
            // were processed. Each element is round-tripped through a JSON string so that
            // serial_no can be read whatever map type the element is. Example: cancelling with
            // stored flags "4", "0", "4" leaves two elements and returns 2.
            Iterator<Object> iterator = taxDeductInvoiceArray.iterator();
            while (iterator.hasNext()) {
                JSONObject invoice = JSONObject.parseObject(JSONObject.toJSONString(iterator.next()));
                if (!serialNos.contains(invoice.getString("serial_no"))) {
                    iterator.remove();
                }
            }
            // The non-empty check also protects saveSelectAccount, which reads orgId and taxNo
            // from element 0. The flags are updated before the ledger is written.
            if (!CollectionUtils.isEmpty(taxDeductInvoiceArray)) {
                DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                selectCount += taxDeductInvoiceArray.size();
                operateService.updateBatchSelectedInvoice(taxDeductInvoiceArray, deductibleMode, null);
                saveSelectAccount(batchNo, taxDeductInvoiceArray, deductibleMode, taxPeriod, selectOperaType);
            }
        }
        return selectCount;
    }

    /**
     * 旅客运输预勾选
     */
    public int readyDeductTransport(List<String> transportDeductSerialNos, String transportDeduction, Date taxPeriod, String batchNo) {
        // Defaults selectOperaType to "1".
        return readyDeductTransport(transportDeductSerialNos, transportDeduction, taxPeriod, batchNo, "1");
    }

    /**
     * 旅客运输预勾选
     */
    public int readyDeductTransport(List<String> transportDeductSerialNos, String transportDeduction, Date taxPeriod, String batchNo, String selectOperaType) {
        // Same pattern as readyDeductSelect, but on transport_deduction. Target "2" keeps stored
        // "0" or "2"; any other target keeps only stored "2". The list is pruned with
        // iterator.remove, so it has to be modifiable.
        int selectCount = 0;
        if (!CollectionUtils.isEmpty(transportDeductSerialNos)) {
            QFilter filter2 = new QFilter("serial_no", "in", transportDeductSerialNos);
            // Reads the stored transport_deduction for each submitted serial number.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "serial_no,transport_deduction", new QFilter[]{filter2});
            List<String> serialNos = null;
            if ("2".equals(transportDeduction)) {
                serialNos = collection.stream().filter(s -> "0".equals(s.getString("transport_deduction")) || "2".equals(s.getString("transport_deduction"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            } else {
                serialNos = collection.stream().filter(s -> "2".equals(s.getString("transport_deduction"))).map(s -> s.getString("serial_no")).collect(Collectors.toList());
            }
            Iterator<String> iterator = transportDeductSerialNos.iterator();
            while (iterator.hasNext()) {
                String serialno = iterator.next();
                if (!serialNos.contains(serialno)) {
                    iterator.remove();
                }
            }
            // Unlike readyDeductSelect, this method does not call saveSelectAccount itself;
            // everything left after pruning is passed to transportDeductBySerialNo.
            if (!CollectionUtils.isEmpty(transportDeductSerialNos)) {
                DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
                selectCount += transportDeductSerialNos.size();
                // Same mode rule as readyDeductSelect: "5" when selecting (target "2"), "-5"
                // otherwise.
                String deductibleMode = "-5";
                if ("2".equals(transportDeduction)) {
                    deductibleMode = "5";
                }
                operateService.transportDeductBySerialNo(transportDeductSerialNos, transportDeduction, taxPeriod, deductibleMode, selectOperaType);
            }
        }
        return selectCount;
    }


    /**
     * excel预勾选
     * 导入excel预勾选select_opera_type=4
     */
    public JSONObject recognitionExcel(String url, String fileName, Long orgId, Long taxOrgId, Date taxPeriod) {
        // Filled only on success. Any failure, including a badly formed template, is logged by the
        // outer catch, and an empty object is returned.
        JSONObject result = new JSONObject();

        // Name of the result workbook, built from the uploaded file name.
        String exportFileName = String.format(ResManager.loadKDString("导入结果_%1$s", "ExcelInvoiceImportUtil_8",
                "imc-rim-common"), fileName);

        FileService service = FileServiceFactory.getAttachmentFileService();
        InputStream fileInputStream = service.getInputStream(url);
        Workbook o = null;
        // Overwritten by each sheet, so the returned status belongs to the last sheet: "1" if any
        // of its rows succeeded, otherwise "0".
        String status = "0";
        try {
            // Extensions other than xlsx and xls leave o null, so no sheet is processed and result
            // stays empty.
            if (FileUtils.checkFileType(fileName, "xlsx")) {
                o = new XSSFWorkbook(fileInputStream);
            } else if (FileUtils.checkFileType(fileName, "xls")) {
                // The xls stream is buffered once and read through two separate copies, because
                // the first HSSF attempt may consume its stream before it fails.
                ByteArrayOutputStream baos = FileUtils.cloneInputStream(fileInputStream);
                InputStream copyInputStream1 = new ByteArrayInputStream(baos.toByteArray());
                InputStream copyInputStream2 = new ByteArrayInputStream(baos.toByteArray());
                try {
                    o = new HSSFWorkbook(copyInputStream1);
                } catch (OfficeXmlFileException oxfe) {
                    // A file named .xls whose content is in the newer XML format makes HSSF throw
                    // OfficeXmlFileException; the second copy is then opened as XSSF.
                    o = new XSSFWorkbook(copyInputStream2);
                }
            }
            if (o != null) {
                // The sheets are processed in turn with the same org, tax org and period; an
                // exception on any sheet ends the whole import.
                int sheetCounts = o.getNumberOfSheets();
                Set<String> serialNoSet = new HashSet<>();
                for (int i = 0; i < sheetCounts; i++) {
                    Sheet sheetAt = o.getSheetAt(i);
                    // Cell A1 of every sheet must hold exactly two "#"-separated parts, the second
                    // being the entity name, so "x#rim_invoice" gives "rim_invoice". Any other
                    // form throws a MsgException, which the outer catch turns into an empty
                    // result.
                    String tableParamStr = sheetAt.getRow(0).getCell(0).getStringCellValue();
                    String[] tableParams = tableParamStr.split("#");
                    if (tableParams.length != 2) {
                        throw new MsgException("0001", ResManager.loadKDString("模板格式有误，请按照下载的excel模板填写",
                                "ReadyDeductSelectSerive_4", "imc-rim-common"));
                    }
                    String entityName = tableParams[1].trim();

                    //第三行是字段名称 保存在fieldNameList中
                    Row filedNameRow = sheetAt.getRow(2);
                    // Row index 2, the third row, holds the field names. getLastCellNum is one
                    // past the last cell index, so columns 0 to lastCellNum-1 are read.
                    int lastCellNum = filedNameRow.getLastCellNum();
                    List<String> fieldNameList = new ArrayList<>(lastCellNum);
                    for (int j = 0; j < lastCellNum; j++) {
                        String fieldName = ExcelHelper.getStringValueFromCell(filedNameRow.getCell(j));
                        fieldNameList.add(fieldName);
                    }
                    Row validrow = sheetAt.getRow(2);
                    // The result header goes into row index 3 at the physical cell count of the
                    // field-name row, while selectSubmit writes row results at that row's
                    // getLastCellNum. Both point at the same column when the field-name row has no
                    // missing cells: six filled cells A to F give 6 for each.
                    int writeCellNum = validrow.getPhysicalNumberOfCells();
                    //在说明行追加导入结果列标题
                    Row descRow = sheetAt.getRow(3);
                    descRow.createCell(writeCellNum).setCellValue(ResManager.loadKDString("导入结果",
                            "ReadyDeductSelectSerive_5", "imc-rim-common"));

                    //先进行业务校验，然后进行必填校验，如果有预勾选选项、直接预勾选

                    Map<String, List<String>> submitMap = selectSubmit(entityName, sheetAt, fieldNameList, orgId, taxOrgId, taxPeriod);
                    List<String> list = submitMap.get("serialNos");
                    List<String> statusList = submitMap.get("status");
                    status = statusList.get(0);
                    // A set, so a serial number that succeeds on several sheets or rows is
                    // reported once.
                    serialNoSet.addAll(list);
                }

                // 导出ExcelByte
                byte[] bytes = null;
                // Writes the workbook, now including the result column, back to bytes. A write
                // failure only logs and leaves bytes null, so no download path is returned.
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    o.write(os);
                    bytes = os.toByteArray();
                } catch (IOException e) {
                    logger.error("导出Excel失败", e);
                }
                // Excel流放入文件服务器
                if (bytes != null) {
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        // Saves the bytes as a temporary file with 5000 as the timeout argument,
                        // and grants the permission item for the rim_ready_dudect_select form on
                        // that URL before returning it.
                        String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, 5000);
                        PermissionUtils.addTempFilePermission(urls, "rim_ready_dudect_select",
                                RimPermItemEnum.RIM_EXCEL_SUBMIT.getPermId(), 5000);
                        result.put("downloadPath", urls);
                        result.put("serialNos", SerializationUtils.toJsonString(serialNoSet));
                        result.put("status", status);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("导出Excel失败", e);
        } finally {
            // The workbook and the original stream are closed on every exit; close errors are
            // swallowed so they cannot replace the result.
            if (o != null) {
                safeCloseWorkBook(o);
            }
            if (fileInputStream != null) {
                safeCloseFileInputStream(fileInputStream);
            }
        }
        return result;
    }

    /**
     * Ignores IOException so that cleanup in a finally block never throws.
     */
    private void safeCloseFileInputStream(InputStream fileInputStream) {
        try {
            fileInputStream.close();
        } catch (IOException e) {
            //do nothing
        }
    }

    private void safeCloseWorkBook(Workbook workbook) {
        try {
            workbook.close();
        } catch (IOException e) {
            //do nothing
        }
    }

    /**
     * Pre-selects one VAT-type invoice after checkValid with isVat true. Every checkValid failure
     * code is reported here as "0001", with checkValid's text kept as desc. When isExcel is true,
     * rowInfo must hold the POI Row under "row" and the result column under "lastCellNum";
     * otherwise rowInfo may be null.
     */
    public JSONObject vatSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        JSONObject vatSelectResult = new JSONObject();
        JSONArray taxDeductInvoiceArray = new JSONArray();
        StringBuilder stringBuffer = new StringBuilder();
        String serial_no = mainInfo.getString("serial_no");
        DynamicObjectUtil.dynamicObject2Json(mainInfo);
        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId, true);
        if ("0000".equals(object.get("errcode"))) {
            JSONObject submitObject = new JSONObject();
            submitObject.put("serial_no", serial_no);
            submitObject.put("invoice_type", mainInfo.getString("invoice_type"));
            submitObject.put("deduction_purpose", mainInfo.getString("deduction_purpose"));
            submitObject.put("not_deductible_type", mainInfo.getString("not_deductible_type"));
            submitObject.put("invoice_code", mainInfo.getString("invoice_code"));
            submitObject.put("invoice_no", mainInfo.getString("invoice_no"));
            // A zero effective tax amount is replaced by the total tax amount: effective 0.00 with
            // total 13.00 submits 13.00.
            String effective_tax_amount = mainInfo.getString("effective_tax_amount");
            BigDecimal eta = new BigDecimal(effective_tax_amount);
            if (eta.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = mainInfo.getString("total_tax_amount");
            }
            submitObject.put("effective_tax_amount", effective_tax_amount);
            submitObject.put("tax_period", DateUtils.format(taxPeriod, "yyyyMM"));
            // Sent as "4", the pre-selected flag, together with mode "5".
            submitObject.put("authenticate_flag", "4");
            taxDeductInvoiceArray.add(submitObject);
            // 发票预勾选上标志
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            // Updates the invoice directly rather than through readyDeductSelect, so the stored
            // flag is not read again; checkValid has already required it to be empty or "0".
            operateService.updateBatchSelectedInvoice(taxDeductInvoiceArray, "5", null);

            //新增预勾选台账
            String selectOperaType = "1";
            if (isExcel) {
                selectOperaType = "4";
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }
            saveSelectAccount(batchNo, taxDeductInvoiceArray, "5", taxPeriod, selectOperaType);
            vatSelectResult.put("errcode", "0000");
            vatSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            stringBuffer.append(object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            vatSelectResult.put("errcode", "0001");
            vatSelectResult.put("desc", stringBuffer.toString());
        }
        return vatSelectResult;
    }

    /**
     * Pre-selects one passenger-transport invoice on the transport track after checkValid with
     * isVat false. It passes target "2", mode "5", and operation kind "4" for Excel or "1"
     * otherwise. Failures are reported as "0001", as in vatSelect, and the same rowInfo contract
     * applies when isExcel is true.
     */
    public JSONObject trainSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        JSONObject trainSelectResult = new JSONObject();
        StringBuilder stringBuffer = new StringBuilder();
        List<String> serialNos = Lists.newArrayList();
        String serial_no = mainInfo.getString("serial_no");
        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId, false);
        if ("0000".equals(object.get("errcode"))) {
            serialNos.add(serial_no);
            logger.info("本次扫描仪旅客运输预勾选的序列号：" + serialNos);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.transportDeductBySerialNo(serialNos, "2", taxPeriod, "5", isExcel ? "4" : "1");
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }
            trainSelectResult.put("errcode", "0000");
            trainSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            stringBuffer.append(object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            trainSelectResult.put("errcode", "0001");
            trainSelectResult.put("desc", stringBuffer.toString());
        }
        return trainSelectResult;
    }

    /**
     * Same flow as trainSelect. readySelectByTypeAndSerialNo routes the two ordinary electronic
     * types here, so they must pass canTransportDeduction in checkValid.
     */
    public JSONObject elecTrainSelect(Boolean isExcel, Map<String, Object> rowInfo, DynamicObject mainInfo, Long orgId, Long taxOrgId, Date taxPeriod, String batchNo) {
        JSONObject elecSelectResult = new JSONObject();
        StringBuilder stringBuffer = new StringBuilder();
        List<String> serialNos = Lists.newArrayList();
        String serial_no = mainInfo.getString("serial_no");

        JSONObject object = checkValid(mainInfo, taxPeriod, orgId, taxOrgId, false);
        if ("0000".equals(object.get("errcode"))) {
            serialNos.add(serial_no);
            logger.info("本次扫描仪旅客运输电子票预勾选序列号：" + serialNos);
            DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
            operateService.transportDeductBySerialNo(serialNos, "2", taxPeriod, "5", isExcel ? "4" : "1");
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
            }
            elecSelectResult.put("errcode", "0000");
            elecSelectResult.put("desc", SELECT_SUCCESS);
        } else {
            stringBuffer.append(object.get("desc"));
            if (isExcel) {
                Row row = (Row) rowInfo.get("row");
                int lastCellNum = (int) rowInfo.get("lastCellNum");
                row.createCell(lastCellNum).setCellValue((String) object.get("desc"));
            }
            elecSelectResult.put("errcode", "0001");
            elecSelectResult.put("desc", stringBuffer.toString());
        }
        return elecSelectResult;
    }


    /**
     * 扫描仪预勾选
     */
    public JSONObject selectInvoiceArray(JSONObject invoice, Long orgId, Long taxOrgId, Date taxPeriod) {
        // Returns null, not an empty object, for empty input, so callers must handle both
        // outcomes.
        if (ObjectUtils.isEmpty(invoice)) {
            return null;
        }
        JSONObject result = new JSONObject();
        Long invoiceType = invoice.getLong("invoiceType");
        String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
        // Three slots: code-and-number types and air tickets fill two and leave the third null;
        // paper train tickets fill all three.
        QFilter[] qFilters = new QFilter[3];
        //按发票代码和号码查询的发票类型
        if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {

            qFilters[0] = new QFilter("invoice_code", "=", invoice.getString("invoiceCode"));
            qFilters[1] = new QFilter("invoice_no", "=", invoice.getString("invoiceNo"));

            //机票行程单
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            // Air tickets are found by e-ticket number plus the passenger's identity number.
            qFilters[0] = new QFilter("eticket_no", "=", invoice.getString("electronicTicketNum"));
            qFilters[1] = new QFilter("customer_id_no", "=", invoice.getString("customerIdentityNum"));
            //纸质火车票
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            // Paper train tickets are found by printing sequence number, train number and invoice
            // date.
            qFilters[0] = new QFilter("sequence_no", "=", invoice.getString("printingSequenceNo"));
            qFilters[1] = new QFilter("train_num", "=", invoice.getString("trainNum"));
            qFilters[2] = new QFilter("invoice_date", "=", invoice.getDate("invoiceDate"));
        } else {
            // Other types, ELECTRIC_ORDINARY among them, are rejected here with "0001" before any
            // query.
            result.put("errcode", "0001");
            result.put("desc", ResManager.loadKDString("此发票类型不支持预勾选。",
                    "ReadyDeductSelectSerive_6", "imc-rim-common"));
            return result;
        }

        // The last date of the tax period's month is passed on as the period; checkValid applies
        // getLastDateOfMonth to it again, which stays in the same month.
        Date endDate = DateUtils.getLastDateOfMonth(taxPeriod);

        // The type-specific entity is used only to find the serial number; the invoice itself is
        // then read again from rim_invoice by that serial.
        DynamicObject invoiceMain = QueryServiceHelper.queryOne(entity, "id, serial_no", qFilters);
        if (!ObjectUtils.isEmpty(invoiceMain)) {
            String serial_no = invoiceMain.getString("serial_no");
            logger.info("扫描仪预勾选子表发票序列号：" + serial_no);
            result = readySelectByTypeAndSerialNo(invoiceType, serial_no, orgId, taxOrgId, endDate);
            // serialNo is added even when the downstream call returns an empty object, which
            // happens when no rim_invoice row has that serial; such a result has no errcode.
            result.put("serialNo", serial_no);
            return result;
        } else {
            result.put("errcode", "0002");
            result.put("desc", ResManager.loadKDString("该发票查验失败或不存在系统中。",
                    "ReadyDeductSelectSerive_7", "imc-rim-common"));
            return result;
        }
    }

    /**
     * Looks up the invoice in rim_invoice by serial number and routes it by invoiceType to
     * vatSelect, trainSelect or elecTrainSelect, with isExcel false. An empty serial, a missing
     * record or a type outside these three groups yields an empty object.
     */
    public JSONObject readySelectByTypeAndSerialNo(Long invoiceType, String serialNo, Long orgId, Long taxOrgId, Date endDate) {
        if (StringUtils.isEmpty(serialNo)) {
            return new JSONObject();
        }
        JSONObject result = new JSONObject();
        // 查发票
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        // Reads the fields used by checkValid and the three select methods. org and tax_org are
        // read without ".id", unlike the query in selectSubmit.
        DynamicObject mainInfo = QueryServiceHelper.queryOne("rim_invoice",
                "id, org, tax_org, serial_no, invoice_type, deduction_purpose, deduction_flag, not_deductible_type, "
                        + "buyer_tax_no, invoice_date, total_tax_amount, transport_deduction, "
                        + "invoice_code, invoice_no, effective_tax_amount, tax_period, authenticate_flag",
                new QFilter[]{serialNoFilter});
        logger.info("扫描仪预勾选主表数据By序列号：" + mainInfo);
        // 生成批次号
        String batchNo = getBatchNo();
        if (!ObjectUtils.isEmpty(mainInfo)) {
            ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
            if (InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) {
                result = readyDeductSelectSerive.vatSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
                //旅客运输
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {

                result = readyDeductSelectSerive.trainSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
            } else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                    || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {

                result = readyDeductSelectSerive.elecTrainSelect(Boolean.FALSE, null, mainInfo, orgId, taxOrgId, endDate, batchNo);
            }
        }
        return result;
    }

    /**
     * Processes one sheet's data rows, one invoice per row, from index 4 (the fifth row) up to
     * getPhysicalNumberOfRows. For each row it turns the cells into query filters and option
     * codes, then either writes a validation message or queries rim_invoice, applies checkMust and
     * doPrededuction, and writes the outcome into column lastCellNum. The returned map holds
     * "serialNos", "illegalInvoiceInfo" and a one-element "status" list, which becomes "1" once
     * any row succeeds.
     */
    private  Map<String, List<String>>  selectSubmit(String entityName, Sheet sheetAt, List<String> fieldNameList, Long orgId, Long taxOrgId, Date taxPeriod) throws ParseException {
        Map<String, List<String>> result = Maps.newHashMap();
        int sheetRows = sheetAt.getPhysicalNumberOfRows();
        Row filedNameRow = sheetAt.getRow(2);
        int lastCellNum = filedNameRow.getLastCellNum();
        //保存提交的serialNo
        List<String> serialNos = new ArrayList<>();
        List<String> illegalInvoiceInfo = new ArrayList<>();
        // One batch number per sheet, shared by every row submitted from it.
        String batchNo = getBatchNo();
        String status = "0";

        for (int rowIndex = 4; rowIndex < sheetRows; rowIndex++) {
            Row filedValueRow = sheetAt.getRow(rowIndex);
            // Missing rows are skipped without a result cell.
            if (ObjectUtils.isEmpty(filedValueRow)) {
                continue;
            }

            // One slot per column. Slots receive filters only for the invoice_no, invoice_code and
            // saler_tax_no columns; the rest stay null. filterNum advances only for columns with a
            // non-blank field name, because blank names continue before the increment.
            QFilter[] qFilters = new QFilter[lastCellNum];
            int filterNum = 0;
            StringBuilder sb = new StringBuilder();
            // Row defaults used when a column is absent: purpose "1" (deduct), no reason, the
            // current date as period, and operation "1" (select).
            String deduction_purpose = "1";
            String not_deductible_type = "";
            Date taxPeriods = new Date();// 默认系统日期
            String salerTaxNo = "";
            String operationType = "1";
            String validDesc = "";
            for (int j = 0; j < lastCellNum; j++) {
                String filedName = fieldNameList.get(j);
                if (StringUtils.isBlank(filedName)) {
                    continue;
                }
                String fieldValue = ExcelHelper.getStringValueFromCell(filedValueRow.getCell(j));
                // Raw cell texts joined by '-', kept for the not-found list: cells "A" and "B"
                // give "A-B" after the trailing dash is cut.
                sb.append(fieldValue).append('-');
                if (StringUtils.isNotBlank(fieldValue)) {
                    fieldValue = fieldValue.trim();
                }
                if ("deduction_purpose".equals(filedName.trim())) {
                    // Known texts become the codes 1 to 4; any other text, including a code typed
                    // directly, is kept unchanged.
                    switch (fieldValue) {
                        case "抵扣":
                            fieldValue = "1";
                            break;
                        case "不抵扣":
                            fieldValue = "2";
                            break;
                        case "退税":
                            fieldValue = "3";
                            break;
                        case "旅客运输抵扣":
                            fieldValue = "4";
                            break;
                        default:
                            break;
                    }
                    // The reason check below reads this value as parsed so far, so the purpose
                    // column must come before the reason column; otherwise the default "1" is
                    // used.
                    deduction_purpose = fieldValue;
                } else if ("not_deductible_type".equals(filedName.trim())) {
                    // 不抵扣时必须填写不抵扣原因，抵扣时不能填写不抵扣原因
                    if ("2".equals(deduction_purpose) && StringUtils.isEmpty(fieldValue)) {
                        // validDesc keeps only the last message set in the row and is never
                        // cleared, so any message stops the row from being queried.
                        validDesc = ResManager.loadKDString("抵扣用途为“不抵扣”，请填写不抵扣原因。",
                                "ReadyDeductSelectSerive_8", "imc-rim-common");
                    } else if (!"1".equals(deduction_purpose) && !StringUtils.isEmpty(deduction_purpose)
                            || StringUtils.isEmpty(fieldValue)) {
                        // Reached when the purpose is non-empty and not "1", or when the reason is
                        // empty. A purpose of "1" with a filled reason falls to the else branch
                        // and is rejected. Known reason texts become the codes 1 to 5; other text
                        // is kept.
                        switch (fieldValue) {
                            case "用于非应税项目":
                                fieldValue = "1";
                                break;

                            case "用于免税项目":
                                fieldValue = "2";
                                break;
                            case "用于集体福利或者个人消费":
                                fieldValue = "3";
                                break;

                            case "遭受非正常损失":
                                fieldValue = "4";
                                break;

                            case "其他":
                                fieldValue = "5";
                                break;

                            default:
                                break;
                        }
                        not_deductible_type = fieldValue;
                    } else {
                        validDesc = ResManager.loadKDString("抵扣用途为“抵扣”，无需填写不抵扣原因。",
                                "ReadyDeductSelectSerive_9", "imc-rim-common");
                    }
                }
                if ("invoice_no".equals(filedName)) {
                    // invoice_no is required. An empty value still gets a filter, but the message
                    // set here keeps the row from being queried. This column name and the ones
                    // below are compared without trimming, unlike the two columns above.
                    if (StringUtils.isEmpty(fieldValue)) {
                        validDesc = ResManager.loadKDString("请检查模板中的必填字段。",
                                "ReadyDeductSelectSerive_11", "imc-rim-common");
                    }
                    qFilters[filterNum] = new QFilter("invoice_no", "=", fieldValue);
                }
                if ("invoice_code".equals(filedName) && StringUtils.isNotEmpty(fieldValue)) {
                    qFilters[filterNum] = new QFilter("invoice_code", "=", fieldValue);
                }
                if ("tax_period".equals(filedName)) {
                    try {
                        // An unparsable period falls back to the current date, not to the start of
                        // its month.
                        taxPeriods = DateUtils.toMonthStart(fieldValue);
                    } catch (Exception e) {
                        taxPeriods = new Date();
                    }
                }
                if ("saler_tax_no".equals(filedName) && StringUtils.isNotEmpty(fieldValue)) {
                    qFilters[filterNum] = new QFilter("saler_tax_no", "=", fieldValue);
                }
                //默认为预勾选
                if ("operation".equals(filedName)) {
                    // "预勾选" becomes "1" and "撤销预勾选" becomes "0"; other text is kept. checkMust and
                    // doPrededuction treat any value other than "1" as a cancellation.
                    switch (fieldValue) {
                        case "预勾选":
                            fieldValue = "1";
                            break;
                        case "撤销预勾选":
                            fieldValue = "0";
                            break;

                        default:
                            break;
                    }
                    operationType = fieldValue;
                }

                filterNum++;
            }
            sheetAt.getSheetName();
            //后台处理数据，将结果存放到新增列中。
            Row row = sheetAt.getRow(rowIndex);
            // A row with a validation message is only annotated; it is never queried.
            if (!StringUtils.isEmpty(validDesc)) {
                row.createCell(lastCellNum).setCellValue(validDesc);
            } else {
                DynamicObject mainInfo = QueryServiceHelper.queryOne("rim_invoice",
                        "id, org.id as org, tax_org.id as tax_org, serial_no, invoice_type, deduction_purpose, not_deductible_type, "
                                + "deduction_flag, buyer_tax_no, invoice_date, total_tax_amount, transport_deduction, "
                                + "invoice_code, invoice_no, effective_tax_amount, tax_period, authenticate_flag,invoice_status,invoice_amount,invoice_risk_level",
                        qFilters);
                if (!ObjectUtils.isEmpty(mainInfo)) {
                    if (!ObjectUtils.isEmpty(mainInfo)) {
                        // The sheet's purpose and reason replace the stored ones before checkMust
                        // and doPrededuction run, so the checks and the choice between the
                        // transport and VAT tracks follow the row's values.
                        mainInfo.set("deduction_purpose", deduction_purpose);
                        mainInfo.set("not_deductible_type", not_deductible_type);
                        if ("1".equals(operationType)) {
                            // For selection only, the taxpayer type comes from the org passed in
                            // for the page, not from the invoice. A small-scale taxpayer row gets
                            // a message and is skipped without being counted.
                            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
                            if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
                                row.createCell(lastCellNum).setCellValue(ResManager.loadKDString("小规模纳税人不支持勾选确认，可根据企业在税局的信息，在示例平台企业基础资料修改",
                                        "ReadySelectService_37", "imc-rim-formplugin"));
                                continue;
                            }
                        }
                        // Only a row that passes checkMust is submitted; its serial number is
                        // collected and status becomes "1".
                        String message = checkMust(mainInfo, taxPeriods, operationType);
                        if (!StringUtils.isEmpty(message)) {
                            row.createCell(lastCellNum).setCellValue(message);
                        } else {
                            // Excel operations are recorded with operation kind "4".
                            doPrededuction(mainInfo, taxPeriods, deduction_purpose, operationType, batchNo, "4");
                            row.createCell(lastCellNum).setCellValue(SELECT_SUCCESS);
                            status = "1";
                            serialNos.add(mainInfo.getString("serial_no"));
                        }
                    } else {
                        sheetAt.getRow(rowIndex).createCell(lastCellNum).setCellValue(SELECT_NOTFOUND);
                    }
                } else {
                    // A row whose filters match no invoice is annotated as not found, and its raw
                    // text is collected under illegalInvoiceInfo.
                    illegalInvoiceInfo.add(sb.substring(0, sb.length() - 1));
                    sheetAt.getRow(rowIndex).createCell(lastCellNum).setCellValue(SELECT_NOTFOUND);
                }

            }

        }
        List<String> statusList = new ArrayList<>();
        statusList.add(status);
        result.put("serialNos", serialNos);
        result.put("illegalInvoiceInfo", illegalInvoiceInfo);
        result.put("status", statusList);
        return result;
    }

    /**
     * Validation for the scanner path; the result keeps errcode "0000" when every check passes.
     * The organisation, tax organisation and type checks return at once with "0001" or "0008". The
     * remaining checks form one else-if chain, so only the first state failure is reported, with a
     * code from "0002" to "0007".
     */
    private JSONObject checkValid(DynamicObject mainInfo, Date taxPeriod, Long orgId, Long taxOrgId, boolean isVat) {
        JSONObject object = new JSONObject();
        object.put("errcode", "0000");// 发票满足预勾选条件（预勾选成功）
        String authenticate_flag = mainInfo.getString("authenticate_flag");
        String deduction_flag = mainInfo.getString("deduction_flag");
        BigDecimal total_tax_amount = mainInfo.getBigDecimal("total_tax_amount");
        BigDecimal effective_tax_amount = mainInfo.getBigDecimal("effective_tax_amount");
        Date invoice_date = mainInfo.getDate("invoice_date");
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainInfo.get("invoice_type"));
        String transport_deduction = mainInfo.getString("transport_deduction");
        logger.info("预勾选合法性校验-发票代码：{} 发票序列号：{} "
                + "旅客运输抵扣：{} 抵扣标识:{} 勾选状态:{}", mainInfo.getString("invoice_no"),
                mainInfo.getString("serial_no"), transport_deduction, authenticate_flag);
        long org = DynamicObjectUtil.getDynamicObjectLongValue(mainInfo.get("org"));
        long taxorg = DynamicObjectUtil.getDynamicObjectLongValue(mainInfo.get("tax_org"));
        // orgId is unboxed, so the organisation ids are compared by value; a null orgId or
        // taxOrgId skips that check.
        if (orgId != null && orgId != org) {// 发票不属于当前核算组织
            object.put("errcode", "0001");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票不属于当前页面所选核算组织。",
                    "ReadyDeductSelectSerive_26", "imc-rim-common"));
            return object;
        }
        if (taxOrgId != null && taxorg != taxOrgId) {// 发票不属于当前税务组织
            object.put("errcode", "0001");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票不属于当前页面所选税务组织。",
                    "ReadyDeductSelectSerive_27", "imc-rim-common"));
            return object;
        }
        // isVat picks the type rule: canDeduction for the VAT track, canTransportDeduction for the
        // transport track.
        if (isVat && !InputInvoiceTypeEnum.canDeduction(invoiceType)) {
            object.put("errcode", "0008");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票不属于税局抵扣发票类型。",
                    "ReadyDeductSelectSerive_28", "imc-rim-common"));
            return object;
        }
        if (!isVat && !InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            object.put("errcode", "0008");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票不属于旅客运输抵扣发票类型。",
                    "ReadyDeductSelectSerive_29", "imc-rim-common"));
            return object;
        }
        // 勾选状态须为未勾选
        if (!StringUtils.isEmpty(authenticate_flag) && !"0".equals(authenticate_flag)) {
            // An empty value counts as not selected, both here and for transport_deduction below.
            object.put("errcode", "0002");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票勾选状态不是未勾选状态。",
                    "ReadyDeductSelectSerive_30", "imc-rim-common"));
            // 发票旅客运输状态是否为未抵扣状态
        } else if (!StringUtils.isEmpty(transport_deduction) && !"0".equals(transport_deduction)) {
            object.put("errcode", "0003");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票旅客运输抵扣不是未抵扣状态。",
                    "ReadyDeductSelectSerive_31", "imc-rim-common"));
            // 发票抵扣标识是否是可抵扣状态
        } else if (!"1".equals(deduction_flag)) {
            object.put("errcode", "0004");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票抵扣标识不是可抵扣状态。",
                    "ReadyDeductSelectSerive_32", "imc-rim-common"));
            // 发票税额必须要大于等于0
        } else if (total_tax_amount.compareTo(BigDecimal.ZERO) < 0) {
            // Examples: a total tax of -1.00 gives "0005"; a total of 10.00 with effective 12.00
            // gives "0006"; equal amounts pass.
            object.put("errcode", "0005");
            object.put("desc", ResManager.loadKDString("预勾选失败，该发票税额应大于等于0。",
                    "ReadyDeductSelectSerive_33", "imc-rim-common"));
            // 有效税额要小于等于税额
        } else if (effective_tax_amount.compareTo(total_tax_amount) > 0) {
            object.put("errcode", "0006");
            object.put("desc", ResManager.loadKDString("预勾选失败，发票“有效税额”应小于等于发票“税额”。",
                    "ReadyDeductSelectSerive_34", "imc-rim-common"));
            // 开票日期须早于所属期月末
        } else if (!invoice_date.before(DateUtils.getLastDateOfMonth(taxPeriod))) {
            // before is strict, so the invoice date must be earlier than the value
            // getLastDateOfMonth returns for the period.
            object.put("errcode", "0007");
            object.put("desc", ResManager.loadKDString("预勾选失败，发票的“开票日期”应小于等于“税控所属期”。",
                    "ReadyDeductSelectSerive_35", "imc-rim-common"));
        }
        return object;
    }

    /**
     * 扫描仪预勾选多线程
     */
    public void recognitionReadySelect(RequestContext requestContext, String url, String name, String pageId, Long orgId, Long taxOrgId, Date taxPeriod, JSONObject config) {
        // Hands the request context, file reference and page parameters to a
        // RecognitionReadySelectTask and queues it on the shared two-thread pool. The call returns
        // without waiting for the task to run.
        logger.info("扫描仪预勾选-url:{}, name:{}", url, name);
        RecognitionReadySelectTask recognitionReadySelectTask = new RecognitionReadySelectTask(requestContext, url, name,
                pageId, orgId, taxOrgId, taxPeriod, config);
        recognitionThreadPool.submit(recognitionReadySelectTask);
    }

    /**
     * Normalises recognised fields to invoice_code and invoice_no. Air tickets use the e-ticket
     * number and print number and add the passenger identity number. Paper train tickets use the
     * train number and printing sequence number. Every other type uses its own code and number. A
     * null type or empty input yields an empty object.
     */
    public JSONObject getConvertInfo(Long invoiceType, JSONObject invoice) {
        JSONObject jsonObject = new JSONObject();
        if (invoiceType == null || ObjectUtils.isEmpty(invoice)) {
            return jsonObject;
        }

        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            jsonObject.put("invoice_code", invoice.getString("electronicTicketNum"));
            jsonObject.put("invoice_no", invoice.getString("printNum"));
            jsonObject.put("customer_id_no", invoice.getString("customerIdentityNum"));
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            jsonObject.put("invoice_code", invoice.getString("trainNum"));
            jsonObject.put("invoice_no", invoice.getString("printingSequenceNo"));
        } else {
            jsonObject.put("invoice_code", invoice.getString("invoiceCode"));
            jsonObject.put("invoice_no", invoice.getString("invoiceNo"));
        }
        return jsonObject;
    }

    private void saveSelectAccount(String batchNo, JSONArray taxDeductInvoiceArray, String deductibleMode, Date taxPeriod) {
        // Defaults selectOperaType to "1".
        saveSelectAccount(batchNo, taxDeductInvoiceArray, deductibleMode, taxPeriod, "1");
    }

    /**
     * 更新预勾选台账和操作日志
     */
    private void saveSelectAccount(String batchNo, JSONArray taxDeductInvoiceArray, String deductibleMode, Date taxPeriod, String selectOperaType) {
        // Writes one ledger entry per invoice plus one log entry for the batch. The array must be
        // non-empty, because orgId and taxNo are read from element 0; readyDeductSelect and
        // vatSelect both pass at least one element.
        SelectAccountService selectAccountService = new SelectAccountService();
        JSONArray selectAccountList = new JSONArray();
        for (int j = 0; j < taxDeductInvoiceArray.size(); j++) {
            JSONObject object = taxDeductInvoiceArray.getJSONObject(j);
            JSONObject account = new JSONObject();
            account.put("batch_no", batchNo);
            account.put("serial_no", object.getString("serial_no"));
            // The ledger's deduction_purpose holds the deductible mode passed in ("5" when
            // selecting, "-5" when cancelling in this class), not the invoice's own purpose.
            account.put("deduction_purpose", deductibleMode);
            // select_status "0", select_result "1" and handle_status "1" are the same for every
            // entry.
            account.put("select_status", "0");
            account.put("effective_tax_amount", object.getBigDecimal("effective_tax_amount"));
            account.put("select_result", "1");
            account.put("handle_status", "1");
            account.put("select_opera_type", selectOperaType);// 预勾选类型:正常预勾选,excel,扫描仪/扫码
            selectAccountList.add(account);
        }
        JSONObject logParam = new JSONObject();
        // The period is formatted as yyyyMM and omitted when null. A new SimpleDateFormat is
        // created on each call, so no formatter is shared between threads.
        if (taxPeriod != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
            String formatPeriod = sdf.format(taxPeriod);
            logParam.put("taxPeriod", formatPeriod);
        }
        Long orgId = taxDeductInvoiceArray.getJSONObject(0).getLong("orgId");
        // A missing or zero orgId on the first element falls back to the organisation of the
        // current request context.
        if (orgId == null || orgId == 0) {
            orgId = RequestContext.get().getOrgId();
        }
        logParam.put("orgId", orgId);
        String taxNo = taxDeductInvoiceArray.getJSONObject(0).getString("taxNo");
        logParam.put("taxNo", taxNo);
        logParam.put("batchNo", batchNo);
        logParam.put("asyncFlag", "0");
        // selectType "5" and asyncFlag "0" are the same for every log written here.
        logParam.put("selectType", "5");
        logParam.put("selectOperaType", selectOperaType);// 预勾选类型:正常预勾选,excel,扫描仪/扫码
        logParam.put("deductibleMode", deductibleMode);
        logParam.put("handleStatus", "1");
        selectAccountService.saveSelectLogAndAccount(logParam, selectAccountList);
    }

    private String getBatchNo() {
        // Each call produces a new batch number from the project's UUID helper, with "READY" as
        // the argument.
        return UUID.getBatchNo("READY");
    }

    /**
     * 是否电子类发票
     */
    private boolean isEleInvoice(String entityName) {
        // True only for these three entity names.
        return "rim_inv_electric".equals(entityName) ||
                "rim_inv_air_ele".equals(entityName) ||
                "rim_inv_train_ele".equals(entityName);
    }

    /**
     * 判断发票勾选是否有禁止操作
     */
    public String checkMust(DynamicObject dynamicObject, Date taxPeriods, String operateType) {
        // Returns null when every check passes, otherwise one message. For a selection ("1") the
        // stored flag must be empty or "0", and deductible types need a purpose. Any other
        // operation is a cancellation and needs flag "4" or "2".
        String message = null;
        String invoiceNo = dynamicObject.getString("invoice_no");
        String invoiceCode = dynamicObject.getString("invoice_code");
        if (StringUtils.isEmpty(invoiceCode)) {
            // A blank code becomes a single space so the formatted messages still read sensibly.
            invoiceCode = " ";
        }
        long invoiceType = dynamicObject.getLong("invoice_type");
        String deduction_purpose = dynamicObject.getString("deduction_purpose");
        // Taken through getAuthenticateFlag, so ordinary electronic invoices may report their
        // transport flag instead.
        String authenticateFlag = getAuthenticateFlag(dynamicObject);

        if ("1".equals(operateType)) {
            if (StringUtils.isNotEmpty(authenticateFlag) && !"0".equals(authenticateFlag)) {
                message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不是未勾选状态，不能提交预勾选",
                        "ReadySelectService_25", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                return message;
            }

            if ((InputInvoiceTypeEnum.canDeduction(invoiceType)
                    || InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) ||
                    InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) && StringUtils.isEmpty(deduction_purpose)) {
                message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s未填写抵扣用途，不能提交预勾选",
                        "ReadySelectService_35", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                return message;
            }
        } else {
            if (!"4".equals(authenticateFlag) && !"2".equals(authenticateFlag)) {
                message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不是预勾选状态，不能撤销预勾选",
                        "ReadySelectService_24", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                return message;
            }
        }

        // 不支持预抵扣的发票类型
        if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceType)&& !InputInvoiceTypeEnum.canDeductionPre(invoiceType)) {
            // This message is kept rather than returned. For a cancellation it is the final
            // result. For a selection a later failing check replaces it, and if none fails, it is
            // still returned at the end.
            message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持预抵扣的发票类型",
                    "ReadySelectService_34", "imc-rim-formplugin"), invoiceCode, invoiceNo);
        }

        // Purpose codes follow selectSubmit's mapping: 1 deduct, 2 not deduct, 3 refund, 4
        // passenger transport. Each purpose is checked against what the invoice type supports.
        if ("1".equals(operateType)) {

            // 退税抵扣
            if ("3".equals(deduction_purpose) && !InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceType)) {
                message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持退税抵扣用途",
                        "ReadySelectService_21", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                return message;
            } else if ("4".equals(deduction_purpose)) { // 旅客运输抵扣

                if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途",
                            "ReadySelectService_23", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                // Ordinary electronic invoices can take the transport purpose only if
                // transport_deduction is filled, and the two deduct purposes only if
                // authenticate_flag is filled; a blank field rejects that purpose.
                if ((InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) && StringUtils.isBlank(dynamicObject.getString("transport_deduction"))) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途",
                            "ReadySelectService_23", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }
            }

            // 抵扣、不抵扣用途
            if ("1".equals(deduction_purpose) || "2".equals(deduction_purpose)) {
                if (!InputInvoiceTypeEnum.canDeduction(invoiceType) && !InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选抵扣/不抵扣用途",
                            "ReadySelectService_22", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                if ((InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                        InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) && StringUtils.isBlank(dynamicObject.getString("authenticate_flag"))) {

                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选抵扣/不抵扣用途",
                            "ReadySelectService_22", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }
            }

            // VAT types must have invoice_status "0" or "7" and a non-negative invoice_amount;
            // invoice_risk_level "3" is rejected. These fields are read from the passed record,
            // which selectSubmit queries with all three fields.
            if (InputInvoiceTypeEnum.isVatType(invoiceType)) {
                String invoiceStatus = dynamicObject.getString("invoice_status");
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s发票状态不为正常或部分红冲，不能提交预勾选",
                            "ReadySelectService_26", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                // 蓝字
                long invoiceAmount = dynamicObject.getLong("invoice_amount");
                if (invoiceAmount < 0) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不是蓝字发票，不能提交预勾选",
                            "ReadySelectService_28", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                String riskLevel = dynamicObject.getString("invoice_risk_level");
                if ("3".equals(riskLevel)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s风险等级为异常凭证不能勾选",
                            "ReadySelectService_29", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

            }


            // The abnormal-sign fields are not in the passed record, so the type-specific entity
            // is queried by serial number; when no row matches, a not-found message is returned.
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            QFilter filter = new QFilter("serial_no", "=", dynamicObject.getString("serial_no"));
            // 机动车异常标识
            if (InputInvoiceTypeEnum.hasMotorAbnormalFlag(invoiceType)) {

                DynamicObject invoice = QueryServiceHelper.queryOne(entity, "id,motor_abnormal_sign", new QFilter[]{
                        filter
                });
                if (invoice == null) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s查询不到发票",
                            "ReadySelectService_33", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                String abnormalFlag = invoice.getString("motor_abnormal_sign");
                // Motor sign "3" is rejected; blank or any other value passes.
                if (!StringUtils.isBlank(abnormalFlag) && "3".equals(abnormalFlag)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s机动车异常标识为高风险不能勾选",
                            "ReadySelectService_30", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }
            }

            // 成品油标识
            if (InputInvoiceTypeEnum.hasOilAbnormalSign(invoiceType)) {

                DynamicObject invoice = QueryServiceHelper.queryOne(entity, "id,oil_abnormal_sign", new QFilter[]{
                        filter
                });
                if (invoice == null) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s查询不到发票",
                            "ReadySelectService_33", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

                String oilFlag = invoice.getString("oil_abnormal_sign");
                // The oil sign must be blank or "9".
                if (StringUtils.isNotBlank(oilFlag) && !"9".equals(oilFlag)) {
                    message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s成品油异常标识为不是正常，不能勾选",
                            "ReadySelectService_31", "imc-rim-formplugin"), invoiceCode, invoiceNo);
                    return message;
                }

            }
            Date invoiceDate = dynamicObject.getDate("invoice_date");
            // The date is checked against the month end of taxPeriods. This message is the last
            // one that can be set, so it is what gets returned when the check fails.
            if (!DateUtils.isDateBeforeEndOfMonth(invoiceDate, taxPeriods)) {
                message = String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s开票日期大于税款所属期，不能勾选",
                        "ReadySelectService_32", "imc-rim-formplugin"), invoiceCode, invoiceNo);
            }
        }

        return message;
    }


    /**
     * 取勾选标识（旅客运输类发票取旅客运输抵扣标识）
     */
    public String getAuthenticateFlag(DynamicObject dynamicObject) {
        // Ordinary electronic invoices carry both a selection flag and a transport flag. A read
        // failure on either counts as "0"; both blank gives "0"; exactly one blank gives the
        // other. When both are filled, the general rule below applies. Example: transport "" with
        // authenticate "4" gives "4".
        Long invoiceType = dynamicObject.getLong("invoice_type");
        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            String transportFlag;
            try {
                transportFlag = dynamicObject.getString("transport_deduction");
            } catch (Exception e) {
                transportFlag = "0";
            }
            String authenticateFlag;
            try {
                authenticateFlag = dynamicObject.getString("authenticate_flag");
            } catch (Exception e) {
                authenticateFlag = "0";
            }

            if (StringUtils.isBlank(transportFlag) && StringUtils.isBlank(authenticateFlag)) {
                return "0";
            } else {
                if (StringUtils.isBlank(transportFlag)) {
                    return authenticateFlag;
                } else if (StringUtils.isBlank(authenticateFlag)) {
                    return transportFlag;
                }
            }
        }

        // Transport-capable types report transport_deduction; all other types report
        // authenticate_flag.
        if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
            return dynamicObject.getString("transport_deduction");
        } else {
            return dynamicObject.getString("authenticate_flag");
        }

    }

    /**
     * Chooses the track and direction for one invoice, then delegates to readyDeductSelect or
     * readyDeductTransport, which check the stored flag again. The VAT track is taken when
     * cancelling with flag "4", or when the flag is "0" and the purpose is not "4"; && binds
     * tighter than ||, so the condition groups as written. Examples: select with flag "0" and
     * purpose "1" goes to readyDeductSelect with "4"; select with flag "0" and purpose "4" goes to
     * readyDeductTransport with "2"; cancel with flag "2" goes to readyDeductTransport with "0".
     */
    public void doPrededuction(DynamicObject mainInfo, Date taxPeriods, String deduction_purpose, String operationType, String batchNo, String selectOperaType) {
        String authenticateFlag = getAuthenticateFlag(mainInfo);
        if ("0".equals(operationType) && "4".equals(authenticateFlag)
                || ("0".equals(authenticateFlag) && !"4".equals(deduction_purpose))) {// 按勾选标识预勾选或撤销

            JSONArray taxDeductInvoiceArray = new JSONArray();
            JSONObject jsonObject = DynamicObjectUtil.dynamicObject2Json(mainInfo);
            // A zero effective tax amount falls back to the total tax amount, as in vatSelect.
            String effective_tax_amount = mainInfo.getString("effective_tax_amount");
            BigDecimal eta = new BigDecimal(effective_tax_amount);
            if (eta.compareTo(BigDecimal.ZERO) == 0) {
                effective_tax_amount = mainInfo.getString("total_tax_amount");
            }

            jsonObject.put("effective_tax_amount", effective_tax_amount);
            jsonObject.put("tax_period", DateUtils.format(taxPeriods, "yyyyMM"));
            // Overwritten just below, according to the operation.
            jsonObject.put("authenticate_flag", "4");

            taxDeductInvoiceArray.add(jsonObject);
            ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();

            if (("1".equals(operationType))) {
                jsonObject.put("authenticate_flag", "4");
                // "4" selects with mode "5". "0" cancels with mode "-5" and keeps only invoices
                // whose stored flag is "4".
                selectSerive.readyDeductSelect(taxDeductInvoiceArray, "4", taxPeriods, batchNo, selectOperaType);
            } else {
                jsonObject.put("authenticate_flag", "0");
                selectSerive.readyDeductSelect(taxDeductInvoiceArray, "0", taxPeriods, batchNo, selectOperaType);
            }
        } else {

            List<String> serialNoList = Lists.newArrayList();
            String serialNo = mainInfo.getString("serial_no");
            serialNoList.add(serialNo);
            ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();

            if ("1".equals(operationType)) {
                // "2" selects on the transport track. "0" cancels and keeps only invoices whose
                // transport_deduction is "2".
                selectSerive.readyDeductTransport(serialNoList, "2", taxPeriods, batchNo, selectOperaType);
            } else {
                selectSerive.readyDeductTransport(serialNoList, "0", taxPeriods, batchNo, selectOperaType);
            }
        }
    }

}
