/*
 * Converts invoice JSON from recognition, checking and downloading into typed model objects by
 * reflection, and also cleans such JSON in place. convertEntity is the common path. It finds the
 * model class for a type code and fills each non-static declared field, through castValue, from
 * the first non-empty annotated key; it then sets the type field and the converted lines.
 * getInvoiceCheckPart reads the same kind of JSON into a CheckParam, and getStandardInvoice
 * rewrites proxy, zero-rate, air-ticket and bill-type fields in place. Nothing is cached, so every
 * call reads the fields by reflection again.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;
import kd.imc.rim.common.untrans.RimConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps recognition and check results onto the invoice model classes of invoice.model.type and
 * invoice.model.type.items. Each field takes the first non-empty value among the keys of its
 * {@link RecognitionConvert} (recognition) or {@link CheckConvert} (check and download) annotation;
 * the field "invoiceType" takes the type code, and the field "items" the converted lines.
 */
public class ConvertFieldUtil {

    private static final Log LOGGER = LogFactory.getLog(ConvertFieldUtil.class);

    private static final String ITEMS_FIELD = "items";

    private static final String INVOICE_TYPE_FIELD = "invoiceType";

    /**
     * One typed object per element of src, in order; an element whose type has no model class, or
     * that cannot be built, adds null so that the output stays paired with src by index.
     */
    public static void convertRecognitionEntity(List<Object> out, JSONArray src, String itemsKey) {
        // Passing null as itemKey turns off the fallback key.
        convertRecognitionEntity(out, src, itemsKey, null);
    }

    /**
     * As the three-argument form; the lines are read from itemsKey, or from itemKey when the
     * element has nothing under itemsKey.
     */
    public static void convertRecognitionEntity(List<Object> out, JSONArray src, String itemsKey, String itemKey) {
        // A null out or src adds nothing, so no placeholder entries appear.
        if (out == null || src == null) {
            return;
        }
        for (int i = 0; i < src.size(); i++) {
            JSONObject invoice = src.getJSONObject(i);
            // A null element still adds null, so each output stays at the same index as its
            // source.
            if (invoice == null) {
                out.add(null);
                continue;
            }
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString(INVOICE_TYPE_FIELD));
            Object lines = invoice.get(itemsKey);
            // The fallback applies when the itemsKey value is null, blank text or an empty
            // collection. For example, if "items" is absent and "item" holds one object, that
            // object is used as a single line.
            if (isEmpty(lines) && itemKey != null) {
                lines = invoice.get(itemKey);
            }
            out.add(convertEntity(invoiceType, invoice, lines, RecognitionConvert.class));
        }
    }

    /**
     * The typed object for one check or download result, or null when the type has no model class.
     */
    public static Object convertCheckEntityByInvoiceType(Long invoiceType, JSONObject src, String itemsKey) {
        if (src == null) {
            return null;
        }
        // Lines are read from itemsKey only, with no fallback key.
        return convertEntity(invoiceType, src, src.get(itemsKey), CheckConvert.class);
    }

    /**
     * True when every {@link NullValidate} field of clazz has a value in json, under the field name
     * or one of its recognition keys.
     */
    public static boolean checkNullValidate(JSONObject json, Class<?> clazz) {
        if (json == null || clazz == null) {
            return false;
        }
        // Only fields declared on clazz itself count; annotated fields of a superclass are not
        // checked.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getAnnotation(NullValidate.class) == null) {
                continue;
            }
            // A value under the field name wins, and the recognition keys are tried only when it
            // is empty. One empty field makes the whole check false.
            Object value = json.get(field.getName());
            if (isEmpty(value)) {
                value = firstValue(json, keysOf(field, RecognitionConvert.class));
            }
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The check parameters of a recognised invoice, or null when it has no known type or no number.
     */
    public static CheckParam getInvoiceCheckPart(JSONObject invoice) {
        if (invoice == null) {
            return null;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString(INVOICE_TYPE_FIELD));
        String invoiceNo = invoice.getString("invoiceNo");
        // Type code 0 counts as unknown, the same as a missing type.
        if (invoiceType == null || invoiceType == 0L || StringUtils.isBlank(invoiceNo)) {
            return null;
        }
        // A date that castValue can read is normalised to yyyy-MM-dd, so "2024年03月05日" becomes
        // "2024-03-05"; text it cannot read is passed on unchanged.
        Date date = (Date) castValue(invoice.get("invoiceDate"), Date.class);
        String invoiceDate = date == null ? invoice.getString("invoiceDate")
                : new SimpleDateFormat("yyyy-MM-dd").format(date);
        BigDecimal totalAmount = (BigDecimal) castValue(invoice.get("totalAmount"), BigDecimal.class);
        // Fully digital invoices and used cars are checked by their total, as InvoiceCollectService does.
        BigDecimal invoiceMoney = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) ? totalAmount
                : (BigDecimal) castValue(invoice.get("invoiceAmount"), BigDecimal.class);
        // totalAmount is also passed as its own argument, whichever amount was chosen as
        // invoiceMoney.
        return new CheckParam(invoice.getString("invoiceCode"), invoiceNo, invoiceType, invoiceDate,
                invoiceMoney, invoice.getString("checkCode"), totalAmount);
    }

    /**
     * Normalises a checked or recognised invoice in place: the proxy-issue mark and proxy seller,
     * the zero-rate flag of the lines, the international flag of air tickets, and customs or
     * financial bills recognised as other invoices.
     */
    public static void getStandardInvoice(JSONObject invoice) {
        if (invoice == null) {
            return;
        }
        // Proxy details and line zero-rate flags are fixed before the type is read, and neither
        // depends on the type.
        setProxyInfo(invoice);
        setZeroTaxRate(invoice.get(ITEMS_FIELD));

        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString(INVOICE_TYPE_FIELD));
        String internationalFlag = invoice.getString("internationalFlag");
        if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) && internationalFlag != null
                && internationalFlag.contains(RimConstellationUntrans.ConvertFieldUtil_105)) {
            // Only air tickets are touched here. The flag becomes "2" when its text contains the
            // marker and otherwise stays as given.
            invoice.put("internationalFlag", "2");
        }

        // Retyping applies only to invoices with no known type (0) or typed as other. The title
        // comes from invoiceName, else from title. The customs pattern is tried before the
        // financial one, so a title matching both becomes customs, and the new type is written as
        // the numeric type code.
        if (invoiceType == 0L || InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
            String title = StringUtils.defaultIfBlank(invoice.getString("invoiceName"), invoice.getString("title"));
            if (StringUtils.isNotBlank(title)) {
                if (title.matches(RimConstellationUntrans.ConvertFieldUtil_108)) {
                    invoice.put(INVOICE_TYPE_FIELD, InputInvoiceTypeEnum.HGJKS.getCode());
                } else if (title.matches(RimConstellationUntrans.ConvertFieldUtil_109)) {
                    invoice.put(INVOICE_TYPE_FIELD, InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode());
                }
            }
        }
    }

    private static void setProxyInfo(JSONObject invoice) {
        String salerName = StringUtils.defaultString(invoice.getString("salerName"));
        String remark = StringUtils.defaultString(invoice.getString("remark"));
        // Any one sign is enough: proxyMark "1", a marker in the seller name, or a marker in the
        // remark. A null name or remark is read as empty text.
        boolean proxy = "1".equals(invoice.getString("proxyMark"))
                || salerName.contains(RimConstellationUntrans.ConvertFieldUtil_100)
                || salerName.contains(RimConstellationUntrans.ConvertFieldUtil_101)
                || remark.contains(RimConstellationUntrans.ConvertFieldUtil_110)
                || remark.contains(RimConstellationUntrans.ConvertFieldUtil_111);
        if (!proxy) {
            return;
        }
        invoice.put("proxyMark", "1");
        // 备注中的代开企业税号、名称
        if (StringUtils.isBlank(invoice.getString("proxySalerTaxNo"))) {
            String taxNo = textAfter(remark, RimConstellationUntrans.ConvertFieldUtil_102);
            if (StringUtils.isNotEmpty(taxNo)) {
                invoice.put("proxySalerTaxNo", taxNo);
            }
        }
        if (StringUtils.isBlank(invoice.getString("proxySalerName"))) {
            String name = textAfter(remark, RimConstellationUntrans.ConvertFieldUtil_103);
            if (StringUtils.isNotEmpty(name)) {
                invoice.put("proxySalerName", name);
            }
        }
    }

    /**
     * The text after marker (and after a colon that follows it) up to the next blank, or null.
     */
    private static String textAfter(String text, String marker) {
        int index = text.indexOf(marker);
        if (index < 0) {
            return null;
        }
        String rest = text.substring(index + marker.length()).trim();
        if (rest.startsWith(":") || rest.startsWith("：")) {
            rest = rest.substring(1).trim();
        }
        // The split stops at the first whitespace, semicolon or comma, in either width. With text
        // "XY: 123 456" and marker "XY", the rest is ": 123 456", the colon is dropped and the
        // result is "123". A marker at the very end gives an empty string, which setProxyInfo
        // ignores.
        return rest.split("[\\s;；,，]", 2)[0];
    }

    /**
     * A line whose tax rate reads "不征..." gets zero-rate flag "2" (不征税), and one reading
     * "零税率" flag "3" (普通零税率); the rate itself becomes 0.
     */
    private static void setZeroTaxRate(Object items) {
        // Items that are not a JSONArray, lines that are not objects and lines without taxRate are
        // left alone.
        if (!(items instanceof JSONArray)) {
            return;
        }
        JSONArray lines = (JSONArray) items;
        for (int i = 0; i < lines.size(); i++) {
            Object element = lines.get(i);
            if (!(element instanceof JSONObject)) {
                continue;
            }
            JSONObject line = (JSONObject) element;
            String taxRate = line.getString("taxRate");
            if (taxRate == null) {
                continue;
            }
            String flag = null;
            if (taxRate.contains(RimConstellationUntrans.ConvertFieldUtil_106)) {
                flag = "2";
            } else if (taxRate.contains(RimConstellationUntrans.ConvertFieldUtil_107)) {
                flag = "3";
            }
            if (flag != null) {
                // The rate is set to "0" even when the line already has a zeroTaxRateFlag; in that
                // case only the existing flag is kept.
                line.put("taxRate", "0");
                if (StringUtils.isBlank(line.getString("zeroTaxRateFlag"))) {
                    line.put("zeroTaxRateFlag", flag);
                }
            }
        }
    }

    private static Object convertEntity(Long invoiceType, JSONObject src, Object lines,
            Class<? extends Annotation> annotation) {
        // No model class for the type gives null, which callers receive as an unconvertible entry.
        Class<?> clazz = InputInvoiceTypeEnum.getClazzByCode(invoiceType);
        if (clazz == null) {
            return null;
        }
        try {
            // newInstance needs a no-argument constructor; a model without one ends in the catch
            // block and gives null.
            Object entity = fillObject(clazz.newInstance(), src, annotation);
            Field typeField = findField(clazz, INVOICE_TYPE_FIELD);
            if (typeField != null) {
                // The type field always receives the invoiceType argument, replacing whatever an
                // annotated key filled in.
                setField(entity, typeField, invoiceType);
            }
            Field itemsField = findField(clazz, ITEMS_FIELD);
            // Lines are set only when present, so an empty source leaves the model's default
            // items.
            if (itemsField != null && !isEmpty(lines)) {
                setField(entity, itemsField, convertLines(invoiceType, lines, annotation));
            }
            return entity;
        } catch (ReflectiveOperationException | JSONException e) {
            LOGGER.error("转换发票实体失败，发票类型:" + invoiceType, e);
            return null;
        }
    }

    /**
     * Each line goes through the type's line model as a JSONObject; a type without a line model
     * keeps its lines as they came.
     */
    private static JSONArray convertLines(Long invoiceType, Object lines, Class<? extends Annotation> annotation)
            throws ReflectiveOperationException {
        JSONArray source;
        // Lines are first brought to a JSONArray: a collection is copied, text is parsed as a JSON
        // array, and any other value, such as one JSONObject, becomes a one-element array.
        if (lines instanceof Collection) {
            source = new JSONArray();
            source.addAll((Collection<?>) lines);
        } else if (lines instanceof String) {
            source = JSON.parseArray((String) lines);
        } else {
            source = new JSONArray();
            source.add(lines);
        }
        Class<?> itemClazz = InputInvoiceTypeEnum.getItemClazzByCode(invoiceType);
        if (itemClazz == null) {
            // Without a line model, the normalised array is returned with its elements in their
            // source form.
            return source;
        }
        JSONArray result = new JSONArray(source.size());
        for (Object element : source) {
            // Each element is turned into JSON first, so beans and maps are handled alike.
            // Elements that are not objects after that are dropped, so the result can be shorter
            // than the source.
            Object line = JSON.toJSON(element);
            if (line instanceof JSONObject) {
                result.add(JSON.toJSON(fillObject(itemClazz.newInstance(), (JSONObject) line, annotation)));
            }
        }
        return result;
    }

    private static Object fillObject(Object target, JSONObject src, Class<? extends Annotation> annotation)
            throws IllegalAccessException {
        // Only fields declared on the model class itself are filled. Fields without keys for the
        // chosen annotation, and empty source values, leave the field's default.
        for (Field field : target.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            String[] keys = keysOf(field, annotation);
            if (keys.length == 0) {
                continue;
            }
            Object value = firstValue(src, keys);
            if (!isEmpty(value)) {
                setField(target, field, value);
            }
        }
        return target;
    }

    private static void setField(Object target, Field field, Object value) throws IllegalAccessException {
        Object typed = castValue(value, field.getType());
        // For a primitive field, a value that cannot be cast is skipped, since Field.set would
        // reject null there; object fields receive null.
        if (typed == null && field.getType().isPrimitive()) {
            return;
        }
        // setAccessible lets private model fields be written.
        field.setAccessible(true);
        field.set(target, typed);
    }

    private static Field findField(Class<?> clazz, String name) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static String[] keysOf(Field field, Class<? extends Annotation> annotation) {
        // Any annotation other than RecognitionConvert reads the CheckConvert keys.
        if (annotation == RecognitionConvert.class) {
            RecognitionConvert convert = field.getAnnotation(RecognitionConvert.class);
            return convert == null ? new String[0] : convert.keys();
        }
        CheckConvert convert = field.getAnnotation(CheckConvert.class);
        return convert == null ? new String[0] : convert.keys();
    }

    private static Object firstValue(Map<String, Object> src, String[] keys) {
        // Keys are tried in annotation order and the first non-empty value wins: with keys
        // {"a","b"}, a blank "a" and "b" = "x", the result is "x".
        for (String key : keys) {
            Object value = src.get(key);
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Only null, blank text and empty collections count as empty; an empty map, 0 and false are
     * values.
     */
    private static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isBlank((String) value);
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        return false;
    }

    /**
     * The value as the field's type, or null when it cannot be read as that type. Amount text may
     * carry currency signs, thousands separators or a percent sign; date text may be written with
     * 年月日.
     */
    private static Object castValue(Object value, Class<?> type) {
        // An instance of the target type, or null, is returned untouched.
        if (value == null || type.isInstance(value)) {
            return value;
        }
        try {
            if (type == String.class) {
                // For text targets, a BigDecimal uses plain notation (1E+3 gives "1000"), a date
                // is written as yyyy-MM-dd, and a map or collection becomes its JSON text.
                if (value instanceof BigDecimal) {
                    return ((BigDecimal) value).toPlainString();
                }
                if (value instanceof Date) {
                    return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
                }
                if (value instanceof Map || value instanceof Collection) {
                    return JSON.toJSONString(value);
                }
                return String.valueOf(value);
            }
            if (value instanceof String) {
                String text = ((String) value).trim();
                // Blank text gives null for every non-text type.
                if (text.isEmpty()) {
                    return null;
                }
                if (type == BigDecimal.class) {
                    // Currency signs, both comma widths and whitespace are removed, so "¥1,234.50"
                    // gives 1234.50, and a trailing percent moves the point, so "13%" gives 0.13.
                    text = text.replaceAll("[¥￥,，\\s]", "");
                    if (text.endsWith("%")) {
                        return new BigDecimal(text.substring(0, text.length() - 1)).movePointLeft(2);
                    }
                    return new BigDecimal(text);
                }
                if (type == Date.class) {
                    // Year, month and day characters are replaced before TypeUtils reads the text,
                    // so "2024年3月5日" is passed on as "2024-3-5".
                    text = text.replace('年', '-').replace('月', '-').replace("日", "");
                }
                if (List.class.isAssignableFrom(type)) {
                    return JSON.parseArray(text);
                }
                value = text;
            }
            // A collection for a List field is copied into a JSONArray rather than cast.
            if (List.class.isAssignableFrom(type) && value instanceof Collection) {
                JSONArray array = new JSONArray();
                array.addAll((Collection<?>) value);
                return array;
            }
            return TypeUtils.cast(value, type, ParserConfig.getGlobalInstance());
        } catch (RuntimeException e) {
            LOGGER.info("字段值无法转换为" + type.getSimpleName() + ":" + value);
            return null;
        }
    }
}
