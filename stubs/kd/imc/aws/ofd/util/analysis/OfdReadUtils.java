// Outside module stand-in: a small working replacement of the OFD library's e-invoice reader. An OFD is a
// zip of XML files (unzipped with CompressHelper, read with dom4j); the invoice data is taken from an
// invoice XML inside it whose root is EInvoice or, failing that, from the custom tags listed in a
// CustomTags.xml, whose values are written in the tag or point to page text objects (ObjectRef).
// Elements are matched by local name (see HEADER_KEYS, ITEM_KEYS); nothing else of the OFD is read.
package kd.imc.aws.ofd.util.analysis;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.imc.aws.ofd.util.CompressHelper;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class OfdReadUtils {

    /**
     * Invoice element name to invoice JSON key: the custom-tag names, then the invoice-XML names.
     */
    private static final Map<String, String> HEADER_KEYS = new HashMap<>();

    private static final Map<String, String> ITEM_KEYS = new HashMap<>();

    /**
     * Elements that hold one item line each.
     */
    private static final Set<String> ITEM_ELEMENTS = new HashSet<>(Arrays.asList("GoodsInfo", "IssuItemInformation"));

    private static final Pattern DATE = Pattern.compile("(\\d{4})\\D{0,3}(\\d{1,2})\\D{0,3}(\\d{1,2})");

    static {
        String[] header = {"InvoiceCode", "invoiceCode", "InvoiceNo", "invoiceNo", "IssueDate", "invoiceDate",
            "InvoiceCheckCode", "checkCode", "MachineNo", "machineNo", "BuyerName", "buyerName",
            "BuyerTaxID", "buyerTaxNo", "BuyerAddrTel", "buyerAddressPhone", "BuyerFinancialAccount", "buyerAccount",
            "SellerName", "salerName", "SellerTaxID", "salerTaxNo", "SellerAddrTel", "salerAddressPhone",
            "SellerFinancialAccount", "salerAccount", "TaxExclusiveTotalAmount", "invoiceAmount",
            "TaxTotalAmount", "totalTaxAmount", "TaxInclusiveTotalAmount", "totalAmount", "Note", "remark",
            "InvoiceClerk", "drawer", "Payee", "payee", "Checker", "reviewer",
            "InvoiceNumber", "invoiceNo", "IssueTime", "invoiceDate", "BuyerIdNum", "buyerTaxNo",
            "SellerIdNum", "salerTaxNo", "TotalAmWithoutTax", "invoiceAmount", "TotalTaxAm", "totalTaxAmount",
            "TotalTax-includedAmount", "totalAmount", "Remark", "remark", "Drawer", "drawer"};
        for (int i = 0; i < header.length; i += 2) {
            HEADER_KEYS.put(header[i], header[i + 1]);
        }
        String[] item = {"Item", "goodsName", "Specification", "specModel", "MeasurementDimension", "unit",
            "Price", "unitPrice", "Quantity", "num", "Amount", "detailAmount", "TaxScheme", "taxRate",
            "TaxAmount", "taxAmount", "ItemName", "goodsName", "SpecMod", "specModel", "MeaUnits", "unit",
            "UnPrice", "unitPrice", "TaxRate", "taxRate", "ComTaxAm", "taxAmount"};
        for (int i = 0; i < item.length; i += 2) {
            ITEM_KEYS.put(item[i], item[i + 1]);
        }
    }

    /**
     * {invoice: {invoiceType (AWS type code), invoiceNo, invoiceDate (yyyy-MM-dd), buyer and seller,
     * amounts as written, items, ...}}, or an empty object when the bytes are no OFD invoice. The
     * type is the digital one ("26", "27") for a 20-digit number without code, else the electronic
     * one ("1", "2"); special when the invoice text names a 专用发票.
     */
    public static JSONObject readData(byte[] ofd) {
        JSONObject result = new JSONObject();
        try {
            Map<String, byte[]> entries = CompressHelper.decompress(new ByteArrayInputStream(ofd));
            Map<String, String> textObjects = new HashMap<>();
            List<Element> invoiceRoots = new ArrayList<>();
            List<Element> tagRoots = new ArrayList<>();
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                String name = entry.getKey();
                if (!name.toLowerCase().endsWith(".xml")) {
                    continue;
                }
                Element root = parse(entry.getValue());
                if ("EInvoice".equals(root.getName())) {
                    invoiceRoots.add(root);
                } else if ("CustomTags".equals(root.getName())) {
                    String dir = name.substring(0, name.lastIndexOf('/') + 1);
                    for (Element tag : root.elements("CustomTag")) {
                        byte[] tagFile = entries.get(resolve(dir, tag.elementTextTrim("FileLoc")));
                        if (tagFile != null) {
                            tagRoots.add(parse(tagFile));
                        }
                    }
                } else if (name.endsWith("Content.xml")) {
                    collectTextObjects(root, textObjects);
                }
            }
            JSONObject invoice = new JSONObject();
            JSONArray items = new JSONArray();
            StringBuilder text = new StringBuilder();
            for (Element root : invoiceRoots.isEmpty() ? tagRoots : invoiceRoots) {
                readElement(root, invoice, HEADER_KEYS, items, textObjects, text);
            }
            String invoiceNo = invoice.getString("invoiceNo");
            if (invoiceNo == null || invoiceNo.isEmpty()) {
                return result;
            }
            for (String value : textObjects.values()) {
                text.append(value);
            }
            String invoiceCode = invoice.getString("invoiceCode");
            boolean special = text.indexOf("专用发票") >= 0;
            if ((invoiceCode == null || invoiceCode.isEmpty()) && invoiceNo.length() == 20) {
                invoice.put("invoiceType", special ? "27" : "26");
            } else {
                invoice.put("invoiceType", special ? "2" : "1");
            }
            Matcher date = DATE.matcher(String.valueOf(invoice.getString("invoiceDate")));
            if (date.find()) {
                invoice.put("invoiceDate", String.format("%s-%02d-%02d", date.group(1),
                        Integer.parseInt(date.group(2)), Integer.parseInt(date.group(3))));
            }
            invoice.put("items", items);
            result.put("invoice", invoice);
        } catch (Exception e) {
            // not a readable OFD invoice: no result
            return new JSONObject();
        }
        return result;
    }

    private static Element parse(byte[] xml) throws Exception {
        return SAXReader.createDefault().read(new ByteArrayInputStream(xml)).getRootElement();
    }

    /**
     * The entry name of a FileLoc: from the package root when it starts with "/", else from dir.
     */
    private static String resolve(String dir, String loc) {
        if (loc == null) {
            return null;
        }
        if (loc.startsWith("/")) {
            return loc.substring(1);
        }
        if (loc.startsWith("./")) {
            loc = loc.substring(2);
        }
        return dir + loc;
    }

    private static void collectTextObjects(Element element, Map<String, String> textObjects) {
        for (Element child : element.elements()) {
            if ("TextObject".equals(child.getName())) {
                StringBuilder value = new StringBuilder();
                for (Element code : child.elements("TextCode")) {
                    value.append(code.getText());
                }
                textObjects.put(child.attributeValue("ID"), value.toString().trim());
            } else {
                collectTextObjects(child, textObjects);
            }
        }
    }

    /**
     * Puts the value of each known leaf below element under its key (the first value found wins);
     * an element of ITEM_ELEMENTS becomes one entry of items. Every value read is added to text.
     */
    private static void readElement(Element element, JSONObject target, Map<String, String> keys, JSONArray items,
            Map<String, String> textObjects, StringBuilder text) {
        for (Element child : element.elements()) {
            String name = child.getName();
            if (ITEM_ELEMENTS.contains(name)) {
                JSONObject item = new JSONObject();
                readElement(child, item, ITEM_KEYS, items, textObjects, text);
                items.add(item);
                continue;
            }
            List<Element> refs = child.elements("ObjectRef");
            String value;
            if (!refs.isEmpty()) {
                StringBuilder joined = new StringBuilder();
                for (Element ref : refs) {
                    String object = textObjects.get(ref.getTextTrim());
                    if (object != null) {
                        joined.append(object);
                    }
                }
                value = joined.toString();
            } else if (child.elements().isEmpty()) {
                value = child.getTextTrim();
            } else {
                readElement(child, target, keys, items, textObjects, text);
                continue;
            }
            text.append(value);
            String key = keys.get(name);
            if (key != null && !value.isEmpty() && !target.containsKey(key)) {
                target.put(key, value);
            }
        }
    }
}
