/*
 * Fills an invoice JSON's file fields (ofdUrl, pdfUrl, xmlUrl, awsXmlUrl, snapshotUrl, kdcloudUrl,
 * fileName, fileType) from the entries in its invoiceFiles array. setFileInfoFromAWS sends
 * mail-sourced invoices to the per-type mail collector, and setFileInfoFromAWS and
 * setFileInfo4Push both send everything to the save-all path when the HIS_SAVE_ALL_FILES switch
 * reads "1". Otherwise they keep a single latest file. The collectors only read invoiceFiles and
 * return a summary object. The setters blank stale URL keys through clearInvoiceJson before or
 * after writing new ones. For OFD files, the content is downloaded and passed to SnapshotService,
 * and its result is merged into the invoice.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票文件相关service
 * 包含发票文件的文件类型、快照、附件等属性的获取和赋值
 */
public class InvoiceFileSaveService {

    /**
     * Shared by every static method. Failures are logged here rather than thrown, so callers never
     * see an exception from the collectors or from snapshot creation.
     */
    private static Log logger = LogFactory.getLog(InvoiceFileSaveService.class);

    /**
     * Key under which getInvoiceFile returns the one chosen entry; setFileInfoFromAWS and
     * setFileInfo4Push read it back with the same constant.
     */
    private static final String LATEST_FILE = "latestFile";

    /**
     * Key under which getInvoiceFile returns the last XML entry with resource "1"; only
     * setFileInfo4Push reads it.
     */
    private static final String XML_FILE = "xmlFile";

    /**
     * Mutates invoiceJson in place and returns nothing. Callers must have populated invoiceFiles
     * first, because each branch derives every field from that array.
     */
    public static void setFileInfoFromAWS(JSONObject invoiceJson) {
        boolean fromMail = "邮箱取票".equals(invoiceJson.getString("resource"));
        JSONObject file = new JSONObject();
        // The mail branch returns before the save-all switch is checked, so mail-sourced invoices
        // never go through setAllFileInfoFromAWS.
        if (fromMail) {
            file = getInvoiceFileMail(invoiceJson);
            // getInvoiceFileMail puts fileType into its result whenever the array is non-empty and
            // parses cleanly. A mail invoice whose files all lack resource "1" still passes this
            // check, so its URLs are blanked and fileType becomes "".
            if (file != null && !file.isEmpty()) {
                dealInvoiceFileMail(invoiceJson, file);
            }
            return;
        }
        // 全量保存模式：如果开关开启，保存所有文件
        if ("1".equals(ImcConfigEnum.HIS_SAVE_ALL_FILES.getConfigValue())) {
            setAllFileInfoFromAWS(invoiceJson);
            return;
        }
        // 只取最新的一个文件
        file = getInvoiceFile(invoiceJson);
        // getInvoiceFile always returns both keys, so this check passes. The real gate is
        // latestFile being non-empty, which fails when no entry has resource "1" or "2" or when
        // parsing threw.
        if (file != null && !file.isEmpty()) {
            JSONObject latestFile = file.getJSONObject(LATEST_FILE);
            if (latestFile != null && !latestFile.isEmpty()) {
                String fileType = latestFile.getString("fileExtends");
                String url = latestFile.getString("url");
                // The branch is picked by fileExtends, compared case-insensitively. That is not
                // the fileName that getInvoiceFile used to break ties.
                if ("ofd".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("ofdUrl", url);
                    SnapshotService snapshotService = new SnapshotService();
                    try {
                        // The OFD bytes are downloaded here to build a snapshot. If this returns
                        // null, the method exits with ofdUrl already set, but fileType and
                        // kdcloudUrl are left unchanged.
                        Pair<String, byte[]> pair = FileUtils.getFileContent(url);
                        if (pair == null) {
                            logger.error("获取ofd文件内容失败，返回结果为null:" + url);
                            return;
                        }
                        byte[] fileContent = pair.getRight();
                        boolean sync = false;
                        String fileName = latestFile.getString("fileName");
                        // The SHA-256 of the downloaded bytes is passed alongside them. All keys
                        // in the returned object overwrite same-named keys already in invoiceJson.
                        JSONObject result = snapshotService.createSnapshot(fileContent, FileConvertUtils.getSHA256(fileContent), url, fileName, fileType, sync);
                        invoiceJson.putAll(result);
                        // 生成快照成功之后 将XML的地址清空
                        clearInvoiceJson(invoiceJson, "awsXmlUrl", "xmlUrl", "xmlurl");
                    } catch (Exception e) {
                        logger.error("生成快照失败:" + url, e);
                    }
                } else if ("pdf".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("pdfUrl", url);
                    // For a PDF, OFD and XML URLs are blanked, but snapshotUrl is not touched.
                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "awsXmlUrl", "xmlUrl", "xmlurl");
                } else if ("xml".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("xmlUrl", url);
                    // An XML entry sets snapshotUrl to "" outright, even if the key was absent. It
                    // also fills both xmlUrl and awsXmlUrl, blanks the OFD URLs, and leaves pdfUrl
                    // as it was.
                    invoiceJson.put("snapshotUrl", "");
                    invoiceJson.put("awsXmlUrl", url);
                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl");
                } else if (FileUtils.isImage(fileType)) {
                    // An image entry gets no type-specific URL. Every other document URL is
                    // blanked, so kdcloudUrl below is the only place its address is kept.
                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "awsXmlUrl", "xmlUrl", "xmlurl", "pdfUrl", "pdfurl");
                }
                //文件类型由文字转数字
                fileType = FileUtils.convertFileTypeNum(fileType);
                // Runs for every type, including any type not matched above. The converted value
                // is lowercased before it is stored.
                invoiceJson.put("fileType", fileType.toLowerCase());
                // 保存云文件服务器地址
                invoiceJson.put("kdcloudUrl", url);
                logger.info("发票文件信息取值：{}-文件类型：{}",latestFile,fileType);
            }
        }
    }

    /**
     * Applies getInvoiceFileMail's per-type summary. Every URL key is cleared first, so a field
     * missing from the summary cannot keep a value from an earlier run.
     */
    private static void dealInvoiceFileMail(JSONObject invoiceJson, JSONObject file) {
        if (file != null && !file.isEmpty()) {
            clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "pdfUrl", "pdfurl", "awsXmlUrl", "xmlUrl", "xmlurl", "snapshotUrl", "kdcloudUrl", "downloadUrl");
            // The checks below run in the order image, xml, pdf, ofd, and each later hit
            // overwrites these two variables. With both a PDF and an image, for example,
            // kdcloudUrl ends up as the PDF URL.
            String primaryFileUrl = null;
            String primaryFileName = null;
            if (file.containsKey("imageFile")) {
                String imageUrl = file.getString("imageFile");
                if (imageUrl != null && !imageUrl.isEmpty()) {
                    //图片快照
                    invoiceJson.put("snapshotUrl", imageUrl);
                    primaryFileUrl = imageUrl;
                    primaryFileName = file.getString("imageFileName");
                }
            }
            if (file.containsKey("xmlFile")) {
                String xmlUrl = file.getString("xmlFile");
                if (xmlUrl != null && !xmlUrl.isEmpty()) {
                    //xml文件
                    invoiceJson.put("xmlUrl", xmlUrl);
                    invoiceJson.put("awsXmlUrl", xmlUrl);
                    primaryFileUrl = xmlUrl;
                    primaryFileName = file.getString("xmlFileName");
                }
            }
            if (file.containsKey("pdfFile")) {
                String pdfUrl = file.getString("pdfFile");
                if (pdfUrl != null && !pdfUrl.isEmpty()) {
                    invoiceJson.put("pdfUrl", pdfUrl);
                    primaryFileUrl = pdfUrl;
                    primaryFileName = file.getString("pdfFileName");
                }
            }
            if (file.containsKey("ofdFile")) {
                String ofdUrl = file.getString("ofdFile");
                if (ofdUrl != null && !ofdUrl.isEmpty()) {
                    invoiceJson.put("ofdUrl", ofdUrl);
                    primaryFileUrl = ofdUrl;
                    primaryFileName = file.getString("ofdFileName");
                }
            }
            if (primaryFileUrl != null) {
                invoiceJson.put("kdcloudUrl", primaryFileUrl);
                invoiceJson.put("fileName", primaryFileName);
            }
            // fileType is stored as the lowercased text chosen in getInvoiceFileMail ("ofd",
            // "pdf", "xml", "jpg" or ""). It is not passed through convertFileTypeNum.
            String fileType = file.getString("fileType");
            if (fileType != null) {
                invoiceJson.put("fileType", fileType.toLowerCase());
            }
        }
    }

    /**
     * Scans invoiceFiles for entries with resource "1" only. For each of OFD, PDF, XML and image
     * it keeps the newest entry by updateTime, and it returns URLs, file names and a single
     * fileType.
     */
    private static JSONObject getInvoiceFileMail(JSONObject invoiceJson) {
        JSONObject result = new JSONObject();
        try {
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            // A null or empty array returns an empty object, which makes the caller skip
            // dealInvoiceFileMail entirely.
            if (invoiceFiles == null || invoiceFiles.isEmpty()) {
                return result;
            }

            // 每种类型独立收集最新文件
            String latestOfdFile = null;
            java.util.Date latestOfdTime = null;
            String latestOfdFileName = null;
            String latestPdfFile = null;
            java.util.Date latestPdfTime = null;
            String latestPdfFileName = null;
            String latestXmlFile = null;
            java.util.Date latestXmlTime = null;
            String latestXmlFileName = null;
            String latestImageFile = null;
            java.util.Date latestImageTime = null;
            String latestImageFileName = null;

            for (int j = 0; j < invoiceFiles.size(); j++) {
                JSONObject jsonObject = invoiceFiles.getJSONObject(j);
                String resource = jsonObject.getString("resource");
                String fileExtends = jsonObject.getString("fileExtends");
                if ("1".equals(resource)) {
                    // getDate parses the updateTime field. If it is missing, the after() calls
                    // below fail on a second entry of the same type; the catch then logs the error
                    // and returns whatever was collected so far, which is an empty result.
                    java.util.Date updateTime = jsonObject.getDate("updateTime");
                    if (fileExtends != null) {
                        String fileType = fileExtends.toLowerCase();
                        if ("ofd".equalsIgnoreCase(fileType)) {
                            // after() is strict, so when two entries of a type have equal times
                            // the earlier one in the array wins. With OFD entries at 10:00 and
                            // then 10:00, the first is kept.
                            if (latestOfdTime == null || updateTime.after(latestOfdTime)) {
                                latestOfdTime = updateTime;
                                latestOfdFile = jsonObject.getString("url");
                                latestOfdFileName = jsonObject.getString("fileName");
                            }
                        } else if ("pdf".equalsIgnoreCase(fileType)) {
                            if (latestPdfTime == null || updateTime.after(latestPdfTime)) {
                                latestPdfTime = updateTime;
                                latestPdfFile = jsonObject.getString("url");
                                latestPdfFileName = jsonObject.getString("fileName");
                            }
                        } else if ("xml".equalsIgnoreCase(fileType)) {
                            if (latestXmlTime == null || updateTime.after(latestXmlTime)) {
                                latestXmlTime = updateTime;
                                latestXmlFile = jsonObject.getString("url");
                                latestXmlFileName = jsonObject.getString("fileName");
                            }
                        } else if (FileUtils.isImage(fileType)) {
                            if (latestImageTime == null || updateTime.after(latestImageTime)) {
                                latestImageTime = updateTime;
                                latestImageFile = jsonObject.getString("url");
                                latestImageFileName = jsonObject.getString("fileName");
                            }
                        }
                    }
                }
            }

            // 全量存入result
            if (latestOfdFile != null) {
                result.put("ofdFile", latestOfdFile);
                result.put("ofdFileName", latestOfdFileName);
            }
            if (latestPdfFile != null) {
                result.put("pdfFile", latestPdfFile);
                result.put("pdfFileName", latestPdfFileName);
            }
            if (latestXmlFile != null) {
                result.put("xmlFile", latestXmlFile);
                result.put("xmlFileName", latestXmlFileName);
            }
            if (latestImageFile != null) {
                result.put("imageFile", latestImageFile);
                result.put("imageFileName", latestImageFileName);
            }

            // 按优先级设置fileType：ofd > pdf > xml > 图片
            String fileType = "";
            if (latestOfdFile != null) {
                fileType = "ofd";
            } else if (latestPdfFile != null) {
                fileType = "pdf";
            } else if (latestXmlFile != null) {
                fileType = "xml";
            } else if (latestImageFile != null) {
                fileType = "jpg";
            }
            result.put("fileType", fileType);

        } catch (Exception e) {
            logger.info("invoiceJson解析异常",e);
        }
        return result;
    }

    /**
     * Same flow as the non-mail part of setFileInfoFromAWS, plus one step at the end: awsXmlUrl is
     * copied from getInvoiceFile's xmlFile entry. This runs even when the chosen latest file was
     * not XML.
     */
    public static void setFileInfo4Push(JSONObject invoiceJson) {
        // 全量保存模式：如果开关开启，保存所有文件
        if ("1".equals(ImcConfigEnum.HIS_SAVE_ALL_FILES.getConfigValue())) {
            setAllFileInfoFromAWS(invoiceJson);
            return;
        }
        JSONObject file = getInvoiceFile(invoiceJson);
        if (file != null && !file.isEmpty()) {
            JSONObject latestFile = file.getJSONObject(LATEST_FILE);
            if (latestFile != null && !latestFile.isEmpty()) {
                String fileType = latestFile.getString("fileExtends");
                String url = latestFile.getString("url");
                if ("ofd".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("ofdUrl", url);
                    SnapshotService snapshotService = new SnapshotService();
                    try {
                        Pair<String, byte[]> pair = FileUtils.getFileContent(url);
                        // Returning here skips the awsXmlUrl step at the end of the method, not
                        // only the fileType and kdcloudUrl writes.
                        if (pair == null) {
                            logger.error("获取ofd文件内容失败，返回结果为null:" + url);
                            return;
                        }
                        byte[] fileContent = pair.getRight();
                        boolean sync = false;
                        String fileName = latestFile.getString("fileName");
                        JSONObject result = snapshotService.createSnapshot(fileContent, FileConvertUtils.getSHA256(fileContent), url, fileName, fileType, sync);
                        invoiceJson.putAll(result);
                        // 生成快照成功之后 将XML的地址清空
                        clearInvoiceJson(invoiceJson, "awsXmlUrl", "xmlUrl", "xmlurl");
                    } catch (Exception e) {
                        logger.error("生成快照失败:" + url, e);
                    }
                } else if ("pdf".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("pdfUrl", url);
                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "awsXmlUrl", "xmlUrl", "xmlurl");
                } else if ("xml".equalsIgnoreCase(fileType)) {
                    invoiceJson.put("xmlUrl", url);
                    invoiceJson.put("snapshotUrl", "");
                    invoiceJson.put("awsXmlUrl", url);

                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl");
                } else if (FileUtils.isImage(fileType)) {
                    clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "awsXmlUrl", "xmlUrl", "xmlurl", "pdfUrl", "pdfurl");
                }
                //文件类型替换为数字
                fileType = FileUtils.convertFileTypeNum(fileType);
                invoiceJson.put("fileType", fileType.toLowerCase());
                // 保存云文件服务器地址
                invoiceJson.put("kdcloudUrl", url);
                logger.info("小程序推送发票文件信息取值：{}-文件类型：{}",latestFile,fileType);
            }

            // An XML file can exist alongside a newer OFD or PDF. Its URL is still exposed as
            // awsXmlUrl, but xmlUrl is not set.
            JSONObject xmlFile = file.getJSONObject(XML_FILE);
            if (xmlFile != null && !xmlFile.isEmpty()) {
                String xmlUrl = xmlFile.getString("url");
                invoiceJson.put("awsXmlUrl", xmlUrl);
            }
        }
    }

    // 取最后修改的文件，时间相同时按文件优先级
    private static JSONObject getInvoiceFile(JSONObject invoiceJson) {
        JSONObject latestFile = new JSONObject();
        JSONObject result = new JSONObject();
        JSONObject xmlFile = new JSONObject();
        try {
            // A null array throws inside the loop. The catch logs it, and empty latestFile and
            // xmlFile objects are still returned.
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            java.util.Date updateTime = null;
            String curFileType = "";
            for (int j = 0; j < invoiceFiles.size(); j++) {
                JSONObject jsonObject = invoiceFiles.getJSONObject(j);
                String resource = jsonObject.getString("resource");
                String fileType = jsonObject.getString("fileExtends");
                if ("1".equals(resource) || "2".equals(resource)) {
                    java.util.Date newUpdateTime = jsonObject.getDate("updateTime");
                    // The tie-break value is the entry's fileName, not its fileExtends.
                    // getPriority therefore ranks whatever fileName holds.
                    String newFileType = jsonObject.getString("fileName");
                    if (updateTime == null || newUpdateTime.after(updateTime)) {
                        // 时间更后
                        updateTime = newUpdateTime;
                        curFileType = newFileType;
                        latestFile = jsonObject;
                    } else if (newUpdateTime.equals(updateTime)) {
                        // 时间相同
                        int curfileIndex = FileUtils.getPriority(curFileType);
                        int newFileIndex = FileUtils.getPriority(newFileType);
                        // Example: a PDF entry and then an OFD entry, both at 10:00. The OFD entry
                        // replaces the current one only if getPriority gives its fileName a
                        // strictly smaller number.
                        if (newFileIndex < curfileIndex) {
                            curFileType = newFileType;
                            latestFile = jsonObject;
                        }
                    }
                    // This is independent of the latest-file choice. The last XML entry in array
                    // order with resource "1" is kept, not the newest; resource "2" XML entries
                    // are ignored here.
                    if ("xml".equalsIgnoreCase(fileType) && "1".equals(resource)) {
                        //xml文件
                        xmlFile = jsonObject;
                    }
                }
            }
        } catch (Exception e) {
            logger.info("invoiceJson解析异常",e);
        }
        // Both keys are always present, possibly holding empty objects, so callers must test the
        // inner objects for emptiness.
        result.put(LATEST_FILE, latestFile);
        result.put(XML_FILE, xmlFile);
        return result;
    }

    /**
     * 全量保存模式：保存所有文件信息到发票
     * 区别于原getInvoiceFile方法，这里保存所有类型的文件而不是只取最新一个
     *
     * @param invoiceJson 发票JSON对象
     */
    public static void setAllFileInfoFromAWS(JSONObject invoiceJson) {
        // An empty result from getAllInvoiceFiles means the array was missing, empty or failed to
        // parse. In that case the method leaves invoiceJson untouched, without clearing anything.
        JSONObject file = getAllInvoiceFiles(invoiceJson);
        if (file != null && !file.isEmpty()) {
            // 清空原有文件URL字段
            clearInvoiceJson(invoiceJson, "ofdUrl", "ofdurl", "pdfUrl", "pdfurl",
                    "awsXmlUrl", "xmlUrl", "xmlurl", "snapshotUrl", "kdcloudUrl", "downloadUrl");

            // 确定主要使用的文件URL（后设置的覆盖先设置的：ofd > pdf > xml）
            String primaryFileUrl = null;
            String primaryFileName = null;

            // 保存XML文件
            if (file.containsKey("xmlFile")) {
                String xmlUrl = file.getString("xmlFile");
                if (xmlUrl != null && !xmlUrl.isEmpty()) {
                    invoiceJson.put("xmlUrl", xmlUrl);
                    invoiceJson.put("awsXmlUrl", xmlUrl);
                    primaryFileUrl = xmlUrl;
                    primaryFileName = file.getString("xmlFileName");
                }
            }

            // 保存PDF文件
            if (file.containsKey("pdfFile")) {
                String pdfUrl = file.getString("pdfFile");
                if (pdfUrl != null && !pdfUrl.isEmpty()) {
                    invoiceJson.put("pdfUrl", pdfUrl);
                    primaryFileUrl = pdfUrl;
                    primaryFileName = file.getString("pdfFileName");
                }
            }

            // 保存OFD文件并生成快照
            if (file.containsKey("ofdFile")) {
                String ofdUrl = file.getString("ofdFile");
                // ofdUrl is set before the download. If the download returns null or snapshot
                // creation throws, ofdUrl stays set and is still chosen as the primary file; only
                // the snapshot keys are missing.
                if (ofdUrl != null && !ofdUrl.isEmpty()) {
                    invoiceJson.put("ofdUrl", ofdUrl);
                    SnapshotService snapshotService = new SnapshotService();
                    try {
                        Pair<String, byte[]> pair = FileUtils.getFileContent(ofdUrl);
                        if (pair != null) {
                            byte[] fileContent = pair.getRight();
                            boolean sync = false;
                            String fileName = file.getString("ofdFileName");
                            // The type is passed as the fixed text "ofd" rather than the entry's
                            // own extension text.
                            JSONObject result = snapshotService.createSnapshot(fileContent, FileConvertUtils.getSHA256(fileContent), ofdUrl, fileName, "ofd", sync);
                            invoiceJson.putAll(result);
                        } else {
                            logger.error("全量保存模式获取ofd文件内容失败，返回结果为null:" + ofdUrl);
                        }
                    } catch (Exception e) {
                        logger.error("全量保存模式生成快照失败:" + ofdUrl, e);
                    }
                    // This is set outside the try block, so the OFD file is the primary one even
                    // when its snapshot failed.
                    primaryFileUrl = ofdUrl;
                    primaryFileName = file.getString("ofdFileName");
                }
            }

            // 设置主要文件URL
            if (primaryFileUrl != null) {
                invoiceJson.put("kdcloudUrl", primaryFileUrl);
                invoiceJson.put("fileName", primaryFileName);
            }

            // 设置fileType为优先级最高的文件类型
            String fileType = file.getString("fileType");
            if (fileType != null) {
                fileType = FileUtils.convertFileTypeNum(fileType);
                invoiceJson.put("fileType", fileType.toLowerCase());
            }

            // The getString values are logged after clearing, so a field that was cleared and not
            // refilled shows as "" and an absent one as null.
            logger.info("全量文件保存模式，发票文件信息：ofdUrl={}, pdfUrl={}, xmlUrl={}",
                    invoiceJson.getString("ofdUrl"),
                    invoiceJson.getString("pdfUrl"),
                    invoiceJson.getString("xmlUrl"));
        }
    }

    /**
     * 获取发票的所有文件，按类型分类并只取最新版本
     * 优先级：ofd > pdf > xml
     *
     * @param invoiceJson 发票JSON对象
     * @return 包含所有文件信息的JSONObject
     */
    private static JSONObject getAllInvoiceFiles(JSONObject invoiceJson) {
        // Unlike getInvoiceFileMail, this accepts resource "1" or "2" and has no image slot. An
        // invoice with only images yields fileType "" and no URLs.
        JSONObject result = new JSONObject();
        try {
            JSONArray invoiceFiles = invoiceJson.getJSONArray("invoiceFiles");
            logger.info("同步回来的全部文件{}", invoiceFiles);
            // A non-empty result always contains fileType, even as "", so the caller's emptiness
            // check passes for any parsed non-empty array.
            if (invoiceFiles == null || invoiceFiles.isEmpty()) {
                return result;
            }
            // 每种类型独立收集最新文件
            String latestOfdFile = null;
            java.util.Date latestOfdTime = null;
            String latestOfdFileName = null;
            String latestPdfFile = null;
            java.util.Date latestPdfTime = null;
            String latestPdfFileName = null;
            String latestXmlFile = null;
            java.util.Date latestXmlTime = null;
            String latestXmlFileName = null;

            for (int j = 0; j < invoiceFiles.size(); j++) {
                JSONObject jsonObject = invoiceFiles.getJSONObject(j);
                String resource = jsonObject.getString("resource");
                String fileExtends = jsonObject.getString("fileExtends");
                if ("1".equals(resource) || "2".equals(resource)) {
                    // As in getInvoiceFileMail, a missing updateTime causes a failure on the
                    // second entry of the same type, and the catch then returns an empty result.
                    // Equal times keep the earlier array entry.
                    java.util.Date updateTime = jsonObject.getDate("updateTime");
                    if (fileExtends != null) {
                        String fileTypeLower = fileExtends.toLowerCase();
                        if ("ofd".equalsIgnoreCase(fileTypeLower)) {
                            if (latestOfdTime == null || updateTime.after(latestOfdTime)) {
                                latestOfdTime = updateTime;
                                latestOfdFile = jsonObject.getString("url");
                                latestOfdFileName = jsonObject.getString("fileName");
                            }
                        } else if ("pdf".equalsIgnoreCase(fileTypeLower)) {
                            if (latestPdfTime == null || updateTime.after(latestPdfTime)) {
                                latestPdfTime = updateTime;
                                latestPdfFile = jsonObject.getString("url");
                                latestPdfFileName = jsonObject.getString("fileName");
                            }
                        } else if ("xml".equalsIgnoreCase(fileTypeLower)) {
                            if (latestXmlTime == null || updateTime.after(latestXmlTime)) {
                                latestXmlTime = updateTime;
                                latestXmlFile = jsonObject.getString("url");
                                latestXmlFileName = jsonObject.getString("fileName");
                            }
                        }
                    }
                }
            }

            // 将最新的文件存入result
            if (latestOfdFile != null) {
                result.put("ofdFile", latestOfdFile);
                result.put("ofdFileName", latestOfdFileName);
            }
            if (latestPdfFile != null) {
                result.put("pdfFile", latestPdfFile);
                result.put("pdfFileName", latestPdfFileName);
            }
            if (latestXmlFile != null) {
                result.put("xmlFile", latestXmlFile);
                result.put("xmlFileName", latestXmlFileName);
            }

            // 根据优先级设置fileType（ofd > pdf > xml）
            String fileType = "";
            if (latestOfdFile != null) {
                fileType = "ofd";
            } else if (latestPdfFile != null) {
                fileType = "pdf";
            } else if (latestXmlFile != null) {
                fileType = "xml";
            }
            // fileType records which types exist, not which is newest. A PDF updated after the OFD
            // still yields "ofd".
            result.put("fileType", fileType);

        } catch (Exception e) {
            logger.info("全量文件解析invoiceJson异常", e);
        }
        return result;
    }

    /**
     * Blanks only keys that already exist, setting them to "" rather than removing them. Absent
     * keys stay absent, so later containsKey checks and getString calls see "" for cleared keys
     * and null for untouched ones.
     */
    private static void clearInvoiceJson(JSONObject invoiceJson, String... params) {
        for (String param : params) {
            if (invoiceJson.containsKey(param)) {
                invoiceJson.put(param, "");
            }
        }
    }
}
