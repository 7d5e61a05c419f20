/*
 * Turns uploaded invoice files into recognized invoice JSON, checks those invoices through the
 * check service, and binds sale-list pages to their invoices as attachments. getFormFileEntity
 * prepares a file: it splits PDFs, parses OFD content, or renders PDF pages to JPG for recognition
 * type "2". recognitionInvoiceFile then walks the prepared pages, reusing parsed OFD data when it
 * is complete and otherwise calling the configured recognition service, and normalizes every
 * result in supRecognitionInfo. checkInvoiceByRecognitionInfo submits each result for checking,
 * merges recognized fields back and, for the two electric types, compares check and recognition
 * values, possibly re-recognizing the page through the AI service. That comparison reads the
 * "fileEntityList" that recognition left in extMap, so both calls must share one extMap and
 * recognition must run first.
 */
package kd.imc.rim.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.aws.ofd.util.analysis.OfdReadUtils;
import kd.imc.rim.common.constant.AttachConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.ImcConfigEnum;
import kd.imc.rim.common.constant.InputInvoiceConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.model.annotation.OverseaMerge;
import kd.imc.rim.common.invoice.model.type.OtherInvoice;
import kd.imc.rim.common.invoice.model.type.OverSeaInvoice;
import kd.imc.rim.common.invoice.model.type.OverseaReceipt;
import kd.imc.rim.common.invoice.recognitionnew.RecognitionFactory;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.invoice.recognitionnew.task.SnapshotService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.invoice.verify.VerifyUtil;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PassengerTransportRemarkParser;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.ItextPdfUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Stateless apart from the shared InvoiceCollectService, so one instance can serve several calls;
 * all persistence goes through the platform service helpers against rim_attach,
 * rim_attach_relation, rim_invoice and rim_invoice_snapshot.
 */
public class RecognitionCheckHelper {

    private static Log logger = LogFactory.getLog(RecognitionCheckHelper.class);

    /**
     * Compared with the "rimpl" setting of rim_recog_check; an empty setting also counts as this
     * implementation, and only non-matching implementations get the extra continuous-number and
     * taxi fare handling in setOtherInfoByType.
     */
    private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";

    /**
     * Compared with the "cimpl" setting in dealBlockChain; only when checking goes through this
     * implementation are block-chain invoices retyped as general electronic invoices.
     */
    private static final String HANGXINCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.HangxinCheckService";

    /**
     * Used only by recognitionInvoiceMix, which hands it non-VAT results that carry a serialNo.
     */
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * 发票识别接口
     * 
     * @param fileEntity
     * @return
     * @throws Exception
     */
    public List<JSONObject> recognitionInvoiceFile(FormFileEntity fileEntity, Map<String, Object> extMap)
            throws Exception {
        // Accumulates one JSON object per recognized invoice over every page, so a page can add
        // several entries or none; customs declaration pages are merged at the end before
        // returning.
        List<JSONObject> resultList = Lists.newArrayList();
        // Sub-files exist when the file was split into pages beforehand, for example by
        // getFormFileEntity for a multi-page PDF.
        List<FormFileEntity> fileEntityList = fileEntity.getSubFileList();

        // Read once and shared by every page, by the sale-list pass and by supRecognitionInfo, so
        // a settings change takes effect only on the next call.
        Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
        boolean overseaCutImageFlag = "2".equals(extMap.get("recogType"));// 判断是否为境外发票

        // 无子文件、境外发票或已有解析结果时，按单个文件处理
        if (fileEntityList == null || fileEntityList.isEmpty() || overseaCutImageFlag
                || (fileEntity.getInvoiceInfo() != null && fileEntity.getInvoiceInfo().size() > 0)) {
            // Example: a three-page PDF whose entity already carries parsed invoice info is
            // recognized once as the parent, not as three pages.
            fileEntityList = new ArrayList<FormFileEntity>(1);
            fileEntityList.add(fileEntity);
        }

        // One-based page counter incremented before each entity, so the first entity is page 1; it
        // becomes the default pageNo of results and is later used as pageNo - 1 to index
        // fileEntityList in compareRecognitionCheck.
        int pageNo = 0;
        String recognitionImplStr = configMap.get("rimpl");
        // An empty "rimpl" means the default service, which is treated the same as naming the AWS
        // class explicitly.
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
                || awsRecognitionImpl.equals(recognitionImplStr);

        String cachhour = configMap.get("cache_hour");
        // Cache lifetime in hours handed to the recognition service: 24 when unset, the configured
        // value otherwise, with negatives clamped, so "-5" becomes 0 and "36" stays 36.
        int cacheHour = 24;
        if (!StringUtils.isEmpty(cachhour)) {
            cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
            if (cacheHour < 0) {
                cacheHour = 0;
            }
        }
        for (FormFileEntity entity : fileEntityList) {
            pageNo++;

            String fileName = entity.getFileName();
            // A name without a dot gets the entity's file type appended, e.g. "scan" with type
            // "jpg" becomes "scan.jpg", so recognition services receive an extension.
            if (!fileName.contains(".")) {
                fileName = fileName + "." + entity.getFileType();
            }

            // The stream is built from the stored URL or from the in-memory bytes and is closed
            // per page by try-with-resources.
            try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(entity.getFileUrl(),
                    FileServiceFactory.getAttachmentFileService().getInputStream(entity.getFileUrl()),
                    entity.getFileByte())) {
                // 处理发票文件
                if (fileEntityList.isEmpty()) {
                    fileEntity.setFileSize(fileInputStream.available());
                }
                // A page whose bytes cannot be read is skipped, but pageNo has already advanced,
                // so later pages keep their positions.
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                if (streamByte == null) {
                    continue;
                }
                // This SHA-256 of the page bytes is written to every result from this page as
                // fileHash and is the fallback localHash when the parent entity has none.
                String fileHash = FileConvertUtils.getSHA256(streamByte);

                // threadCount and exceptionDecr record whether this page incremented the shared
                // "recogThread" counter, so the catch block decrements it only when this call owns
                // an increment; countTimeOut is passed to CacheHelper with every change.
                long threadCount = 0;
                boolean exceptionDecr = false;
                // 识别线程计数的超时时间
                int countTimeOut = 60;

                try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte)) {

                    // localUrl and localHash describe the parent entity while fileUrl and pageNo
                    // describe the current page, so services can relate a page to its source file.
                    RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, extMap);
                    recognitionParam.setFileName(fileName);
                    recognitionParam.setLocalUrl(fileEntity.getFileUrl());
                    recognitionParam.setLocalHash(fileEntity.getFileHash());
                    recognitionParam.setRecogConfigMap(configMap);
                    if (StringUtils.isEmpty(recognitionParam.getLocalHash())) {
                        recognitionParam.setLocalHash(fileHash);
                    }
                    recognitionParam.setFileUrl(entity.getFileUrl());
                    recognitionParam.setPageNo(pageNo);
                    recognitionParam.setCacheHour(cacheHour);
                    if (extMap.get("recogType") != null) {
                        // 1：发票，2：境外发票
                        recognitionParam.setRecogType(extMap.get("recogType").toString());
                    }

                    RecognitionResult recognitionResult = new RecognitionResult();

                    JSONArray analysisInvoiceInfo = entity.getInvoiceInfo();

                    // Recognition is skipped only when every parsed entry passes getValidateFlag;
                    // one incomplete entry sends the whole page to the recognition service.
                    boolean resultFlag = false;
                    if (analysisInvoiceInfo != null && analysisInvoiceInfo.size() > 0) {
                        resultFlag = getValidateFlag(analysisInvoiceInfo);
                    }
                    if (resultFlag) {
                        List<Object> entityList = Lists.newArrayList();
                        String itemsKey = "items";
                        // Parsed entries become typed invoice objects; each one whose source entry
                        // has a pageNo is replaced by a JSONObject copy carrying that pageNo, so
                        // supRecognitionInfo later sees JSONObject as that element's class.
                        ConvertFieldUtil.convertRecognitionEntity(entityList, analysisInvoiceInfo, itemsKey, "item");
                        for (int idx = 0; idx < entityList.size() && idx < analysisInvoiceInfo.size(); idx++) {
                            Object entityObj = entityList.get(idx);
                            Integer srcPageNo = analysisInvoiceInfo.getJSONObject(idx).getInteger("pageNo");
                            if (srcPageNo != null) {
                                JSONObject wrapper = JSONObject.parseObject(JSON.toJSONString(entityObj));
                                wrapper.put("pageNo", srcPageNo);
                                entityList.set(idx, wrapper);
                            }
                        }
                        // "0000" is the success code the result handling below expects, so parsed
                        // data passes the same gate as service results.
                        recognitionResult.setErrcode("0000");
                        recognitionResult.setData(entityList);
                        logger.info("识别结果取文件解析..");
                    } else {
                        // The flag is set before incrementing, so if inc itself fails threadCount
                        // is still 0 and the catch block does not decrement.
                        exceptionDecr = true;
                        threadCount = CacheHelper.inc("recogThread", countTimeOut);
                        logger.info("识别线程数量{}", threadCount);

                        // The implementation is chosen by the configured class name, so an empty
                        // name resolves to whatever default the factory returns.
                        recognitionResult = RecognitionFactory.getRecognitionService(recognitionImplStr)
                                .recognitionInvoice(recognitionParam);

                        // 境外识别服务权益未开通
                        if ("2".equals(extMap.get("recogType")) && "A0301".equals(recognitionResult.getErrcode())) {
                            throw new MsgException("A0301",
                                    ResManager.loadKDString("当前税号无文档智能取数服务权益，请联系销售处理。",
                                            "AwsRecognitionService_1", "imc-rim-common", new Object[0]));
                        }

                        // Decrementing here and clearing the flag keeps the catch block from
                        // decrementing a second time if a later step fails.
                        threadCount = CacheHelper.decr("recogThread", countTimeOut);
                        exceptionDecr = false;
                    }

                    // 识别结果处理
                    if (recognitionResult != null) {

                        // Any non-success code aborts the whole file, not just this page, carrying
                        // the service's own code and description.
                        if (!"0000".equals(recognitionResult.getErrcode())) {
                            throw new MsgException(recognitionResult.getErrcode(), recognitionResult.getDescription());
                        }

                        List<Object> recognitionDataList = recognitionResult.getData();

                        // 如果是清单发票再识别一次
                        String salelistposturl = configMap.get("salelistposturl");
                        if (!StringUtils.isEmpty(salelistposturl)) {
                            try (ByteArrayInputStream saleListByteArrayStream = new ByteArrayInputStream(
                                    streamByte);) {
                                RecognitionParam saleListParam = new RecognitionParam(saleListByteArrayStream, extMap);
                                saleListParam.setFileName(fileName);
                                saleListParam.setRecogConfigMap(configMap);
                                saleListRecognition(recognitionDataList, saleListParam);
                            }
                        }
                        // Normalizes each recognized object and appends it to resultList, using
                        // this page's hash, name and number as defaults.
                        supRecognitionInfo(recognitionDataList, isAwsRecognition, fileHash, fileName, pageNo,
                                resultList, configMap);
                    }
                } catch (Throwable e) {
                    // Any failure on any page ends the whole call: the counter is released if this
                    // call raised it, the error is logged and rethrown.
                    if (exceptionDecr && threadCount > 0) {
                        threadCount = CacheHelper.decr("recogThread", countTimeOut);
                    }
                    logger.error("ByteArrayInputStream error:", e);
                    throw e;
                }
            }
        }

        // Merging runs after all pages so that declaration pages spread over several pages can be
        // combined.
        mergeCustomInvoice(resultList);

        // 解析出来的新文件对象放入外面map 供重新识别 查验用
        extMap.put("fileEntityList", fileEntityList);

        return resultList;
    }

    /**
     * Combines customs declaration results (type HGJKS) that share a customDeclarationNo, e.g.
     * pages A and B with number X and page C with number Y give two entries: B carrying the items
     * of A and B, and C; merged entries are appended after the other results.
     */
    private void mergeCustomInvoice(List<JSONObject> resultList) {
        if (resultList.size() > 0) {
            // 根据发票类型区分
            List<JSONObject> customList = resultList.stream()
                    .filter(f -> InputInvoiceTypeEnum.HGJKS.getCode().equals(f.getLong("invoiceType")))
                    .collect(Collectors.toList());
            // Zero or one declaration needs no merging, and resultList is left untouched.
            if (customList.size() == 0 || customList.size() == 1) {
                return;
            }

            // 按照报关单号分组
            HashMap<String, JSONArray> groupCustom = Maps.newHashMap();
            for (JSONObject customInfo : customList) {
                String customDeclarationNo = customInfo.getString("customDeclarationNo");
                JSONArray array = new JSONArray();
                // A HashMap accepts a null key, so declarations without a number are grouped
                // together rather than dropped.
                if (groupCustom.containsKey(customDeclarationNo)) {
                    array = groupCustom.get(customDeclarationNo);
                }
                array.add(customInfo);
                groupCustom.put(customDeclarationNo, array);
            }
            if (!groupCustom.isEmpty()) {
                // 根据报关单号分组合并
                List<JSONObject> result = mergeCustomGroup(groupCustom);
                if (result.size() > 0) {
                    // Only the declaration entries are removed and their merged replacements
                    // appended, so non-customs results keep their relative order.
                    resultList.removeAll(customList);
                    resultList.addAll(result);
                }
            }
        }

    }

    /**
     * Keeps the last page of each group as the carrier of header fields and gives it all items of
     * the group in page order; header fields of the earlier pages are dropped. HashMap iteration
     * means the order of merged groups is not the page order.
     */
    private List<JSONObject> mergeCustomGroup(HashMap<String, JSONArray> groupCustom) {
        List<JSONObject> mergeResult = Lists.newArrayList();
        if (groupCustom == null) {
            return mergeResult;
        }

        for (Entry<String, JSONArray> entry : groupCustom.entrySet()) {
            JSONArray customArray = entry.getValue();
            if (customArray == null) {
                continue;
            }
            int size = customArray.size();
            // Every group array was created with at least one element, so size - 1 is a valid
            // index.
            JSONObject lastPageInfo = customArray.getJSONObject(size - 1);
            JSONArray items = new JSONArray();

            for (int i = 0; i < size; i++) {
                JSONObject obj = customArray.getJSONObject(i);
                if (obj.getJSONArray("items") != null) {
                    items.addAll(obj.getJSONArray("items"));
                }
            }

            lastPageInfo.put("items", items);
            mergeResult.add(lastPageInfo);
        }

        return mergeResult;
    }

    /**
     * Groups overseas invoice results (type OVERSEA_INVOICE) by invoice number and merges each
     * consecutive run into one entry; results lacking a number inherit one first, as traced in the
     * loop below.
     */
    private void mergeOverseaInvoice(List<JSONObject> resultList) {
        if (resultList.size() > 0) {
            // 根据发票类型区分
            List<JSONObject> overSeaList = resultList.stream()
                    .filter(f -> InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(f.getLong("invoiceType")))
                    .collect(Collectors.toList());
            if (overSeaList.size() == 0) {
                return;
            }

            // 对于没有发票号码的，只考虑往下找，不往上找，按照发票号码分组排序计算出结果
            List<String> noList = overSeaList.stream().filter(f -> StringUtils.isNotEmpty(f.getString("invoiceNo")))
                    .map(m -> m.getString("invoiceNo")).collect(Collectors.toList());
            String invoiceNo = "";

            // Example: numbers ["", "A", "", "B", ""] become ["A", "A", "A", "B", "B"]: the first
            // blank takes noList's first value, later blanks take the last number seen. When no
            // page has a number, every blank gets "".
            for (JSONObject overseaInvoice : overSeaList) {
                String overseaNo = overseaInvoice.getString("invoiceNo");
                if (StringUtils.isEmpty(overseaNo)) {
                    // 优先用上次记录的no
                    if (StringUtils.isEmpty(invoiceNo) && noList.size() > 0) {
                        // 加进去的no是从noList获取的，不存在往回填的情况，只存在忽略的情况
                        invoiceNo = noList.get(0);
                    }
                    overseaInvoice.put("invoiceNo", invoiceNo);
                    continue;
                } else {
                    invoiceNo = overseaNo;
                }
            }
            // 重新计算分界list
            List<Integer> indexList = findIndex(overSeaList);
            if (!CollectionUtils.isEmpty(indexList)) {
                // 去除原有的list
                resultList.removeAll(overSeaList);
                // 重新切分list
                List<List<JSONObject>> subOverseaList = Lists.newArrayList();
                int subIndex = 0;
                for (int i = 0; i < indexList.size(); i++) {
                    // subList returns views of overSeaList; they stay valid because overSeaList
                    // itself is not modified after this point.
                    subOverseaList.add(overSeaList.subList(subIndex, indexList.get(i) + 1));
                    subIndex = indexList.get(i) + 1;
                }

                for (int i = 0; i < subOverseaList.size(); i++) {
                    List<JSONObject> subOverseas = subOverseaList.get(i);
                    JSONObject mergeResult = mergeSubOversea(subOverseas, "overSea");
                    if (mergeResult != null) {
                        // A serialNo is given only when the merged entry has every required field
                        // of OverSeaInvoice; the currency lookup below can still take it away.
                        boolean isPass = ConvertFieldUtil.checkNullValidate(mergeResult, OverSeaInvoice.class);
                        if (isPass) {
                            mergeResult.put("serialNo", UUID.randomUUID());
                        }
                        // 生成serialNo后校验币种
                        String currencyName = mergeResult.getString("currencyName");
                        // The currency is matched by number or by name in bd_currency; no match
                        // clears serialNo, a match replaces the name with the stored name and adds
                        // its id.
                        QFilter filter = new QFilter("number", "=", currencyName).or("name", "=", currencyName);
                        DynamicObject obj = QueryServiceHelper.queryOne("bd_currency", "id,name",
                                new QFilter[] {filter});
                        if (obj == null) {
                            mergeResult.put("serialNo", "");
                        } else {
                            mergeResult.put("currencyName", obj.getString("name"));
                            mergeResult.put("currencyId", obj.get("id"));
                        }
                    }
                    resultList.add(mergeResult);
                }
            }
        }

    }

    /**
     * Merges one run of pages into the last page: a single page is returned as is; otherwise items
     * are concatenated in page order and the first page's pageNo is kept so the result points to
     * where the run starts.
     */
    private JSONObject mergeSubOversea(List<JSONObject> subOverseas, String docType) {
        if (CollectionUtils.isEmpty(subOverseas) || subOverseas.size() == 0) {
            return null;
        }

        int size = subOverseas.size();
        if (size == 1) {
            return subOverseas.get(0);
        }

        JSONArray items = new JSONArray();
        for (JSONObject subInfo : subOverseas) {
            if (subInfo.getJSONArray("items") != null) {
                items.addAll(subInfo.getJSONArray("items"));
            }
        }

        // 检查最后一个是否有值，如果没有 先用第一个，再依次用中间的
        JSONObject lastObj = subOverseas.get(subOverseas.size() - 1);
        JSONObject firstObj = subOverseas.get(0);
        lastObj.put("pageNo", firstObj.get("pageNo"));
        List<JSONObject> otherObj = Lists.newArrayList();
        // Only runs of three or more pages have middle pages to search.
        if (subOverseas.size() > 2) {
            otherObj = subOverseas.subList(1, subOverseas.size() - 1);
        }
        // Fields marked with @OverseaMerge that are blank on the last page are taken from the
        // first page, and failing that from the earliest middle page that has a value, since the
        // inner loop stops once the field is filled.
        List<String> fields = getMergeField(docType);
        if (fields.size() > 0) {
            for (String field : fields) {
                Object value = lastObj.get(field);
                if (value != null && StringUtils.isNotEmpty(value.toString())) {
                    continue;
                }
                // 先用第一个匹配一次
                Object firstValue = firstObj.get(field);
                if (firstValue != null && StringUtils.isNotEmpty(firstValue.toString())) {
                    lastObj.put(field, firstValue);
                    continue;
                }
                if (otherObj.size() == 0) {
                    continue;
                }
                for (JSONObject other : otherObj) {
                    Object fieldVale = lastObj.get(field);
                    if (fieldVale != null && StringUtils.isNotEmpty(fieldVale.toString())) {
                        break;
                    }
                    Object otherValue = other.get(field);
                    if (otherValue != null && StringUtils.isNotEmpty(otherValue.toString())) {
                        lastObj.put(field, otherValue);
                    }
                }
            }
        }

        // When no page has items, the last page's own items value is left unchanged.
        if (!items.isEmpty()) {
            lastObj.put("items", items);
        }
        return lastObj;
    }

    private List<String> getMergeField(String docType) {
        Field[] fields = null;
        if ("overReceipt".equals(docType)) {
            fields = OverseaReceipt.class.getDeclaredFields();
        } else {
            fields = OverSeaInvoice.class.getDeclaredFields();
        }
        List<String> result = Lists.newArrayList();
        for (Field f : fields) {
            OverseaMerge fieldAnnotation = f.getDeclaredAnnotation(OverseaMerge.class);
            if (fieldAnnotation != null) {
                result.add(f.getName());
            }
        }
        return result;
    }

    /**
     * Returns the last index of each run of equal consecutive invoice numbers, e.g. ["A", "A",
     * "B", "A"] gives [1, 2, 3]; equal numbers that are not adjacent form separate runs.
     */
    private static List<Integer> findIndex(List<JSONObject> overSeaList) {
        List<Integer> indices = new ArrayList<>();
        if (overSeaList.size() == 0) {
            return indices;
        }
        String previousChar = overSeaList.get(0).getString("invoiceNo");
        int lastIndex = 0;

        for (int i = 1; i < overSeaList.size(); i++) {
            String invoiceNo = overSeaList.get(i).getString("invoiceNo");
            if (invoiceNo.equals(previousChar)) {
                lastIndex = i;
            } else {
                indices.add(lastIndex);
                previousChar = invoiceNo;
                lastIndex = i;
            }
        }
        indices.add(lastIndex);
        return indices;
    }

    /**
     * Decides whether parsed invoice data is complete enough to skip recognition; a single object
     * must pass on its own, a JSONArray or ArrayList of maps must pass entry by entry, and any
     * other type, or an empty collection, returns false.
     */
    private boolean getValidateFlag(Object analysisInvoiceInfo) {
        if (analysisInvoiceInfo == null) {
            return false;
        }
        boolean resultFlag = false;
        if (analysisInvoiceInfo instanceof JSONObject) {
            resultFlag = getResultFlag((JSONObject)analysisInvoiceInfo);
        } else if (analysisInvoiceInfo instanceof JSONArray) {
            JSONArray array = (JSONArray)analysisInvoiceInfo;
            for (int i = 0; i < array.size(); i++) {
                resultFlag = getResultFlag(array.getJSONObject(i));
                if (!resultFlag) {
                    return false;
                }
            }
        } else if (analysisInvoiceInfo instanceof ArrayList) {
            List<Map<String, Object>> list = (List<Map<String, Object>>)analysisInvoiceInfo;
            for (Map<String, Object> map : list) {
                resultFlag = getResultFlag(new JSONObject(map));
                if (!resultFlag) {
                    return false;
                }
            }
        }
        return resultFlag;
    }

    /**
     * Electronic types are judged by number, total and a date; all others by getResultFlag's
     * counterpart checkParamValidate.
     */
    private boolean getResultFlag(JSONObject invoice) {
        if (InputInvoiceTypeEnum.isEleInvoice(invoice.getLong("invoiceType"))) {
            return checkEleParamValidate(invoice);
        } else {
            return checkParamValidate(invoice);
        }
    }

    /**
     * Passes when invoiceNo and totalAmount are present and at least one of invoiceDate or
     * issueDate is, so an electronic invoice without a code can pass.
     */
    private boolean checkEleParamValidate(JSONObject invoice) {
        String invoiceNo = invoice.getString("invoiceNo");
        String totalAmount = invoice.getString("totalAmount");
        String invoiceDate = invoice.getString("invoiceDate");
        String issueDate = invoice.getString("issueDate");

        return StringUtils.isNotEmpty(invoiceNo) && StringUtils.isNotEmpty(totalAmount)
                && (StringUtils.isNotEmpty(invoiceDate) || StringUtils.isNotEmpty(issueDate));
    }

    /**
     * Requires code, number, amount and date; the ordinary electronic, paper and roll types and
     * the toll electronic type also need checkCode, e.g. an ordinary paper invoice missing
     * checkCode fails.
     */
    public boolean checkParamValidate(JSONObject invoice) {
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        String invoiceAmount = invoice.getString("invoiceAmount");
        String invoiceDate = invoice.getString("invoiceDate");
        boolean validate = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
                && StringUtils.isNotEmpty(invoiceAmount) && StringUtils.isNotEmpty(invoiceDate);

        Long invoiceType = invoice.getLong("invoiceType");

        if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)) {
            String checkCode = invoice.getString("checkCode");
            validate = validate && StringUtils.isNotEmpty(checkCode);
        }
        return validate;
    }

    /**
     * 其他发票二次识别
     * 
     * @param recognitionDataList
     * @param recognitionParam
     */
    private void saleListRecognition(List<Object> recognitionDataList, RecognitionParam recognitionParam) {

        // Sets pageNum on each OtherInvoice that has a code, a number and a title containing "清单"
        // by running the sale-list recognition on the same file; the objects in
        // recognitionDataList are changed in place, which is how pageNum reaches the serialized
        // results.
        if (recognitionDataList == null) {
            return;
        }

        List<Object> resultList = Lists.newArrayList();
        recognitionDataList.stream().forEach(f -> {
            if (f instanceof OtherInvoice) {
                OtherInvoice otherInvoice = (OtherInvoice)f;
                String invoiceCode = otherInvoice.getInvoiceCode();
                String invoiceNo = otherInvoice.getInvoiceNo();
                boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
                boolean titleCheck = StringUtils.isNotEmpty(otherInvoice.getTitle())
                        && otherInvoice.getTitle().contains("清单");
                if (emptyCheck && titleCheck) {

                    // The sale-list service is called once for every matching invoice; its
                    // failures are only logged so the main recognition result still goes through.
                    try {
                        List<JSONObject> saleListRecognitionList = saleListPost(recognitionParam);
                        for (JSONObject saleList : saleListRecognitionList) {
                            String saleListCode = saleList.getString("invoiceCode");
                            String saleListNo = saleList.getString("invoiceNo");
                            String saleListPageNum = saleList.getString("pageNum");
                            // When several sale-list entries match the same code and number, the
                            // last one decides pageNum.
                            if (invoiceCode.equals(saleListCode) && invoiceNo.equals(saleListNo)) {
                                otherInvoice.setPageNum(saleListPageNum);
                            }
                        }
                    } catch (Exception e) {
                        logger.info("销货清单识别出错：", e);
                    }
                }
            }
            resultList.add(f);
        });
    }

    /**
     * 表格识别
     */
    private List<JSONObject> saleListPost(RecognitionParam recognitionParam) throws Exception {

        // Returns only sale-list entries carrying a code, a number and a pageNum, and an empty
        // list when the result is missing or its code is not "0000".
        RecognitionResult recognitionResult =
            RecognitionFactory.getSaleListRecognitionService().recognitionInvoice(recognitionParam);
        if (recognitionResult != null && "0000".equals(recognitionResult.getErrcode())) {

            List<JSONObject> data = recognitionResult.getData();
            return data.stream().filter(f -> {
                String invoiceCode = f.getString("invoiceCode");
                String invoiceNo = f.getString("invoiceNo");
                String pageNum = f.getString("pageNum");
                if (StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo)
                        && StringUtils.isNotEmpty(pageNum)) {
                    return true;
                } else {
                    return false;
                }
            }).collect(Collectors.toList());
        }

        return Lists.newArrayList();
    }

    /**
     * Normalizes each recognized object into a JSONObject and appends it to resultList; the steps
     * run in a fixed order because amount capping and type conversions must happen before
     * validation decides the serialNo.
     */
    private void supRecognitionInfo(List<Object> recognitionDataList, boolean isAwsRecognition, String fileHash,
        String fileName, int pageNo, List<JSONObject> resultList, Map<String, String> configMap) throws ParseException {
        if (recognitionDataList == null || recognitionDataList.size() == 0) {
            return;
        }

        // "other_must" defaults to "0", meaning other invoices need neither number nor code beyond
        // their class rules.
        String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");

        for (Object object : recognitionDataList) {
            if (object == null) {
                continue;
            }
            // Serializing and re-parsing gives an independent JSONObject, so the edits below do
            // not touch the recognized object itself.
            String invoiceStr = JSONObject.toJSONString(object);
            JSONObject recognitionInfo = JSON.parseObject(invoiceStr);
            if (recognitionInfo == null) {
                continue;
            }
            // Oversized amounts are zeroed before validation so they are judged as zero.
            setMaxAmount(recognitionInfo);
            // These three steps may change invoiceType or businessType, which is why invoiceType
            // is read only after them.
            dealElectric(recognitionInfo);

            // 航信查验时区块链发票切换为通用电子发票类型
            dealBlockChain(recognitionInfo);

            // 转化火车票业务类型
            dealTrainEle(recognitionInfo);

            boolean isPass = false;

            if (object.getClass() != null) {
                Long invoiceType = recognitionInfo.getLong("invoiceType");

                // 开票日期为空或为OPEN时 取出票日期
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                    String invoiceDate = recognitionInfo.getString("invoiceDate");
                    String issueDate = recognitionInfo.getString("issueDate");
                    if (StringUtils.isNotBlank(issueDate)) {
                        Date date = recognitionInfo.getDate("issueDate");
                        if (StringUtils.isEmpty(invoiceDate) || "OPEN".equalsIgnoreCase(invoiceDate)) {
                            recognitionInfo.put("invoiceDate", DateUtils.format(date, "yyyy-MM-dd"));
                        }
                    }
                }

                // Electronic air tickets default otherTotalTaxAmount to zero and take flight
                // details from their first item.
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    recognitionInfo.putIfAbsent("otherTotalTaxAmount", BigDecimal.ZERO);
                    JSONArray items = recognitionInfo.getJSONArray("items");
                    if (items != null && items.size() > 0) {
                        JSONObject firstItem = items.getJSONObject(0);
                        setFirstItemValue(firstItem, recognitionInfo);
                    }
                }

                // Validation uses the class of the original element, so entries re-wrapped as
                // JSONObject during parsing are checked against JSONObject.
                isPass = ConvertFieldUtil.checkNullValidate(recognitionInfo, object.getClass());

                // 如果是过路过桥费 需要任意要件不为空
                if (isPass && InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
                    String invoiceCode = recognitionInfo.getString("invoiceCode");
                    String exit = recognitionInfo.getString("exit");
                    if (StringUtils.isEmpty(invoiceCode) && StringUtils.isEmpty(exit)) {
                        isPass = false;
                    }
                }

                // 其他发票 发票号码为必录时 校验发票号码 发票代码和号码同时必录时
                if (isPass && InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                    if ("1".equals(otherMust) && StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))) {
                        isPass = false;
                    }
                    if ("2".equals(otherMust)
                            && (StringUtils.isEmpty(recognitionInfo.getString("invoiceNo"))
                                    || StringUtils.isEmpty(recognitionInfo.getString("invoiceCode")))) {
                        isPass = false;
                    }
                }
            }

            // 校验不通过的清除流水号
            if (!isPass) {
                // serialNo marks a fully recognized invoice downstream, so an entry failing
                // validation loses any serialNo it brought along, e.g. one set by dealElectric.
                recognitionInfo.remove("serialNo");
            }

            // Entries that pass keep an existing serialNo and get a new random one otherwise.
            if (isPass && StringUtils.isEmpty(recognitionInfo.getString("serialNo"))) {
                recognitionInfo.put("serialNo", UUID.randomUUID());
            }
            Long invoiceType = recognitionInfo.getLong("invoiceType");

            // 币种转换
            String currency_code = recognitionInfo.getString("currency_code");
            // The converted currency is stored under "currency" even when currency_code is
            // missing, overwriting any earlier value.
            recognitionInfo.put("currency", InvoiceConvertUtils.changeCurrency(currency_code));

            // 非aws识别时补充连号及出租车金额信息
            if (!isAwsRecognition) {
                // Only non-AWS services get the continuous-number derivation and taxi surcharge
                // adjustment.
                setOtherInfoByType(invoiceType, recognitionInfo);
            }

            // Non-VAT types are not submitted for checking later, so they are marked as checked
            // here and either fully converted or given renamed fields.
            if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
                recognitionInfo.put("checkStatus", "1");// 已查验
                recognitionInvoiceMix(recognitionInfo, invoiceType);
            }

            if (InvoiceConvertUtils.isSaleListInvoiceType(invoiceType)) {
                markSaleListInvoice(recognitionInfo);
            }

            // Electronic train tickets carry their tax as taxAmount, which is copied to
            // totalTaxAmount as a string.
            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                recognitionInfo.put("totalTaxAmount", recognitionInfo.getString("taxAmount"));
            }

            recognitionInfo.put("fileHash", fileHash);
            // A pageNo supplied by parsed data is kept; only entries without one get the loop's
            // page number.
            if (recognitionInfo.getString("pageNo") == null) {
                recognitionInfo.put("pageNo", pageNo);
            }
            recognitionInfo.put("fileName", fileName);

            resultList.add(recognitionInfo);
        }

    }

    /**
     * Copies the flight details of the first item to the top level of an electronic air ticket;
     * totalTaxAmount is always set from taxAmount, while each item field overwrites the top level
     * only when present, and carrierDate is formatted as yyyy-MM-dd.
     */
    public static void setFirstItemValue(JSONObject firstItem, JSONObject recognitionInfo) {
        if (firstItem == null) {
            return;
        }
        recognitionInfo.put("totalTaxAmount", recognitionInfo.get("taxAmount"));
        if (firstItem.getDate("carrierDate") != null) {
            recognitionInfo.put("carrierDate", DateUtils.format(firstItem.getDate("carrierDate"), "yyyy-MM-dd"));
        }
        if (firstItem.getString("flightNum") != null) {
            recognitionInfo.put("flightNum", firstItem.getString("flightNum"));
        }
        if (firstItem.getString("seatGrade") != null) {
            recognitionInfo.put("seatGrade", firstItem.getString("seatGrade"));
        }
        if (firstItem.getString("freeBaggageAllowance") != null) {
            recognitionInfo.put("freeBaggageAllowance", firstItem.getString("freeBaggageAllowance"));
        }
        if (firstItem.getString("airTime") != null) {
            recognitionInfo.put("airTime", firstItem.getString("airTime"));
        }
        if (firstItem.getString("carrier") != null) {
            recognitionInfo.put("carrier", firstItem.getString("carrier"));
        }
        if (firstItem.getString("fareBasis") != null) {
            recognitionInfo.put("fareBasis", firstItem.getString("fareBasis"));
        }
    }

    /**
     * Any BigDecimal whose magnitude exceeds FpzsConstant.sysMaxAmount is replaced with zero;
     * removing the minus sign compares magnitudes, so a large negative value is zeroed too. Values
     * of other numeric types are not examined.
     */
    public void setMaxAmount(JSONObject recognitionInfo) {
        Set<Entry<String, Object>> entries = recognitionInfo.entrySet();
        for (Entry<String, Object> object : entries) {
            Object valueObj = object.getValue();
            if (valueObj instanceof BigDecimal) {
                String valueObjStr = valueObj.toString().replace("-", "");
                if (BigDecimalUtil.transDecimal(valueObjStr).compareTo(FpzsConstant.sysMaxAmount) > 0) {
                    valueObj = BigDecimal.ZERO;
                    logger.info("发票{} 超过系统金额最大值：{} 置为0", object.getKey(), FpzsConstant.sysMaxAmount);
                    // Replacing the value of an existing key is not a structural change, so the
                    // iteration continues normally.
                    recognitionInfo.put(object.getKey(), valueObj);
                }
            }
        }
    }

    private void dealBlockChain(JSONObject recognitionInfo) {
        // The check implementation is read on every call, so a settings change applies to the next
        // invoice.
        String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
        boolean isHangxinCheck = HANGXINCHECKSERIVCESTR.equals(checkImplStr);

        boolean isBlockChainType = InvoiceConvertUtils.isBlockChainType(recognitionInfo.getString("invoiceCode"),
            recognitionInfo.getString("invoiceNo"));
        boolean isYunnanChainType = InvoiceConvertUtils.isYunNanBlockchain(recognitionInfo.getString("invoiceCode"),
            recognitionInfo.getString("invoiceNo"));
        // Example: with the Hangxin check service configured, a code and number that either
        // block-chain test accepts turn the invoice into GENERAL_ELECTRON before it is checked.
        if (isHangxinCheck && (isBlockChainType || isYunnanChainType)) {
            recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode());
        }
    }

    private void dealTrainEle(JSONObject recognitionInfo) {
        // invoiceType is read through transDecimal so string and numeric values both work.
        Long invoiceType = BigDecimalUtil.transDecimal(recognitionInfo.get("invoiceType")).longValue();
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            String businessType = recognitionInfo.getString("businessType");
            // Only the words "退" and "改签" map to "2" and "3"; every other value, including empty
            // or numeric ones, becomes "1".
            if ("退".equals(businessType)) {
                recognitionInfo.put("businessType", "2");
            } else if ("改签".equals(businessType)) {
                recognitionInfo.put("businessType", "3");
            } else {
                recognitionInfo.put("businessType", "1");
            }
        }
    }

    /**
     * 识别清单发票标记
     * 
     * @param recognitionInfo
     */
    public static void markSaleListInvoice(JSONObject recognitionInfo) {
        // The flag is always written, "0" by default, and becomes "1" only for exactly one item
        // whose goodsName contains both "详见" and "清单".
        JSONArray items = recognitionInfo.getJSONArray("items");
        recognitionInfo.put("isSaleListInvoice", "0");
        if (items == null || items.size() != 1) {
            return;
        }

        String goodsName = items.getJSONObject(0).getString("goodsName");
        if (StringUtils.isNotEmpty(goodsName) && goodsName.contains("详见") && goodsName.contains("清单")) {
            recognitionInfo.put("isSaleListInvoice", "1");
        }
    }

    private void dealElectric(JSONObject recognitionInfo) {
        String invoiceNo = recognitionInfo.getString("invoiceNo");
        String invoiceCode = recognitionInfo.getString("invoiceCode");
        Long invoiceType = recognitionInfo.getLong("invoiceType");

        // A roll invoice with a 20-character number and no code is retyped as ELECTRIC_SPECIAL and
        // given a serialNo if missing; validation in supRecognitionInfo can still remove that
        // serialNo.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20
                && InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) && StringUtils.isEmpty(invoiceCode)) {
            // 将识别结果转换成专票电子
            recognitionInfo.put("invoiceType", InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode());
            String serialNo = recognitionInfo.getString("serialNo");
            if (StringUtils.isEmpty(serialNo)) {
                recognitionInfo.put("serialNo", UUID.randomUUID());
            }
        }
    }

    /**
     * Prepares a file for recognition by type: a PDF is handed to ItextPdfUtils.extractpdf and
     * that entity is returned instead of the one built here; an OFD is parsed directly; anything
     * else just gets its type from the name or URL.
     */
    public FormFileEntity getFormFileEntity(String url, String fileName, byte[] fileByte) throws IOException {

        // 文件信息
        FormFileEntity fileEntity = new FormFileEntity(url, fileName);
        fileEntity.setFileByte(fileByte);

        // PDF文件拆分处理
        if (FileUtils.checkFileType(fileName, "pdf")) {
            return ItextPdfUtils.extractpdf(url, fileName, fileByte);
        } else if (FileUtils.checkFileType(fileName, "ofd")) {
            JSONObject result = ofdAnalysis(url, fileByte);
            logger.info("ofd解析结果：{}", result);
            // ofdAnalysis returns an object in every path, so size and hash come from whatever it
            // managed to read; invoiceInfo is attached only when parsing fully succeeded, which
            // lets recognitionInvoiceFile try to skip recognition.
            if (result != null) {
                fileEntity.setFileSize(BigDecimalUtil.transDecimal(result.getString("fileSize")).intValue());
                fileEntity.setFileHash(result.getString("fileHash"));
                if ("1".equals(result.get("success"))) {
                    JSONArray invoice = new JSONArray();
                    invoice.add(result);
                    fileEntity.setInvoiceInfo(invoice);
                }
            }
            fileEntity.setFileType("ofd");
            // OFD files are marked as signed, and their type is forced to "ofd" whether or not
            // parsing succeeded.
            fileEntity.setSignatureFlag(Boolean.TRUE);
            return fileEntity;
        } else {
            fileEntity.setFileType(FileUtils.getFileType(fileName, url));
        }
        return fileEntity;
    }

    /**
     * Reads the OFD bytes, records their hash and size, and extracts the "invoice" part; on any
     * failure the partial object is returned, possibly with only hash and size and no "success"
     * flag.
     */
    private JSONObject ofdAnalysis(String fileUrl, byte[] fileByte) {
        JSONObject returnresult = new JSONObject();

        // 文件内容加载
        try {
            InputStream fileInputStream =
                UrlServiceUtils.getAttachmentDecodedStream(fileUrl,
                    FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl), fileByte);
            try {
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                if (streamByte == null) {
                    return returnresult;
                }
                String fileHash = FileConvertUtils.getSHA256(streamByte);
                returnresult.put("fileHash", fileHash);
                returnresult.put("fileSize", streamByte.length);

                JSONObject result = OfdReadUtils.readData(streamByte);
                Object invoice = result.get("invoice");
                if (invoice == null) {
                    return returnresult;
                }
                result = JSON.parseObject(JSON.toJSONString(invoice));

                String buyerTaxNo = result.getString("buyerTaxNo");
                // A buyer tax number ending in "信" has that last character removed, e.g. a number
                // followed by "信" becomes the number alone.
                if (buyerTaxNo != null && buyerTaxNo.endsWith("信")) {// 去除"信"字
                    buyerTaxNo = buyerTaxNo.substring(0, buyerTaxNo.length() - 1);
                    result.put("buyerTaxNo", buyerTaxNo);
                }

                // The OFD reader's type code is mapped to the internal type, and putAll is
                // followed by these puts so the mapped type and the real byte size win over values
                // from the invoice map.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(result.get("invoiceType") + "");
                returnresult.putAll(result);
                returnresult.put("invoiceType", invoiceType);
                returnresult.put("fileSize", streamByte.length);
                returnresult.put("success", "1");

                return returnresult;

            } finally {
                // 关闭流
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        } catch (Exception e) {
            logger.info("ofdAnalysis exception :{}", e);
            return returnresult;
        }
    }

    /**
     * 识别查验扩展参数
     * 
     * @param businessParam
     * @return
     */
    public Map<String, Object> getRecognitionCheckExtMap(JSONObject businessParam) {

        // Builds the extension map used by recognition and checking; the org comes from the
        // request unless businessParam supplies "org_id", and the tax number is derived from that
        // org.
        Map<String, Object> extMap = Maps.newHashMap();

        Long orgId = RequestContext.get().getOrgId();

        if (businessParam != null) {
            if (businessParam.getLong("org_id") != null) {
                orgId = businessParam.getLong("org_id");
            }

            // recogType and billType are only set when businessParam is given, so
            // recognitionInvoiceFile then sees no recognition type.
            extMap.put("recogType", businessParam.getString("recogType"));
            extMap.put("billType", businessParam.getString("billType"));
        }

        String taxNo = TenantUtils.getTaxNoByOrgId(orgId);

        extMap.put("eid", RequestContext.get().getUserId());
        extMap.put("orgId", orgId);
        extMap.put("taxNo", taxNo);

        return extMap;
    }

    /**
     * 发票查验接口
     * 
     * @param recognitionResultList
     * @param extMap 扩展参数（用户ID）
     * @return
     */
    public List<JSONObject> checkInvoiceByRecognitionInfo(List<JSONObject> recognitionResultList,
        Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {

        // Returns null, not an empty list, for empty input; otherwise one entry per invoice except
        // those for which no check parameters can be built, which are left out of the output.
        if (recognitionResultList == null || recognitionResultList.size() == 0) {
            return null;
        }

        List<JSONObject> checkResultList = Lists.newArrayList();

        for (JSONObject invoiceInfo : recognitionResultList) {

            JSONObject result = invoiceInfo;

            Long invoiceType = invoiceInfo.getLong("invoiceType");

            // 不需要查验的发票类型 直接跳过查验
            if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
                checkResultList.add(result);
                continue;
            }

            // 配置不查验金融发票时 直接标记
            String notCheckFinancial = ImcConfigUtil.getValue("rim_config", "not_check_financial", "0");
            if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType) && "1".equals(notCheckFinancial)) {
                result.put("checkStatus", "4");// 查验报错
                checkResultList.add(result);
                continue;
            }

            // 调用查验接口校验发票
            CheckParam checkParam = ConvertFieldUtil.getInvoiceCheckPart(invoiceInfo);
            if (checkParam == null) {
                continue;
            }

            try {

                // orgId is expected as a Long, as getRecognitionCheckExtMap stores it.
                Long orgId = (Long)extMap.get("orgId");
                String taxNo = getTaxNo(invoiceInfo, extMap);
                logger.info("check-taxNo:{}", taxNo);
                checkParam.setHaveFile(Boolean.TRUE);
                // Buyer name and tax number are looked up under either key name, since recognized
                // data can use either naming.
                checkParam.setBuyerName(CommonUtils.getJsonValue(invoiceInfo, String.class,
                    new String[] {"purchaserName", "buyerName"}));
                checkParam.setBuyerTaxNo(CommonUtils.getJsonValue(invoiceInfo, String.class,
                    new String[] {"purchaserUnifiedSocialCreditCode", "buyerTaxNo"}));
                CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

                // Success needs both code "0000" and data; anything else falls to the status
                // handling below.
                if ("0000".equals(checkResult.getErrcode()) && checkResult.getData() != null) {

                    Object invoiceEntity = checkResult.getData();
                    String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                    JSONObject invoiceCheckInfo = JSON.parseObject(invoiceCheckStr);

                    // 将识别结果中未识别在查验中的值保留
                    putRecognitionInfo(invoiceCheckInfo, invoiceInfo, extMap, subFileFutureMap);
                    // 处理交通票转化类型
                    dealTrainEle(invoiceCheckInfo);

                    // 非乐企查验的交通电子票 将查验结果合并到识别结果中
                    if (!checkResult.isLeqi()
                            && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                                    || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
                        JSONArray recognitionItem = invoiceInfo.getJSONArray("items"),
                            checkItem = invoiceCheckInfo.getJSONArray("items");
                        // Items are merged position by position only when both lists have the same
                        // length; otherwise recognition items are kept unchanged.
                        if (recognitionItem != null && checkItem != null
                            && checkItem.size() == recognitionItem.size()) {

                            for (int i = 0; i < recognitionItem.size(); i++) {
                                recognitionItem.getJSONObject(i).putAll(checkItem.getJSONObject(i));
                            }
                        }

                        // 去除查验结果中的空值字段，购方税号等字段保留
                        JSONObject finalInvoiceCheckInfo = invoiceCheckInfo;
                        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                            // Removing through keySet deletes empty check values, so they cannot
                            // blank out recognized ones; the buyer tax fields are always kept, and
                            // for air tickets also gpOrderNo.
                            finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
                                && !"buyerTaxNo".equals(key) && !"gpOrderNo".equals(key)
                                && StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
                        } else {
                            finalInvoiceCheckInfo.keySet().removeIf(key -> !"purchaserUnifiedSocialCreditCode".equals(key)
                                && !"buyerTaxNo".equals(key)
                                && StringUtils.isEmpty(finalInvoiceCheckInfo.getString(key)));
                        }
                        invoiceInfo.putAll(finalInvoiceCheckInfo);
                        // The recognition items, already enriched with check item fields, are put
                        // back because putAll just replaced them with the check items.
                        invoiceInfo.put("items", recognitionItem);

                        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                            invoiceCheckInfo = mixAirEleData(invoiceInfo);
                        } else {
                            invoiceCheckInfo = invoiceInfo;
                        }
                    }

                    result = invoiceCheckInfo;

                    // 设置原票
                    String originalStateDefault = (String)extMap.get("originalStateDefault");
                    // Only these three electronic types are marked as original when extMap sets
                    // "originalStateDefault" to "1".
                    boolean typeFlag = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType)
                            || InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType);
                    if ("1".equals(originalStateDefault) && typeFlag) {
                        result.put("originalState", "1");
                    }
                    result.put("checkStatus", "1");// 已查验
                } else {
                    // Financial invoices with error "1019" get "4"; for other failures a FALSE
                    // isLqNotCheck2Aws also gives "4", while TRUE or null gives "2", and the error
                    // code and text are kept on the result.
                    if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                            && "1019".equals(checkResult.getErrcode())) {
                        result.put("checkStatus", "4");// 查验报错
                    } else {
                        result = invoiceInfo;
                        if (Boolean.FALSE.equals(checkResult.isLqNotCheck2Aws())) {
                            result.put("checkStatus", "4");// 查验报错
                        } else {
                            result.put("checkStatus", "2");// 未查验
                        }
                        result.put("errcode", checkResult.getErrcode());
                        result.put("description", checkResult.getDescription());

                    }
                }
            } catch (Exception e) {
                logger.info("查验步骤报错：", e);
                // An exception marks whichever object result points to at that moment as not
                // checked, and it is still added to the output.
                result.put("checkStatus", "2");// 未查验
            }

            checkResultList.add(result);
        }
        return checkResultList;
    }

    /**
     * Prefers the invoice's buyer tax number when TenantUtils knows it, otherwise falls back to
     * the tax number in extMap.
     */
    private String getTaxNo(JSONObject invoiceInfo, Map<String, Object> extMap) {
        logger.info("getTaxNo-buyerTaxNo:{}, extMap:{}", invoiceInfo.getString("buyerTaxNo"), extMap);

        String buyerTaxNo = invoiceInfo.getString("buyerTaxNo");
        if (StringUtils.isNotEmpty(buyerTaxNo)) {
            Map<String, String> taxInfo = TenantUtils.getTaxInfo(buyerTaxNo);
            if (taxInfo != null) {
                return buyerTaxNo;
            }
        }

        return (String)extMap.get("taxNo");
    }

    /**
     * 混合航空电子各字段
     * 
     * @param invoiceInfo
     * @return
     */
    private JSONObject mixAirEleData(JSONObject invoiceInfo) {
        if (invoiceInfo == null) {
            return new JSONObject();
        }

        // totalTaxAmount is copied from taxAmount; an Integer issueDate in yyyyMMdd form is parsed
        // into a Date written to both invoiceDate and issueDate, while string dates are left as
        // they are.
        invoiceInfo.put("totalTaxAmount", invoiceInfo.get("taxAmount"));
        Object issueDate = invoiceInfo.get("issueDate");
        if (issueDate instanceof Integer) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date;
            try {
                date = sdf.parse(String.valueOf(issueDate));
                invoiceInfo.put("invoiceDate", date);
                invoiceInfo.put("issueDate", date);
            } catch (ParseException e) {
                // 解析失败时保持原值
            }
        }
        return invoiceInfo;
    }

    /**
     * 识别清单发票标记-以查验结果判断
     * 
     * @param invoiceCheckInfo
     */
    public static void markSaleListByCheckResult(JSONObject invoiceCheckInfo) {
        // More than 8 items marks a sale-list invoice and computes its page count, e.g. 9 items
        // gives "1" and 8 items gives "0".
        invoiceCheckInfo.put("isSaleListInvoice", "0");
        JSONArray items = invoiceCheckInfo.getJSONArray("items");
        if (items != null && items.size() > 8) {
            invoiceCheckInfo.put("isSaleListInvoice", "1");
            putSaleListSum(invoiceCheckInfo);
        }
    }

    /**
     * Copies recognition-only data onto the check result and applies defaults; for the two
     * electric types the comparison runs first, on the check result before these fields are
     * copied.
     */
    private JSONObject putRecognitionInfo(JSONObject invoiceCheckInfo, JSONObject recognitionInfo,
        Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {

        Long invoiceType = recognitionInfo.getLong("invoiceType");
        // 数电发票比对查验与识别结果
        if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
            compareRecognitionCheck(invoiceCheckInfo, recognitionInfo, extMap, subFileFutureMap);
        }

        // These fields are copied unconditionally, so a missing recognized value overwrites a
        // value from the check result with null.
        invoiceCheckInfo.put("continuousNo", recognitionInfo.get("continuousNo"));
        invoiceCheckInfo.put("currency", recognitionInfo.get("currency"));
        invoiceCheckInfo.put("barcode", recognitionInfo.get("barcode"));
        invoiceCheckInfo.put("qrcode", recognitionInfo.get("qrcode"));
        invoiceCheckInfo.put("companySeal", recognitionInfo.get("companySeal"));
        invoiceCheckInfo.put("region", recognitionInfo.get("region"));
        invoiceCheckInfo.put("rotationAngle", recognitionInfo.get("rotationAngle"));
        invoiceCheckInfo.put("pixel", recognitionInfo.get("pixel"));
        invoiceCheckInfo.put("pageNo", recognitionInfo.get("pageNo"));
        invoiceCheckInfo.put("fileName", recognitionInfo.get("fileName"));
        // 处理乘车人信息的合并
        mergeTravelerList(invoiceCheckInfo, recognitionInfo);

        String checkStatus = invoiceCheckInfo.getString("checkStatus");

        String drawer = invoiceCheckInfo.getString("drawer");
        // The check result's drawer is replaced only when empty.
        if (kd.imc.rim.common.utils.StringUtils.isEmpty(drawer)) {
            invoiceCheckInfo.put("drawer", recognitionInfo.getString("drawer"));
        }

        String recognitionSaleList = recognitionInfo.getString("isSaleListInvoice");
        String checkSaleList = invoiceCheckInfo.getString("isSaleListInvoice");

        // Either side flagging a sale list sets "1"; the page count is computed only when the
        // check result did not flag it itself.
        if ("1".equals(recognitionSaleList) || "1".equals(checkSaleList)) {
            invoiceCheckInfo.put("isSaleListInvoice", "1");
            if (!"1".equals(checkSaleList)) {
                putSaleListSum(invoiceCheckInfo);
            }
        }

        // A missing checkStatus defaults to "1" before the seal rule, so that rule can apply to
        // such results.
        if (StringUtils.isEmpty(checkStatus)) {
            invoiceCheckInfo.put("checkStatus", "1");// 已查验
            checkStatus = "1";
        }

        // 纸质发票已查验且有代开标志时 默认带出有章
        if ((InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)) && "1".equals(checkStatus)
            && "1".equals(invoiceCheckInfo.getString("proxyMark"))) {
            invoiceCheckInfo.put("companySeal", "1");
        }

        // 付款方代码脱敏时 取识别结果值
        if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            String payerPartyCode = invoiceCheckInfo.getString("payerPartyCode");
            // When the checked payer code comes back masked, the recognized value is used instead.
            if (VerifyUtil.isDesensitized(payerPartyCode)) {
                invoiceCheckInfo.put("payerPartyCode", recognitionInfo.getString("payerPartyCode"));
            }
        }
        return invoiceCheckInfo;
    }

    /**
     * 合并check和识别的乘车人信息 如果check中乘车人信息缺少证件号,则从识别中补充
     * 
     * @param invoiceCheckInfo check结果
     * @param recognitionInfo 识别结果
     */
    private void mergeTravelerList(JSONObject invoiceCheckInfo, JSONObject recognitionInfo) {
        // With no traveler list from checking, the recognized list is used after converting its
        // transport types; with both present, recognized card numbers fill blanks in the check
        // list by traveler name.
        JSONArray checkTravelerList = invoiceCheckInfo.getJSONArray("travelerList");
        JSONArray recognitionTravelerList = recognitionInfo.getJSONArray("travelerList");

        // 如果check结果中没有乘车人信息，则直接使用识别结果并转换
        if (checkTravelerList == null || checkTravelerList.isEmpty()) {
            if (recognitionTravelerList != null && !recognitionTravelerList.isEmpty()) {
                // 转换识别结果中的交通方式
                convertRecognitionTransportType(recognitionTravelerList);
                invoiceCheckInfo.put("travelerList", recognitionTravelerList);
            }
            return;
        }

        // 如果识别结果中没有乘车人信息,无需处理
        if (recognitionTravelerList == null || recognitionTravelerList.isEmpty()) {
            return;
        }

        // 建立姓名到证件号的映射（从识别结果中获取）
        Map<String, String> travelerCardNoMap = new HashMap<>();
        for (int i = 0; i < recognitionTravelerList.size(); i++) {
            JSONObject recognitionTraveler = recognitionTravelerList.getJSONObject(i);
            if (recognitionTraveler != null) {
                String traveler = recognitionTraveler.getString("traveler");
                String cardNo = recognitionTraveler.getString("cardNo");
                if (StringUtils.isNotBlank(traveler) && StringUtils.isNotBlank(cardNo)) {
                    // Travelers are matched by name only, so if a name repeats, the last
                    // recognized card number for it is used.
                    travelerCardNoMap.put(traveler, cardNo);
                }
            }
        }

        // 在check结果中补充证件号，同时转换交通方式为数字代码
        for (int i = 0; i < checkTravelerList.size(); i++) {
            JSONObject checkTraveler = checkTravelerList.getJSONObject(i);
            if (checkTraveler != null) {
                // 补充证件号
                String cardNo = checkTraveler.getString("cardNo");
                if (StringUtils.isBlank(cardNo)) {
                    String traveler = checkTraveler.getString("traveler");
                    if (StringUtils.isNotBlank(traveler) && travelerCardNoMap.containsKey(traveler)) {
                        checkTraveler.put("cardNo", travelerCardNoMap.get(traveler));
                    }
                }

                // 转换交通方式：如果不是数字,则转换为数字代码
                String transportTypeStr = checkTraveler.getString("transportType");
                // Non-numeric transport types are mapped to numeric codes; a name the parser does
                // not know becomes an empty string, while values already numeric are left alone.
                if (StringUtils.isNotBlank(transportTypeStr) && !transportTypeStr.matches("\\d+")) {
                    Integer transportTypeCode =
                        PassengerTransportRemarkParser.mapTransportTypeToCode(transportTypeStr);
                    checkTraveler.put("transportType", transportTypeCode != null ? String.valueOf(transportTypeCode) : "");
                }
            }
        }
    }

    /**
     * 转换识别结果中乘车人的交通方式为数字代码
     * 
     * @param recognitionTravelerList 识别结果中的乘车人列表
     */
    private void convertRecognitionTransportType(JSONArray recognitionTravelerList) {
        for (int i = 0; i < recognitionTravelerList.size(); i++) {
            JSONObject traveler = recognitionTravelerList.getJSONObject(i);
            if (traveler != null) {
                String transportTypeStr = traveler.getString("transportType");
                // Same mapping as in mergeTravelerList, applied in place to the recognized list
                // before it is attached to the check result.
                if (!StringUtils.isBlank(transportTypeStr) && !transportTypeStr.matches("\\d+")) {
                    // 如果不是数字,转换为数字代码
                    Integer transportTypeCode =
                        PassengerTransportRemarkParser.mapTransportTypeToCode(transportTypeStr);
                    traveler.put("transportType", transportTypeCode != null ? String.valueOf(transportTypeCode) : "");
                }
            }
        }
    }

    /**
     * Compares configured fields between check and recognition results and stores the differing
     * labels as compareResult; the EK extension runs afterwards whenever field configurations
     * exist, even without differences.
     */
    private void compareRecognitionCheck(JSONObject invoiceCheckInfo, JSONObject recognitionInfo,
        Map<String, Object> extMap, Map<Integer, Object> subFileFutureMap) {
        // 获取需要比对的字段配置
        String extFieldConfig = getCompareFieldsConfig();
        JSONArray fieldConfigs = InputInvoiceConstant.getCompareFieldConfigs(extFieldConfig);
        if (fieldConfigs == null || fieldConfigs.isEmpty()) {
            return;
        }
        JSONObject differences = new JSONObject();
        // 比对查验和识别结果的字段（使用配置的字段）
        dealDifferences(differences, invoiceCheckInfo, recognitionInfo, fieldConfigs);
        // 拼接比对结果
        if (!differences.isEmpty()) {
            // 根据配置拼接比对结果
            StringBuilder compareResult = buildCompareResult(fieldConfigs, differences);

            // Unless the compare level is "3", differences trigger a second opinion from AI
            // recognition of the page's file; its comparison then replaces the recognition-based
            // differences.
            if (StringUtils.isNotEmpty(compareResult.toString())) {
                try {
                    // 比对级别不为3时 提交ai识别再比对一次
                    JSONObject verifyConfig = VerifyService.getVerfifyConfig(extMap);
                    String level = verifyConfig.getString("e_rec_check_compare");
                    if (!"3".equals(level)) {
                        // Page numbers are one-based, so page 1 selects the first entry of
                        // fileEntityList; a missing list or page raises an exception caught below,
                        // keeping the first comparison.
                        int page = StringUtils.isEmpty(recognitionInfo.getString("pageNo")) ? 1
                                : recognitionInfo.getInteger("pageNo");
                        List<FormFileEntity> fileEntityList = (List<FormFileEntity>)extMap.get("fileEntityList");
                        FormFileEntity formFileEntity = fileEntityList.get(page - 1);
                        // ofd文件取转换后的pdf文件
                        if (formFileEntity != null && subFileFutureMap != null) {
                            // OFD pages are swapped for their converted PDF because OFD files are
                            // not sent to AI recognition.
                            if (FileUtils.checkFileType(formFileEntity.getFileName(), "ofd")) {
                                formFileEntity = convertPdf(subFileFutureMap, page, formFileEntity, extMap);
                            }
                            logger.info("fileType:{}, fileUrl:{}", formFileEntity.getFileType(),
                                formFileEntity.getFileUrl());
                        }

                        // ofd格式不提交ai识别
                        if (formFileEntity != null && StringUtils.isNotEmpty(formFileEntity.getFileUrl())
                                && !"ofd".equalsIgnoreCase(formFileEntity.getFileType())) {
                            // 提交识别
                            JSONObject invoice = postFileAiRecognition(formFileEntity, extMap, fieldConfigs);
                            logger.info("AI识别接口的比对字段：{}", invoice);
                            // If AI recognition returns an empty object, dealDifferences returns
                            // without clearing, so the earlier differences and labels stand.
                            dealDifferences(differences, invoiceCheckInfo, invoice, fieldConfigs);
                            compareResult = buildCompareResult(fieldConfigs, differences);
                        }

                    }

                } catch (Exception e) {
                    logger.info("compareRecognitionCheck ai exception:", e);
                }
                if (StringUtils.isNotEmpty(compareResult.toString())) {
                    // Drops the trailing comma that buildCompareResult leaves, e.g. "A,B," becomes
                    // "A,B".
                    invoiceCheckInfo.put("compareResult", compareResult.substring(0, compareResult.length() - 1));
                    logger.info("标品比对结果：{}", compareResult);
                }

            }
        }
        // 比对后调用ek扩展
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        ekService.afterCompareDifference(invoiceCheckInfo, recognitionInfo, extMap);
    }

    /**
     * Appends the label of every configured field whose checkField has a difference, in
     * configuration order and each followed by a comma; a configuration entry that cannot be read
     * is logged and skipped.
     */
    private StringBuilder buildCompareResult(JSONArray fieldConfigs, JSONObject differences) {
        StringBuilder compareResult = new StringBuilder();
        for (int i = 0; i < fieldConfigs.size(); i++) {
            try {
                JSONObject config = fieldConfigs.getJSONObject(i);
                if (config != null) {
                    String checkField = config.getString("checkField");
                    String label = config.getString("label");
                    if (StringUtils.isNotEmpty(checkField) && StringUtils.isNotEmpty(label)) {
                        if (differences.containsKey(checkField)) {
                            compareResult.append(label).append(",");
                        }
                    }
                }
            } catch (Exception e) {
                logger.info("buildCompareResult 解析第{}个字段配置异常", i, e);
            }
        }
        return compareResult;
    }

    /**
     * 获取比对字段配置
     * 
     * @return 比对字段配置字符串
     */
    private String getCompareFieldsConfig() {
        // 从配置项中获取比对字段配置
        return ImcConfigEnum.COMPARE_FIELDS.getConfigValue();
    }

    private FormFileEntity convertPdf(Map<Integer, Object> subFileFutureMap, int page, FormFileEntity formFileEntity,
        Map<String, Object> extMap) {
        // With no conversion task registered for the page, the original entity is returned, which
        // stays OFD and is later not sent to AI recognition.
        Object feature = subFileFutureMap.get(page);
        if (feature != null) {
            String fileName = formFileEntity.getFileName();
            if (StringUtils.isNotEmpty(fileName)) {
                // Only the extension changes, e.g. "a.ofd" becomes "a.pdf".
                fileName = fileName.substring(0, fileName.lastIndexOf('.')) + ".pdf";
            }
            // 已经异步文件转换完成，取异步转换url
            JSONObject fileResult = RecognitionCheckService.getUploadResult(feature);
            if (fileResult != null && StringUtils.isNotEmpty(fileResult.getString("pdfUrl"))) {
                formFileEntity = new FormFileEntity(fileResult.getString("pdfUrl"), fileName);
                formFileEntity.setFileType("pdf");
            } else {// 异步文件转换未完成，再次走同步生成逻辑
                logger.info("异步生成文件快照，ai接口需要pdf，转同步..");
                // The snapshot is looked up by the "fileHash" kept in extMap; without a snapshot
                // record the original OFD entity is kept.
                String fileHash = extMap.get("fileHash") + "";
                DynamicObject snapshotObj =
                    QueryServiceHelper.queryOne("rim_invoice_snapshot", "file_url,file_type,pdf_url,snapshot_url",
                        new QFilter[] {new QFilter("file_hash", "=", fileHash)});
                if (snapshotObj != null) {
                    String pdfUrl = snapshotObj.getString("pdf_url");
                    // 如果pdf url地址为空，同步生成文件快照
                    if (StringUtils.isEmpty(pdfUrl)) {
                        pdfUrl = syncSnapshotResult(snapshotObj);
                    }
                    formFileEntity = new FormFileEntity(pdfUrl, fileName);
                    formFileEntity.setFileType("pdf");
                }
            }
        }
        return formFileEntity;
    }

    /**
     * Generates the snapshot synchronously from the stored file and returns its PDF URL, or ""
     * when generation fails, which leaves the entity without a usable URL for AI recognition.
     */
    private String syncSnapshotResult(DynamicObject snapshotObj) {
        byte[] fileContent = FileUtils.getAttachmentByte(snapshotObj.getString("file_url"));
        try {
            SnapshotService snapshotService = new SnapshotService();
            JSONObject result = snapshotService.createSnapshot(fileContent, snapshotObj.getString("file_type"),
                snapshotObj.getString("pdf_url"), snapshotObj.getString("snapshot_url"));
            return result.getString("pdf_url");
        } catch (Exception e) {
            logger.info("syncSnapshotResult exception:{}", e);
            return "";
        }
    }

    /**
     * Without field configurations, every key of the check result is compared with the same key in
     * the other object.
     */
    private void dealDifferences(JSONObject differences, JSONObject invoiceCheckInfo, JSONObject targetCompareInfo) {
        // 默认比对所有字段
        dealDifferences(differences, invoiceCheckInfo, targetCompareInfo, null);
    }

    /**
     * Returns without touching differences when either side is empty; otherwise differences is
     * cleared first, so it always reflects only the latest comparison.
     */
    private void dealDifferences(JSONObject differences, JSONObject invoiceCheckInfo, JSONObject targetCompareInfo,
        JSONArray fieldConfigs) {
        if (targetCompareInfo == null || targetCompareInfo.isEmpty() || invoiceCheckInfo == null
                || invoiceCheckInfo.isEmpty()) {
            return;
        }
        differences.clear();

        // 如果配置了字段配置列表，使用配置的字段进行比对
        if (fieldConfigs != null && !fieldConfigs.isEmpty()) {
            // 遍历配置的字段列表
            for (int i = 0; i < fieldConfigs.size(); i++) {
                JSONObject config = fieldConfigs.getJSONObject(i);
                String checkField = config.getString("checkField");
                String recognitionField = config.getString("recognitionField");

                // 检查查验结果中是否包含该字段
                if (invoiceCheckInfo.containsKey(checkField)) {
                    Object checkValue = invoiceCheckInfo.get(checkField);
                    // 根据识别字段名从识别结果中获取值
                    Object recognitionValue = targetCompareInfo.get(recognitionField);
                    // 比对字段值
                    compareField(differences, checkField, checkValue, recognitionValue);
                }
            }
        } else {
            // 如果没有配置，比对所有字段
            invoiceCheckInfo.forEach((key, value) -> {
                Object otherValue = targetCompareInfo.get(key);
                compareField(differences, key, value, otherValue);
            });
        }
    }

    /**
     * 比对单个字段
     * 
     * @param differences 差异结果
     * @param key 字段名
     * @param checkValue 查验值
     * @param recognitionValue 识别值
     */
    private void compareField(JSONObject differences, String key, Object checkValue, Object recognitionValue) {
        // Any key containing "Amount" is compared numerically, so "100.0" and "100.00" are equal
        // because compareTo ignores scale; the recorded difference is always the recognition-side
        // value.
        if (key.contains("Amount")) {
            boolean decimalCompare = BigDecimalUtil.transDecimal(recognitionValue + "")
                    .compareTo(BigDecimalUtil.transDecimal(checkValue + "")) == 0;
            if (!decimalCompare) {
                differences.put(key, recognitionValue);
            }
        } else if ("invoiceDate".equals(key)) {
            // Dates count as different only when both sides parse and their formatted forms
            // differ; a missing or unparsable date on either side records nothing.
            Date checkDate = DateUtils.parseDateValue(checkValue);
            Date recognitionDate = DateUtils.parseDateValue(recognitionValue);
            if (checkDate != null && recognitionDate != null
                    && !DateUtils.format(checkDate).equals(DateUtils.format(recognitionDate))) {
                differences.put(key, recognitionValue);
            }
        } else {
            // 字符串比对，先清理特殊字符
            String finalValue = StringUtils.trimToEmpty(VerifyService.trimSpecialSymbols(checkValue));
            String finalOtherValue = StringUtils.trimToEmpty(VerifyService.trimSpecialSymbols(recognitionValue));

            logger.info("dealDifferences finalValue:{}, finalOtherValue:{}", finalValue, finalOtherValue);
            // 忽略破折号进行比对，如果忽略破折号后相等，则认为相同，不记录为差异
            if (!VerifyService.compareIgnoreDashes(finalValue, finalOtherValue)) {
                differences.put(key, recognitionValue);
            }
        }
    }

    /**
     * Same as the three-argument form without extra fields to carry over.
     */
    private JSONObject postFileAiRecognition(FormFileEntity fileEntity, Map<String, Object> extMap) {
        return postFileAiRecognition(fileEntity, extMap, null);
    }
    
    /**
     * Runs AI recognition on the file and maps the first returned invoice onto internal field
     * names; returns null for a null entity or unreadable bytes, and on any other failure the
     * possibly partial object built so far.
     */
    private JSONObject postFileAiRecognition(FormFileEntity fileEntity, Map<String, Object> extMap, JSONArray fieldConfigs) {
        if (fileEntity == null) {
            return null;
        }
        JSONObject aiResult = new JSONObject();
        String fileName = fileEntity.getFileName();
        // 文件内容加载
        try {
            InputStream fileInputStream =
                UrlServiceUtils.getAttachmentDecodedStream(fileEntity.getFileUrl(),
                    FileServiceFactory.getAttachmentFileService().getInputStream(fileEntity.getFileUrl()),
                    fileEntity.getFileByte());
            try {
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                if (streamByte == null) {
                    return null;
                }

                // 默认配置 24小时
                int cacheHour = 24;
                Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
                String cachhour = configMap.get("cache_hour");
                if (!StringUtils.isEmpty(cachhour)) {
                    cacheHour = BigDecimalUtil.transDecimal(configMap.get("cache_hour")).intValue();
                    if (cacheHour < 0) {
                        cacheHour = 0;
                    }
                }

                try (ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(streamByte);) {

                    // The constructor gets an empty map and the real extMap is set afterwards.
                    RecognitionParam recognitionParam = new RecognitionParam(byteArrayInputStream, new HashMap<>());
                    recognitionParam.setFileName(fileName);
                    recognitionParam.setLocalUrl(fileEntity.getFileUrl());
                    recognitionParam.setLocalHash(fileEntity.getFileHash());
                    recognitionParam.setFileUrl(fileEntity.getFileUrl());
                    recognitionParam.setCacheHour(cacheHour);
                    recognitionParam.setExtMap(extMap);
                    // 提交接口，重新识别
                    RecognitionResult recognitionResult =
                        RecognitionFactory.getAiRecognitionService().recognitionInvoice(recognitionParam);

                    List<JSONObject> data = recognitionResult.getData();
                    if (data != null) {
                        // Only the first returned invoice is used; an empty list throws and ends
                        // in the catch below with an empty result.
                        JSONObject invoiceObj = data.get(0);
                        // AI field names are mapped to the names the comparison configuration
                        // uses, e.g. invoiceNumber to invoiceNo and totalNetAmount to
                        // invoiceAmount.
                        aiResult.put("invoiceNo", invoiceObj.getString("invoiceNumber"));
                        aiResult.put("invoiceAmount", invoiceObj.getString("totalNetAmount"));
                        aiResult.put("buyerName", invoiceObj.getString("billToName"));
                        aiResult.put("totalAmount", invoiceObj.getString("totalAmount"));
                        aiResult.put("totalTaxAmount", invoiceObj.getString("totalTaxAmount"));
                        aiResult.put("salerName", invoiceObj.getString("billFromName"));
                        aiResult.put("buyerTaxNo", invoiceObj.getString("billToTaxIdentificationNumber"));
                        aiResult.put("salerTaxNo", invoiceObj.getString("billFromTaxIdentificationNumber"));
                        aiResult.put("invoiceDate", invoiceObj.getString("invoiceDate"));
                        // 如果提供了额外的字段配置，也从识别结果中带出这些字段
                        if (fieldConfigs != null && !fieldConfigs.isEmpty()) {
                            for (int i = 0; i < fieldConfigs.size(); i++) {
                                JSONObject config = fieldConfigs.getJSONObject(i);
                                String recognitionField = config.getString("recognitionField");
                                // 如果aiResult中还没有这个字段，从invoiceObj中获取
                                if (!aiResult.containsKey(recognitionField) && invoiceObj.containsKey(recognitionField)) {
                                    aiResult.put(recognitionField, invoiceObj.get(recognitionField));
                                }
                            }
                        }
                    }
                }
            } finally {
                // 关闭流
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        } catch (Exception e) {
            // 不影响流程
            logger.info("postFileAiRecognition exception:", e);
        }
        return aiResult;
    }

    /**
     * Sets salelistSum from the first stored attachment with a non-zero page_sum, otherwise
     * estimates 25 items per page with a minimum of 1, e.g. 30 items gives 2 and 0 items gives 1.
     */
    private static void putSaleListSum(JSONObject invoiceInfo) {
        int pageSum = 0;
        String attachNo = invoiceInfo.getString("invoiceCode") + "_" + invoiceInfo.getString("invoiceNo");
        QFilter qFilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObject[] attachCollect =
            BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[] {qFilter});
        if (attachCollect != null && attachCollect.length > 0) {
            for (DynamicObject attachInfo : attachCollect) {
                if (attachInfo.getInt("page_sum") != 0) {
                    pageSum = attachInfo.getInt("page_sum");
                    break;
                }
            }
        }

        JSONArray items = invoiceInfo.getJSONArray("items");
        if (pageSum == 0) {
            double itemsNum = items.size();
            double sum = Math.ceil(itemsNum / 25d);
            invoiceInfo.put("salelistSum", ((int)sum == 0) ? 1 : (int)sum);
        } else {
            invoiceInfo.put("salelistSum", pageSum);
        }
    }

    private void setOtherInfoByType(Long invoiceType, JSONObject recognitionInfo) {
        // 是否连号的处理
        String continuousNo = recognitionInfo.getString("continuousNo");
        String numberConfirm = recognitionInfo.getString("numberConfirm");
        String codeConfirm = recognitionInfo.getString("codeConfirm");
        // continuousNo is derived only when missing and both confirm values exist: "0" when code
        // and number match their confirm values, "1" otherwise.
        if (StringUtils.isEmpty(continuousNo)) {
            if (StringUtils.isNotEmpty(numberConfirm) && StringUtils.isNotEmpty(codeConfirm)) {
                String invoiceCode = recognitionInfo.getString("invoiceCode");
                String invoiceNo = recognitionInfo.getString("invoiceNo");
                boolean isCodeEquals = invoiceCode.equals(codeConfirm);
                boolean isNoEquals = invoiceNo.equals(numberConfirm);
                recognitionInfo.put("continuousNo", "0");
                if (!isCodeEquals || !isNoEquals) {
                    recognitionInfo.put("continuousNo", "1");
                }
            }
        }

        // 出租车票：金额与票价相等且有附加费时，金额加上附加费
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            BigDecimal surcharge = recognitionInfo.getBigDecimal("surcharge");
            BigDecimal totalAmount = recognitionInfo.getBigDecimal("totalAmount") == null ? BigDecimal.ZERO
                    : recognitionInfo.getBigDecimal("totalAmount");
            BigDecimal fare = recognitionInfo.getBigDecimal("fare") == null ? BigDecimal.ZERO
                    : recognitionInfo.getBigDecimal("fare");
            boolean isEquals = totalAmount.compareTo(fare) == 0;
            if (isEquals && surcharge != null) {
                recognitionInfo.put("totalAmount", totalAmount.add(surcharge));
            }
        }
    }

    /**
     * A serialNo means validation passed, so the invoice is fully converted; otherwise only a few
     * recognized fields are copied to the names used downstream.
     */
    private void recognitionInvoiceMix(JSONObject recognitionInfo, Long invoiceType) {
        String serialNo = recognitionInfo.getString("serialNo");

        if (StringUtils.isNotEmpty(serialNo)) {
            invoiceCollectService.convertUnVatInvoice(recognitionInfo, false);
        } else {
            // 转化一些假字段至真字段
            convertFalseField(invoiceType, recognitionInfo);
        }
    }

    private void convertFalseField(Long invoiceType, JSONObject recognitionInfo) {
        // Train tickets copy sequence, seat and identity fields, air tickets copy e-ticket,
        // identity and other-tax fields; other types are unchanged.
        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            recognitionInfo.put("printingSequenceNo", recognitionInfo.getString("sequenceNo"));
            recognitionInfo.put("seat", recognitionInfo.getString("seatGrade"));
            recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            recognitionInfo.put("electronicTicketNum", recognitionInfo.getString("eticketNo"));
            recognitionInfo.put("customerIdentityNum", recognitionInfo.getString("customerIdNo"));
            recognitionInfo.put("otherTotalTaxAmount", recognitionInfo.getString("otherAmount"));
        }
    }

    public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam) {
        // With an empty type map no entry's type is known, so every non-original entry is treated
        // as a sale-list page.
        return bindAttachInvoice(targetArray, businessParam, new HashMap(0));
    }

    /**
     * Saves each non-original entry whose type is unknown or a sale-list type as a list attachment
     * and returns the saved attachments as JSON; when a VAT invoice with the same code and number
     * exists, the attachment is bound to it and its page count stored.
     */
    public JSONArray bindAttachInvoice(JSONArray targetArray, JSONObject businessParam,
        Map<String, Long> invoiceTypeMap) {
        JSONArray attachArray = new JSONArray();
        if (targetArray.size() == 0) {
            return attachArray;
        }
        // 将清单页数据转换为附件，原票不处理
        targetArray.stream().forEach(i -> {
            JSONObject invoiceInfo = (JSONObject)i;
            int pageNo = invoiceInfo.getInteger("pageNo");
            boolean originalCheck = "1".equals(invoiceInfo.getString("originalState"));// 是否原票
            String invoiceCode = invoiceInfo.getString("invoiceCode");
            String invoiceNo = invoiceInfo.getString("invoiceNo");
            // Map keys are the trimmed code and number joined without a separator.
            Long invoiceType =
                invoiceTypeMap.get(StringUtils.trimToEmpty(invoiceCode) + StringUtils.trimToEmpty(invoiceNo));
            boolean salerInvoiceType = true;
            // 挑出销货清单
            if (invoiceType != null) {
                salerInvoiceType = InvoiceConvertUtils.isSaleListInvoiceType(invoiceType);
            }
            if (!originalCheck && salerInvoiceType) {
                DynamicObject attachObject = getAttachDynamicObject(invoiceInfo, businessParam);
                DynamicObject attachSaveObject =
                    (DynamicObject)SaveServiceHelper.save(new DynamicObject[] {attachObject})[0];
                JSONObject attachInfo = new JSONObject(DynamicObjectUtil.dynamicObject2Map(attachSaveObject));
                attachInfo.put("invoiceCode", invoiceCode);
                attachInfo.put("invoiceNo", invoiceNo);

                DynamicObject attachTypeObj =
                    BusinessDataServiceHelper.loadSingle(1503642129396971520L, "bdm_attach_type");
                attachInfo.put("simplify_name", attachTypeObj.getString("simplify_name"));
                attachInfo.put("attach_category_grid", attachTypeObj.getString("name"));

                // serialNo is the MD5 hex of the attachment id.
                attachInfo.put("serialNo", MD5.md5Hex(attachObject.get("id").toString()));

                attachInfo.put("pageNo", pageNo);
                long attachId = (long)attachSaveObject.getPkValue();

                // 关联到发票
                QFilter codeFilter = new QFilter("invoice_code", "=", invoiceCode);
                QFilter noFilter = new QFilter("invoice_no", "=", invoiceNo);

                // Only VAT invoice types are considered when looking for the invoice to bind to.
                Long[] vatTypes = InputInvoiceTypeEnum.getVatTypes();
                QFilter typeFilter = new QFilter("invoice_type", "in", vatTypes);
                String mainFields = MetadataUtil.getFields("rim_invoice");
                DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
                    new QFilter[] {codeFilter, noFilter, typeFilter});
                if (invoiceObject != null) {
                    attachInfo.put("isVat", "1");
                    // 有数据，则绑定
                    DynamicObject attachRelationObject =
                        getAttachRelationDynamicObject(attachId, invoiceObject.getString("serial_no"));
                    // getAttachRelationDynamicObject returns null when the attachment already has
                    // a relation, so it is bound at most once.
                    if (attachRelationObject != null) {
                        SaveServiceHelper.save(new DynamicObject[] {attachRelationObject});
                    }

                    int page_sum = attachInfo.getInteger("page_sum");
                    // A non-zero page_sum parsed from the page text overwrites the invoice's
                    // salelist_sum.
                    if (page_sum != 0) {
                        invoiceObject.set("salelist_sum", page_sum);
                        SaveServiceHelper.save(new DynamicObject[] {invoiceObject});
                    }
                }
                attachArray.add(attachInfo);
            }
        });
        return attachArray;
    }

    /**
     * Builds a relation of type 3 from the attachment to the invoice serial number, returning null
     * if any relation row already exists for the attachment; expense_id is copied from an existing
     * relation to the same invoice so new attachments join its expense.
     */
    private DynamicObject getAttachRelationDynamicObject(long attachId, String serialNo) {
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id",
            new QFilter[] {new QFilter("attach_id", "=", String.valueOf(attachId))});
        if (collect.size() > 0) {
            return null;
        }

        DynamicObject relationObject = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        relationObject.set("attach_id", attachId);
        relationObject.set("relation_type", 3);
        relationObject.set("relation_id", serialNo);

        // 绑定业务单据
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("rim_attach_relation", "expense_id",
            new QFilter[] {new QFilter("relation_id", "=", serialNo)});
        if (dynamicObject != null) {
            relationObject.set("expense_id", dynamicObject.getString("expense_id"));
        }
        return relationObject;
    }

    /**
     * Reuses a stored list attachment with the same code_no, category and file hash, or creates a
     * new one when none exists or fileType is "1"; then fills the attachment fields from the
     * recognized page.
     */
    private DynamicObject getAttachDynamicObject(JSONObject invoiceInfo, JSONObject businessParam) {
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        StringBuilder attachNoSb = new StringBuilder();
        attachNoSb.append(invoiceInfo.getString("invoiceCode")).append('_');
        attachNoSb.append(invoiceInfo.getString("invoiceNo"));
        String attachNo = attachNoSb.toString();
        QFilter filter1 = new QFilter("attach_no", "=", attachNo);
        QFilter filter2 = new QFilter("attach_category", "=", AttachConstant.ATTACH_LIST_CATEGORY_ID);
        QFilter filter3 = new QFilter("attach_hash_value", "=", invoiceInfo.getString("fileHash"));
        DynamicObject idObject = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[] {filter1, filter2, filter3});
        DynamicObject attachObject = null;

        // pdf文件不覆盖分离信息
        boolean pdfFlag = "1".equals(invoiceInfo.getString("fileType"));
        if (idObject != null && !pdfFlag) {
            attachObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), "rim_attach");
        } else {
            attachObject = BusinessDataServiceHelper.newDynamicObject("rim_attach");
            attachObject.set("create_time", new Date());
        }

        attachObject.set("update_time", new Date());
        attachObject.set("user", userId);
        if (businessParam != null) {
            attachObject.set("rim_user", businessParam.get("rim_user"));
        }
        attachObject.set("attach_no", attachNo);
        attachObject.set("attach_url", invoiceInfo.getString("snapshotUrl"));
        String subFileName = invoiceInfo.getString("subFileName");
        // Pages split from a file carry subFileName and are stored as type "2" named after the
        // sub-file; otherwise the original file's type and name are used.
        if (StringUtils.isNotEmpty(subFileName)) {
            attachObject.set("attach_type", "2");
            attachObject.set("attach_name", subFileName);
            String fileExtension = subFileName.substring(subFileName.lastIndexOf('.') + 1);
            attachObject.set("file_extension", fileExtension);
        } else {
            attachObject.set("attach_type", invoiceInfo.getString("fileType"));
            attachObject.set("attach_name", invoiceInfo.getString("fileName"));
            String fileExtension = invoiceInfo.getString("fileName")
                    .substring(invoiceInfo.getString("fileName").lastIndexOf('.') + 1);
            attachObject.set("file_extension", fileExtension);
        }
        attachObject.set("attach_category", AttachConstant.ATTACH_LIST_CATEGORY_ID);
        attachObject.set("original_name", invoiceInfo.getString("fileName"));
        attachObject.set("snapshot_url", invoiceInfo.getString("snapshotUrl"));
        attachObject.set("icon_url", invoiceInfo.getString("snapshotUrl"));
        attachObject.set("attach_hash_value", invoiceInfo.getString("fileHash"));
        String pageNum = invoiceInfo.getString("pageNum");
        if (StringUtils.isNotEmpty(pageNum)) {
            try {
                // Example: "共3页第1页" loses spaces and its last character, giving page_sum 3 from
                // between the first two marks and page_no 1 from after the third; a layout that
                // makes these substrings fail is caught below and leaves both fields unset.
                String target = pageNum.replaceAll(" ", "");
                String subStr = target.substring(0, target.length() - 1);

                int index = subStr.indexOf(20849);// "共";
                int index2 = subStr.indexOf(39029);// "页";
                int index3 = subStr.indexOf(31532);// "第";
                String pageSum = target.substring(index, index2).substring(1);
                String pageNo = target.substring(index3, subStr.length()).substring(1);

                attachObject.set("page_sum", Integer.valueOf(pageSum));
                attachObject.set("page_no", Integer.valueOf(pageNo));
            } catch (Exception e) {
                logger.info("截取总页码失败：", e);
            }
        }
        return attachObject;
    }

    /**
     * Keeps only entries that isSalePage recognizes, returned as a new JSONArray.
     */
    public JSONArray getTargetArray(JSONArray finalResult) {
        return (JSONArray)finalResult.stream().filter(f -> {
            JSONObject invoiceInfo = (JSONObject)f;
            return isSalePage(invoiceInfo);
        }).collect(Collectors.toCollection(JSONArray::new));
    }

    /**
     * A sale page is an OTHER_INVOICE with both code and number and a title containing "清单" or
     * "明细".
     */
    public static boolean isSalePage(JSONObject invoiceInfo) {
        String invoiceCode = invoiceInfo.getString("invoiceCode");
        String invoiceNo = invoiceInfo.getString("invoiceNo");
        boolean typeCheck = InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceInfo.getLong("invoiceType"));
        boolean emptyCheck = StringUtils.isNotEmpty(invoiceCode) && StringUtils.isNotEmpty(invoiceNo);
        String title = invoiceInfo.getString("title");
        boolean titleCheck = StringUtils.isNotEmpty(title) && (title.contains("清单") || title.contains("明细"));
        if (typeCheck && emptyCheck && titleCheck) {
            return true;
        }
        return false;
    }

    /**
     * 处理清单与发票的附件绑定关系
     * 
     * @param invoiceInfo
     */
    public void dealInvoiceAttachRelation(JSONObject invoiceInfo) {
        if (invoiceInfo == null) {
            return;
        }
        logger.info("处理发票绑定附件关系....");
        String invoiceCode = invoiceInfo.getString("invoiceCode");
        String invoiceNo = invoiceInfo.getString("invoiceNo");

        // Accepts both camel-case and snake-case keys, so recognition results and stored records
        // can both be passed in.
        invoiceCode = StringUtils.isNotEmpty(invoiceCode) ? invoiceCode : invoiceInfo.getString("invoice_code");
        invoiceNo = StringUtils.isNotEmpty(invoiceNo) ? invoiceNo : invoiceInfo.getString("invoice_no");

        StringBuilder attachNo = new StringBuilder();
        attachNo.append(invoiceCode).append('_').append(invoiceNo);
        DynamicObjectCollection attachCollect = getAttachDynamicByAttachNo(attachNo.toString());

        // Unbound attachments are bound only when their attach_no splits into exactly two parts
        // equal to this code and number.
        for (DynamicObject attachInfo : attachCollect) {
            String targetCode = attachInfo.getString("attach_no");
            if (StringUtils.isNotEmpty(targetCode)) {
                String[] codeNo = targetCode.split("_");
                if (codeNo.length == 2 && invoiceCode.equals(codeNo[0]) && invoiceNo.equals(codeNo[1])) {
                    // 不存在关联关系时 新建并保存
                    DynamicObject attachRelationObject =
                        getAttachRelationDynamicObject(attachInfo.getLong("id"), invoiceInfo.getString("serialNo"));
                    if (attachRelationObject != null) {
                        SaveServiceHelper.save(new DynamicObject[] {attachRelationObject});
                    }
                    logger.info("发票绑定附件关系保存成功....");
                }
            }
        }
        // 计算清单完整性
        JSONObject numObject = calcSaleListComplete(invoiceCode, invoiceNo, attachNo.toString());
        invoiceInfo.put("salelistSum", numObject.getString("salelistSum"));
        invoiceInfo.put("bindNum", numObject.getString("bindNum"));
    }

    /**
     * 计算清单完整性信息
     * 
     * @param invoiceCode
     * @param invoiceNo
     * @param attachNo
     * @return
     */
    public JSONObject calcSaleListComplete(String invoiceCode, String invoiceNo, String attachNo) {
        logger.info("计算清单完整性,{},{}", invoiceCode, invoiceNo);
        JSONObject numObject = new JSONObject();
        int saleListSum = 0;
        QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObject[] attachCollect =
            BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[] {attachNoFilter});

        int bindNum = 0;
        // With a sale-list endpoint configured, bound attachments are counted by distinct non-zero
        // page_no, so two attachments of the same page count once; otherwise every bound
        // attachment counts.
        if (attachCollect != null && attachCollect.length > 0) {
            String url = RimConfigUtils.getConfig("rim_recog_check", "salelistposturl");
            if (StringUtils.isNotEmpty(url)) {
                Set<Integer> numSet = Arrays.stream(attachCollect).filter(f -> {
                    // 判断是否绑定
                    if (f.getInt("page_no") == 0) {
                        return false;// 去掉
                    }
                    Long attachId = f.getLong("id");
                    boolean isBind = checkBind(attachId);
                    if (!isBind) {
                        return false;
                    }
                    return true;
                }).map(m -> m.getInt("page_no")).collect(Collectors.toSet());
                bindNum = numSet.size();
            } else {
                for (DynamicObject attachObject : attachCollect) {
                    Long attachId = attachObject.getLong("id");
                    boolean isBind = checkBind(attachId);
                    if (isBind) {
                        bindNum += 1;
                    }
                }
            }
        }

        // 更新发票完整性信息
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);// 发票号码
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);// 发票代码
        // A 20-character number identifies the invoice alone, so the code filter is dropped for
        // it.
        if (StringUtils.isNotEmpty(invoiceNo) && invoiceNo.length() == 20) {
            invoiceCodeFilter = null;
        }
        String mainFields = MetadataUtil.getFields("rim_invoice");
        DynamicObject mainObject = BusinessDataServiceHelper.loadSingle("rim_invoice", mainFields,
            new QFilter[] {invoiceNoFilter, invoiceCodeFilter});
        if (mainObject != null) {
            saleListSum = mainObject.getInt("salelist_sum");
            if (attachCollect != null && attachCollect.length > 0) {
                DynamicObject attachOne = attachCollect[0];
                int pageSum = attachOne.getInt("page_sum");
                // The first attachment's non-zero page_sum overrides the stored sale-list count
                // when they differ.
                if (pageSum != 0 && pageSum != saleListSum) {
                    mainObject.set("salelist_sum", pageSum);
                    saleListSum = pageSum;
                }
            }

            // No bound pages gives "3", fewer than the page count gives "2", and otherwise "0",
            // e.g. 2 bound of 3 pages gives "2".
            if (bindNum == 0) {
                mainObject.set("salelist_complete", "3");
            } else if (bindNum < saleListSum) {
                mainObject.set("salelist_complete", "2");
            } else {
                mainObject.set("salelist_complete", "0");
            }
            // 更新清单完整性
            SaveServiceHelper.save(new DynamicObject[] {mainObject});
            logger.info("计算清单完整性完毕,{},{}", invoiceCode, invoiceNo);
        }
        // The counts are returned even when no invoice record matched, in which case salelistSum
        // is 0.
        numObject.put("salelistSum", saleListSum);
        numObject.put("bindNum", bindNum);
        return numObject;
    }

    /**
     * 根据附件编号获取未绑定的附件
     * 
     * @param attachNo
     * @return
     */
    private DynamicObjectCollection getAttachDynamicByAttachNo(String attachNo) {
        // Returns attachments with this attach_no that checkBind reports as unbound, querying
        // relations once per attachment.
        DynamicObjectCollection result = new DynamicObjectCollection();
        // 根据attachNo
        QFilter attachNoFilter = new QFilter("attach_no", "=", attachNo);
        String attachFields = MetadataUtil.getFields("rim_attach");
        DynamicObject[] attachCollect =
            BusinessDataServiceHelper.load("rim_attach", attachFields, new QFilter[] {attachNoFilter});
        if (attachCollect != null && attachCollect.length > 0) {
            for (DynamicObject attachObject : attachCollect) {
                Long attachId = attachObject.getLong("id");
                boolean isBind = checkBind(attachId);
                if (!isBind) {
                    result.add(attachObject);
                }
            }
        }
        return result;
    }

    /**
     * 检查清单是否绑定
     * 
     * @param attachId
     * @return
     */
    public boolean checkBind(Long attachId) {
        // An attachment counts as bound when any relation row with a relation_id other than a
        // single space exists for it.
        QFilter attachIdFilter = new QFilter("attach_id", "=", attachId.toString());
        QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
        String attachFields = MetadataUtil.getFields("rim_attach_relation");
        DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields,
            new QFilter[] {attachIdFilter, relationIdFilter});
        if (attachCollect != null && attachCollect.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 根据attach_id查找是否绑定发票
     * 
     * @param attachIdList
     * @return
     */
    public int queryAttachNum(List<String> attachIdList) {
        // Counts distinct attachment ids among the given ones that have a relation, so an
        // attachment with several relations counts once.
        QFilter filter = new QFilter("attach_id", "in", attachIdList);
        QFilter relationIdfilter = new QFilter("relation_id", "!=", " ");
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_attach_relation", "id,attach_id",
            new QFilter[] {filter, relationIdfilter});
        if (collect != null && !collect.isEmpty()) {
            Set<String> set = new HashSet<>(collect.size());
            collect.forEach(obj -> set.add(obj.getString("attach_id")));
            return set.size();
        }
        return 0;
    }

    /**
     * 统计已绑定发票的附件数量 按发票代码_号码分组
     * 
     * @param attachIds
     * @return
     */
    public Map<String, Integer> filterBindAttach(List<String> attachIds) {
        // Counts bound relations per invoice serial and returns the counts keyed by the invoice's
        // "code_no"; a serial with no invoice record ends up under a null key, and serials
        // resolving to the same code_no overwrite each other.
        QFilter filter = new QFilter("attach_id", "in", attachIds);
        QFilter relationIdFilter = new QFilter("relation_id", "!=", " ");
        String attachFields = MetadataUtil.getFields("rim_attach_relation");
        DynamicObject[] attachCollect = BusinessDataServiceHelper.load("rim_attach_relation", attachFields,
            new QFilter[] {filter, relationIdFilter});
        if (attachCollect.length == 0) {
            return Maps.newHashMap();
        }

        Map<String, List<DynamicObject>> relationGroup =
            Arrays.stream(attachCollect).collect(Collectors.groupingBy(attach -> attach.getString("relation_id")));

        Map<String, Integer> map = Maps.newHashMapWithExpectedSize(relationGroup.size());
        List<String> serialList = Lists.newArrayList();
        for (Entry<String, List<DynamicObject>> entry : relationGroup.entrySet()) {
            map.put(entry.getKey(), entry.getValue().size());
            serialList.add(entry.getKey());
        }

        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObject[] invoiceCollect = BusinessDataServiceHelper.load("rim_invoice",
            "serial_no, invoice_code, invoice_no", new QFilter[] {serialFilter});

        Map<String, String> invoiceMap = Maps.newHashMapWithExpectedSize(invoiceCollect.length);
        for (DynamicObject invoice : invoiceCollect) {
            invoiceMap.put(invoice.getString("serial_no"),
                invoice.getString("invoice_code") + "_" + invoice.getString("invoice_no"));
        }

        Map<String, Integer> result = Maps.newHashMapWithExpectedSize(map.size());
        for (Entry<String, Integer> entry : map.entrySet()) {
            result.put(invoiceMap.get(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * 获取分离后的文件对象，如果是境外发票，需要走单独的切图逻辑
     * 
     * @param fileUrl
     * @param fileName
     * @param fileByte
     * @param recogType 1：发票，2：境外发票
     * @return
     * @throws IOException
     */
    public FormFileEntity getFormFileEntity(String fileUrl, String fileName, byte[] fileByte, Object recogType)
            throws IOException {

        // Only the String "2" selects the overseas path, since equals on an Integer 2 is false.
        if ("2".equals(recogType)) {
            return getOverseaFormFileEntity(fileUrl, fileName, fileByte);
        }

        return getFormFileEntity(fileUrl, fileName, fileByte);
    }

    /**
     * 包装文件信息
     * 
     * @param fileUrl
     * @param fileName
     * @param fileByte
     * @return
     * @throws IOException
     */
    private FormFileEntity getOverseaFormFileEntity(String fileUrl, String fileName, byte[] fileByte)
            throws IOException {

        // 文件信息
        FormFileEntity fileEntity = new FormFileEntity(fileUrl, fileName);

        // PDF文件按页转换为图片
        if (FileUtils.checkFileType(fileName, "pdf")) {
            // Renders each PDF page to an RGB JPG at the configured DPI, uploads it and adds it as
            // a sub-file named after the file with a zero-based page index, e.g. "a_0.jpg"; the
            // parent keeps its original bytes and type.
            InputStream fileInputStream =
                UrlServiceUtils.getAttachmentDecodedStream(fileUrl,
                    FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl), fileByte);
            try {
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                if (streamByte == null) {
                    return null;
                }
                try (PDDocument document = PDDocument.load(streamByte)) {
                    int numberOfPages = document.getNumberOfPages();
                    // 限制页数，超过30页则不解析
                    if (numberOfPages > 30) {
                        throw new MsgException("0300",
                            String.format(
                                ResManager.loadKDString("解析失败,多页pdf超过%1$s页。", "ItextPdfUtils_0", "imc-rim-common"),
                                30));
                    }
                    PDFRenderer pdfRenderer = new PDFRenderer(document);
                    float dpi = ItextPdfUtils.getSplitPdfDpi();
                    for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                        BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                        String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + pageIndex + ".jpg";
                        ByteArrayOutputStream imageOs = new ByteArrayOutputStream();
                        try {
                            ImageIO.write(bufferedImage, "jpg", imageOs);
                            String subUrl = FileConvertUtils.upload(imageOs.toByteArray(), "jpg");
                            FormFileEntity subformFileEntity = new FormFileEntity(subUrl, imageName);
                            subformFileEntity.setFileType("jpg");
                            subformFileEntity.setSignatureFlag(Boolean.FALSE);
                            // recognitionInvoiceFile recognizes the parent file instead of these
                            // sub-files when recogType is "2", so they serve callers that walk the
                            // sub-files themselves.
                            fileEntity.addSubFile(subformFileEntity);
                        } finally {
                            if (imageOs != null) {
                                imageOs.close();
                            }
                        }
                    }
                }
                fileEntity.setFileByte(fileByte);
                fileEntity.setFileType(FileUtils.getFileType(fileName, fileUrl));
                return fileEntity;
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        } else {
            // Non-PDF files fall back to the ordinary preparation, so OFD and image files are
            // handled the same for both recognition types.
            return getFormFileEntity(fileUrl, fileName, fileByte);
        }
    }

}
