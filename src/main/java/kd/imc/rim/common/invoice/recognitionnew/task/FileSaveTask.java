/*
 * Saves the file record of one recognized invoice. call() reads the invoice row (rim_invoice) and
 * its file row (rim_invoice_file) by tenant and serial number, then creates or loads the file row.
 * From the request JSON, config switches and the stored state, it decides whether to skip, keep or
 * overwrite the stored OFD, PDF, image, snapshot and XML addresses. It then saves the row and,
 * when any address changed, copies the old values into rim_invoice_file_his. Each set*Url helper
 * prefers an address carried in invoiceJson, falls back to the cloud address, and passes the
 * result through downAndUpload, which may re-host the file and reports its detected type; an
 * address whose detected type does not match is cleared. call() returns an empty JSON, or errcode
 * 0001 when no usable file was found, and in one branch writes archive fields back into the
 * caller's invoiceJson.
 */
package kd.imc.rim.common.invoice.recognitionnew.task;

import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Each instance carries one request context and one invoice's JSON; invoiceJson is read by every
 * helper and may be modified by call().
 */
public class FileSaveTask implements Callable<JSONObject> {

    private static final Log logger = LogFactory.getLog(FileSaveTask.class);

    private String serialNo;

    private JSONObject invoiceJson;

    /**
     * Captured on the submitting thread so call() can install it on the worker thread before any
     * tenant lookup or query.
     */
    private RequestContext ctx;

    public FileSaveTask(RequestContext ctx, String serialNo, JSONObject invoiceJson) {
        this.serialNo = serialNo;
        this.invoiceJson = invoiceJson;
        this.ctx = ctx;
    }

    @Override
    public JSONObject call() {
        // Must run first: TenantUtils.getTenantNo and all queries below run on whatever thread
        // executes call().
        RequestContext.copyAndSet(ctx);
        logger.info("FileSaveTask coming:{}", serialNo);
        String isOriginal = invoiceJson.getString("isOriginal");
        JSONObject result = new JSONObject();
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
        // Read-only projection of the main invoice; it is null when no row matches, and every use
        // below checks for that.
        DynamicObject mainDynamicObject = QueryServiceHelper.queryOne("rim_invoice",
            "invoice_type, original_state,original_time,continuous_no,company_seal,check_status",
            new QFilter[] {tenantFilter, serialFilter});
        DynamicObject fileIdDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file",
            "id,original_state,snapshot_url", new QFilter[] {tenantFilter, serialFilter});
        // Fixed before fileIdDynamicObject is replaced at 110, so it still means "no file row
        // existed" after a new one is created.
        boolean newFileFlag = fileIdDynamicObject == null;
        String originalState = "0";
        // Stays null for a new row, which makes saveHis skip history because fileChange returns
        // false on a null map.
        Map<String, Object> oldMap = null;
        // 文件路径
        String xmlUrlTemp = invoiceJson.getString("xmlUrl");
        String fileHash = invoiceJson.getString("fileHash");
        boolean fileExists = false;
        String wxOriginalState = "";
        boolean isGenType = false;
        boolean wxStateFlag = false;
        boolean isAwsFlag = false;
        String fileType = invoiceJson.getString("fileType");

        // 文件来源于邮箱
        boolean fromMail = "邮箱取票".equals(invoiceJson.getString("resource"));
        // 是否保存全部历史文件
        boolean saveAllFileFlag = "1".equals(ImcConfigEnum.HIS_SAVE_ALL_FILES.getConfigValue());
        // 验证aws传递过来的是不是xml类型,并从内容判断文件类型
        if (!saveAllFileFlag && !fromMail && StringUtils.isNotEmpty(invoiceJson.getString("awsXmlUrl"))
            && ("xml".equalsIgnoreCase(fileType) || "9".equals(fileType))) {
            // Only when not saving all files, not from mail, and the declared type is xml (name or
            // code 9): awsXmlUrl is re-hosted with download forced to true regardless of config.
            // If the detected content is not xml, xmlUrlTemp is emptied so the flow takes the
            // regular file branch at 175.
            xmlUrlTemp = replaceUrl(invoiceJson.getString("awsXmlUrl"));
            Pair<String, String> pair = downAndUpload(xmlUrlTemp, "xml", true);
            // 验证文件类型
            if ("xml".equalsIgnoreCase(pair.getRight())) {
                xmlUrlTemp = pair.getLeft();
            } else {
                xmlUrlTemp = "";
            }
        }
        // wx 推送过来的
        try {
            // wxStateFlag is true only for a change from not archived to "1". Malformed JSON is
            // swallowed, leaving wxOriginalState "" and wxStateFlag false.
            if (StringUtils.isNotEmpty(invoiceJson.getString("originalStateInfo"))) {
                JSONObject info = JSONObject.parseObject(invoiceJson.getString("originalStateInfo"));
                String prevOriginalState = info.getString("prev_original_state");
                wxOriginalState = info.getString("original_state");
                wxStateFlag = !"1".equals(prevOriginalState) && "1".equals(wxOriginalState);
            }
        } catch (Exception ignored) {

        }
        // 查询文件是否存在，不存在进行创建
        if (fileIdDynamicObject == null) {
            // A new row gets only keys and timestamps here; the filename and state "0" are set
            // only when an xml address is present, because the xml branch at 276 does not set
            // them.
            fileIdDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
            fileIdDynamicObject.set("tenant_no", tenantNo);
            fileIdDynamicObject.set("serial_no", serialNo);
            fileIdDynamicObject.set("create_time", new Date());
            fileIdDynamicObject.set("update_time", new Date());
            // xml文件存在时，记录文件名和归档状态
            if (StringUtils.isNotEmpty(xmlUrlTemp)) {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
                fileIdDynamicObject.set("original_state", "0");
            }
        } else {
            fileExists = true;
            // queryOne returned only id, original_state and snapshot_url, so the full entity is
            // loaded to read the other addresses and to save it back as the existing row.
            fileIdDynamicObject = BusinessDataServiceHelper.loadSingle(fileIdDynamicObject.get("id"), "rim_invoice_file");
            // 是否为生成的文件
            isGenType = "2".equals(fileIdDynamicObject.getString("original_state"));
            // Snapshot of the stored values, taken before any change, so saveHis can archive the
            // previous addresses.
            oldMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
            fileIdDynamicObject.set("update_time", new Date());
            // 文件已存在,xml文件存在时，不处理
            if (StringUtils.isEmpty(xmlUrlTemp) || fromMail || saveAllFileFlag) {
                String fileState = fileIdDynamicObject.getString("original_state");
                String main_check_status = "";
                if (mainDynamicObject != null) {
                    originalState = mainDynamicObject.getString("original_state");
                    main_check_status = mainDynamicObject.getString("check_status");
                }
                String fileSnapshotUrl = fileIdDynamicObject.getString("snapshot_url");
                String checkStatus = invoiceJson.getString("checkStatus");
                // 重新验真，并不是最新验真，状态已经被修改。如果图片存在，直接返回
                boolean checkFlag = !StringUtils.isEmpty(checkStatus) && !"1".equals(checkStatus)
                    && "1".equals(main_check_status);
                if (checkFlag && !StringUtils.isEmpty(fileSnapshotUrl)) {
                    return result;
                }
                // 是否已有版式文件或快照
                boolean hasFile = StringUtils.isNotBlank(fileSnapshotUrl)
                    || StringUtils.isNotBlank(fileIdDynamicObject.getString("ofd_url"))
                    || StringUtils.isNotBlank(fileIdDynamicObject.getString("pdf_url"));
                // Requires a main row archived as "1" plus at least one of snapshot, ofd or pdf
                // already stored.
                boolean existStateFlag = mainDynamicObject != null && "1".equals(originalState) && hasFile;
                // 排除wx重复推送，已报销业务，不更新文件归档状态，
                if (existStateFlag && !wxStateFlag) {
                    // Example: file state "0", request originalState "1", isOriginal "true" gives
                    // stateFlag false and stateFlag2 false, so there is no backfill. A file state
                    // of "1" always backfills. Neither case saves the file row.
                    boolean stateFlag = "1".equals(fileState);
                    String invoiceOriginalState = invoiceJson.getString("originalState");
                    boolean stateFlag2 = !"1".equals(fileState)
                        && (!"1".equals(invoiceOriginalState) || !"true".equals(isOriginal));
                    // 回填主表的归档信息
                    if (stateFlag || stateFlag2) {
                        invoiceJson.put("originalState", mainDynamicObject.getString("original_state"));
                        invoiceJson.put("originalTime", DynamicObjectUtil.fieldToString(mainDynamicObject.get("original_time"),
                            "yyyy-MM-dd HH:mm:ss"));
                        invoiceJson.put("continuousNo", mainDynamicObject.getString("continuous_no"));
                        invoiceJson.put("companySeal", mainDynamicObject.getString("company_seal"));
                    }
                    // Returns before SaveServiceHelper.save, so the update_time set above is not
                    // persisted on this path.
                    return result;
                }
            }
        }
        Long invoiceType = invoiceJson.getLong("invoiceType");
        String taxXmlUrl = invoiceJson.getString("taxXmlUrl");
        // tax_xml_url is written only for the OVERSEA invoice type and only when taxXmlUrl is
        // non-empty.
        if (invoiceType != null && Objects.equals(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode(), invoiceType)
            && StringUtils.isNotEmpty(taxXmlUrl)) {
            fileIdDynamicObject.set("tax_xml_url", taxXmlUrl);
        }
        // An empty type defaults to "2", the image code listed in the javadoc below.
        if (StringUtils.isEmpty(fileType)) {
            fileType = "2";
        }
        if (StringUtils.isEmpty(xmlUrlTemp) || fromMail || saveAllFileFlag) {
            // True for mail, or whenever down_invoice_file is anything other than "0", including
            // when the config returns null.
            boolean downFile =
                fromMail || !"0".equals(RimConfigUtils.getConfig("down_invoice_file"));
            // 保存文件
            fileIdDynamicObject.set("rotation_angle", invoiceJson.getBigDecimal("rotationAngle"));
            fileIdDynamicObject.set("region", invoiceJson.getString("region"));
            fileIdDynamicObject.set("pixel", invoiceJson.getString("pixel"));
            if (StringUtils.isNotEmpty(invoiceJson.getString("fileName"))) {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("fileName"));
            } else {
                fileIdDynamicObject.set("original_filename", invoiceJson.getString("originalFileName"));
            }
            // An empty request state takes the wx original_state, which may itself be "".
            if (StringUtils.isEmpty(invoiceJson.getString("originalState"))) {
                fileIdDynamicObject.set("original_state", wxOriginalState);
            } else {
                if ("true".equals(isOriginal) && "1".equals(invoiceJson.getString("originalState"))) {
                    // 原始文件且归档状态为1时标记为已归档
                    fileIdDynamicObject.set("original_state", "1");
                } else {
                    fileIdDynamicObject.set("original_state", "0");
                }
            }
            // May be null, since replaceUrl returns null on a failed re-upload, so the checks
            // below handle null.
            String kdCloudUrl = getKdCloudUrl();
            if (!StringUtils.isEmpty(kdCloudUrl)) {
                // When set, the final address-based setFileType at 285 is skipped.
                isAwsFlag = true;
            }

            // 当阿里云的图片是底账文件类型的，则不覆盖原文件,邮箱来源的不走下面的逻辑
            if (downFile && !fromMail && !saveAllFileFlag && fileExists && kdCloudUrl != null
                && kdCloudUrl.startsWith("http")) {
                // 判断是否为底账文件
                boolean isDz = (kdCloudUrl.indexOf("/public/pdf/") > 0
                    || (kdCloudUrl.indexOf("/file/") > 0 && kdCloudUrl.indexOf("/pdf/") > 0));
                if (isDz) {
                    logger.info("文件已经存在{}底账文件{}不覆盖", serialNo, kdCloudUrl);
                    return result;
                }
            }

            // Downloads the cloud file once to detect its content. Only an xml result replaces
            // fileType and kdCloudUrl with the re-hosted values; otherwise the original address
            // stays, and the setters below may download it again.
            if (kdCloudUrl != null && kdCloudUrl.startsWith("http")) {
                JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(kdCloudUrl, serialNo);
                logger.info("kdcloudurl下载返回：{}", fileInfo);
                String kdCloudFileType = fileInfo.getString("file_type");
                if ("xml".equalsIgnoreCase(kdCloudFileType) || "9".equals(kdCloudFileType)) {
                    fileType = kdCloudFileType;
                    kdCloudUrl = fileInfo.getString("file_url");
                }
            }
            // A mail re-fetch over a generated file clears pdf, snapshot and image only when the
            // request brings new ones; ofd_url is left for setOfdUrl.
            if (fromMail && isGenType) {
                // 生成文件，再次通过邮箱取票
                boolean needClearGen = StringUtils.isNotEmpty(invoiceJson.getString("ofdUrl"))
                        || StringUtils.isNotEmpty(invoiceJson.getString("pdfUrl"))
                        || StringUtils.isNotEmpty(invoiceJson.getString("snapshotUrl"));
                // 清空并重新设置文件
                if (needClearGen) {
                    fileIdDynamicObject.set("pdf_url", "");
                    fileIdDynamicObject.set("snapshot_url", "");
                    fileIdDynamicObject.set("image_url", "");
                }
            }
            // Order matters: setImageUrl runs before setSnapshotUrl because the snapshot falls
            // back to image_url and then overwrites image_url with its own value. setFileType runs
            // last because it reads the resulting addresses.
            if (newFileFlag || fromMail || saveAllFileFlag) {
                // 新建文件/邮箱来的文件，根据返回值更新，覆盖原文件
                setOfdUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                setPdfUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                setXmlUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                setFileType(fileIdDynamicObject, fileType);
            } else {
                // 已存在的文件
                if ("1".equals(ImcConfigEnum.SAVE_LATEST_FILE.getConfigValue())) {
                    fileIdDynamicObject.set("ofd_url", "");
                    fileIdDynamicObject.set("pdf_url", "");
                    fileIdDynamicObject.set("image_url", ""); // 原始图片
                    fileIdDynamicObject.set("snapshot_url", ""); // 预览图片
                    fileIdDynamicObject.set("xml_url", "");
                    // 从kdcloudUrl下载的文件，
                    setOfdUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                    setPdfUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                    setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                    setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                    setXmlUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                    setFileType(fileIdDynamicObject, fileType);
                } else {
                    // Otherwise the addresses are merged: a generated or ledger-style PDF takes
                    // the restricted ledger update, and everything else takes the per-kind merge.
                    String existingPdfUrl = fileIdDynamicObject.getString("pdf_url");
                    if (isLedgerPdf(isGenType, existingPdfUrl)) {
                        updateFileInfoForLedgerPdf(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                    } else {
                        updateFIleInfo(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
                    }
                }
            }
            // 拿不到文件的大平台直接返回发票为空的提醒用户识别失败重新再识别
            boolean flag =
                StringUtils.isEmpty(fileIdDynamicObject.getString("ofd_url")) && StringUtils.isEmpty(fileIdDynamicObject.getString("pdf_url"))
                    && StringUtils.isEmpty(fileIdDynamicObject.getString("image_url"));
            if (flag && !fromMail) {
                result.put("errcode", "0001");
                return result;
            }
        } else {
            // The xml branch writes only xml_url; every other stored address is left unchanged.
            fileIdDynamicObject.set("xml_url", xmlUrlTemp);
            // 已有文件但缺少pdf时，加入生成任务
            if (fileExists && StringUtils.isEmpty(fileIdDynamicObject.getString("pdf_url"))) {
                FileHandleService service = FileHandleService.newInstance(FileHandleService.DOWN_TYPE_GEN);
                service.insert(serialNo, invoiceJson);
            }
        }
        // 服务返回的文件类型 优先级： ofd > pdf
        if (!isAwsFlag) {
            // Runs only when there was no cloud address; it recomputes original_type from
            // whichever addresses are now stored.
            setFileType(fileIdDynamicObject);
        }
        logger.info("保存发票文件：{},{},{},{},{}", serialNo, fileType, fileIdDynamicObject.getString("snapshot_url"),
            fileIdDynamicObject.getString("image_url"), fileIdDynamicObject.getString("pdf_url"));
        // file_hash is overwritten with the request value, even when that is null.
        fileIdDynamicObject.set("file_hash", fileHash);
        SaveServiceHelper.save(new DynamicObject[] {fileIdDynamicObject});
        // Built after the save so the history comparison sees the final values.
        Map<String, Object> newMap = DynamicObjectUtil.dynamicObject2Map(fileIdDynamicObject);
        saveHis(oldMap, newMap);
        return result;
    }

    /**
     * Archives the previous addresses when any of the five fields changed. Every property except
     * id is copied from oldMap, and properties missing from the map become null. It reads
     * RequestContext.get(), which call() installs first. Failures are only logged, so the file row
     * saved before this is kept.
     */
    public static void saveHis(Map<String, Object> oldMap, Map<String, Object> newMap) {
        if (fileChange(oldMap, newMap)) {
            try {
                DynamicObject hisObject =
                    BusinessDataServiceHelper.newDynamicObject("rim_invoice_file_his");
                DataEntityPropertyCollection typeCollect =
                    hisObject.getDataEntityType().getProperties();
                // 赋值到历史表
                for (IDataEntityProperty property : typeCollect) {
                    if ("id".equals(property.getName())) {
                        continue;
                    }
                    hisObject.set(property.getName(), oldMap.get(property.getName()));
                }
                hisObject.set("operate_time", new Date());
                RequestContext context = RequestContext.get();
                hisObject.set("traceid", context.getTraceId());
                hisObject.set("creater", context.getUserId());
                SaveServiceHelper.save(new DynamicObject[] {hisObject});
            } catch (Exception e) {
                logger.info("保存发票文件历史报错");
            }
        }
    }

    /**
     * The only fields whose change triggers a history row.
     */
    private static final String[] fields = {"ofd_url", "pdf_url", "image_url", "snapshot_url", "xml_url"};

    /**
     * Returns false when either map is null (a new row); otherwise true on the first of the five
     * fields that differs.
     */
    public static boolean fileChange(Map<String, Object> oldMap, Map<String, Object> newMap) {
        if (oldMap == null || newMap == null) {
            return false;
        }
        for (String field : fields) {
            if (!fieldEqual(oldMap, newMap, field)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null counts as "", and values are compared as strings, so null versus "" is equal and no
     * history is written for that change.
     */
    private static boolean fieldEqual(Map<String, Object> oldMap, Map<String, Object> newMap, String field) {
        Object val1 = oldMap.get(field);
        Object val2 = newMap.get(field);
        if (val1 == null) {
            val1 = "";
        }
        if (val2 == null) {
            val2 = "";
        }
        return val1.toString().equals(val2.toString());
    }

    /**
     * 是否底账pdf文件
     * 
     * @param isGen 现在有的文件是否生成
     * @param pdfUrl 当前文件的pdf地址
     * @return true 是：对应的文件不能覆盖 false 否：文件可以直接覆盖
     */
    private static boolean isLedgerPdf(boolean isGen, String pdfUrl) {
        // 生成文件直接忽略
        if (isGen) {
            return true;
        }
        // An empty address is never ledger. In the return below, && binds before ||:
        // .../file/x/pdf/y.pdf is ledger, .../file/y.pdf is not.
        if (StringUtils.isEmpty(pdfUrl)) {
            return false;
        }
        // 底账文件 public/ 公有  file/ 私有文件
        return pdfUrl.contains("/public/pdf/") || pdfUrl.contains("/file/") && pdfUrl.contains("/pdf/");
    }

    /**
     * 根据文件url判断文件类型
     * 
     * @param fileObject 文件DynamicObject
     */
    public static void setFileType(DynamicObject fileObject) {
        // 服务返回的文件类型 优先级： ofd > pdf

        if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) { // ofd
            // Precedence is ofd (4), pdf (1), image (2), then xml (9); with no address at all it
            // falls back to 2.
            fileObject.set("original_type", "4");
        } else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) { // pdf
            fileObject.set("original_type", "1");
        } else if (!StringUtils.isEmpty(fileObject.getString("image_url"))) { // 图片
            fileObject.set("original_type", "2");
        } else if (!StringUtils.isEmpty(fileObject.getString("xml_url"))) { // xml
            fileObject.set("original_type", "9");
        } else {
            fileObject.set("original_type", "2");
        }
    }

    /**
     * Converts a non-empty fileType with FileUtils.convertFileTypeNum and stores it, then applies
     * the same address-based precedence as the one-argument overload.
     */
    public static void setFileType(DynamicObject fileObject, String fileType) {
        if (!StringUtils.isEmpty(fileType)) {
            fileType = FileUtils.convertFileTypeNum(fileType);
            fileObject.set("original_type", fileType);
        }
        // 服务返回的文件类型 优先级： ofd > pdf
        if (!StringUtils.isEmpty(fileObject.getString("ofd_url"))) { // ofd
            fileObject.set("original_type", "4");
        } else if (!StringUtils.isEmpty(fileObject.getString("pdf_url"))) { // pdf
            fileObject.set("original_type", "1");
        } else if (!StringUtils.isEmpty(fileObject.getString("image_url"))) { // 图片
            fileObject.set("original_type", "2");
        } else if (!StringUtils.isEmpty(fileObject.getString("xml_url"))) { // xml
            fileObject.set("original_type", "9");
        } else {
            fileObject.set("original_type", "2");
        }
    }

    /**
     * Per-kind merge: a kind is refreshed when this request's type matches it or its stored
     * address is empty. Example: with ofd and pdf stored and fileType "1", only the PDF is
     * refreshed, plus image and snapshot if OVERRIDE_DZ_IMAGE is "1". Xml and image are refreshed
     * only when they are empty.
     */
    private void updateFIleInfo(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // Read before any setter runs, so a setter changing one address cannot alter which later
        // branches fire.
        String ofdUrl = fileIdDynamicObject.getString("ofd_url");
        String pdfUrl = fileIdDynamicObject.getString("pdf_url");
        String imageUrl = fileIdDynamicObject.getString("image_url");
        String xmlUrl = fileIdDynamicObject.getString("xml_url");
        String overrideDzImageConfigValue =
            ImcConfigEnum.OVERRIDE_DZ_IMAGE.getConfigValue();
        if ("ofd".equals(fileType) || "4".equals(fileType) || StringUtils.isEmpty(ofdUrl)) {
            setOfdUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            // 配置为覆盖时同时更新图片和预览
            if ("1".equals(overrideDzImageConfigValue)) {
                setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            }
        }
        if ("pdf".equals(fileType) || "1".equals(fileType) || StringUtils.isEmpty(pdfUrl)) {
            setPdfUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            if ("1".equals(overrideDzImageConfigValue)) {
                setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
                setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            }
        }
        if ("xml".equals(fileType) || "9".equals(fileType) || StringUtils.isEmpty(xmlUrl)) {
            setXmlUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
        }
        if ("jpg".equals(fileType) || "2".equals(fileType) || StringUtils.isEmpty(imageUrl)) {
            setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
        }
        setFileType(fileIdDynamicObject, fileType);
    }

    /**
     * 底账文件更新
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl http url
     * @param fileType 文件类型 9-xml 4-ofd 1-pdf 2-图片
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void updateFileInfoForLedgerPdf(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType,
        boolean downFile) {
        // Here setSnapshotUrl runs before setImageUrl, so a missing snapshot falls back to the
        // stored image_url. A request imageUrl then replaces image_url without changing
        // snapshot_url.
        if ("pdf".equals(fileType) || "1".equals(fileType)) {
            // 更新pdf及图片
            setPdfUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setFileType(fileIdDynamicObject, fileType);
        } else if ("ofd".equals(fileType) || "4".equals(fileType)) {
            // pdf取传入值，更新ofd和图片
            fileIdDynamicObject.set("pdf_url", invoiceJson.getString("pdfUrl"));
            setOfdUrl(fileIdDynamicObject, kdCloudUrl, fileType, downFile);
            setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setFileType(fileIdDynamicObject, fileType);
        } else {
            // For types other than pdf and ofd, the ledger PDF is dropped and only the images are
            // refreshed.
            fileIdDynamicObject.set("pdf_url", "");
            setImageUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setSnapshotUrl(fileIdDynamicObject, kdCloudUrl, "jpg", downFile);
            setFileType(fileIdDynamicObject, fileType);
        }
    }

    /**
     * 更新ofd文件
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl http url
     * @param fileType 文件类型 为ofd时使用kdCloudUrl
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void setOfdUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // Reads the address under ofdUrl or ofdurl. With neither present and no ofd-typed cloud
        // address, the stored ofd_url is kept and still goes through the check below.
        String ofdUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, "ofdUrl", "ofdurl");
        if (StringUtils.isNotEmpty(ofdUrlTemp)) {
            fileIdDynamicObject.set("ofd_url", replaceUrl(ofdUrlTemp));
        } else if (StringUtils.isNotEmpty(kdCloudUrl) && ("ofd".equals(fileType) || "4".equals(fileType))) {
            fileIdDynamicObject.set("ofd_url", kdCloudUrl);
        }
        // 上传大平台
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("ofd_url"), "ofd", downFile);
        // 验证文件类型
        if ("ofd".equalsIgnoreCase(pair.getRight())) {
            // When downloading is off or the address is not http, downAndUpload echoes the input
            // with type "ofd", so the address is kept; an http file detected as another type is
            // cleared.
            fileIdDynamicObject.set("ofd_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("ofd_url", "");
        }
    }

    /**
     * 跟新pdf文件
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl http url
     * @param fileType 文件类型 为pdf或者http为pdf时使用kdCloudUrl
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void setPdfUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // Besides a pdf type, the cloud address is also accepted when its own extension is pdf,
        // whatever fileType says.
        String pdfUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, "pdfUrl", "pdfurl");
        if (StringUtils.isNotEmpty(pdfUrlTemp)) {
            fileIdDynamicObject.set("pdf_url", replaceUrl(pdfUrlTemp));
        } else if (StringUtils.isNotEmpty(kdCloudUrl)
            && ("pdf".equals(fileType) || "1".equals(fileType) || "pdf".equalsIgnoreCase(FileUtils.getFileType(kdCloudUrl)))) {
            fileIdDynamicObject.set("pdf_url", kdCloudUrl);
        }
        // 上传大平台
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("pdf_url"), "pdf", downFile);
        // 验证文件类型
        if ("pdf".equalsIgnoreCase(pair.getRight())) {
            fileIdDynamicObject.set("pdf_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("pdf_url", "");
        }
    }

    /**
     * 设置xml文件
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl http url
     * @param fileType 文件类型 为xml或者http为xml时使用kdCloudUrl
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void setXmlUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // Only awsXmlUrl is read here, not the xmlUrl key used in call().
        String xmlUrlTemp = CommonUtils.getJsonValue(invoiceJson, String.class, "awsXmlUrl");
        if (StringUtils.isNotEmpty(xmlUrlTemp)) {
            fileIdDynamicObject.set("xml_url", replaceUrl(xmlUrlTemp));
        } else if (StringUtils.isNotEmpty(kdCloudUrl)
            && ("xml".equals(fileType) || "9".equals(fileType) || "xml".equalsIgnoreCase(FileUtils.getFileType(kdCloudUrl)))) {
            fileIdDynamicObject.set("xml_url", kdCloudUrl);
        }
        // 上传大平台
        Pair<String, String> pair = downAndUpload(fileIdDynamicObject.getString("xml_url"), "xml", downFile);
        // 验证文件类型
        if ("xml".equalsIgnoreCase(pair.getRight())) {
            fileIdDynamicObject.set("xml_url", pair.getLeft());
        } else {
            fileIdDynamicObject.set("xml_url", "");
        }
    }

    /**
     * 设置imageUrl
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl 阿里地址
     * @param fileType 文件类型
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void setImageUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // Only the request imageUrl is applied; the other parameters are not used. An empty value
        // keeps the stored image_url, and a failed re-upload stores null.
        String imageUrlTemp = invoiceJson.getString("imageUrl");
        if (StringUtils.isNotEmpty(imageUrlTemp)) {
            fileIdDynamicObject.set("image_url", replaceUrl(imageUrlTemp));
        }
    }

    /**
     * 表头snapshotUrl
     * 
     * @param fileIdDynamicObject 文件对象
     * @param kdCloudUrl 阿里地址
     * @param fileType 文件类型
     * @param downFile false 否：不下载到本地 true 是：下载到本地
     */
    private void setSnapshotUrl(DynamicObject fileIdDynamicObject, String kdCloudUrl, String fileType, boolean downFile) {
        // The request snapshot is re-hosted when downloading is on. If the result is empty, the
        // current image_url is used instead. Both fields end with the same value; for example, an
        // empty snapshotUrl with stored image_url "a" leaves both as "a".
        String snapshotUrl = invoiceJson.getString("snapshotUrl");
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            snapshotUrl = replaceUrl(snapshotUrl);
        }
        // 单张识别保存表头快照图
        Pair<String, String> pair = downAndUpload(snapshotUrl, "jpg", downFile);
        snapshotUrl = pair.getLeft();
        fileIdDynamicObject.set("snapshot_url", pair.getLeft());
        if (StringUtils.isEmpty(snapshotUrl)) {
            snapshotUrl = fileIdDynamicObject.getString("image_url");
        }
        fileIdDynamicObject.set("snapshot_url", snapshotUrl);
        fileIdDynamicObject.set("image_url", snapshotUrl);
    }

    /**
     * 从json中获取阿里云的地址
     */
    private String getKdCloudUrl() {
        // Prefers kdcloudUrl and falls back to localUrl; both pass through replaceUrl, so the
        // result can be null.
        String kdCloudUrlTemp = replaceUrl(invoiceJson.getString("kdcloudUrl"));
        if (StringUtils.isEmpty(kdCloudUrlTemp)) {
            kdCloudUrlTemp = replaceUrl(invoiceJson.getString("localUrl"));
        }
        return kdCloudUrlTemp;
    }

    /**
     *
     * @param url 文件地址，需要下载的
     * @param defType 默认的文件格式
     * @param downFile 是否将文件下载到本地
     * @return 新的文件地址及其对应格式
     */
    private Pair<String, String> downAndUpload(String url, String defType, boolean downFile) {
        // Only an http address with downloading on is fetched and uploaded under the name
        // serialNo_defType. The detected file_type is returned, or defType when none is detected.
        // Any other input comes back unchanged with defType, so callers' type checks keep it.
        if (downFile && !StringUtils.isEmpty(url) && url.startsWith("http")) {
            JSONObject fileInfo = FileUtils.downLoadAndUploadWithFileType(url, serialNo + "_" + defType);
            String fileType =
                StringUtils.isEmpty(fileInfo.getString("file_type")) ? defType : fileInfo.getString("file_type");
            return Pair.of(fileInfo.getString("file_url"), fileType);
        }
        return Pair.of(url, defType);
    }

    /**
     * 非http地址且包含'+'时，从附件服务读取并重新上传，返回新地址；读取失败返回null
     */
    private String replaceUrl(String url) {
        // Because the check is indexOf > 0, a '+' at the first character does not trigger a
        // re-upload. The stream is closed by try-with-resources, and the new name is a random id
        // plus the original extension under the invoice directory.
        if (StringUtils.isEmpty(url) || url.startsWith("http")) {
            return url;
        }
        if (url.indexOf('+') > 0) {
            String replaceUrl;
            FileService service = FileServiceFactory.getAttachmentFileService();
            try (InputStream fileInputStream = service.getInputStream(url)) {
                String fileType = FileUtils.getFileType(url);
                String fileName = UUID.randomUUIDZero() + "." + fileType;
                replaceUrl = FileUploadUtils.upload(
                    FileUploadUtils.getInvoiceDir("invoice") + fileName,
                    fileName, fileInputStream);

            } catch (Exception e) {
                return null;
            }
            return replaceUrl;
        }
        return url;
    }
}
