/*
 * Serialises invoice or bill lines into an in-memory CSV stream for the matching service. A header
 * line is written first, then one line per row in HEADER column order. Text cells pass through
 * escape and numbers through toFloat. The whole text is built in a StringBuilder and returned as
 * UTF-8 bytes, or null for null input or any exception.
 */
package kd.imc.rim.common.billmatch.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.model.BillDTO;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 生成上传给三单匹配服务的明细CSV（UTF-8，首行为表头），一行一条明细，数值按浮点数写出。
 * docId 为入库单主键（入库单明细）或发票流水号（发票明细），itemId 为服务返回结果中的明细标识。
 */
public class FloatCsvGenerator {

    private static final Log LOGGER = LogFactory.getLog(FloatCsvGenerator.class);

    /**
     * The appends in generateCsvWithFloats follow this order, so a column added or moved here must
     * be added or moved there too.
     */
    private static final String[] HEADER = {"docId", "itemId", "productName", "specificationModel", "unit", "quantity", "unitPrice", "amount"};

    /**
     * Every line ends with CR LF, the header line included.
     */
    private static final String LINE_END = "\r\n";

    private FloatCsvGenerator() {
    }

    /**
     * 生成失败时返回 null
     */
    public static InputStream generateCsvWithFloats(List<? extends InvoiceDTO> rows) {
        // An empty list is not an error: it yields a stream holding only the header line.
        if (rows == null) {
            return null;
        }
        try {
            StringBuilder csv = new StringBuilder();
            csv.append(String.join(",", HEADER)).append(LINE_END);
            for (InvoiceDTO row : rows) {
                // A BillDTO contributes its billId; a plain InvoiceDTO contributes its serial
                // number.
                String docId = row instanceof BillDTO ? toText(((BillDTO) row).getBillId()) : row.getSerialNo();
                csv.append(escape(docId)).append(',')
                        .append(escape(row.getItemId())).append(',')
                        .append(escape(row.getProductName())).append(',')
                        .append(escape(row.getSpecificationodel())).append(',')
                        .append(escape(row.getUnit())).append(',')
                        .append(toFloat(row.getQuantity())).append(',')
                        .append(toFloat(row.getUnitPrice())).append(',')
                        .append(toFloat(row.getAmount())).append(LINE_END);
            }
            // getBytes with UTF-8 writes no byte-order mark.
            return new ByteArrayInputStream(csv.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOGGER.error("生成三单匹配CSV失败", e);
            return null;
        }
    }

    private static String toText(Object value) {
        return value == null ? null : value.toString();
    }

    /**
     * 空值写为空串，其余写为 double 文本，如 10 写为 10.0
     */
    private static String toFloat(BigDecimal value) {
        // String.valueOf(double) switches to exponent form below 0.001 and from 10^7 up, so
        // 12345678 is written as 1.2345678E7 and 0.0005 as 5.0E-4.
        return value == null ? "" : String.valueOf(value.doubleValue());
    }

    /**
     * 含逗号、双引号或换行的值加双引号，内部双引号写两次
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        // Example: a"b,c is written as "a""b,c". A value with none of these characters is written
        // unchanged.
        if (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0 || value.indexOf('\r') >= 0) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
