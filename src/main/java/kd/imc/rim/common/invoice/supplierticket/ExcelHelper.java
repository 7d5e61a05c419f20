/*
 * Builds an in-memory .xlsx workbook from plain maps and returns its bytes. The field models are
 * turned into FieldMetadata and sorted by seq, and that one sorted list fixes the column order for
 * both the bold, centred header row (row 0) and each data row below it, so headers and values
 * always line up. Each data value is looked up by the field's entitynumber key, optionally
 * formatted as a date string, mapped for the two status fields, and written with a cell type
 * chosen from its Java type.
 */
package kd.imc.rim.common.invoice.supplierticket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.supplierticket.SupplierMailFileConstant;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelHelper {

    private static Log LOGGER = LogFactory.getLog(ExcelHelper.class);

    /**
     * 通用Excel生成方法，直接接收数据影射
     *
     * @param headNameMap Header映射，key是fieldKey，value是表头名称
     * @param modelMap 字段模型列表，每个Map包含字段定义信息
     * @param dataMap 数据列表
     * @return Excel文件的字节数组
     * @throws IOException IO异常
     */
    public static byte[] generateExcelFromMaps(Map<String, String> headNameMap,
                                               List<Map<String, Object>> modelMap,
                                               List<Map<String, Object>> dataMap) throws IOException {
        // Public entry point; it only delegates, so all behaviour lives in generateExcel and the
        // helpers below.
        return generateExcel(headNameMap, modelMap, dataMap);
    }

    /**
     * 生成Excel
     */
    private static byte[] generateExcel(Map<String, String> headNameMap,
                                        List<Map<String, Object>> modelMap,
                                        List<Map<String, Object>> dataMap) throws IOException {
        // The workbook is closed in the finally block whether building succeeds or throws, so
        // IOException from write or close reaches the caller.
        XSSFWorkbook workbook = new XSSFWorkbook();
        try {
            XSSFSheet sheet = workbook.createSheet("Sheet1");

            // 获取排序后的字段列表（按seq排序）
            List<FieldMetadata> sortedFields = getSortedFieldsWithMetadata(modelMap);

            // 创建表头
            createHeaderRow(sheet, headNameMap, sortedFields, workbook);

            // 创建数据行
            createDataRows(sheet, dataMap, sortedFields);

            // 输出到字节数组
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The workbook must be fully written to the byte stream before close runs in the
            // finally block; the returned array is a complete .xlsx file.
            workbook.write(baos);
            return baos.toByteArray();
        } finally {
            workbook.close();
        }
    }

    /**
     * One column definition taken from a model map. Its natural order sorts by seq and then by
     * position in the input list, which keeps the sort stable for equal seq values.
     */
    private static class FieldMetadata implements Comparable<FieldMetadata> {
        String fieldKey;
        Integer seq;
        Boolean isdate;
        String exportformatname;
        int originalIndex; // 保持原始顺序

        FieldMetadata(Map<String, Object> modelItem, int index) {
            this.fieldKey = (String) modelItem.get("entitynumber");
            Object seqObj = modelItem.get("seq");
            // A missing or non-numeric seq (for example the string "3") becomes Integer.MAX_VALUE,
            // pushing that column after every numbered one.
            this.seq = seqObj instanceof Number ? ((Number) seqObj).intValue() : Integer.MAX_VALUE;
            Object isdateObj = modelItem.get("isdate");
            // Only a real Boolean true marks a date column; a missing value or the string "true"
            // leaves it false.
            this.isdate = isdateObj instanceof Boolean ? (Boolean) isdateObj : false;
            this.exportformatname = (String) modelItem.get("exportformatname");
            this.originalIndex = index;
        }

        @Override
        public int compareTo(FieldMetadata other) {
            // Example: models at index 0 (seq 2), 1 (no seq) and 2 (seq 1) sort to index 2, index
            // 0, index 1.
            int seqCompare = Integer.compare(this.seq, other.seq);
            if (seqCompare != 0) {
                return seqCompare;
            }
            // seq相同时，按原始顺序排序
            return Integer.compare(this.originalIndex, other.originalIndex);
        }
    }

    /**
     * 获取排序后的字段列表（包含元数据）
     */
    private static List<FieldMetadata> getSortedFieldsWithMetadata(List<Map<String, Object>> modelMap) {
        // A null or empty model list yields no columns, so the sheet gets an empty header row and
        // data rows with no cells.
        if (CollectionUtils.isEmpty(modelMap)) {
            return Collections.emptyList();
        }

        List<FieldMetadata> metadata = new ArrayList<>(modelMap.size());
        for (int i = 0; i < modelMap.size(); i++) {
            Map<String, Object> modelItem = modelMap.get(i);
            metadata.add(new FieldMetadata(modelItem, i));
        }

        // 按seq排序（升序），seq相同时按原始顺序排序
        Collections.sort(metadata);
        return metadata;
    }


    /**
     * 创建表头行
     */
    private static void createHeaderRow(XSSFSheet sheet, Map<String, String> headNameMap,
                                        List<FieldMetadata> sortedFields, XSSFWorkbook workbook) {
        XSSFRow row = sheet.createRow(0);
        CellStyle headerStyle = createHeaderStyle(workbook);

        // 按照排序后的字段顺序创建表头
        for (int i = 0; i < sortedFields.size(); i++) {
            FieldMetadata fieldMeta = sortedFields.get(i);
            // A field with no entry in headNameMap still gets a column, with an empty header text.
            String headerName = headNameMap.getOrDefault(fieldMeta.fieldKey, "");
            // Column i is the field's position after sorting, not its original index in modelMap.
            Cell cell = ((Row) row).createCell(i);
            cell.setCellValue(headerName);
            cell.setCellStyle(headerStyle);
        }

    }

    /**
     * 创建表头样式
     */
    private static CellStyle createHeaderStyle(XSSFWorkbook workbook) {
        CellStyle style = workbook.createCellStyle();
        Font font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }

    /**
     * 创建数据行
     */
    private static void createDataRows(XSSFSheet sheet, List<Map<String, Object>> dataList,
                                       List<FieldMetadata> sortedFields) {

        for (int rowIndex = 0; rowIndex < dataList.size(); rowIndex++) {
            Map<String, Object> dataRow = dataList.get(rowIndex);
            XSSFRow row = sheet.createRow(rowIndex + 1); // +1 因为第0行是表头

            for (int colIndex = 0; colIndex < sortedFields.size(); colIndex++) {
                FieldMetadata fieldMeta = sortedFields.get(colIndex);
                String fieldKey = fieldMeta.fieldKey;

                // A null data row still produces a sheet row, whose cells are all written as empty
                // strings.
                Object value = (dataRow != null) ? dataRow.get(fieldKey) : null;

                // 格式化日期值
                Object cellValue = value;
                // Date formatting applies only to non-null values of fields marked isdate; the
                // result is a String, so the cell becomes text rather than a numeric date.
                if (fieldMeta.isdate && value != null) {
                    cellValue = formatDateValue(value, fieldMeta.exportformatname);
                }


                // The status mappings take the raw value, not cellValue, so for these two keys any
                // date formatting above is replaced.
                if ("check_status".equals(fieldKey)) {
                    cellValue = SupplierMailFileConstant.getCheckStatus(value);
                }
                if ("handle_status".equals(fieldKey)) {
                    cellValue = SupplierMailFileConstant.getHandleStatus(value);
                }

                Cell cell = ((Row) row).createCell(colIndex);
                setCellValue(cell, cellValue);
            }
        }
    }

    /**
     * 根据exportformatname格式化日期值
     */
    private static Object formatDateValue(Object value, String formatPattern) {
        // With no pattern the value is returned as its original object, so a number stays numeric
        // in setCellValue instead of becoming text.
        if (formatPattern == null || formatPattern.trim().isEmpty()) {
            LOGGER.warn("exportformatname is empty or null for date value: {}", value);
            return value;
        }

        // An invalid pattern makes the SimpleDateFormat or DateTimeFormatter.ofPattern call throw
        // IllegalArgumentException, which lands in the catch below; a non-date value with a valid
        // pattern is turned into its toString text.
        try {
            // 处理Date类型
            if (value instanceof Date) {
                SimpleDateFormat sdf = new SimpleDateFormat(formatPattern);
                return sdf.format((Date) value);
            }

            // 处理LocalDate类型
            if (value instanceof LocalDate) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
                return ((LocalDate) value).format(formatter);
            }

            // 处理LocalDateTime类型
            if (value instanceof LocalDateTime) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatPattern);
                return ((LocalDateTime) value).format(formatter);
            }

            // 如果不是日期类型，返回原值的字符串
            return value.toString();

        } catch (Exception e) {
            // 格式化失败时，返回原值的字符串
            LOGGER.debug("Failed to format date value '{}' with pattern '{}'. Returning original value.",
                    new Object[]{value, formatPattern, e});
            // On failure the caller still gets text, never an exception, so one bad value does not
            // abort the whole export.
            return value != null ? value.toString() : "";
        }
    }

    /**
     * 设置单元格值
     */
    private static void setCellValue(Cell cell, Object value) {
        // null becomes an empty string cell rather than leaving the cell blank-typed.
        if (value == null) {
            cell.setCellValue("");
        } else if (value instanceof Integer) {
            cell.setCellValue(((Integer) value).intValue());
        } else if (value instanceof Long) {
            cell.setCellValue(((Long) value).longValue());
        } else if (value instanceof Double) {
            cell.setCellValue(((Double) value).doubleValue());
        } else if (value instanceof Boolean) {
            cell.setCellValue(((Boolean) value).booleanValue());
        } else {
            // Any other type, including BigDecimal, Float and formatted date strings, is written
            // as text via toString.
            cell.setCellValue(value.toString());
        }
    }
}
