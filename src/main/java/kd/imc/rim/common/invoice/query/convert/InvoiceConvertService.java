/*
 * Maps a stored invoice to the query API's JSON. newInstance chooses a subclass from the invoice
 * type code and then records that code on the instance. convert(DynamicObject, ...) merges the
 * rows into one map and passes it to convert(Map), which runs setMainField and then
 * setDetailField. Subclasses override setDetailField and may call setDeductionData and
 * setProxyMark. The resource and needEleTicketItems fields are instance state that must be set
 * before convert, through newInstance(type, resource) or the setters. The static helpers putAll
 * and updateAirInvocieAmount work on plain maps and use no instance state.
 */
package kd.imc.rim.common.invoice.query.convert;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.convert.impl.AirConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.AirEleConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.CustomConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.ElectricConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.FinancialConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.GeneralConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OrdinaryConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.OverSeaConverService;
import kd.imc.rim.common.invoice.query.convert.impl.TaxProofConvertService;
import kd.imc.rim.common.invoice.query.convert.impl.TrainEleConvertService;
import kd.imc.rim.common.untrans.RimConstellationUntrans;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DynamicObjectUtil;

/**
 * Turns a stored invoice (the rim_invoice row merged with its file, type-entity and xbrl rows,
 * all keyed by snake_case field names) into the camelCase JSON of the query API. The per-type
 * subclasses in the impl package add their own fields on top of the ones written here; types
 * without a subclass get every stored field under its camelCase name.
 */
public class InvoiceConvertService {

    /**
     * Amount fields of the air itinerary that updateAirInvocieAmount totals over the ticket lines.
     */
    private static final String[] AIR_AMOUNT_FIELDS = {"invoice_amount", "exclude_tax_amount", "fuel_surcharge",
        "airport_construction_fee", "insurance_premium", "other_amount", "total_tax_amount", "total_amount"};

    /**
     * newInstance assigns this after the constructor has run, so it is still null inside any
     * subclass constructor. ElectricConvertService is given the type as a constructor argument
     * instead.
     */
    protected Long invoiceType;

    /**
     * 调用来源; "4" trims or recomputes some fields in the subclasses
     */
    private String resource;

    private String orgType;

    /**
     * "1": the electronic air ticket keeps its segment lines for resource "4"
     */
    protected String needEleTicketItems;

    /**
     * Each branch compares with getCode().equals(invoiceType), so a null type matches no branch
     * and falls through to the base class. For example, ELECTRIC_SPECIAL's code gives an
     * ElectricConvertService, and an unlisted code gives the base class, which copies every stored
     * field.
     */
    public static InvoiceConvertService newInstance(Long invoiceType) {
        InvoiceConvertService service;
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            service = new AirConvertService();
        } else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
            service = new AirEleConvertService();
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            service = new CustomConvertService();
        } else if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(invoiceType)) {
            service = new ElectricConvertService(invoiceType);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            service = new FinancialConvertService();
        } else if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            service = new GeneralConvertService();
        } else if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            service = new OrdinaryConvertService();
        } else if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceType)) {
            service = new OverSeaConverService();
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            service = new TaxProofConvertService();
        } else if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            service = new TrainEleConvertService();
        } else {
            service = new InvoiceConvertService();
        }
        // This is set on every branch, so subclasses also carry the requested type, which
        // setDetailField uses as a fallback.
        service.invoiceType = invoiceType;
        return service;
    }

    /**
     * The resource is applied through the setter only after the instance exists, so subclasses
     * that read it during convert see this value.
     */
    public static InvoiceConvertService newInstance(Long invoiceType, String resource) {
        InvoiceConvertService service = newInstance(invoiceType);
        service.setResource(resource);
        return service;
    }

    /**
     * Copies every entry of source into target; source wins, but a null value in source does not
     * wipe a value already in target. Either map may be null.
     */
    public static void putAll(Map<String, Object> target, Map<String, Object> source) {
        // If either map is null, nothing is copied; a null target is not created.
        if (target == null || source == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            // Null values are skipped. For example, target {a:1} with source {a:null, b:2} becomes
            // {a:1, b:2}.
            if (entry.getValue() != null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * 汇总机票信息: for the air itinerary, each amount field carried by the ticket lines of body
     * ("items") is totalled into main under the same field name.
     */
    public static void updateAirInvocieAmount(Long invoiceType, Map<String, Object> main, Map<String, Object> body) {
        // Only the paper air itinerary type is totalled; the electronic air ticket returns at
        // once.
        if (!InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || main == null || body == null) {
            return;
        }
        Object items = body.get("items");
        // A missing, non-list or empty items value leaves every amount in main unchanged.
        if (!(items instanceof List) || ((List<?>) items).isEmpty()) {
            return;
        }
        for (String field : AIR_AMOUNT_FIELDS) {
            BigDecimal sum = BigDecimal.ZERO;
            // found keeps a field that no line carries from overwriting main with zero. For
            // example, lines with fuel_surcharge 10 and 20 put 30 into main, while an
            // insurance_premium absent from every line keeps main's own value.
            boolean found = false;
            for (Object item : (List<?>) items) {
                // Lines that are not maps, and null values on a line, are left out of both the sum
                // and the found check.
                if (item instanceof Map && ((Map<?, ?>) item).get(field) != null) {
                    found = true;
                    sum = sum.add(BigDecimalUtil.transDecimal(((Map<?, ?>) item).get(field)));
                }
            }
            if (found) {
                main.put(field, sum);
            }
        }
    }

    /**
     * A null map gives an empty object, never null. setMainField must run first, because the base
     * setDetailField skips keys that are already in the result.
     */
    public JSONObject convert(Map<String, Object> fileObject) {
        JSONObject result = new JSONObject();
        if (fileObject == null) {
            return result;
        }
        setMainField(result, fileObject);
        setDetailField(result, fileObject);
        return result;
    }

    /**
     * Merges the main row, the type-entity row and the optional third row (the file row), keeping
     * the main row's id, and converts the result.
     */
    public JSONObject convert(DynamicObject mainObject, DynamicObject detailObject, DynamicObject fileObject) {
        // Merge order: the file row goes over the main row, then the detail row over both.
        // Non-null values from later rows win, so the detail row decides any shared key.
        Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObject);
        putAll(mainMap, DynamicObjectUtil.dynamicObjectToMap(fileObject));
        putAll(mainMap, DynamicObjectUtil.dynamicObjectToMap(detailObject));
        // The later rows can overwrite id, so the main row's id is written back last.
        if (mainObject != null) {
            mainMap.put("id", mainObject.get("id"));
        }
        return convert(mainMap);
    }

    /**
     * Fields of rim_invoice and its file row shared by every type.
     */
    public void setMainField(JSONObject result, Map<String, Object> fileObject) {
        // Each value goes through fieldToString. Some API names are aliases filled from the same
        // column: amount with invoiceAmount, taxAmount with totalTaxAmount, and pdfurl with
        // pdfUrl.
        result.put("serialNo", str(fileObject, "serial_no"));
        result.put("invoiceCode", str(fileObject, "invoice_code"));
        result.put("invoiceNo", str(fileObject, "invoice_no"));
        result.put("invoiceDate", str(fileObject, "invoice_date"));
        result.put("invoiceAmount", str(fileObject, "invoice_amount"));
        result.put("amount", str(fileObject, "invoice_amount"));
        result.put("totalTaxAmount", str(fileObject, "total_tax_amount"));
        result.put("taxAmount", str(fileObject, "total_tax_amount"));
        result.put("totalAmount", str(fileObject, "total_amount"));
        result.put("salerName", str(fileObject, "saler_name"));
        result.put("salerTaxNo", str(fileObject, "saler_tax_no"));
        result.put("buyerName", str(fileObject, "buyer_name"));
        result.put("buyerTaxNo", str(fileObject, "buyer_tax_no"));
        result.put("checkCode", str(fileObject, "check_code"));
        result.put("checkStatus", str(fileObject, "check_status"));
        result.put("invoiceStatus", str(fileObject, "invoice_status"));
        result.put("remark", str(fileObject, "remark"));
        result.put("originalState", str(fileObject, "original_state"));
        result.put("expenseStatus", str(fileObject, "expense_status"));
        result.put("invoiceInfo", str(fileObject, "invoice_info"));
        // A result of 0 is written as an empty string rather than "0".
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("org"));
        result.put("orgId", orgId == 0L ? "" : String.valueOf(orgId));
        // 文件信息
        result.put("fileName", str(fileObject, "file_name"));
        // The API's fileIndex is filled from the stored page_no column.
        result.put("fileIndex", str(fileObject, "page_no"));
        result.put("pdfUrl", str(fileObject, "pdf_url"));
        result.put("pdfurl", str(fileObject, "pdf_url"));
        result.put("ofdUrl", str(fileObject, "ofd_url"));
        result.put("xmlUrl", str(fileObject, "xml_url"));
        result.put("imageUrl", str(fileObject, "image_url"));
        result.put("snapshotUrl", str(fileObject, "snapshot_url"));
    }

    /**
     * Writes invoiceType as the aws type, which the subclasses read back. The base class, used for
     * types without a subclass, also adds every other stored field under its camelCase name.
     */
    public void setDetailField(JSONObject result, Map<String, Object> fileObject) {
        // The row's own invoice_type takes priority. Only when it yields 0 does the type given to
        // newInstance apply, and getAwsType then maps the chosen code.
        long type = DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("invoice_type"));
        if (type == 0L && invoiceType != null) {
            type = invoiceType;
        }
        result.put("invoiceType", InputInvoiceTypeEnum.getAwsType(type));
        // The check is on the exact class, so a subclass calling super.setDetailField gets only
        // invoiceType and not the generic field dump.
        if (getClass() == InvoiceConvertService.class) {
            for (Map.Entry<String, Object> entry : fileObject.entrySet()) {
                String key = toCamelCase(entry.getKey());
                // Keys already written keep their formatted values. For example, invoice_date
                // becomes invoiceDate, which setMainField already set, so the raw value is
                // skipped.
                if (!result.containsKey(key)) {
                    result.put(key, toResultValue(entry.getValue()));
                }
            }
        }
    }

    /**
     * 抵扣勾选信息
     */
    public void setDeductionData(JSONObject result, Map<String, Object> fileObject) {
        result.put("authenticateFlag", str(fileObject, "authenticate_flag"));
        result.put("authenticateTime", str(fileObject, "authenticate_time"));
        result.put("selectTime", str(fileObject, "select_time"));
        result.put("deductionPurpose", str(fileObject, "deduction_purpose"));
        // tax_period is formatted as a year and month, as in "yyyy-MM", unlike the other fields,
        // which use the default formatting.
        result.put("taxPeriod", DynamicObjectUtil.fieldToString(fileObject.get("tax_period"), "yyyy-MM"));
        result.put("effectiveTaxAmount", str(fileObject, "effective_tax_amount"));
        result.put("agricHandleStatus", str(fileObject, "agric_handle_status"));
        String deductionFlag = str(fileObject, "deduction_flag");
        // A missing deduction flag is reported as "0" rather than empty.
        result.put("deductionFlag", StringUtils.isEmpty(deductionFlag) ? "0" : deductionFlag);
        // This reads deductionPurpose back from the result, so it must come after that field is
        // put. notDeductibleType appears only when the purpose is "2".
        if ("2".equals(result.getString("deductionPurpose"))) {
            result.put("notDeductibleType", str(fileObject, "not_deductible_type"));
        }
    }

    /**
     * 代开标记: a seller name naming a tax bureau ("国家税务") or a proxy issue ("代开") sets it to "1".
     */
    public void setProxyMark(JSONObject result) {
        // This reads salerName from the result, so it must be called after setMainField. When the
        // name does not match, proxyMark is left unset rather than set to "0".
        String salerName = result.getString("salerName");
        if (StringUtils.isNotEmpty(salerName) && (salerName.contains(RimConstellationUntrans.InvoiceConvertService_100)
                || salerName.contains(RimConstellationUntrans.InvoiceConvertService_101))) {
            result.put("proxyMark", "1");
        }
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public void setNeedEleTicketItems(String needEleTicketItems) {
        this.needEleTicketItems = needEleTicketItems;
    }

    private static String str(Map<String, Object> invoiceMap, String key) {
        return DynamicObjectUtil.fieldToString(invoiceMap.get(key));
    }

    /**
     * Recursive. Inside a list, map elements become maps with camelCase keys and converted values,
     * and other elements are converted individually. A DynamicObject becomes the string of its
     * primary key. Anything else, including a map that is not in a list, goes through
     * fieldToString.
     */
    private static Object toResultValue(Object value) {
        if (value instanceof List) {
            List<Object> list = new ArrayList<>(((List<?>) value).size());
            for (Object element : (List<?>) value) {
                if (element instanceof Map) {
                    Map<String, Object> line = new HashMap<>(16);
                    for (Map.Entry<?, ?> entry : ((Map<?, ?>) element).entrySet()) {
                        line.put(toCamelCase(String.valueOf(entry.getKey())), toResultValue(entry.getValue()));
                    }
                    list.add(line);
                } else {
                    list.add(toResultValue(element));
                }
            }
            return list;
        }
        if (value instanceof DynamicObject) {
            return DynamicObjectUtil.fieldToString(((DynamicObject) value).getPkValue());
        }
        return DynamicObjectUtil.fieldToString(value);
    }

    /**
     * invoice_date gives invoiceDate; keys without an underscore stay as they are.
     */
    private static String toCamelCase(String key) {
        // Trace for "invoice_date": "invoice" is copied, the underscore sets upper, 'd' becomes
        // 'D', and the result is "invoiceDate". A trailing underscore is dropped, and "a__b" gives
        // "aB".
        StringBuilder sb = new StringBuilder(key.length());
        boolean upper = false;
        for (char c : key.toCharArray()) {
            if (c == '_') {
                // upper stays false while nothing has been written yet, so "_id" gives "id" rather
                // than "Id".
                upper = sb.length() > 0;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
