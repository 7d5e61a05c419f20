/*
 * Pulls tax-pool invoice data through AwsFpyOverSeaService and stores it locally in three passes
 * that syncTaxPoolData runs under one distributed lock. The first pass takes each org and tax
 * number from enabled rim_tax_pool_sync_cfg entries, pages through the pool's invoice listing by
 * cursor, and records each new file URL as a rim_tax_pool_sync_rec row with syncstatus "1". The
 * second pass downloads each such zip into the row's attachment panel and moves the row to "2", or
 * to "-1" on failure. The third pass unpacks each attached zip, enriches every listed invoice with
 * converted detail and files, saves it through InvoiceCollectService, and ends the row at "3", "4"
 * or "-1". updateClearanceDocumentState is a separate call that posts a reject or cancel state
 * change.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.aws.ofd.util.CompressHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.TaxPoolConstant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyOverSeaService;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.StringUtils;

/**
 * <p>税池数据同步服务</p>
 * 负责从aws-fpy接口获取税池数据并同步到本地
 */
public class TaxPoolDataSyncService {
    
    private static final Log logger = LogFactory.getLog(TaxPoolDataSyncService.class);
    private static final String FIELD_USE_STATE = "usestate";
    private static final String FIELD_ENTRY_ENTITY = "entryentity";
    private static final String FIELD_TAX_NO = "taxpayer_tax_no";
    private static final String FIELD_TAXPAYER_ORG = "taxpayer_org";
    private static final String FIELD_BILL_NO = "billno";
    private static final String FIELD_NEXT_CURSOR = "nextcursor";
    private static final String FIELD_SYNC_STATUS = "syncstatus";
    private static final String FIELD_ORG = "org";
    private static final String FIELD_FILE_URL = "fileurl";
    private static final String FIELD_INVOICE_ID = "invoiceId";
    private static final String FIELD_ATTACHMENT_PANEL = "attachmentpanel";
    /**
     * The entry-level fields must be listed here so that extractOrgTaxNoFromEntry can read each
     * entry's org and tax number from the loaded configs.
     */
    private static final String CFG_SELECT_FIELDS = "id,billno,sync_type,entryentity.taxpayer_org,entryentity.taxpayer_tax_no";
    /**
     * Used only to find the newest stored cursor for an org and tax number, so nextcursor is the
     * field that matters.
     */
    private static final String SYNC_REC_FIELDS = "id,billno,billstatus,syncstatus,createtime,taxpayer_tax_no,org,nextcursor";
    /**
     * The download pass needs fileurl to fetch the zip; this list includes it.
     */
    private static final String BASIC_SYNC_FIELDS = "id,billno,billstatus,syncstatus,createtime,taxpayer_tax_no,org,nextcursor,fileurl,attachmentpanel";
    /**
     * The processing pass reads the file through the attachment panel, and this list omits
     * fileurl.
     */
    private static final String FULL_SYNC_FIELDS = "id,billno,billstatus,syncstatus,createtime,taxpayer_tax_no,org,nextcursor,attachmentpanel";
    /**
     * Both batch passes take the oldest rows first.
     */
    private static final String ORDER_BY_CREATE_TIME = "createtime asc";
    /**
     * A single instance is reused for every invoice saved by saveInvoiceToSystem.
     */
    private final InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * tryLock returning false means the lock is held elsewhere, and this run then does nothing.
     * The three passes run in order, and later passes pick up rows that earlier ones created or
     * advanced in the same run.
     */
    public void syncTaxPoolData() {
        logger.info("开始同步税池数据");
        try (DLock lock = DLock.create("rim_tax_pool_sync", "TaxPoolDataSyncService.lock")) {
            if (!lock.tryLock()) {
                logger.info("其他节点正在执行税池数据同步，本次跳过");
                return;
            }
            
            // The order matters: rows created by the cursor pass start at "1", so the download
            // pass can fetch them in the same run, and the rows it moves to "2" are then handled
            // by the processing pass.
            try {
                // 1. 按组织和税号同步数据
                syncTaxPoolDataForAllTaxNo();
                
                // 2. 下载待下载文件
                downloadPendingFiles();
                
                // 3. 处理已下载文件
                processDownloadedFiles();
            } finally {
                // Unlocking in finally releases the lock even when a pass throws, before
                // try-with-resources closes it.
                lock.unlock();
            }
        }
        logger.info("同步税池数据结束");
    }

    /**
     * 按组织和税号同步税池数据（使用游标分页）
     * 循环从rim_tax_pool_sync_rec单中查找该组织税号下的游标数据，如果存在则继续获取数据。
     * 为空则为最新数据
     */
    private void syncTaxPoolDataForAllTaxNo() {
        // Each org appears once in the map with one tax number, so each org gets one cursor chain
        // per run.
        Map<Long, String> orgTaxNoMap = getTaxPoolSyncOrgTaxNoMap();
        
        for (Map.Entry<Long, String> entry : orgTaxNoMap.entrySet()) {
            Long orgId = entry.getKey();
            String taxNo = entry.getValue();
            // 查找该组织和税号的游标记录
            QFilter orgFilter = new QFilter(FIELD_ORG, "=", orgId);
            QFilter taxNoFilter = new QFilter(FIELD_TAX_NO, "=", taxNo);
            // Only rows that stored a cursor count. The newest such row by createtime gives the
            // resume point, so a run continues after the last stored page. With no such row,
            // nextCursor stays null and is sent as an empty cursor.
            QFilter filter = orgFilter.and(taxNoFilter).and(new QFilter(FIELD_NEXT_CURSOR, "is not null", null));
            DynamicObject[] records = BusinessDataServiceHelper.load("rim_tax_pool_sync_rec", SYNC_REC_FIELDS, filter.toArray(), "createtime desc",1);
            String nextCursor = null;
            if (records != null && records.length > 0) {
                nextCursor = records[0].getString(FIELD_NEXT_CURSOR);
                logger.info("组织："+orgId+"，税号："+taxNo+" 最新同步记录ID："+records[0].get("id"));
            }
            // 调用接口获取数据
            syncTaxPoolDataFromApi(orgId, taxNo, nextCursor);
        }
    }
    
    /**
     * 递归调用接口获取数据并保存
     * 
     * @param orgId 组织ID
     * @param taxNo 税号
     * @param nextCursor 游标
     */
    private void syncTaxPoolDataFromApi(Long orgId, String taxNo, String nextCursor) {
        logger.info("调用税池数据同步接口，组织："+orgId+"，税号："+taxNo+"，游标："+nextCursor);
        try {
            // Null and empty both become "", so the body always carries a cursor string; dataType
            // is fixed at 1. Example: cursor "abc" gives {"dataType": 1,"cursor": "abc"}.
            String cursorValue = (nextCursor == null || nextCursor.isEmpty()) ? "" : nextCursor;
            String requestBody = String.format("{\"dataType\": %d,\"cursor\": \"%s\"}", 1, cursorValue);
            // 调用AWS接口
            AwsFpyOverSeaService awsService = AwsFpyOverSeaService.newInstance();
            JSONObject response = awsService.postToAws(taxNo, orgId, "/etax-bill/tax-invoice-pool/invoices", requestBody, false);
            // A null response or any errcode other than "0000" ends this org and tax number's
            // chain for the run and stores nothing; the next run resumes from the last stored
            // cursor.
            if (response == null) {
                logger.error("组织："+orgId+"，税号："+taxNo+" 同步数据失败，响应为空");
                return;
            }
            String errcode = response.getString("errcode");
            if (!"0000".equals(errcode)) {
                String description = response.getString("description");
                logger.error("组织："+orgId+"，税号："+taxNo+" 同步数据失败，错误码："+errcode+"，错误描述："+description);
                return;
            }
            // 获取响应数据
            JSONObject data = response.getJSONObject("data");
            // 保存文件URL到rim_tax_pool_sync_rec单
            if(data!=null){
                // 使用响应中的nextCursor
                String currentNextCursor = response.getString("nextCursor");
                String fileUrl = data.getString("fileUrl");
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    // 获取单据编号
                    String billNo = MD5.md5Hex(orgId+taxNo+fileUrl);
                    
                    QFilter billNoFilter = new QFilter(FIELD_BILL_NO, "=", billNo);
                    DynamicObject[] records = BusinessDataServiceHelper.load("rim_tax_pool_sync_rec", "id", billNoFilter.toArray());
                    // Only a new file gets a row. A page with no fileUrl, or a repeated one,
                    // stores no cursor either.
                    if(records == null || records.length == 0){
                        // 创建单据对象
                        DynamicObject syncRecord = BusinessDataServiceHelper.newDynamicObject("rim_tax_pool_sync_rec");
                        syncRecord.set(FIELD_BILL_NO, billNo);
                        syncRecord.set(FIELD_NEXT_CURSOR, currentNextCursor);
                        syncRecord.set(FIELD_ORG, orgId);
                        syncRecord.set(FIELD_TAX_NO, taxNo);
                        // "1" marks the row as waiting for downloadPendingFiles.
                        syncRecord.set(FIELD_SYNC_STATUS,"1");// 设置同步状态
                        syncRecord.set(FIELD_FILE_URL,fileUrl);
                        
                        // 保存到数据库
                        ImcSaveServiceHelper.save(syncRecord);
                        logger.info("组织："+orgId+"，税号："+taxNo+" 同步记录创建成功，文件URL："+fileUrl);
                    }
                }
                
            }
            
            // 判断是否还有更多数据
            Boolean hasMore = response.getBoolean("hasMore");
            String nextCursorValue = response.getString("nextCursor");
            
            // Paging continues only when hasMore is true and a non-empty cursor came back. Each
            // page adds one nested call, and an exception on any page is caught at that page's
            // level, which ends the chain there.
            if (hasMore != null && hasMore && nextCursorValue != null && !nextCursorValue.isEmpty()) {
                // 继续递归获取下一页数据
                syncTaxPoolDataFromApi(orgId, taxNo, nextCursorValue);
            } else {
                logger.info("组织："+orgId+"，税号："+taxNo+" 数据同步完成");
            }
            
        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so one failing org or tax number does not
            // stop the loop over the others.
            logger.error("组织："+orgId+"，税号："+taxNo+" 同步数据失败", e);
        }
    }

    /**
     * 下载待下载的文件
     * 从rim_tax_pool_sync_rec单中获取同步状态为待下载的单据，下载到各个单据上
     */
    private void downloadPendingFiles(){
        logger.info("开始下载待下载文件");
        // Works in batches of up to 100 rows and re-queries status "1" each time. Every row
        // handled leaves "1" for "2" or "-1", so each query returns fresh rows. The loop stops
        // when none remain or after 1000 batches, which is at most 100,000 rows per run.
        int currentTimes = 0;
        int maxTimes = 1000;
        do{
            QFilter filter = new QFilter(FIELD_SYNC_STATUS, "=", "1");
            DynamicObject[] records = BusinessDataServiceHelper.load("rim_tax_pool_sync_rec", BASIC_SYNC_FIELDS, filter.toArray(), ORDER_BY_CREATE_TIME, 100);
            if(records == null || records.length == 0){
                break;
            }
            for(DynamicObject record : records){
                try{
                    Object pkValue = record.getPkValue();
                    String fileUrl = record.getString(FIELD_FILE_URL);
                    // The zip is named by primary key, e.g. row 12345 gives "12345.zip", and that
                    // name is also the attachment's name.
                    String fileName = pkValue+".zip";
                    // downLoadAndUpload fetches the remote URL and returns the internal file URL
                    // that the attachment then points to.
                    String innerFileUrl = FileUtils.downLoadAndUpload(fileUrl, fileName);
                    logger.info("文件下载成功，记录ID："+record.get("id"));
                    // updateFileToForm catches and logs its own errors, so a failed attachment
                    // upload still lets the row move to "2".
                    updateFileToForm("rim_tax_pool_sync_rec", pkValue, "attachmentpanel", innerFileUrl, fileName);
                    record.set(FIELD_SYNC_STATUS, "2"); // 标记为待处理
                    ImcSaveServiceHelper.save(record);
                }catch (Exception e) {
                    logger.error("记录下载失败，记录ID："+record.get("id"), e);
                    // "-1" takes the row out of the status "1" query, so this pass does not pick
                    // it up again.
                    record.set(FIELD_SYNC_STATUS, "-1");
                    ImcSaveServiceHelper.save(record);
                }
            }
        }while(++currentTimes<maxTimes);
    }
    
    /**
     * 处理已下载的文件
     * 从rim_tax_pool_sync_rec单中获取已经转存附件的单据并处理
     */
    private void processDownloadedFiles() {
        logger.info("开始处理已下载文件");
        // Same batching as the download pass, but over status "2": up to 100 rows per query and at
        // most 1000 queries. Each row leaves "2" for "3", "4" or "-1", so the next query sees new
        // rows.
        int currentTimes = 0;
        int maxTimes = 1000;
        
        do {
            // 查询已下载但未处理的单据
            QFilter filter = new QFilter(FIELD_SYNC_STATUS, "=", "2");
            DynamicObject[] records = BusinessDataServiceHelper.load("rim_tax_pool_sync_rec", FULL_SYNC_FIELDS, filter.toArray(), ORDER_BY_CREATE_TIME, 100);
            
            if (records == null || records.length == 0) {
                break;
            }
            
            for (DynamicObject record : records) {
                try {
                    // 获取附件信息并处理
                    String taxpayerTaxNo = record.getString(FIELD_TAX_NO);
                    // The org field holds a referenced object; its primary key is cast to Long for
                    // the pool calls and the invoice saves.
                    Long orgId = (Long)record.getDynamicObject(FIELD_ORG).getPkValue();
                    // These are the attachments that the download pass placed in the panel.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("rim_tax_pool_sync_rec",record.getPkValue(), "attachmentpanel");
                    
                    // 处理附件获取发票列表
                    JSONArray invoiceDataArray = getInvoiceDataArrayFromAttachment(attachments);
                    
                    // 处理发票数据
                    boolean saveSuccess = saveInvoiceData(invoiceDataArray, taxpayerTaxNo, orgId);
                    
                    // 如果所有数据保存成功，设置状态为已处理
                    if (saveSuccess) {
                        record.set(FIELD_SYNC_STATUS, "3");
                        logger.info("文件处理成功，记录ID："+record.get("id"));
                    }else{
                        // 如果部分数据未保存成功，设置状态为数据不完整
                        record.set(FIELD_SYNC_STATUS, "4");
                        logger.info("文件处理成功，单数据不完整，记录ID："+record.get("id"));
                    }
                } catch (Exception e) {
                    // Any exception, including the KDBizException from
                    // getInvoiceDataArrayFromAttachment, marks the row "-1".
                    record.set(FIELD_SYNC_STATUS, "-1");
                    logger.error("文件处理失败，记录ID："+record.get("id"), e);
                }
                // The save sits outside the try, so the status set on either path is persisted.
                ImcSaveServiceHelper.save(record);
            }
            
        } while (++currentTimes < maxTimes);
    }

    /**
     * 获取所有税池同步组织税号映射
     * 
     * @return 组织ID到税号的映射
     */
    private Map<Long, String> getTaxPoolSyncOrgTaxNoMap() {
        // 获取所有启用的配置
        final QFilter filter = new QFilter(FIELD_USE_STATE, "=", Boolean.TRUE);
        final DynamicObject[] dataArr = BusinessDataServiceHelper.load("rim_tax_pool_sync_cfg",
                CFG_SELECT_FIELDS, filter.toArray());
        
        // Keyed by org ID. When several entries share an org, the last one read replaces the
        // earlier tax number.
        final Map<Long, String> orgTaxNoMap = new HashMap<>(8);
        
        // 遍历配置，从分录实体中提取组织和税号
        for (final DynamicObject data : dataArr) {
            extractOrgTaxNoFromEntry(data, orgTaxNoMap);
        }
        
        return orgTaxNoMap;
    }
    
    /**
     * 从分录实体中提取组织和税号
     * 
     * @param data 配置单据对象
     * @param orgTaxNoMap 组织税号映射（结果存放）
     */
    private void extractOrgTaxNoFromEntry(final DynamicObject data, Map<Long, String> orgTaxNoMap) {
        // Configs with no entry rows add nothing.
        final DynamicObjectCollection entries = data.getDynamicObjectCollection(FIELD_ENTRY_ENTITY);
        
        if (entries != null && !entries.isEmpty()) {
            for (final DynamicObject entry : entries) {
                final DynamicObject orgObj = entry.getDynamicObject(FIELD_TAXPAYER_ORG);
                // Entries without an org are skipped.
                if (orgObj == null) {
                    continue;
                }
                
                final Long orgId = (Long) orgObj.getPkValue();
                final String taxNo = entry.getString(FIELD_TAX_NO);
                
                // Entries with a null or empty tax number are dropped.
                if (orgId != null && taxNo != null && !taxNo.isEmpty()) {
                    orgTaxNoMap.put(orgId, taxNo);
                }
            }
        }
    }

    /**
     * 将文件更新到指定表单的附件面板
     *
     * @param entityName 实体名称
     * @param pkValue    主表主键值
     * @param attachmentKey 附件面板key
     * @param fileUrl    文件地址
     * @param fileName   文件名
     */
    public void updateFileToForm(String entityName, Object pkValue, String attachmentKey, String fileUrl, String fileName) {
        // Builds one attachment descriptor: the size comes from the file service for the stored
        // URL, and both timestamps are the current time. Errors are logged and not rethrown, so
        // callers cannot tell whether the upload happened.
        try {
            // 1. 准备新的附件数据
            FileService attachmentFileService = FileServiceFactory.getAttachmentFileService();
            long fileSize = attachmentFileService.getFileSize(fileUrl);
            List<Map<String, Object>> attachmentDataList = new ArrayList<>();
            Map<String, Object> attachmentData = new HashMap<>();
            attachmentData.put("name", fileName);
            attachmentData.put("url", fileUrl);
            attachmentData.put("size", fileSize);
            attachmentData.put("uploadTime", new Date());
            attachmentData.put("createtime", new Date());
            attachmentDataList.add(attachmentData);

            // 上传新的附件
            AttachmentServiceHelper.upload(entityName, pkValue, attachmentKey, attachmentDataList);

            logger.info("文件保存到附件准备完成，实体：" + entityName + "，主键：" + pkValue + "，文件名：" + fileName);
        } catch (Exception e) {
            logger.error("保存文件到附件失败，fileUrl：" + fileUrl + "，fileName：" + fileName, e);
        }
    }

    /**
     * Reads only the first attachment, through its relativeUrl, then decompresses it and parses
     * one entry as a JSON array. Returns null when there is no attachment or no URL. Stream or
     * decompress failures are rethrown as KDBizException, which the processing pass turns into
     * status "-1".
     */
    private JSONArray getInvoiceDataArrayFromAttachment(List<Map<String, Object>> attachments) {
        if (attachments == null || attachments.isEmpty()) {
            return null;
        }
        String url = (String) attachments.get(0).get("relativeUrl");
        if (StringUtils.isNotEmpty(url)) {
            try (InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url)) {
                Map<String, byte[]> decompressMap = CompressHelper.decompress(inputStream);
                return getFirstValueAsArray(decompressMap);
            } catch (Exception e) {
                logger.error("处理文件出现异常", e);
                throw new KDBizException(ResManager.loadKDString("处理文件出现异常", "TaxPoolDataSyncService_0", "imc-rim-common"));
            }
        }
        return null;
    }
    
    /**
     * Takes whichever entry the map's iterator yields first, decodes it as UTF-8 and parses it as
     * a JSON array. An empty map, null content or a parse failure gives null, which leads to
     * status "4" rather than "-1".
     */
    private JSONArray getFirstValueAsArray(Map<String, byte[]> decompressMap) {
        if (decompressMap == null || decompressMap.isEmpty()) {
            return null;
        }
        try {
            byte[] fileContent = decompressMap.values().iterator().next();
            if (fileContent == null) {
                return null;
            }
            return JSONArray.parseArray(new String(fileContent, StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("解析第一个 value 为 JSON 失败", e);
            return null;
        }
    }
    
    /**
     * 保存发票数据
     *
     * @param invoiceDataArray 发票数据列表
     * @param taxpayerTaxNo    税号
     * @param orgId            组织ID
     * @return 是否所有数据都保存成功
     */
    private boolean saveInvoiceData(JSONArray invoiceDataArray, String taxpayerTaxNo, Long orgId) {
        if (invoiceDataArray == null || invoiceDataArray.isEmpty()) {
            return false;
        }
        
        // 根据配置判断是否自动提交到企业税池
        String autoToEnterprisePool = ImcConfigUtil.getValue("rim_tax_pool_auto_to_enterprise_pool", taxpayerTaxNo, "0");// 默认不自动提交
        String deleteStatus = "5";
        if("1".equals(autoToEnterprisePool)){
            deleteStatus = "1";
        }

        // 用于记录是否所有数据都保存成功
        boolean dataAll = true;

        for (int i = 0; i < invoiceDataArray.size(); i++) {
            JSONObject dataJson = invoiceDataArray.getJSONObject(i);
            String invoiceStatus = dataJson.getString("invoiceStatus");
            // Invalid invoices are skipped and do not affect the result.
            if("Invalid".equals(invoiceStatus)){
                continue;
            }
            
            String invoiceId = dataJson.getString(FIELD_INVOICE_ID);
            // Records without an invoiceId, and calls with no org or tax number, are skipped
            // without clearing dataAll.
            if (invoiceId == null || invoiceId.isEmpty() || orgId == null || taxpayerTaxNo == null || taxpayerTaxNo.isEmpty()) {
                logger.error("发票数据不完整，跳过，索引：{}, 数据内容：{}", i, dataJson);
                continue;
            }

            try {
                // Each invoice costs four pool calls: the converted detail, then the PDF, source
                // XML and target XML files. Each call returns null on failure instead of throwing,
                // so the invoice is still saved with whatever came back.
                JSONObject kdublData = callTaxPoolApiForKdubl(taxpayerTaxNo, orgId, invoiceId);
                String pdfFileUrl = callTaxPoolApiForFile(taxpayerTaxNo, orgId, invoiceId, "Humanreadable", invoiceId+".pdf");
                String kdublFileUrl = callTaxPoolApiForFile(taxpayerTaxNo, orgId, invoiceId, "Source", invoiceId+".xml");
                String targetFileUrl = callTaxPoolApiForFile(taxpayerTaxNo, orgId, invoiceId, "Target", "T_"+invoiceId+".xml");
                
                // 检查PDF文件是否获取成功
                if (kdublData == null || StringUtils.isEmpty(pdfFileUrl)) {
                    dataAll = false;
                }
                boolean hasKdublData = kdublData != null;
                JSONObject invoiceData = dataJson;
                if (hasKdublData) {
                    // putAll copies the listing fields over the converted ones. For shared keys
                    // such as invoiceStatus the listing value wins, and the merged object becomes
                    // invoiceData.
                    kdublData.putAll(dataJson);
                    invoiceData = kdublData;
                }
                // documentNo is removed only when invoiceNo is present and not null.
                if(invoiceData.containsKey("invoiceNo") && invoiceData.get("invoiceNo") != null){
                    // 已有发票号码时移除documentNo
                    invoiceData.remove("documentNo");
                }
                // 将附件地址放入发票数据
                invoiceData.put("kdublFileUrl", kdublFileUrl);
                invoiceData.put("taxXmlUrl",targetFileUrl);
                invoiceData.put("awsOuNo", taxpayerTaxNo);
                invoiceData.put("match_status","1");
                // 发票状态为完成的时候处理成普通发票，其余无效发票使用原发票状态。
                if ("Completed".equals(invoiceStatus) || 
                    "completed".equals(invoiceStatus)) {
                    invoiceData.put("invoiceStatus", "Normal");
                }
                // saveInvoiceToSystem rethrows its exceptions, so a failure lands in the catch
                // below and clears dataAll.
                saveInvoiceToSystem(invoiceData, pdfFileUrl, orgId, hasKdublData, deleteStatus);
                
                logger.info("发票保存成功，ID：{}，包含明细：{}", invoiceId, hasKdublData);
                
            } catch (Exception e) {
                logger.error("发票保存失败，ID：{},dataJson:{}", invoiceId, dataJson, e);
                // 单个发票保存失败不影响其他发票的保存
                dataAll = false;
            }
        }
        
        return dataAll;
    }
    
    /**
     * 调用税池接口获取Kdubl数据
     */
    private JSONObject callTaxPoolApiForKdubl(String taxNo, Long orgId, String invoiceId) {
        try {
            // Asks the convert endpoint for the Source file as structured data for this invoice.
            String requestBody = String.format("{\"invoiceId\": \"%s\", \"filetype\": \"%s\"}",
                    invoiceId, "Source");

            AwsFpyOverSeaService awsService = AwsFpyOverSeaService.newInstance();
            
            JSONObject response = awsService.postToAws(taxNo, orgId, "/etax-bill/tax-invoice-pool/invoicefile/convert", requestBody, false);
            
            // A null response or a non-"0000" errcode gives null, logged at info level.
            if (response == null) {
                logger.info("调用税池接口失败，响应为空，发票ID：{}，接口：{}", invoiceId, "/etax-bill/tax-invoice-pool/invoicefile/convert");
                return null;
            }
            
            String errcode = response.getString("errcode");
            if (!"0000".equals(errcode)) {
                logger.info("调用税池接口失败，发票ID：{}，接口：{}", invoiceId, "/etax-bill/tax-invoice-pool/invoicefile/convert");
                return null;
            }
            
            JSONObject data = response.getJSONObject("data");
            // processInvoiceLineDetails changes data in place. If it throws, e.g. on a non-numeric
            // allowance amount, the catch returns null and the invoice is saved without detail.
            processInvoiceLineDetails(data);
            return data;
            
        } catch (Exception e) {
            logger.error("调用税池接口异常，发票ID：{}，接口：{}", invoiceId, "/etax-bill/tax-invoice-pool/invoicefile/convert", e);
            return null;
        }
    }

    /**
     * 处理发票行详情数据
     * 1. 为每个line设置lineType
     * 2. 将documentAllowanceCharges转换为额外的invoiceLineDetails
     *
     * @param data 接口返回的data对象
     */
    private void processInvoiceLineDetails(JSONObject data) {
        if (data == null) {
            return;
        }

        // 获取或创建invoiceLineDetails
        JSONArray lineDetails = data.getJSONArray("invoiceLineDetails");
        if (lineDetails == null) {
            lineDetails = new JSONArray();
        }

        // 1. 为每个line设置lineType为L
        for (int i = 0; i < lineDetails.size(); i++) {
            JSONObject lineDetail = lineDetails.getJSONObject(i);
            lineDetail.put("lineType", "L");
            normalizeTaxPercent(lineDetail);
            setDetailTaxAmount(lineDetail);
            lineDetail.put("line_match_status", "1");
        }

        JSONArray documentAllowanceCharges = data.getJSONArray("documentAllowanceCharges");
            
        // 2. 遍历documentAllowanceCharges，转换为line格式
        if (documentAllowanceCharges != null && !documentAllowanceCharges.isEmpty()) {
            for (int i = 0; i < documentAllowanceCharges.size(); i++) {
                JSONObject allowanceCharge = documentAllowanceCharges.getJSONObject(i);
                // Charges are appended after the existing lines and numbered 1, 2, … by their
                // position in the charges list, independent of the existing line numbers.
                JSONObject line = convertAllowanceChargeToLine(allowanceCharge, i + 1);
                lineDetails.add(line);
            }
        }

        // Put back so that a newly created array is stored when the response had none.
        data.put("invoiceLineDetails", lineDetails);
    }

    /**
     * grossAmount is lineAmount plus lineTaxAmount, with either treated as zero when missing.
     * Example: 100 + 19 gives 119, and lineAmount "-50" with no tax gives -50.
     */
    private void setDetailTaxAmount(JSONObject lineDetail) {
        if (lineDetail == null) {
            return;
        }
        BigDecimal netPrice = lineDetail.getBigDecimal("lineAmount");
        if (netPrice == null) {
            netPrice = BigDecimal.ZERO;
        }
        BigDecimal taxAmount = lineDetail.getBigDecimal("lineTaxAmount");
        if (taxAmount == null) {
            taxAmount = BigDecimal.ZERO;
        }
        BigDecimal detailAmount = netPrice.add(taxAmount);
        lineDetail.put("grossAmount",detailAmount);
    }

    /**
     * 将documentAllowanceCharge转换为line格式
     *
     * @param allowanceCharge documentAllowanceCharge对象
     * @param index          序号（从1开始）
     * @return 转换后的line对象
     */
    private JSONObject convertAllowanceChargeToLine(JSONObject allowanceCharge, int index) {
        JSONObject line = new JSONObject();

        // Boolean.TRUE.equals treats a missing or null flag as false.
        boolean isCharge = Boolean.TRUE.equals(allowanceCharge.getBoolean("charge"));
        boolean isDiscount = Boolean.TRUE.equals(allowanceCharge.getBoolean("discount"));

        // 设置lineType
        String lineType = isCharge ? "HC" : "HA";

        line.put("lineType", lineType);
        // 设置line序号
        line.put("line", index);

        // 设置父级原因（commodityClassificationCode: 优先用 allowanceChargeReasonCode，否则缺省）
        String reasonCode = allowanceCharge.getString("allowanceChargeReasonCode");
        String reason = allowanceCharge.getString("allowanceChargeReason");

        // Example: reason code "X1" is used as is; without a code, a charge gets "HDR_CHARGE" and
        // anything else gets "HDR_ALLOWANCE".
        String commodityCode = StringUtils.isNotEmpty(reasonCode) ? reasonCode :
                (isCharge ? "HDR_CHARGE" : "HDR_ALLOWANCE");
        line.put("commodityClassificationCode", commodityCode);

        // 设置项目名称（优先原因描述，其次原因码，缺省Charge/Allowance）
        line.put("itemName", getItemName(reason, reasonCode, isCharge));

        // 设置金额字段：quantity=1, netPrice=amount, lineAmount=折扣为负
        String amount = allowanceCharge.getString("amount");
        BigDecimal amountDecimal = null;

        if (!StringUtils.isEmpty(amount)) {
            // A non-numeric amount throws NumberFormatException here, which reaches the catch in
            // callTaxPoolApiForKdubl.
            amountDecimal = new BigDecimal(amount);
            // Example: amount "50" on a discount gives lineAmount "-50" with no quantity or price.
            // Without the discount flag it gives "50", quantity 1, and price and netPrice "50".
            BigDecimal lineAmount = isDiscount ? amountDecimal.negate() : amountDecimal;
            line.put("lineAmount", lineAmount.toPlainString());

            // 处理数量和价格：折扣不填写，非折扣 quantity=1, price=netPrice=amount
            if (!isDiscount) {
                line.put("quantity", 1);
                line.put("price", amount);
                line.put("netPrice", amount);
            }
        }

        // 设置税相关字段
        setTaxInfo(line, allowanceCharge, amountDecimal, isDiscount);
        // 设置税方案
        String taxSchemeId = allowanceCharge.getString("taxSchemeId");
        if (StringUtils.isNotEmpty(taxSchemeId)) {
            line.put("taxSchemeId", taxSchemeId);
        }

        // 设置行总金额（lineAmount + lineTaxAmount）
        setDetailTaxAmount(line);

        return line;
    }

    /**
     * Uses the description first, then the code, then a fixed default chosen by the charge flag.
     */
    private String getItemName(String reason, String reasonCode, boolean isCharge) {
        if (StringUtils.isNotEmpty(reason)) return reason;
        if (StringUtils.isNotEmpty(reasonCode)) return reasonCode;
        return isCharge ? "Charge" : "Allowance";
    }

    /**
     * 设置税相关信息
     */
    private void setTaxInfo(JSONObject line, JSONObject allowanceCharge, BigDecimal amountDecimal, boolean isDiscount) {
        // taxPercent is normalized the same way as in normalizeTaxPercent. The tax amount,
        // however, uses the raw percent: amount times percent divided by TAX_PERCENT_DIVISOR,
        // rounded to two places HALF_UP and negated for discounts. Both values are stored as plain
        // strings.
        Double taxPercent = allowanceCharge.getDouble("taxPercent");
        if (taxPercent != null) {
            BigDecimal taxPercentDecimal = BigDecimal.valueOf(taxPercent);
            BigDecimal normalizedTaxPercent = taxPercentDecimal.divide(TaxPoolConstant.TAX_PERCENT_DIVISOR, 4, RoundingMode.HALF_UP);
            line.put("taxPercent", normalizedTaxPercent.stripTrailingZeros().toPlainString());
            
            if (amountDecimal != null) {
                // Rounding happens once, after the multiplication, so only the final division
                // loses precision.
                BigDecimal taxAmount = amountDecimal.multiply(taxPercentDecimal).divide(TaxPoolConstant.TAX_PERCENT_DIVISOR, 2, RoundingMode.HALF_UP);
                if (isDiscount) {
                    taxAmount = taxAmount.negate();
                }
                line.put("lineTaxAmount", taxAmount.toPlainString());
            }
        }
    }

    /**
     * 对JSONObject中的taxPercent字段除以税率除数，并将BigDecimal转换为字符串保存
     *
     * @param jsonObject 包含taxPercent字段的JSONObject
     */
    private void normalizeTaxPercent(JSONObject jsonObject) {
        // BigDecimal.valueOf builds the value from the double's decimal text, so 19.0 stays 19.0
        // rather than a binary expansion. The result is divided to four places HALF_UP, then
        // trailing zeros are stripped and toPlainString is used, so a quotient of 0.1900 is
        // written as "0.19" with no exponent.
        Double taxPercent = jsonObject.getDouble("taxPercent");
        if (taxPercent != null) {
            BigDecimal taxPercentDecimal = BigDecimal.valueOf(taxPercent);
            BigDecimal normalizedTaxPercent = taxPercentDecimal.divide(TaxPoolConstant.TAX_PERCENT_DIVISOR, 4, RoundingMode.HALF_UP);
            jsonObject.put("taxPercent", normalizedTaxPercent.stripTrailingZeros().toPlainString());
        }
    }

    /**
     * 调用税池接口下载发票文件并转存
     * @param fileType 文件类型
     * @param taxNo 税号
     * @param orgId 组织ID
     * @param invoiceId 发票ID
     * @param fileName 文件名
     * @return 处理后的附件url
     */
    private String callTaxPoolApiForFile(String taxNo, Long orgId, String invoiceId, String fileType, String fileName) {
        try {
            logger.info("获取文件开始，发票ID：{}，fileType:{}，fileName：{}", invoiceId, fileType, fileName);
            // 调用税池接口
            AwsFpyOverSeaService awsFpyOverSeaService = AwsFpyOverSeaService.newInstance();
            // 获取accessToken
            String accessToken = awsFpyOverSeaService.getAccessToken(orgId, taxNo);
            // The query carries the token, X-Company-Id set to the tax number, the invoiceId and
            // the filetype. downLoadAndUpload then fetches that URL and stores it under fileName.
            String fileUrl = awsFpyOverSeaService.getService().getBaseUrl() + String.format("%s?access_token=%s&X-Company-Id=%s&invoiceId=%s&filetype=%s","/etax-bill/tax-invoice-pool/get-invoice-file",accessToken,taxNo,invoiceId,fileType);
            String innerFileUrl = FileUtils.downLoadAndUpload(fileUrl, fileName);
            logger.info("文件上传结果，发票ID：{}，fileType:{}，innerFileUrl：{}", invoiceId, fileType, innerFileUrl);
            return innerFileUrl;
        } catch (Exception e) {
            logger.error("获取文件异常，发票ID：{}，fileType:{}，将继续保存发票数据", invoiceId, fileType, e);
            // 文件获取失败不影响发票数据的保存
            return null;
        }
    }
    
    /**
     * 保存发票到系统
     *
     * @param invoiceData 发票数据
     * @param pdfFileUrl  PDF文件URL
     * @param orgId       组织ID
     * @param hasKdublData 是否有Kdubl数据
     * @param deleteStatus 删除状态
     */
    private void saveInvoiceToSystem(JSONObject invoiceData, String pdfFileUrl, Long orgId, boolean hasKdublData, String deleteStatus) {
        try {
            // 提取发票ID作为流水号
            String invoiceId = invoiceData.getString(FIELD_INVOICE_ID);
            
            // 设置serialNo为invoiceId
            if (!hasKdublData) {
                // serialNo is set from invoiceId only when there is no converted detail.
                // recognitionInfo receives invoiceId as serialNo further down in every case.
                invoiceData.put("serialNo", invoiceId);
            }
            
            // 设置组织ID
            invoiceData.putIfAbsent("org", orgId);
            // 设置发票来源
            invoiceData.put("resource", "tax_authority");
            invoiceData.put("invoiceType",InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode());
            
            // 构建JSONArray结果
            JSONArray recognitionArray = new JSONArray();
            recognitionArray.add(invoiceData);
            
            // 使用ConvertFieldUtil转换发票数据
            List<Object> entityList = new ArrayList<>();
            // Fills entityList from the one-element array, with invoiceLineDetails as the detail
            // key. An empty result returns without an exception, so saveInvoiceData counts that
            // invoice as saved.
            ConvertFieldUtil.convertRecognitionEntity(entityList, recognitionArray, "invoiceLineDetails");
            
            if (entityList.isEmpty()) {
                logger.info("发票数据转换失败，发票ID：{},数据：{}", invoiceId, invoiceData);
                return;
            }
            
            // 获取转换后的发票实体
            String invoiceStr = JSONObject.toJSONString(entityList.get(0));
            // 将JSON字符串转换为JSONObject
            JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
            
            if (recognitionInfo != null) {
                // 设置发票补充字段
                recognitionInfo.put("delete", deleteStatus); // 删除状态
                recognitionInfo.put("checkStatus", "1");
                // Example: invoiceId "INV1" gives "INV1Humanreadable.pdf".
                recognitionInfo.put("fileName", invoiceId+"Humanreadable"+".pdf"); // 文件名
                recognitionInfo.put("collect_type", invoiceData.getString("collect_type"));
                recognitionInfo.put("resource", invoiceData.getString("resource")); // 发票来源：税局
                recognitionInfo.put("orgId", orgId); // 组织ID
                recognitionInfo.put("org_id", orgId); // 组织ID
                recognitionInfo.put("pdfUrl", pdfFileUrl); // PDF文件路径
                recognitionInfo.put("isOriginal", "true");
                recognitionInfo.put("synConvert", "true");
                recognitionInfo.put("fileType", "1");
                // serialNo and awsSerialNo are both forced to invoiceId here, overriding the
                // converted value.
                recognitionInfo.put("serialNo", invoiceId);
                recognitionInfo.put("awsSerialNo", invoiceId);
                recognitionInfo.put("kdublFileUrl", invoiceData.getString("kdublFileUrl"));
                recognitionInfo.put("taxXmlUrl", invoiceData.getString("taxXmlUrl"));
                recognitionInfo.put("invoiceStatus", invoiceData.getString("invoiceStatus"));
                recognitionInfo.put("issueDate", invoiceData.get("issueDate"));
                recognitionInfo.put("awsOuNo", invoiceData.getString("awsOuNo"));
                recognitionInfo.put("billFromCountryCode", invoiceData.getString("invoiceCountry"));
                // 调用发票保存服务
                JSONObject saveResult = invoiceCollectService.saveInvoice(recognitionInfo,null,null);
                
                // The result is only logged; a missing serialNo raises no error.
                if (saveResult != null && saveResult.containsKey("serialNo")) {
                    logger.info("发票保存成功，流水号：{}，发票ID：{}", saveResult.getString("serialNo"), invoiceId);
                }
            }
        } catch (Exception e) {
            logger.error("保存发票到系统失败，发票ID：{}", invoiceData.getString(FIELD_INVOICE_ID), e);
            // Rethrown so that saveInvoiceData marks the file incomplete.
            throw e;
        }
    }

    /**
     * 更新清关单据状态（退件或取消）
     * 
     * @param taxNo 税号
     * @param orgId 组织ID
     * @param invoiceId 发票ID
     * @return 接口响应数据
     */
    public JSONObject updateClearanceDocumentState(String taxNo, Long orgId, String invoiceId,String reason, String operation) {
        // Posts a state change for one clearance document and returns the raw response, error
        // responses included, or null on an exception.
        logger.info("开始更新清关单据状态，组织：{}，税号：{}，发票ID：{}，原因：{}", orgId, taxNo, invoiceId, reason);
        
        try {
            // 1. 根据操作类型构建请求参数
            JSONObject data = new JSONObject();
            
            // 根据操作类型设置action和reason
            String action = "Reject";
            // Only the exact value "cancel" sends "Cancel"; any other value, null included, sends
            // "Reject".
            if("cancel".equals(operation)) {
                action = "Cancel";
            }

            data.put("action", action);
            data.put("reason", reason);
            // Every call gets a fresh random requestId.
            data.put("requestId", UUID.randomUUID().toString());
            
            // 2. 构建请求体
            JSONObject requestBody = new JSONObject();
            requestBody.put("data", data);
            
            // 3. 构建接口URL
            String apiPath = String.format("/v1/clearnace/documents/%s/state", invoiceId);
            
            // 4. 调用接口
            JSONObject response = AwsFpyOverSeaService.newInstance().postToAws(taxNo, orgId, apiPath, requestBody.toJSONString(), false);
            
            logger.info("更新清关单据状态响应，发票ID：{}，响应结果：{}", invoiceId, response);
            
            return response;
        } catch (Exception e) {
            logger.error("更新清关单据状态异常，发票ID：{}", invoiceId, e);
            return null;
        }
    }
}
