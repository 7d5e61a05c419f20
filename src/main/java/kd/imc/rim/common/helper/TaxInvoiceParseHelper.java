/*
 * Streams tax-bureau .xlsx workbooks sheet by sheet into row handlers keyed by a batch number,
 * after first clearing that batch's rows in rim_import_temp. It then reads that entity's rows back
 * as RowValue objects. Both parse methods use Apache POI's streaming XSSFReader, so a sheet is
 * never loaded whole. They hand each sheet whose type can be resolved to a SAX handler. The query
 * methods page the staged rows back by batch and datatype, decode each row's data_tag JSON into
 * cells and collect cell errors into a caller map. deleteTempData then removes the rows a page
 * returned.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.constant.TaxExcelImportConstant;
import kd.imc.rim.common.model.CellValue;
import kd.imc.rim.common.model.RowValue;
import kd.imc.rim.common.model.TaxInvoiceSheetDecordHandler;
import kd.imc.rim.common.model.TaxInvoiceSheetHandler;

import org.apache.commons.io.FileUtils;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.SharedStrings;
import org.apache.poi.xssf.model.StylesTable;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * 税控票据Excel数据导入
 */
public class TaxInvoiceParseHelper {
    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceParseHelper.class);

    /**
     * 税控文件读取  数据存到中间表中
     */

    public void parseTaxFile(String batchNo, String filepath, JSONObject fileParam) throws Exception {
        // The attachment at filepath is copied into a local temp file because OPCPackage.open
        // needs a File. That copy is deleted in finally even when parsing throws, and a failed
        // delete is swallowed.
        long start = System.currentTimeMillis();
        File tempFile = null;
        try {
            tempFile = createTempFile(filepath, batchNo);

            try (OPCPackage pkg = OPCPackage.open(tempFile)) {
                XSSFReader reader = new XSSFReader(pkg);
                SharedStrings sharedStringsTable = reader.getSharedStringsTable();
                StylesTable stylesTable = reader.getStylesTable();
                XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) reader.getSheetsData();

                // Existing staging rows for this batch are deleted before any sheet is parsed, so
                // re-importing the same batchNo replaces earlier data instead of adding to it.
                QFilter qfilter = new QFilter("batchno", "=", batchNo);
                DeleteServiceHelper.delete("rim_import_temp", qfilter.toArray());

                while (sheetIterator.hasNext()) {
                    InputStream sheetStream = sheetIterator.next();
                    InputSource sheetSource = new InputSource(sheetStream);

                    String sheetName = sheetIterator.getSheetName();
                    boolean hgjkFlag = false;
                    // itemKey is the same for every sheet; import_hgjk_full makes summary sheets
                    // map to hgjk_items instead of items.
                    String itemKey = fileParam.getString("itemKey");
                    if (itemKey.equals("import_hgjk_full")) {
                        hgjkFlag = true;
                    }
                    String sheetType = getSheetType(sheetName, hgjkFlag);
                    // Sheets whose names match none of the patterns in getSheetType are skipped
                    // without being parsed.
                    if(sheetType==null){
                        continue;
                    }

                    TaxInvoiceSheetHandler sheetHandler = new TaxInvoiceSheetHandler(sheetName, batchNo, sheetType);
                    // With the false flag, XSSFSheetXMLHandler reports cached formula results
                    // rather than formula text. Shared strings and styles are read once and reused
                    // for every sheet of the workbook.
                    XSSFSheetXMLHandler handler = new XSSFSheetXMLHandler(stylesTable, sharedStringsTable, sheetHandler, false);
                    // Each sheet gets a new reader with secure processing on and external general
                    // and parameter entities turned off.
                    XMLReader xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                    xmlReader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);

                    xmlReader.parse(sheetSource);
                    sheetStream.close();
                }

                LOGGER.info("税局文件导入，总耗时:{}", (System.currentTimeMillis() - start));
            }
        } finally {
            if (tempFile != null) {
                try {
                    Files.delete(tempFile.toPath());
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Takes an already local file and deletes it in finally, so the caller must not use tempfile
     * after this call. excelType picks the staging datatype and header layout. The hkjk and dkdj
     * variants map to hkjk_deduct and dkdj_deduct. import_authenticate_excel reads field names
     * from row 2 and data from row 3, where other types use rows 0 and 1. Any other value stays
     * deduct.
     */
    public void parseTaxFileDeduct(String batchNo, File tempfile, JSONObject fileParam) throws Exception {
        long start = System.currentTimeMillis();
        try {
            try (OPCPackage pkg = OPCPackage.open(tempfile)) {
                XSSFReader reader = new XSSFReader(pkg);
                SharedStrings sharedStringsTable = reader.getSharedStringsTable();
                StylesTable stylesTable = reader.getStylesTable();
                XSSFReader.SheetIterator sheetIterator = (XSSFReader.SheetIterator) reader.getSheetsData();

                String excelType = fileParam.getString("excelType");

                int invoiceStart = 1;
                int fieldNameRowNo = 0;
                String type = "deduct";
                if ("import_hkjk_deduct".equals(excelType) || "import_hkjk_not_deduct".equals(excelType)) {
                    type = "hkjk_deduct";
                }
                if ("import_dkdj_deduct".equals(excelType) || "import_dkdj_not_deduct".equals(excelType)) {
                    type = "dkdj_deduct";
                }
                if ("import_authenticate_excel".equals(excelType)) {
                    invoiceStart = 3;
                    fieldNameRowNo = 2;
                    type = "auth";
                }

                QFilter qfilter = new QFilter("batchno", "=", batchNo);
                DeleteServiceHelper.delete("rim_import_temp", qfilter.toArray());

                // index counts only sheets that were actually parsed, because a skipped sheet
                // continues before the increment.
                int index = 0;
                while (sheetIterator.hasNext()) {
                    InputStream sheetStream = sheetIterator.next();
                    InputSource sheetSource = new InputSource(sheetStream);

                    String sheetName = sheetIterator.getSheetName();
                    // For the authentication workbook, type follows the sheet name and carries
                    // over to later sheets whose names match neither name. For example, sheets
                    // named A, 海关缴款书 and B parse as auth, customs and customs. Once three sheets
                    // have been parsed, type becomes null. Since index then stops growing, every
                    // later sheet is skipped too.
                    if ("import_authenticate_excel".equals(excelType)) {
                        if (sheetName.equals("海关缴款书")) {
                            type = "customs";
                        } else if (sheetName.equals("代扣代缴")) {
                            type = "withholdremit";
                        }

                        // 认证结果通知书只处理前三个工作表
                        if (index >= 3) {
                            type = null;
                        }
                    }

                    if (type == null) // 不处理
                    {
                        continue;
                    }


                    // Builds per-sheet defaults for the handler. import_deduct_excel,
                    // import_hkjk_deduct and import_dkdj_deduct get deductionPurpose 1, and other
                    // types accepted by isDeductTaxExcelImport get 2. Only import_not_deduct_excel
                    // also sets checkNotDeductibleType.
                    String deductionPurpose = null;
                    boolean checkNotDeductibleType = false;
                    JSONObject defaultInvoice = new JSONObject();
                    if (TaxExcelImportConstant.isDeductTaxExcelImport(excelType)) {
                        if ("import_deduct_excel".equals(excelType) || "import_hkjk_deduct".equals(excelType)|| "import_dkdj_deduct".equals(excelType)) {
                            deductionPurpose = "1";
                        } else {
                            deductionPurpose = "2";

                            if ("import_not_deduct_excel".equals(excelType)) {
                                checkNotDeductibleType = true;
                            }
                        }
                        defaultInvoice.put("deductionPurpose", deductionPurpose);
                        defaultInvoice.put("checkAuthenticateFlag", "0");
                        defaultInvoice.put("manageStatus", "0");
                        defaultInvoice.put("taxPeriod", fileParam.getString("taxPeriod"));


                    } else if ("import_authenticate_excel".equals(excelType)) {
                        deductionPurpose = "1";

                        defaultInvoice.put("deductionPurpose", deductionPurpose);
                        defaultInvoice.put("manageStatus", "0");
                        defaultInvoice.put("checkFlag", "1");
                        defaultInvoice.put("authenticateFlag", "2");
                        defaultInvoice.put("checkAuthenticateFlag", "1");
                    }

                    TaxInvoiceSheetDecordHandler sheetHandler = new TaxInvoiceSheetDecordHandler(sheetName, batchNo, type,
                            excelType, defaultInvoice, invoiceStart, fieldNameRowNo,fileParam,
                            checkNotDeductibleType);

                    XSSFSheetXMLHandler handler = new XSSFSheetXMLHandler(stylesTable, sharedStringsTable, sheetHandler, false);
                    XMLReader xmlReader = XMLReaderFactory.createXMLReader("com.sun.org.apache.xerces.internal.parsers.SAXParser");
                    xmlReader.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    xmlReader.setContentHandler(handler);

                    xmlReader.parse(sheetSource);
                    sheetStream.close();

                    index++;
                }

                LOGGER.info("销项税局文件导入，总耗时:{}", (System.currentTimeMillis() - start));
            }
        } finally {
            if (tempfile != null) {
                try {
                    Files.delete(tempfile.toPath());
                } catch (IOException ignored) {
                    // ignore
                }
            }
        }
    }



    /**
     * Copies the attachment-service stream at filepath into a new temp file named from
     * temFileName. The input stream is closed by try-with-resources, and the caller owns deleting
     * the returned file.
     */
    private File createTempFile(String filepath, String temFileName) throws IOException {
        File tempFile = null;
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(filepath)) {
            tempFile = File.createTempFile(temFileName, "xlsx");
            FileUtils.copyInputStreamToFile(inputStream, tempFile);
        }
        return tempFile;
    }

    /**
     * Reads the whole attachment into memory in 1 KB chunks and throws a KDException with a
     * localized message as soon as the running total passes maxMb megabytes. For example, maxMb 10
     * allows 10485760 bytes, and reading byte 10485761 aborts the read. An IOException makes the
     * method return null instead of bytes.
     */
    public byte[] checkFileSize(String path, int maxMb) {
        int maxbyte = (maxMb * 1024 * 1024);
        FileService service = FileServiceFactory.getAttachmentFileService();
        try (InputStream inputStream = service.getInputStream(path)) {
            try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int len = 0;
                int total = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                    total += len;
                    if (total > maxbyte) {
                        throw new KDException(
                                String.format(ResManager.loadKDString("文件大小超过最大文件(%1$sMB)限制", "ExcelInvoiceImportUtil_12", "imc-rim-common", new Object[0]), maxMb));
                    }
                }
                return bos.toByteArray();
            }

        } catch (IOException ignored) {
            // ignore
        }
        return null;
    }


    /**
     * 读取导入临时表中数据，进行处理，重新返回创建发票入参数据
     *
     * @param dataMap
     * @param errMap   错误单元格的位置及对应的错误信息
     * @param batchNo
     * @return rowkey 值   标记一条发票记录。因为 发票数据和明细数据 都是和此rowkey关联的
     */
    public List<String> queryTempData(Map<String, List<RowValue>> dataMap, Map<String, String> errMap, String batchNo) {
        // Fetches at most 200 invoice or hgjk staging rows for the batch, then the detail rows
        // whose rowkey is among them, so an invoice and its items arrive in the same page. The
        // lists are stored in dataMap under INVOICE and DETAIL, replacing any earlier lists with
        // those keys. Cell errors are added to errMap.
        int pageNo = 200;

        List<String> rowKeyList = new ArrayList<>(pageNo);
        List<RowValue> listRwoValue = new ArrayList<>(pageNo);
        DynamicObjectCollection collect = queryInvoice(batchNo, pageNo);

        for (DynamicObject obj : collect) {
            rowKeyList.add(obj.getString("rowkey"));
            listRwoValue.add(createRowValue(obj, errMap));
        }
        dataMap.put("INVOICE", listRwoValue);

        List<RowValue> detailRwoValue = new ArrayList<>(pageNo);
        DynamicObjectCollection detailList = queryDetail(batchNo, rowKeyList);
        for (DynamicObject obj : detailList) {
            detailRwoValue.add(createRowValue(obj, errMap));
        }
        dataMap.put("DETAIL", detailRwoValue);

        return rowKeyList;
    }

    /**
     * 读取导入临时表中数据，进行处理，重新返回创建发票入参数据
     *
     * @param dataMap
     * @param errMap
     * @param batchNo
     * @param excelType  excel导入类型
     * @return rowkey 值   标记一条发票记录
     */
    public List<String> queryTempDataDecord(Map<String, List<RowValue>> dataMap, Map<String, String> errMap,
                                            String batchNo, String excelType) {
        // Reads up to 1000 rows in a single query and groups them in dataMap by their datatype
        // column, such as deduct or customs. Rows are appended to lists already in the map rather
        // than replacing them.
        int pageNo = 1000;
        List<String> rowKeyList = new ArrayList<>(pageNo);

        DynamicObjectCollection collect = queryInvoiceDecord(batchNo, pageNo, excelType);

        for (DynamicObject obj : collect) {
            String datatype = obj.getString("datatype");
            rowKeyList.add(obj.getString("rowkey"));
            dataMap.computeIfAbsent(datatype, k -> new ArrayList<>()).add(createRowValue(obj, errMap));
        }

        return rowKeyList;
    }

    /**
     * 删除临时中间表数据
     *
     * @param batchNo
     * @param rowKeyList
     */
    public void deleteTempData(String batchNo, List<String> rowKeyList) {
        // The two filters are combined, so only rows of this batch whose rowkey is in rowKeyList
        // are deleted; other rows of the same batch stay.
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter1 = new QFilter("rowkey", "in", rowKeyList);

        DeleteServiceHelper.delete("rim_import_temp", new QFilter[]{filter2, filter1});
    }

    /**
     * data_tag is a JSON array of cell objects with keys i (used as the cell index), v (value), k
     * (field code), n (field name), s (status) and m (message). A cell whose s equals "0" marks
     * the whole row as not right. It also records m in errMap under a localized sheet, row and
     * column label, and a later error with the same label overwrites the earlier one.
     */
    private RowValue createRowValue(DynamicObject obj, Map<String, String> errMap) {
        List<CellValue> cellList = new ArrayList<>(32);
        RowValue rowValue = new RowValue();

        rowValue.setRowIndex(obj.getInt("rowid"));
        rowValue.setSheetName(obj.getString("sheetname"));

        JSONArray array = JSONArray.parseArray(obj.getString("data_tag"));
        for (int i = 0; i < array.size(); ++i) {

            JSONObject cell = array.getJSONObject(i);
            CellValue cellValue = new CellValue(rowValue.getRowIndex(), cell.getIntValue("i"), cell.getString("v"));
            cellValue.setFieldCode(cell.getString("k"));
            cellValue.setFieldName(cell.getString("n"));
            cellList.add(cellValue);

            if ("0".equals(cell.getString("s"))) {
                rowValue.setRight(false);
                errMap.put(String.format(ResManager.loadKDString("工作表 %1$s第%2$s行%3$s列", "ExcelInvoiceImportUtil_13",
                                "imc-rim-common", new Object[0]),
                        rowValue.getSheetName(), rowValue.getRowIndex(), cellValue.getCellIndex()), cell.getString("m"));
            }
        }

        rowValue.setCellList(cellList);

        return rowValue;
    }

    private DynamicObjectCollection queryInvoice(String batchNo, int pageNo) {
        // invoice and hgjk are the header-level datatypes; their detail rows are fetched
        // separately by queryDetail.
        QFilter filter1 = new QFilter("datatype", "in", "invoice,hgjk".split(","));
        QFilter filter2 = new QFilter("batchno", "=", batchNo);

        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag", new QFilter[]{filter1, filter2}, "", pageNo);
        return collect;
    }

    private DynamicObjectCollection queryInvoiceDecord(String batchNo, int pageNo, String excelType) {
        QFilter filter1;
        // The authentication workbook stages customs, withholdremit and auth rows, and every other
        // type stages the three deduct datatypes. These match the type values set in
        // parseTaxFileDeduct.
        if ("import_authenticate_excel".equals(excelType)) {
            filter1 = new QFilter("datatype", "in", "customs,withholdremit,auth".split(","));
        } else {
            filter1 = new QFilter("datatype", "in", "deduct,hkjk_deduct,dkdj_deduct".split(","));
        }

        QFilter filter2 = new QFilter("batchno", "=", batchNo);

        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag,datatype", new QFilter[]{filter1, filter2}, "", pageNo);
        return collect;
    }

    private DynamicObjectCollection queryDetail(String batchNo, List<String> invoiceList) {
        // No row limit applies here: every detail row for the listed rowkeys is returned, ordered
        // by rowkey then rowid.
        QFilter filter1 = new QFilter("datatype", "in", "items,air_train_items,motor_usedcar_items,hgjk_items,tollele_items".split(","));
        QFilter filter2 = new QFilter("batchno", "=", batchNo);
        QFilter filter3 = new QFilter("rowkey", "in", invoiceList);

        DynamicObjectCollection collect = QueryServiceHelper.query("rim_import_temp",
                "id,rowid,rowkey,status,sheetname,errormsg,data_tag", new QFilter[]{filter1, filter2, filter3}, "rowkey,rowid");
        return collect;
    }

    /**
     * Matches by substring in a fixed order, and the first match wins, so a name containing both
     * 发票基础信息 and 信息汇总表 is invoice. For example, a name containing 信息汇总表 gives hgjk_items when
     * hgjkFlag is set and items otherwise. An unmatched name gives null.
     */
    private String getSheetType(String sheetName, boolean hgjkFlag) {
        if (sheetName.contains("发票基础信息")) {
            return "invoice";
        }
        if (sheetName.contains("信息汇总表")) {
            if (hgjkFlag) {
                return "hgjk_items";
            }
            return "items";
        }
        if (sheetName.contains("海关缴款书基础信息")) {
            return "hgjk";
        }
        if (sheetName.contains("航空运输电子客票行程单") || sheetName.contains("铁路电子客票")) {
            return "air_train_items";
        }
        if (sheetName.contains("机动车销售统一发票") || sheetName.contains("二手车销售统一发票")) {
            return "motor_usedcar_items";
        }
        if (sheetName.contains("通行费数电发票")) {
            return "tollele_items";
        }
        return null;
    }

}
