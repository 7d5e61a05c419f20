/*
 * Converts one spreadsheet sheet of invoice records into a JSON object for import. call() reads a
 * '#'-separated header from the first row to get the target table name and a sheet id, takes
 * column field names from the third row, then turns every existing row from the fifth onward into
 * a map keyed by those names. Along the way it maps display labels to stored codes, resolves
 * organisation numbers to ids with a query, and copies some values under extra alias keys. A row
 * that fails keeps an error flag and message instead of stopping the sheet. Being a Callable, the
 * task can be submitted to an executor, and getStringValueFromCell supplies the text of every
 * cell.
 */
package kd.imc.rim.common.invoice.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.invoice.save.impl.TrainEleSaveService;
import kd.imc.rim.common.utils.DeductionUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * excel解析
 */
public class ExcelResolveTask implements Callable<JSONObject> {

    /**
     * Used only by call() to record which one-based row and which field failed.
     */
    private static Log logger = LogFactory.getLog(ExcelResolveTask.class);

    /**
     * The sheet that call() reads; it is set by the constructor or setSheet.
     */
    private Sheet sheet;

    /**
     * Keeps the sheet only; nothing is read until call() runs.
     */
    public ExcelResolveTask(Sheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Returns a JSON object with sheetName, sheetId, table and data, where data holds one entry
     * per non-missing data row. A bad first-row header aborts the whole sheet with an exception. A
     * bad value only marks its own row.
     */
    @Override
    public JSONObject call() throws Exception {
        // getLastRowNum is zero-based, so adding 1 gives a count. Rows in between may be missing
        // and yield null from getRow.
        int rows = sheet.getLastRowNum() + 1;//获取工作表中的行数，不一定是完全数据
        String sheetName = sheet.getSheetName();
        //解析excel文件数据
        List<Map<String, Object>> excelEntities = new ArrayList<>(rows);
        // Cell 0 of the first row must hold text with at least three '#'-separated parts. The row
        // itself must exist, or getCell fails.
        Row tableRow = sheet.getRow(0);// 行
        String entityNameStr = getStringValueFromCell(tableRow.getCell(0));
        // This is a checked Exception thrown outside the per-row try, so it ends the task and no
        // partial data is returned.
        if (entityNameStr == null || entityNameStr.split("#").length < 3){
            throw new Exception(ResManager.loadKDString("解析excel异常：第一行表名解析失败。","ExcelResolveTask_0", "imc-rim-common", new Object[0]));
        }
        // For a header such as "Invoices # my_table # 12", the table is "my_table" and the sheet
        // id is "12" once the parts are trimmed.
        String entityName = entityNameStr.split("#")[1].trim();
        String sheetId = entityNameStr.split("#")[2].trim();

        // The third row (index 2) holds the field names. Rows at index 1 and 3 are never read, and
        // data starts at index 4.
        Row filedNameRow = sheet.getRow(2);// 行
        // getLastCellNum is one past the last cell index, so it counts columns. It bounds the
        // reading of both the header and data rows, so data cells to the right of the last header
        // column are ignored.
        int lastCellNum = filedNameRow.getLastCellNum();
        List<String> fieldNameList = new ArrayList<>(lastCellNum);
        String fieldName = null;
        //筛选出要导入的字段
        for (int i = 0; i < lastCellNum; i++) {
            // A missing header cell gives "" rather than null, so list position i always matches
            // column i.
            fieldName = getStringValueFromCell(filedNameRow.getCell(i));
            fieldNameList.add(fieldName);
        }
        // Data starts at the fifth row and runs to the last row, so a row after an empty one is
        // still read.
        for (int rowIndex = 4; rowIndex < rows; rowIndex++) {
            // A fresh map per row; keys come from header text plus alias and status keys added
            // below.
            Map<String, Object> filedValueMap = new HashMap<>(lastCellNum);
            Row filedValueRow = sheet.getRow(rowIndex);
            if (ObjectUtils.isEmpty(filedValueRow)) {
                // 行为空直接跳过
                continue;
            }
            // A single try covers the whole row, so the first failing field stops reading that
            // row's remaining columns.
            try {
                for (int i = 0; i < lastCellNum; i++) {
                    String filedName = fieldNameList.get(i);
                    // Columns without a header are skipped and contribute nothing to the row's
                    // map.
                    if (StringUtils.isBlank(filedName)) {
                        continue;
                    }
                    // The trimmed name is written to the variable declared outside the loop, so
                    // the catch block can report the field being processed when the error
                    // occurred.
                    fieldName = filedName.trim();
                    // A missing cell gives "", so the label switches below never see null from
                    // this call.
                    String fieldValue = getStringValueFromCell(filedValueRow.getCell(i));
                    if (StringUtils.isNotBlank(fieldValue)) {
                        fieldValue = fieldValue.trim();
                    }
                    //时间字段单独取出来
                    if (("time".equals(fieldName) || "time_get_on".equals(fieldName) || "time_get_off".equals(fieldName)) && filedValueRow.getCell(i) != null) {
                        // For the time columns, DataFormatter renders the cell as Excel displays
                        // it under its own format. This replaces the MM/dd/yyyy text that date
                        // cells otherwise get, so a time part shown by the cell's format is kept.
                        fieldValue = new DataFormatter().formatCellValue(filedValueRow.getCell(i));
                    }
                    //校验码截取后6位
                    if ("check_code".equals(fieldName) && fieldValue.length() > 6) {
                        // Only the last six characters are kept, e.g. "12345678901234567890"
                        // becomes "567890". Values of six characters or fewer are left as they
                        // are.
                        fieldValue = fieldValue.substring(fieldValue.length() - 6);
                    }
                    if ("expense_status".equals(fieldName)) {
                        // Each label switch accepts a Chinese or English label and replaces it
                        // with its code. An empty value passes through unchanged. Any other text
                        // throws KDBizException, which the row's catch turns into an error mark on
                        // the row.
                        switch (fieldValue) {
                        case "未报销":
                        case "Unreimbursed":
                            fieldValue = "1";
                            break;
                        case "审核中":
                        case "In Review":
                            fieldValue = "30";
                            break;
                        case "已报销":
                        case "Reimbursed":
                            fieldValue = "60";
                            break;
                        case "已入账":
                        case "Posted":
                            fieldValue = "65";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“报销状态”格式不正确。","ExcelResolveTask_1", "imc-rim-common", new Object[0]));
                        }
                    }
                    if ("authenticate_flag".equals(filedName)) {
                        switch (fieldValue) {
                        case "未勾选":
                        case "Not Pre-checked":
                            fieldValue = "0";
                            break;
                        case "预抵扣":
                        case "Pre-deduction":
                            fieldValue = "4";
                            break;
                        case "勾选":
                        case "Select":
                            fieldValue = "1";
                            break;
                        case "勾选认证":
                        case "Check Authentication":
                            fieldValue = "2";
                            break;
                        case "扫描认证":
                        case "Scanning Authentication":
                            fieldValue = "3";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“勾选状态”格式不正确。","ExcelResolveTask_2", "imc-rim-common", new Object[0]));
                        }
                    }
                    //发票状态转换
                    if ("invoice_status".equals(fieldName)) {
                        switch (fieldValue) {
                        case "正常":
                        case "Normal":
                            fieldValue = "0";
                            break;
                        case "失控":
                        case "Out of Control":
                            fieldValue = "1";
                            break;
                        case "作废":
                        case "Voided":
                            fieldValue = "2";
                            break;
                        case "红冲":
                        case "Reversal":
                            fieldValue = "3";
                            break;
                        case "异常":
                        case "Exception":
                            fieldValue = "4";
                            break;
                        case "部分红冲":
                        case "Partial Reversal":
                            fieldValue = "7";
                            break;
                        case "全额红冲":
                        case "All Reversal":
                            fieldValue = "8";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“发票状态”格式不正确。","ExcelResolveTask_3", "imc-rim-common", new Object[0]));
                        }
                    }
                    //抵扣用途转换
                    if ("deduction_purpose".equals(fieldName)) {
                        switch (fieldValue) {
                        case "抵扣":
                        case "Deductible":
                            fieldValue = "1";
                            break;
                        case "不抵扣":
                        case "Non-deductible":
                            fieldValue = "2";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“抵扣用途”格式不正确。","ExcelResolveTask_4", "imc-rim-common", new Object[0]));
                        }
                    }
                    //不抵扣原因
                    if ("not_deductible_type".equals(fieldName)) {
                        switch (fieldValue) {
                        case "用于非应税项目":
                        case "For Non-taxable Project":
                            fieldValue = "1";
                            break;
                        case "用于免税项目":
                        case "For Tax-Free Project":
                            fieldValue = "2";
                            break;
                        case "用于集体福利或者个人消费":
                        case "For Company Welfare and Personal Consumption":
                            fieldValue = "3";
                            break;
                        case "遭受非正常损失":
                        case "Suffering Abnormal Losses":
                            fieldValue = "4";
                            break;
                        case "其他":
                        case "Other":
                            fieldValue = "5";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“不抵扣原因”格式不正确。","ExcelResolveTask_5", "imc-rim-common", new Object[0]));
                        }
                    }
                    //特定业务类型
                    if ("special_type_mark".equals(fieldName)) {
                        // Only Chinese labels are accepted here, and the codes come from
                        // SpecialTypeMarkEnum rather than literals.
                        switch (fieldValue) {
                        case "成品油发票":
                            fieldValue = SpecialTypeMarkEnum.REFINED_OIL.getCode();
                            break;
                        case "稀土发票":
                            fieldValue = SpecialTypeMarkEnum.RARE_EARTH_ELEMENTS.getCode();
                            break;
                        case "机动车发票":
                            fieldValue = SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();
                            break;
                        case "农产品收购发票":
                            fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE.getCode();
                            break;
                        case "石脑油发票":
                            fieldValue = SpecialTypeMarkEnum.NAPHTHA.getCode();
                            break;
                        case "卷烟发票":
                            fieldValue = SpecialTypeMarkEnum.CIGARETTE.getCode();
                            break;
                        case "建筑服务发票":
                            fieldValue = SpecialTypeMarkEnum.CONSTRUCTION_SERVICE.getCode();
                            break;
                        case "货物运输服务发票":
                            fieldValue = SpecialTypeMarkEnum.FREIGHT_SERVICE.getCode();
                            break;
                        case "不动产销售服务发票":
                            fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE.getCode();
                            break;
                        case "不动产经营租赁服务":
                            fieldValue = SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE.getCode();
                            break;
                        case "代收车船税发票":
                            fieldValue = SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION.getCode();
                            break;
                        case "旅客运输服务发票":
                            fieldValue = SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE.getCode();
                            break;
                        case "自产农产品销售发票":
                            fieldValue = SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES.getCode();
                            break;
                        case "通行费发票":
                            fieldValue = SpecialTypeMarkEnum.TOLL_FEE.getCode();
                            break;
                        case "医疗服务（住院）发票":
                            fieldValue = SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE.getCode();
                            break;
                        case "医疗服务（门诊）发票":
                            fieldValue = SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE.getCode();
                            break;
                        case "拖拉机和联合收割机发票":
                            fieldValue = SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER.getCode();
                            break;
                        case "二手车发票":
                            fieldValue = SpecialTypeMarkEnum.USERED_CAR.getCode();
                            break;
                        case "光伏收购发票":
                            fieldValue = SpecialTypeMarkEnum.PHOTOVOLTAIC_ACQUISITION.getCode();
                            break;
                        case "出口发票":
                            fieldValue = SpecialTypeMarkEnum.EXPORT.getCode();
                            break;
                        case "农产品发票":
                            fieldValue = SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS.getCode();
                            break;
                        case "稀土矿产品发票":
                            fieldValue = SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS.getCode();
                            break;
                        case "稀土产成品发票":
                            fieldValue = SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS.getCode();
                            break;
                        case "铁路电子客票":
                            fieldValue = SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode();
                            break;
                        case "航空运输电子客票行程单":
                            fieldValue = SpecialTypeMarkEnum.AIR_ELETRIC.getCode();
                            break;
                        case "电子烟":
                            fieldValue = SpecialTypeMarkEnum.ELE_CIGARETTE.getCode();
                            break;
                        case "正常开具":
                            fieldValue = SpecialTypeMarkEnum.NORMAL_ISSUANCE.getCode();
                            break;
                        case "反向开具":
                            fieldValue = SpecialTypeMarkEnum.REVERSE_ISSUANCE.getCode();
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“特定业务类型”格式不正确。","ExcelResolveTask_10", "imc-rim-common", new Object[0]));
                        }
                    }
                    //是否可抵扣
                    if ("deduction_flag".equals(fieldName)) {
                        switch (fieldValue) {
                        case "不可抵扣":
                        case "Nondeductible":
                            fieldValue = "0";
                            break;
                        case "可抵扣":
                        case "Deductible":
                            fieldValue = "1";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“是否可抵扣”格式不正确。","ExcelResolveTask_6", "imc-rim-common", new Object[0]));
                        }
                    }
                    //旅运抵扣
                    if ("transport_deduction".equals(fieldName)) {
                        switch (fieldValue) {
                        // These codes belong to this column only: "Pre-deduction" becomes "2" here
                        // but "4" under authenticate_flag.
                        case "预抵扣":
                        case "Pre-deduction":
                            fieldValue = "2";
                            break;
                        case "已抵扣":
                        case "Deducted":
                            fieldValue = "1";
                            break;
                        case "未抵扣":
                        case "Not Deducted":
                            fieldValue = "0";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“旅客运输抵扣状态”格式不正确。","ExcelResolveTask_7", "imc-rim-common", new Object[0]));
                        }
                    }

                    //原票状态
                    if ("original_state".equals(fieldName)) {
                        switch (fieldValue) {
                        case "已签收":
                        case "Acknowledged":
                            fieldValue = "1";
                            break;
                        case "未签收":
                        case "Not Signed":
                            fieldValue = "0";
                            break;
                        case "":
                            break;
                        default:
                            throw new KDBizException(ResManager.loadKDString("“是否签收”格式不正确。","ExcelResolveTask_8", "imc-rim-common", new Object[0]));
                        }
                    }

                    // The number is looked up twice, once for each key. Both keys get null when no
                    // organisation matches, while the raw number is still stored under the header
                    // name further down.
                    if ("org.number".equals(fieldName)) {
                        filedValueMap.put("org", getOrgId(fieldValue));
                        filedValueMap.put("org_id", getOrgId(fieldValue));
                    }
                    if ("tax_org.number".equals(fieldName)) {
                        // The tax organisation id goes under "tax_org"; the number itself stays
                        // under "tax_org.number".
                        filedValueMap.put("tax_org", getOrgId(fieldValue));
                    }
                    //设置空白费用字段默认值
                    if (("airport_construction_fee".equals(fieldName)
                        || "fuel_surcharge".equals(fieldName)
                        || "insurance_premium".equals(fieldName))
                        && ObjectUtils.isEmpty(fieldValue)) {
                        // An empty fee becomes "0" (BigDecimal.ZERO as text), so blank fee cells
                        // never reach the map as empty strings.
                        fieldValue = BigDecimal.ZERO.toString();
                    }

                    if ("invoice_source".equals(fieldName)) {
                        // The converted source value replaces the cell text and is stored under
                        // the same key.
                        fieldValue = DeductionUtils.convertInvoiceSource(fieldValue);
                    }

                    //发票风控
                    if ("invoice_risk_level".equals(fieldName)) {
                        // The converted risk level replaces the cell text in the same way.
                        fieldValue = DeductionUtils.convertInvoiceRiskLevel(fieldValue);
                    }
                    //发票来源
                    if ("resource".equals(fieldName) && StringUtils.isEmpty(fieldValue)) {
                        // Only an empty source gets this default; any text from the sheet is kept
                        // as it is.
                        fieldValue = "全票池EXCEL导入";
                    }
                    //铁路类型
                    if ("business_type".equals(fieldName)) {
                        // The railway business type label is turned into its code before storing.
                        fieldValue = TrainEleSaveService.getBusinessTypeCode(fieldValue);
                    }
                    if ("saler_tax_no".equals(fieldName)) {
                        // The seller tax number is copied under several alias keys. Because later
                        // puts overwrite earlier ones, a column to the right that is named after
                        // one of these aliases replaces the copied value.
                        filedValueMap.put("saler_id_no", fieldValue);
                        filedValueMap.put("sales_unit_code", fieldValue);
                        filedValueMap.put("saler_tax_no", fieldValue);
                        filedValueMap.put("seller_unif_soc_cre_code", fieldValue);
                    }
                    if ("buyer_tax_no".equals(fieldName)) {
                        // The buyer tax number is copied under three alias keys, with the same
                        // column-order overwrite rule as for the seller.
                        filedValueMap.put("buyer_id_no", fieldValue);
                        filedValueMap.put("pur_unified_cre_code", fieldValue);
                        filedValueMap.put("purch_unifie_soc_cre_code", fieldValue);
                    }
                    if ("saler_name".equals(fieldName)) {
                        // Party names are copied under the alternative seller and purchaser keys
                        // as well.
                        filedValueMap.put("seller_name", fieldValue);
                    }
                    if ("buyer_name".equals(fieldName)) {
                        filedValueMap.put("purchaser_name", fieldValue);
                    }
                    // The total tax copy happens only on air or train electronic invoice sheets.
                    // The match is made by comparing the enum code, as text, with the sheet id
                    // from the first row.
                    if ("tax_amount".equals(fieldName)
                        && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().toString().equals(sheetId)
                        || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().toString().equals(sheetId)
                    )) {
                        filedValueMap.put("total_tax_amount", fieldValue);
                    }
                    if ("invoice_amount".equals(fieldName)) {
                        // Each invoice amount is also copied as detail_amount.
                        filedValueMap.put("detail_amount", fieldValue);
                    }
                    // The value is stored under the header text exactly as it appears in the
                    // field-name row.
                    filedValueMap.put(filedName, fieldValue);
                }

            } catch (Exception e) {
                // rowIndex + 1 is the row number as Excel shows it; for index 4 that is row 5.
                // fieldName names the field reached last.
                logger.error("ExcelResolveTask-解析" + (rowIndex + 1) + "行，参数名为：" + fieldName + "的字段出错{}", e);
                // Fields stored before the failure stay in the map, and the row is still added to
                // the output with the error flag and message.
                filedValueMap.put("isResolveError", Boolean.TRUE);
                filedValueMap.put("resolveErrorMsg", String.format(ResManager.loadKDString("解析字段%1$s出错，请检查该字段格式是否正确。", "ExcelResolveTask_9", "imc-rim-common", new Object[0]), fieldName));
            }

            // excel导入
            filedValueMap.put("collect_type", "10");
            // Every non-missing data row, including rows that failed, is tagged with collect_type
            // "10" and added to the output.
            excelEntities.add(filedValueMap);
        }
        JSONObject sheetDataJson = new JSONObject();
        sheetDataJson.put("sheetName", sheetName);
        sheetDataJson.put("sheetId", sheetId);
        sheetDataJson.put("table", entityName);
        // Serializing and re-parsing turns the list of maps into a JSONArray of JSONObjects, one
        // per row, in sheet order.
        sheetDataJson.put("data", JSONArray.parseArray(JSONObject.toJSONString(excelEntities)));
        return sheetDataJson;

    }

    /**
     * Returns the "id" of the bos_org record whose number equals the argument, or null when the
     * query finds none.
     */
    public Object getOrgId(String number) {
        QFilter filter = new QFilter("number", "=", number);
        // Only the id column is fetched, and at most one record is used.
        DynamicObject obj = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{filter});
        if (obj != null) {
            return obj.get("id");
        }
        return null;
    }

    /**
     * Returns "" for a null, blank or error cell, and for a formula whose cached result is none of
     * string, numeric or boolean. Other cells yield text.
     */
    private static String getStringValueFromCell(Cell cell) {
        // Because the formatter is created per call, it is never shared between threads;
        // SimpleDateFormat is not thread-safe.
        SimpleDateFormat sFormat = new SimpleDateFormat("MM/dd/yyyy");
        String cellValue = "";
        if (cell == null) {
            return cellValue;
        }
        // 判断数据的类型
        if (cell.getCellType() == CellType.STRING) {
            cellValue = cell.getStringCellValue();
        } else if (cell.getCellType() == CellType.NUMERIC) {
            // Plain numbers go through BigDecimal so that large values are not written in exponent
            // form. For example, 100.0 becomes "1E+2" after stripTrailingZeros and then "100" from
            // toPlainString, and 3.50 becomes "3.5".
            if (!DateUtil.isCellDateFormatted(cell)) {
                // 采用BigDecimal取值，避免科学计数法
                cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
                // 类型转字符串
                return cellValue.trim();
            } else{
                // A date-formatted number is an Excel date serial. It is turned into a Date and
                // written as MM/dd/yyyy, which drops any time of day.
                double d = cell.getNumericCellValue();
                Date date = DateUtil.getJavaDate(d);
                cellValue = sFormat.format(date);
            }
        } else if (cell.getCellType() == CellType.BLANK) {
            cellValue = "";
        } else if (cell.getCellType() == CellType.BOOLEAN) {
            // Boolean cells become "true" or "false".
            cellValue = String.valueOf(cell.getBooleanCellValue());
        } else if (cell.getCellType() == CellType.ERROR) {
            // Error cells are read as empty, as if blank.
            cellValue = "";
        } else if (cell.getCellType() == CellType.FORMULA) {
            // For a formula cell this returns its cached computed result.
            CellType resultType = cell.getCachedFormulaResultType();
            // Only the cached result is read; the formula is never recalculated here. Its result
            // goes through the same string, date, number and boolean rules used for plain cells.
            if (resultType == CellType.STRING) {
                cellValue = cell.getStringCellValue();
            } else if (resultType == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                cellValue = sFormat.format(cell.getDateCellValue());
            } else if (resultType == CellType.NUMERIC) {
                cellValue = new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString();
            } else if (resultType == CellType.BOOLEAN) {
                cellValue = String.valueOf(cell.getBooleanCellValue());
            }
        }
        return cellValue;
    }

    private static double roundTo13Decimals(double value) {
        double scale = Math.pow(10, 13); // 保留13位小数
        return Math.round(value * scale) / scale; // 四舍五入
    }

    /**
     * Returns the sheet this task reads.
     */
    public Sheet getSheet() {
        return sheet;
    }

    /**
     * Replaces the sheet; call() reads whichever sheet is set when it runs.
     */
    public void setSheet(Sheet sheet) {
        this.sheet = sheet;
    }
}
