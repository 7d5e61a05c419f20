/*
 * Extracts digital VAT invoices from PDF text with PDFBox. getAllDigitalVatInvoiceByPages strips
 * the text of each page separately, readPage pulls header fields out of that text with regular
 * expressions, and readItem splits each item line into columns. Pages are joined into invoices in
 * page order through a single current invoice, which only the next page can extend. All values
 * stay the raw page strings; PdfAnalysisService converts them later.
 */
package kd.imc.rim.file.pdfanalysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Reads fully digital (数电) VAT invoices from the text of a PDF.
 */
public class PdfUtil {

    private static final Log logger = LogFactory.getLog(PdfUtil.class);

    /**
     * Group 1 is the invoice kind inside the brackets; both ASCII and full-width brackets are
     * accepted.
     */
    private static final Pattern TITLE = Pattern.compile("电子发票\\s*[（(]\\s*(增值税专用发票|普通发票)\\s*[)）]");

    /**
     * Only a number of exactly 20 digits after the label counts, with either an ASCII or a
     * full-width colon.
     */
    private static final Pattern INVOICE_NO = Pattern.compile("发票号码\\s*[:：]\\s*(\\d{20})");

    private static final Pattern INVOICE_DATE = Pattern.compile("开票日期\\s*[:：]\\s*(\\d{4}\\s*年\\s*\\d{1,2}\\s*月\\s*\\d{1,2}\\s*日)");

    /**
     * Buyer first, seller second: the two parties stand side by side on the page.
     */
    private static final Pattern NAME = Pattern.compile("名\\s*称\\s*[:：]\\s*(\\S+)");

    /**
     * Tax numbers are 15 to 20 digits or capital letters. As with NAME, the first match is the
     * buyer's and the second the seller's.
     */
    private static final Pattern TAX_NO = Pattern.compile("纳税人识别号\\s*[:：]\\s*([0-9A-Z]{15,20})");

    /**
     * 合计: amount without tax, then tax ("***" when exempt).
     */
    private static final Pattern SUM = Pattern.compile("合\\s*计\\s*[¥￥]?\\s*(-?[\\d,]*\\.?\\d+)\\s*[¥￥]?\\s*(-?[\\d,]*\\.?\\d+|\\*+)");

    /**
     * The total with tax is the first amount after the bracketed label; a minus sign and thousands
     * separators stay in the text.
     */
    private static final Pattern TOTAL = Pattern.compile("[（(]\\s*小写\\s*[)）]\\s*[¥￥]?\\s*(-?[\\d,]*\\.?\\d+)");

    /**
     * The drawer is only the first whitespace-free token after the label.
     */
    private static final Pattern DRAWER = Pattern.compile("开\\s*票\\s*人\\s*[:：]\\s*(\\S+)");

    /**
     * An item line: "*category*name [spec] [unit] [quantity price] amount rate tax".
     */
    private static final Pattern ITEM = Pattern.compile(
            "^(\\*[^*\\s]+\\*\\S*)(.*?)\\s+(-?[\\d,]*\\.?\\d+)\\s+(\\d+(?:\\.\\d+)?%|免税|不征税)\\s+(-?[\\d,]*\\.?\\d+|\\*+)$");

    /**
     * Matches one amount token with an optional sign and thousands separators; readItem uses it to
     * spot quantity and unit price in the middle of an item line.
     */
    private static final Pattern NUMBER = Pattern.compile("-?[\\d,]*\\.?\\d+");

    /**
     * One element per invoice found, with the raw text values, its item lines under "items" and
     * the 1-based pages it stands on under "pageNumbers". Consecutive pages with the same invoice
     * number make one invoice. A PDF that cannot be read gives an empty array.
     */
    public static JSONArray getAllDigitalVatInvoiceByPages(byte[] pdf) {
        JSONArray invoices = new JSONArray();
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Position sorting makes the stripped lines follow the page layout. The line-wise ITEM
            // matching and the left-to-right buyer-then-seller order of NAME and TAX_NO rely on
            // that.
            stripper.setSortByPosition(true);
            JSONObject current = null;
            for (int page = 1; page <= document.getNumberOfPages(); page++) {
                // Start and end page are the same, so getText returns the text of this page only.
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                JSONObject pageInvoice = readPage(stripper.getText(document));
                if (pageInvoice == null) {
                    // A page without an invoice breaks the chain, so a later page with the same
                    // number starts a new invoice.
                    current = null;
                    continue;
                }
                // Only the directly preceding invoice is compared; the same number appearing after
                // a different invoice makes a second element.
                if (current != null && current.getString("invoiceNo").equals(pageInvoice.getString("invoiceNo"))) {
                    for (String key : pageInvoice.keySet()) {
                        // Fields from the first page win, and later pages only fill what is
                        // missing. The items key is always present, so its arrays are joined in
                        // the next step instead.
                        if (!current.containsKey(key)) {
                            current.put(key, pageInvoice.get(key));
                        }
                    }
                    current.getJSONArray("items").addAll(pageInvoice.getJSONArray("items"));
                } else {
                    current = pageInvoice;
                    // pageNumbers is created once per invoice, before the invoice is added, and
                    // then collects every page of it, e.g. [3, 4] for an invoice spanning pages 3
                    // and 4.
                    current.put("pageNumbers", new JSONArray());
                    invoices.add(current);
                }
                current.getJSONArray("pageNumbers").add(page);
            }
        } catch (IOException e) {
            // If the PDF fails part-way, the invoices of the pages read before the error are still
            // returned.
            logger.error("pdf文字读取失败", e);
        }
        return invoices;
    }

    /**
     * The invoice on one page, or null when the page has no digital VAT invoice title and number.
     */
    private static JSONObject readPage(String text) {
        Matcher title = TITLE.matcher(text);
        Matcher invoiceNo = INVOICE_NO.matcher(text);
        // Title and number are both required; any other field whose pattern does not match is
        // simply missing.
        if (!title.find() || !invoiceNo.find()) {
            return null;
        }
        JSONObject invoice = new JSONObject();
        invoice.put("title", title.group(1));
        invoice.put("invoiceNo", invoiceNo.group(1));
        putFirst(invoice, "invoiceDate", INVOICE_DATE, text);
        putFirst(invoice, "drawer", DRAWER, text);
        putFirst(invoice, "totalAmount", TOTAL, text);
        putParties(invoice, "buyerName", "salerName", NAME, text);
        putParties(invoice, "buyerTaxNo", "salerTaxNo", TAX_NO, text);
        // fixAmount later turns asterisks in group 2 into 0.
        Matcher sum = SUM.matcher(text);
        if (sum.find()) {
            invoice.put("invoiceAmount", sum.group(1));
            invoice.put("totalTaxAmount", sum.group(2));
        }
        JSONArray items = new JSONArray();
        // Each trimmed line must match ITEM as a whole; lines that do not match are skipped.
        for (String line : text.split("\\r?\\n")) {
            Matcher item = ITEM.matcher(line.trim());
            if (item.matches()) {
                items.add(readItem(item));
            }
        }
        invoice.put("items", items);
        return invoice;
    }

    private static JSONObject readItem(Matcher item) {
        JSONObject line = new JSONObject();
        line.put("goodsName", item.group(1));
        line.put("detailAmount", item.group(3));
        line.put("taxRate", item.group(4));
        line.put("taxAmount", item.group(5));
        // Group 2 holds whatever lies between the name and the amount, and it is read from the
        // right. For example, "*钢材*钢板 Q235 吨 2 4500 9000.00 13% 1170.00" leaves tokens [Q235, 吨,
        // 2, 4500], giving num 2, unitPrice 4500, unit 吨 and specModel Q235.
        String middle = item.group(2).trim();
        String[] tokens = middle.isEmpty() ? new String[0] : middle.split("\\s+");
        int end = tokens.length;
        // quantity and unit price come as a pair of numbers
        if (end >= 2 && NUMBER.matcher(tokens[end - 1]).matches() && NUMBER.matcher(tokens[end - 2]).matches()) {
            line.put("num", tokens[end - 2]);
            line.put("unitPrice", tokens[end - 1]);
            end -= 2;
        }
        // The token just left of the number pair, or the last token when there is no pair, becomes
        // the unit. An empty middle sets no num, unit or spec.
        if (end >= 1) {
            line.put("unit", tokens[end - 1]);
            end--;
        }
        // Everything before the unit is joined back with single spaces as the spec, so a spec
        // written with spaces is kept.
        if (end >= 1) {
            StringBuilder spec = new StringBuilder(tokens[0]);
            for (int i = 1; i < end; i++) {
                spec.append(' ').append(tokens[i]);
            }
            line.put("specModel", spec.toString());
        }
        return line;
    }

    private static void putFirst(JSONObject invoice, String key, Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            invoice.put(key, matcher.group(1));
        }
    }

    private static void putParties(JSONObject invoice, String buyerKey, String salerKey, Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            invoice.put(buyerKey, matcher.group(1));
            // A second match is taken as the seller; with only one match, only the buyer key is
            // set.
            if (matcher.find()) {
                invoice.put(salerKey, matcher.group(1));
            }
        }
    }
}
