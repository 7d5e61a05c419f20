/*
 * Normalises one raw invoice object from PdfUtil into the invoice JSON. fixInvoiceInfo copies text
 * fields as they are and sends dates, amounts and item tax rates through fixDate, fixAmount and
 * fixRate. putIfNotNull leaves out any field that is missing or could not be parsed. Items are
 * rebuilt in their original order, and the output always has an items array, which is empty when
 * the raw invoice has none.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an invoice read from PDF text by {@link PdfUtil} into the invoice JSON.
 */
public class PdfAnalysisService {

    private static final String[] TEXT_KEYS = {"invoiceNo", "buyerName", "buyerTaxNo", "salerName", "salerTaxNo", "drawer"};

    private static final String[] AMOUNT_KEYS = {"invoiceAmount", "totalTaxAmount", "totalAmount"};

    private static final String[] ITEM_TEXT_KEYS = {"goodsName", "specModel", "unit"};

    private static final String[] ITEM_AMOUNT_KEYS = {"num", "unitPrice", "detailAmount", "taxAmount"};

    /**
     * Matches the spaced date form that INVOICE_DATE in PdfUtil captures, with a one- or two-digit
     * month and day.
     */
    private static final Pattern DATE = Pattern.compile("(\\d{4})\\s*年\\s*(\\d{1,2})\\s*月\\s*(\\d{1,2})\\s*日");

    /**
     * The invoice JSON of one raw invoice: invoiceType as the AWS type code ("27" for the special,
     * "26" for the ordinary digital invoice), invoiceDate as yyyy-MM-dd, amounts as plain numbers
     * (an exempt tax "***" as 0), tax rates as fractions ("13%" gives 0.13; "免税" stays as text).
     * pageNumbers is not carried over.
     */
    public static JSONObject fixInvoiceInfo(JSONObject raw) {
        JSONObject invoice = new JSONObject();
        // String.valueOf turns a missing title into the text "null", so an invoice without a title
        // is typed "26".
        invoice.put("invoiceType", String.valueOf(raw.getString("title")).contains("专用") ? "27" : "26");
        for (String key : TEXT_KEYS) {
            putIfNotNull(invoice, key, raw.getString(key));
        }
        putIfNotNull(invoice, "invoiceDate", fixDate(raw.getString("invoiceDate")));
        for (String key : AMOUNT_KEYS) {
            putIfNotNull(invoice, key, fixAmount(raw.getString(key)));
        }
        JSONArray items = new JSONArray();
        JSONArray rawItems = raw.getJSONArray("items");
        if (rawItems != null) {
            for (int i = 0; i < rawItems.size(); i++) {
                JSONObject rawItem = rawItems.getJSONObject(i);
                JSONObject item = new JSONObject();
                for (String key : ITEM_TEXT_KEYS) {
                    putIfNotNull(item, key, rawItem.getString(key));
                }
                for (String key : ITEM_AMOUNT_KEYS) {
                    putIfNotNull(item, key, fixAmount(rawItem.getString(key)));
                }
                putIfNotNull(item, "taxRate", fixRate(rawItem.getString("taxRate")));
                items.add(item);
            }
        }
        invoice.put("items", items);
        return invoice;
    }

    private static String fixDate(String date) {
        if (date == null) {
            return null;
        }
        Matcher matcher = DATE.matcher(date);
        if (!matcher.find()) {
            return null;
        }
        // Only the first date-shaped part of the text is used. Month and day are padded to two
        // digits, so month 3 and day 5 become "03" and "05".
        return String.format("%s-%02d-%02d", matcher.group(1), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)));
    }

    private static String fixAmount(String amount) {
        if (amount == null) {
            return null;
        }
        // Currency signs, thousands separators and whitespace are stripped first, so "¥1,234.50"
        // becomes "1234.50".
        String text = amount.replaceAll("[¥￥,\\s]", "");
        // A text made only of asterisks, as printed for an exempt tax, becomes "0".
        if (text.matches("\\*+")) {
            return "0";
        }
        try {
            // toPlainString keeps the scale and never uses exponent form, so "1234.50" stays
            // "1234.50". Text that is still not a number gives null, and the field is dropped.
            return new BigDecimal(text).toPlainString();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String fixRate(String rate) {
        // Null, and rates without a percent sign such as "免税" or "不征税", pass through unchanged.
        if (rate == null || !rate.endsWith("%")) {
            return rate;
        }
        // The number before the sign moves two places left: "13%" gives "0.13" and "6%" gives
        // "0.06".
        return new BigDecimal(rate.substring(0, rate.length() - 1).trim()).movePointLeft(2).toPlainString();
    }

    private static void putIfNotNull(JSONObject target, String key, String value) {
        if (value != null) {
            target.put(key, value);
        }
    }
}
