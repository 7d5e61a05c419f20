/*
 * Takes one uploaded invoice file through recognition, optional verification, sale-list
 * separation, saving and listener notification, and returns one JSON result for the whole file.
 * The entry method gets a file entity from the helper and starts per-page upload tasks on a shared
 * pool. It then runs recognition and checking and sorts out sale-list pages. Each invoice is
 * saved, and the listener gets one callback per page, with invoices and any attached sale lists
 * grouped by pageNo. A map from page number to upload future or ready JSON is filled early and
 * read late, in putFileInfo, to attach file links and original-state flags. Every failure path
 * sends the listener an empty page-0 result and returns an error JSON instead of throwing.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.InvoiceUploadErrorType;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.OverseaDomesticInterceptor;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @Description 识别入库服务
 */
public class RecognitionCheckService {
    /**
     * Lazily created singleton, guarded by the class lock in getInstance.
     */
    private static RecognitionCheckService instance = null;

    private RecognitionCheckService() {

    }

    /**
     * Takes the class lock on every call, not only the first, so all callers share one instance
     * and, through it, one helper and one collect service.
     */
    public static RecognitionCheckService getInstance() {
        synchronized (RecognitionCheckService.class) {
            if (instance == null)
                instance = new RecognitionCheckService();
        }
        return instance;
    }




    private static Log logger = LogFactory.getLog(RecognitionCheckService.class);

    /**
     * Instance fields, so the single shared service uses one helper and one collect service for
     * every request.
     */
    private RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
    private InvoiceCollectService invoiceCollectService = new InvoiceCollectService();

    /**
     * Map key under which checkOriginal stores its sign-only future and putFileInfo reads it back;
     * it sits in the same map as the real page numbers 1..n.
     */
    private static Integer recheckorginPage = 999123413; // 重查验回调参数

    /**
     * Static fixed-size pool sized to processor count plus one. It is shared by all requests, and
     * it runs both the per-page upload tasks and the sign-only original-file check.
     */
    private static ThreadPool uploadThreadPool = ThreadPools.newFixedThreadPool("recognitionUploadThread_2",
            Runtime.getRuntime().availableProcessors() + 1);

    /**
     * 识别查验
     *
     * @param fileUrl
     *            文件url
     * @param fileName
     *            文件名
     * @param recognitionListener
     *            接口异步回调监听
     * @return JSONObject
     */
    public JSONObject recognitionCheckInvoice(String fileUrl, String fileName, IRecognitionListener recognitionListener,
                                              JSONObject businessParam) {
        // Order matters: the name is cut to 50 characters before it reaches any result, and the
        // config-driven delete mark and the notCheck flag are written into businessParam before
        // extracted_new copies that map into every invoice.
        logger.info("识别查验fileName:{},businessParam:{}", fileName, businessParam);
        // 文件名称长度截取
        fileName = FileUtils.truncateFileName(fileName, 50);

        // 标记不校验且不保存
        markDeleteByVerifySave(businessParam);

        // 查验标志
        boolean isCheck = getCheckFlag(businessParam);
        // isCheck is false only when businessParam carries notCheck "1"; in that case getCheckFlag
        // has already added errcode 4999 to businessParam.
        return extracted_new(fileUrl, fileName, recognitionListener, businessParam, isCheck);
    }

    /**
     * 根据系统参数配置，是否校验也是否保存
     */
    private void markDeleteByVerifySave(JSONObject businessParam) {
        // A null businessParam is skipped, so the verify_save setting only takes effect when the
        // caller passes parameters.
        if (null != businessParam) {
            // Setting "0" marks every invoice of this upload with delete "2", because saveInvoice
            // later copies all businessParam keys into each invoice.
            String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
            if ("0".equals(verifySaveFlag)) {
                businessParam.put("delete", "2");
            }
        }
    }

    /**
     * Runs the full pipeline: parse file, start uploads, recognize, optionally check, intercept,
     * attach file info, split out sale lists, save, notify. Each stage has its own catch that
     * notifies the listener and returns a stage-specific error JSON. Only a failure during saving
     * is logged and passed over, so the result still depends on the recognized arrays.
     */
    private JSONObject extracted_new(String fileUrl, String fileName, IRecognitionListener recognitionListener,
                                     JSONObject businessParam, boolean isCheck) {
        long startTime = System.currentTimeMillis();

        JSONArray finalResult;
        JSONObject result = null;
        // Empty page-0 result, with totalPage 0 and no invoices, sent to the listener on every
        // failure path so a waiting caller is always told the file ended.
        RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 0, 0, new JSONArray());
        JSONArray attachResult;

        try {
            long fileStartTime = System.currentTimeMillis();
            byte[] fileByte = null;
            if (null != businessParam) {
                // Raw bytes may come in businessParam; when absent the helper gets null and works
                // from the URL.
                fileByte = businessParam.getBytes("fileByte");
            }

            Map<String, Object> extMap = recognitionCheckHelper.getRecognitionCheckExtMap(businessParam);

            Object recogType = extMap.get("recogType");

            FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, fileByte, recogType);
            // The hash is put into extMap before recognition so the helper's recognition and check
            // calls can see it.
            extMap.put("fileHash", fileEntity.getFileHash());
            fileEntity.setFileByte(fileByte);
            // A file that could not be parsed or split returns the split-error result at once,
            // before any upload task is started.
            if (!fileEntity.getSuccess()) {
                handle(recognitionListener, listener);
                return InvoiceUploadErrorType.getSplitErrorResult();
            }

            // Starting page count: number of split sub-files, or 1 for an unsplit file. It is only
            // used for listener callbacks in handleAttach; saveInvoice uses the count stored in
            // fileBaseInfo.
            int totalPage = CollectionUtils.isEmpty(fileEntity.getSubFileList()) ? 1
                    : fileEntity.getSubFileList().size();

            String originalStateDefault = fileEntity.getOriginalStateDefault();
            if ("1".equals(originalStateDefault)) {
                extMap.put("originalStateDefault", originalStateDefault);
            }

            String fileType = fileEntity.getFileType();
            extMap.put("fileType", fileType);

            // Uploads start before recognition so they run in parallel with it; the futures are
            // only awaited in putFileInfo.
            Map<Integer, Object> subFileFutureMap = syncUploadSubFile(fileEntity);
            logger.info("RecognitionCheckService 文件解析耗时：{}", System.currentTimeMillis() - fileStartTime);

            List<JSONObject> recognitionResultList;
            // 发票识别
            try {
                long recognitionStartTime = System.currentTimeMillis();
                recognitionResultList = recognitionCheckHelper.recognitionInvoiceFile(fileEntity, extMap);
                logger.info("RecognitionCheckService 识别总耗时：{}", System.currentTimeMillis() - recognitionStartTime);
                // May add the sign-only original-file future to the same map, so it must run
                // before putFileInfo reads that map.
                checkOriginal(fileEntity, subFileFutureMap, recognitionResultList);
                // Serializing and reparsing turns the list into a JSONArray of JSONObject elements
                // that the later steps edit in place.
                finalResult = JSONObject.parseArray(JSONObject.toJSONString(recognitionResultList));
            } catch (Throwable t) {
                handle(recognitionListener, listener);
                // 已知异常直接返回其错误信息
                if (t instanceof MsgException) {
                    // Known message exceptions are returned as their string form parsed into a
                    // JSON object, with no extra logging.
                    return JSON.parseObject(t.toString());
                }
                logger.info("识别程序错误：", t);
                if (t instanceof KDBizException) {
                    return InvoiceUploadErrorType.getErrorResult("0011", t.getMessage());
                }
                return InvoiceUploadErrorType.getRecognitionErrorResult();
            }

            // 发票查验
            if (isCheck && recognitionResultList.size() > 0) {
                try {
                    long checkStartTime = System.currentTimeMillis();
                    List<JSONObject> checkResultList = recognitionCheckHelper
                            .checkInvoiceByRecognitionInfo(recognitionResultList, extMap, subFileFutureMap);
                    logger.info("RecognitionCheckService 查验总耗时：{}", System.currentTimeMillis() - checkStartTime);
                    // When checking runs, its list fully replaces the recognition result for every
                    // later step.
                    finalResult = JSONObject.parseArray(JSONObject.toJSONString(checkResultList));
                } catch (Throwable t) {
                    handle(recognitionListener, listener);
                    logger.info("查验程序错误：", t);
                    return InvoiceUploadErrorType.getCheckErrorResult();
                }
            }

            // 赋值 文件信息
            Map<String, Object> fileBaseInfo = Maps.newHashMap();
            fileBaseInfo.put("fileType", fileType);
            fileBaseInfo.put("fileUrl", fileUrl);
            fileBaseInfo.put("fileName", fileName);
            fileBaseInfo.put("size", fileEntity.getFileSize());
            fileBaseInfo.put("fileHash", fileEntity.getFileHash());

            // 业务逻辑拦截
            if ("2".equals(extMap.get("recogType")) &&
                    null != finalResult && finalResult.size() > 0 && // 结果集不为空
                    null != businessParam && "1".equals(businessParam.getString("intercept_domesic"))) { // 开启拦截规则
                // Runs only when recogType is "2", there is at least one result and businessParam
                // has intercept_domesic "1". A single flagged invoice rejects the whole file with
                // code 0012 and nothing is saved.
                String interceptReason = checkOverseaDomesticIntercept(finalResult);
                if (null != interceptReason) {
                    handle(recognitionListener, listener);
                    return InvoiceUploadErrorType.getErrorResult("0012", interceptReason);
                }
            }


            // 赋值文件信息，返回识别结果，异步上传文件
            finalResult = putFileInfo(fileBaseInfo, finalResult, subFileFutureMap, originalStateDefault);
            // 对清单进行处理
            attachResult = dealSaleList(finalResult, businessParam);

            // True only when every remaining page was a sale list. Such pages are pushed to the
            // listener here, and finallyHandleResult then skips them so they are not sent twice.
            boolean isHandleAttach = attachResult.size() > 0 && finalResult.size() == 0;
            logger.info("isHandleAttach:{}", isHandleAttach);
            if (isHandleAttach) {
                handleAttach(attachResult, recognitionListener, fileUrl, fileName, totalPage);
            }

            try {
                // totalPage is present only if putFileInfo took the original-file shortcut;
                // otherwise it becomes the count of distinct pageNo values across invoices and
                // sale lists.
                if (null == fileBaseInfo.get("totalPage")) {
                    totalPage = getTotalPage(finalResult, attachResult);
                    fileBaseInfo.put("totalPage", totalPage);
                }

                saveInvoice(finalResult, attachResult, isHandleAttach, fileBaseInfo, businessParam, recognitionListener);

                // The file is recorded as an attachment only after saveInvoice returns; if saving
                // throws, this record is skipped too.
                FileUploadUtils.saveBasAttachment(fileUrl, fileName, "rim_invoice", "", fileEntity.getFileSize());
            } catch (Throwable t) {
                // Save failures notify the listener with the empty result but do not return, so
                // the method can still return success when either array is non-empty.
                handle(recognitionListener, listener);
                logger.info("发票保存错误：{}", t);
            }
        } catch (IOException t) {
            logger.info("RecognitionCheckService IOException :{}", t);
            handle(recognitionListener, listener);
            return InvoiceUploadErrorType.getSplitErrorResult();
        } catch (MsgException t) {
            logger.info("RecognitionCheckService MsgException :{}", t);
            handle(recognitionListener, listener);
            JSONObject errorInfo = new JSONObject();
            // 返回错误码和错误信息
            errorInfo.put("errcode", t.getErrorCode());
            errorInfo.put("description", t.getMessage());
            return errorInfo;
        } catch (Throwable t) {
            logger.info("RecognitionCheckService BaseErrorResult Throwable:{}", t);
            handle(recognitionListener, listener);
            if (t instanceof KDBizException) {
                return InvoiceUploadErrorType.getErrorResult("0011", t.getMessage());
            }
            return InvoiceUploadErrorType.getBaseErrorResult();
        }

        // Success needs at least one invoice or one sale-list entry; otherwise the listener is
        // notified and the generic fail result is returned.
        boolean resultFlag = finalResult.size() != 0 || attachResult.size() != 0;
        logger.info("RecognitionCheckService 识别查验入库总耗时：{}", System.currentTimeMillis() - startTime);
        if (resultFlag) {
            return InvoiceUploadErrorType.getSuccessResult(finalResult, attachResult);
        } else {
            handle(recognitionListener, listener);
            return InvoiceUploadErrorType.getFailResult();
        }
    }

    /**
     * Queues a sign-only check of the whole file, stored under the special key, only when the file
     * has second-page text and recognition found invoices. For a first invoice whose type needs
     * the original-file test and which has both code and number, both must appear in that text.
     * Every later result must be a sale-list page. If any test fails the method returns without
     * queuing anything.
     */
    private void checkOriginal(FormFileEntity fileEntity, Map<Integer, Object> subFileFutureMap,
                               List<JSONObject> recognitionResultList) {
        // 检测原文件，无第二页文本或者没发票直接退出
        if (StringUtils.isBlank(fileEntity.getSecondPageText()) || CollectionUtils.isEmpty(recognitionResultList)) {
            return;
        }
        // 取第一张发票
        JSONObject firstInvoice = recognitionResultList.get(0);
        Long invoiceType = firstInvoice.getLong("invoiceType");
        String invoiceNo = firstInvoice.getString("invoiceNo");
        String invoiceCode = firstInvoice.getString("invoiceCode");
        // When the type does not need the test, or code or number is empty, the text search is
        // skipped and only the sale-page rule below decides.
        if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType) && StringUtils.isNotEmpty(invoiceCode)
            && StringUtils.isNotEmpty(invoiceNo)) {
            // 第二页文本中未同时包含发票代码和号码则直接退出
            int codeindx = fileEntity.getSecondPageText().indexOf(invoiceCode);
            int noidx = fileEntity.getSecondPageText().indexOf(invoiceNo);
            if (codeindx < 0 || noidx < 0) {
                return;
            }
        }

        // 后面有不是销货清单的就退出
        for (int i = 1; i < recognitionResultList.size(); i++) {
            JSONObject invoice = recognitionResultList.get(i);
            if (!RecognitionCheckHelper.isSalePage(invoice)) {
                return;
            }
        }
        // 仅检测是否是原文件
        FileUploadAndSignTask task = new FileUploadAndSignTask(fileEntity.getFileUrl(), fileEntity.getFileByte(),
                fileEntity.getFileName(), "pdf", fileEntity.getFileHash(), true, null, RequestContext.get());
        task.setSignOnly(true);
        Future<JSONObject> subUploadFuture = uploadThreadPool.submit(task);
        subFileFutureMap.put(recheckorginPage, subUploadFuture);
    }

    /**
     * 获取总页数
     *
     * @param finalResult
     * @return
     */
    private int getTotalPage(JSONArray finalResult, JSONArray attachArray) {
        // Counts distinct pageNo values, so invoices on pages 1, 1 and 3 with a sale list on page
        // 3 give 2. A missing pageNo adds null, which counts as one more page.
        Set<Integer> pageNumSet = new HashSet<>(8);
        if (null != finalResult && !finalResult.isEmpty()) {
            for (int i = 0; i < finalResult.size(); i++) {
                pageNumSet.add(finalResult.getJSONObject(i).getInteger("pageNo"));
            }
        }
        if (null != attachArray && !attachArray.isEmpty()) {
            for (int i = 0; i < attachArray.size(); i++) {
                pageNumSet.add(attachArray.getJSONObject(i).getInteger("pageNo"));
            }
        }
        return pageNumSet.size();
    }

    /**
     * 处理附件清单
     *
     * @param attachResult
     */
    private void handleAttach(JSONArray attachResult, IRecognitionListener recognitionListener, String fileUrl,
                              String fileName, int totalPage) {

        // Null or empty input does nothing. With no listener the grouping is skipped too, because
        // its only use is the callbacks.
        if (null == attachResult || attachResult.size() == 0) {
            return;
        }
        if (null != recognitionListener) {
            // One callback per distinct pageNo, each carrying all sale-list entries of that page
            // and the totalPage passed in by the caller.
            Map<Integer, List<Object>> handleMap = attachResult.stream()
                    .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
            logger.info("handleAttach handleMap:{}", handleMap);

            for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
                int pageNo = entry.getKey();
                logger.info("附件通知前端pageNo：{}", pageNo);
                JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
                RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
                        invoiceArray);
                recognitionListener.handle(listener);
            }
        }
    }

    /**
     * 处理清单
     *
     * @param finalResult
     * @param businessParam
     * @return
     */
    private JSONArray dealSaleList(JSONArray finalResult, JSONObject businessParam) {
        // The is_dealsalelist setting of "0" turns off splitting, so sale-list pages stay in
        // finalResult and are saved as ordinary results.
        if (finalResult.size() == 0) {
            return new JSONArray();
        }
        // 从系统参数中获取开票明细配置
        Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
        String isDealSaleList = configMap.get("is_dealsalelist");
        if ("0".equals(isDealSaleList)) {
            return new JSONArray();
        }
        // 获取所有清单
        JSONArray targetArray = recognitionCheckHelper.getTargetArray(finalResult);
        // 从结果删除清单
        finalResult.removeAll(targetArray);

        targetArray = calculateAttachInvoice(finalResult, businessParam, targetArray);

        return targetArray;
    }

    /**
     * Binds sale lists to their invoices, then fills salelistSum and bindNum for VAT attachments
     * (isVat "1"). The counts come from the helper's completeness calculation for each code and
     * number pair.
     */
    private JSONArray calculateAttachInvoice(JSONArray finalResult, JSONObject businessParam, JSONArray targetArray) {
        Map<String, Long> invoiceTypeMap = getInvoiceTypeMapAndRemoveFinancialDetail(finalResult);
        // 绑定附件清单
        JSONArray attachArray = recognitionCheckHelper.bindAttachInvoice(targetArray, businessParam, invoiceTypeMap);
        // 销货清单计算完整性
        List<String> finishList = Lists.newArrayList();
        // 如果存在附件
        if (attachArray.size() > 0) {
            for (int i = 0; i < attachArray.size(); i++) {
                JSONObject attachInfo = attachArray.getJSONObject(i);
                String invoiceCode = attachInfo.getString("invoiceCode");
                String invoiceNo = attachInfo.getString("invoiceNo");
                String isVat = attachInfo.getString("isVat");
                if ("1".equals(isVat)) {
                    StringBuilder attachNo = new StringBuilder();
                    attachNo.append(invoiceCode).append('_').append(invoiceNo);
                    // Only the first attachment for each code_no key, for example "1100_123", is
                    // filled; later attachments with the same key keep their own fields.
                    if (!finishList.contains(attachNo.toString())) {
                        JSONObject numObject = recognitionCheckHelper.calcSaleListComplete(invoiceCode, invoiceNo,
                                attachNo.toString());
                        int salelistSum = numObject.getInteger("salelistSum");
                        // When the helper reports 0 expected pages, the recognized page_sum of
                        // this attachment is used instead.
                        if (salelistSum == 0) {
                            salelistSum = attachInfo.getInteger("page_sum");
                        }
                        attachInfo.put("salelistSum", salelistSum);
                        attachInfo.put("bindNum", numObject.getInteger("bindNum"));
                        finishList.add(attachNo.toString());
                    }
                }
            }
        }
        return attachArray;
    }

    /**
     * Builds a map from trimmed invoiceCode plus invoiceNo to invoiceType for every result not of
     * the other-invoice type. The helper uses it to link sale lists to their invoice type. When
     * the map is non-empty and the flag is unset, other-invoice pages that are not sale pages and
     * whose title has "明细" after its first character are removed from finalResult in place.
     */
    private Map<String, Long> getInvoiceTypeMapAndRemoveFinancialDetail(JSONArray finalResult) {
        Map<String, Long> invoiceTypeMap = new HashMap<>(8);
        // 发票结果按发票代码号码设置类型, 对于销货清单还要获取到发票类型
        boolean notFINANCIAL = false;
        for (int i = 0; i < finalResult.size(); i++) {
            JSONObject invoiceInfo = finalResult.getJSONObject(i);
            Long invoiceType = invoiceInfo.getLong("invoiceType");
            if (!InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                // Code and number are joined with no separator, for example "1100" and "123" give
                // key "1100123".
                invoiceTypeMap.put(StringUtils.trimToEmpty(invoiceInfo.getString("invoiceCode"))
                                + StringUtils.trimToEmpty(invoiceInfo.getString("invoiceNo")),
                        invoiceType);
            } else if (!InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)
                    && !InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                notFINANCIAL = true;
            }
        }
        if (invoiceTypeMap.size() > 0 && !notFINANCIAL) {
            // 移除标题含“明细”的其它发票页
            List<JSONObject> list = new ArrayList<>(8);
            for (int i = 0; i < finalResult.size(); i++) {
                JSONObject invoiceInfo = finalResult.getJSONObject(i);
                Long invoiceType = invoiceInfo.getLong("invoiceType");
                String title = invoiceInfo.getString("title");
                if (!RecognitionCheckHelper.isSalePage(invoiceInfo)
                        && InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)
                        && StringUtils.isNotEmpty(title) && title.indexOf("明细") > 0) {
                    list.add(invoiceInfo);
                }
            }

            if (!list.isEmpty()) {
                finalResult.removeAll(list);
            }
        }
        return invoiceTypeMap;
    }

    /**
     * 处理返回结果
     *
     * @param recognitionListener
     * @param listener
     */
    public void handle(IRecognitionListener recognitionListener, RecognitionListenerResult listener) {
        // Null-safe, so every pipeline path may call it whether or not a listener was given.
        if (null != recognitionListener) {
            recognitionListener.handle(listener);
        }
    }

    /**
     * 设置上传序号uploadSeq
     *
     * @param invoiceInfo
     * @param pageNo
     * @param invoiceIndex
     */
    public static void setInvoiceSeq(JSONObject invoiceInfo, JSONObject businessParam, int pageNo, int invoiceIndex) {
        // A null invoice is left untouched. When businessParam is missing, each call takes a fresh
        // millisecond value, so invoices of one file may get different prefixes.
        if (null == invoiceInfo) {
            return;
        }
        String uploadIndex;
        if (null == businessParam) {
            uploadIndex = String.valueOf(System.currentTimeMillis());
        } else {
            uploadIndex = businessParam.getString("uploadIndex");
            if (StringUtils.isEmpty(uploadIndex)) {
                // 设置默认的
                uploadIndex = String.valueOf(System.currentTimeMillis());
                // The default is written back so every later invoice of the same upload shares one
                // prefix and differs only in page and index digits.
                businessParam.put("uploadIndex", uploadIndex);
            }
        }
        invoiceInfo.put("uploadSeq", getInvoiceSeq(uploadIndex, pageNo, invoiceIndex));
    }

    /**
     * 获取上传序号
     *
     * @param uploadIndex
     * @param pageNo
     * @param invoiceIndex
     * @return Long
     */
    public static Long getInvoiceSeq(String uploadIndex, int pageNo, int invoiceIndex) {
        // Each number is padded to three digits and appended to the prefix: uploadIndex "42",
        // pageNo 3, invoiceIndex 12 give 42003012. Values above 999 simply add digits. A prefix
        // that is not numeric, or a result beyond the long range, makes Long.valueOf throw
        // NumberFormatException.
        DecimalFormat decimalFormat = new DecimalFormat("000");
        return Long.valueOf(uploadIndex + decimalFormat.format(pageNo) + decimalFormat.format(invoiceIndex));
    }

    // 赋值文件信息
    private JSONArray putFileInfo(Map<String, Object> fileBaseInfo, JSONArray finalResult,
                                  Map<Integer, Object> subFileFutureMap, String originalStateDefault)
            throws ExecutionException, InterruptedException {
        // Gives each invoice its file fields, type code and links from its page's upload result.
        // When the sign-only check reports an original, it returns only the first matching
        // invoice. It blocks on each page's future through getUploadResult, so the wait per page
        // is bounded by its timeout.
        String updateFileType = String.valueOf(fileBaseInfo.get("fileType"));
        String updateFileUrl = String.valueOf(fileBaseInfo.get("fileUrl"));
        int size = finalResult.size();
        boolean pdfSplit = false;
        List<Long> type = finalResult.stream().map(m -> ((JSONObject) m).getLong("invoiceType"))
                .collect(Collectors.toList());
        // 多张发票或跨境、海关缴款书的pdf使用原文件链接
        if ((size > 1 || type.contains(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode())
                || type.contains(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode())
                || type.contains(InputInvoiceTypeEnum.HGJKS.getCode()))
                && "pdf".equals(updateFileType)) {
            pdfSplit = true;
        }

        // Present only when checkOriginal queued its sign-only task.
        Object refeature = subFileFutureMap.get(recheckorginPage);
        // 重新检测为原文件时只返回第一张
        boolean returnFirst = false;
        for (int i = 0; i < finalResult.size(); i++) {
            JSONObject invoiceInfo = (JSONObject) finalResult.get(i);
            Long invoiceType = invoiceInfo.getLong("invoiceType");
            invoiceInfo.put("fileName", fileBaseInfo.get("fileName"));
            invoiceInfo.put("fileHash", fileBaseInfo.get("fileHash"));// 设置hash
            int pageNo = Integer.parseInt(invoiceInfo.get("pageNo") + "");
            // 拉取结果
            Object feature = subFileFutureMap.get(pageNo);
            if (null != feature) {
                long start = System.currentTimeMillis();
                JSONObject fileReuslt = getUploadResult(feature);
                // Read only for the first invoice and only if its page had an entry; if the first
                // page has none, returnFirst stays false for the whole loop.
                if (null != refeature && i == 0) {
                    JSONObject fileReuslt2 = getUploadResult(refeature);
                    if (null != fileReuslt2) {
                        returnFirst = "true".equals(fileReuslt2.getString("isOriginal"));
                    }
                }
                if (null != fileReuslt) {
                    String isOriginal = fileReuslt.getString("isOriginal");
                    invoiceInfo.put("isOriginal", isOriginal);
                    // An originalState of "1" set earlier, for example from originalStateDefault,
                    // is never lowered; otherwise the upload result decides between "1" and "0".
                    if (!"1".equals(invoiceInfo.getString("originalState"))) {
                        if ("true".equals(isOriginal)) {
                            invoiceInfo.put("originalState", "1"); // 是原票直接修改状态
                        } else {
                            invoiceInfo.put("originalState", "0");
                        }
                    }
                    invoiceInfo.put("subFileName", fileReuslt.getString("subFileName"));
                    invoiceInfo.put("snapshotUrl", fileReuslt.getString("snapshotUrl"));
                    invoiceInfo.put("imageUrl", fileReuslt.getString("imageUrl"));
                    invoiceInfo.put("ofdUrl", fileReuslt.getString("ofdUrl"));
                    invoiceInfo.put("pdfUrl", fileReuslt.getString("pdfUrl"));
                    if (pdfSplit) {
                        invoiceInfo.put("pdfUrl", updateFileUrl);// PDF分页更新
                    }
                    invoiceInfo.put("localUrl", "");
                    invoiceInfo.put("kdcloudUrl", "");

                    // The type comes from the file name and URL when possible, else from the
                    // parsed type; the lowercase name maps pdf to "1", ofd to "4" and anything
                    // else, such as images or XML, to "2".
                    String fileType = FileUtils.getFileType((String) fileBaseInfo.get("fileName"), updateFileUrl);
                    if (StringUtils.isEmpty(fileType)) {
                        fileType = updateFileType;
                    }
                    if (StringUtils.isNotEmpty(fileType)) {
                        fileType = fileType.toLowerCase();
                    }
                    if ("pdf".equals(fileType)) {
                        invoiceInfo.put("fileType", "1");
                    } else if ("ofd".equals(fileType)) {
                        invoiceInfo.put("fileType", "4");
                    } else {
                        // XML和图片的放到图片字段
                        invoiceInfo.put("fileType", "2");
                    }
                    invoiceInfo.put("synConvert", fileReuslt.getString("synConvert")); // 是否同步转换
                } else {
                    String fileType = FileUtils.getFileType((String) fileBaseInfo.get("fileName"), updateFileUrl);
                    if (StringUtils.isEmpty(fileType)) {
                        fileType = updateFileType;
                    }
                    if (StringUtils.isNotEmpty(fileType)) {
                        fileType = fileType.toLowerCase();
                    }
                    // 转换失败直接用原始的链接
                    if ("pdf".equals(fileType)) {
                        invoiceInfo.put("fileType", "1");
                        invoiceInfo.put("pdfUrl", updateFileUrl);
                    } else if ("ofd".equals(fileType)) {
                        invoiceInfo.put("fileType", "4");
                        invoiceInfo.put("ofdUrl", updateFileUrl);
                    } else {
                        // XML和图片的放到图片字段
                        invoiceInfo.put("fileType", "2");
                        invoiceInfo.put("imageUrl", updateFileUrl);
                    }
                    invoiceInfo.put("synConvert", true); // 是否同步转换
                }
                logger.info("获取文件处理结果等待时长{},{}", System.currentTimeMillis() - start, fileReuslt);
                // 为原件只给第一个结果
                if (returnFirst && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                    JSONArray finalResult2 = new JSONArray();
                    invoiceInfo.put("originalState", "1"); // 是原票直接修改状态
                    finalResult2.add(invoiceInfo);
                    // Stored here so extracted_new does not recount pages from the full result.
                    fileBaseInfo.put("totalPage", 1);
                    return finalResult2;
                }

            } else {
                logger.info("获取文件处理结果第{}页结果为空", pageNo);
            }
        }
        return finalResult;
    }

    /**
     * 获取文件处理结果
     *
     * @param feature
     */
    public static JSONObject getUploadResult(Object feature) {
        // 10秒超时
        long timeOut = 10L;
        if (feature instanceof Future) {
            try {
                return ((Future<JSONObject>) feature).get(timeOut, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                logger.info("获取文件处理结果等待超时-{} InterruptedException", timeOut);
            } catch (ExecutionException e) {
                logger.info("获取文件处理结果等待超时-{} ExecutionException", timeOut);
            } catch (TimeoutException e) {
                logger.info("获取文件处理结果等待超时-{} TimeoutException", timeOut);
            }
        } else if (feature instanceof JSONObject) {
            return (JSONObject) feature;
        }
        return null;
    }

    /**
     * 按页异步上传文件
     *
     * @param fileFile
     *
     * @return 页码与上传结果的映射
     */
    public Map<Integer, Object> syncUploadSubFile(FormFileEntity fileFile) {
        // Returns null for a missing or failed entity. Otherwise keys run 1..n in sub-file order,
        // or just 1 for an unsplit file, and each value is a Future, a ready JSONObject for
        // images, or null when reading a pdf or ofd failed.
        if (null != fileFile && fileFile.getSuccess()) {
            Map<Integer, Object> result = Maps.newHashMap();
            int pageNo = 0;
            if (CollectionUtils.isEmpty(fileFile.getSubFileList())) {
                result.put(1, syncUploadOneFile(fileFile, 1));
            } else {
                int totalPage = fileFile.getSubFileList().size();
                for (FormFileEntity subFile : fileFile.getSubFileList()) {
                    pageNo++;
                    result.put(pageNo, syncUploadOneFile(subFile, totalPage));
                }
            }
            return result;
        }
        return null;
    }

    /**
     * Only pdf and ofd, matched case-insensitively, are read and sent to an upload-and-sign task;
     * any other type gets an immediate result that links the file URL as both image and snapshot.
     */
    private Object syncUploadOneFile(FormFileEntity fileFile, int totalPage) {
        Future<JSONObject> subUploadFuture = null;
        // Read on the calling thread and handed to the task, which runs on a pool thread.
        RequestContext context = RequestContext.get();
        if ("ofd".equalsIgnoreCase(fileFile.getFileType())
                || "pdf".equalsIgnoreCase(fileFile.getFileType())) {
            try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileFile.getFileUrl(),
                    FileServiceFactory.getAttachmentFileService().getInputStream(fileFile.getFileUrl()),
                    fileFile.getFileByte())) {
                byte[] streamByte = FileUtils.getByte(fileInputStream);
                // An existing hash is kept. Otherwise the hash is taken over the decoded bytes and
                // stored on the entity, so later readers of this sub-file see it.
                if (StringUtils.isEmpty(fileFile.getFileHash())) {
                    fileFile.setFileHash(FileConvertUtils.getSHA256(streamByte)); // 解密后的hash
                }
                subUploadFuture = uploadThreadPool.submit(
                        new FileUploadAndSignTask(fileFile.getFileUrl(), streamByte, fileFile.getFileName(),
                                fileFile.getFileType(), fileFile.getFileHash(), fileFile.getSignatureFlag(), null, context));
            } catch (IOException e) {
                // On a read error the future stays null, which putFileInfo treats like a failed
                // upload and falls back to the original URL.
                logger.error("文件处理失败:" + fileFile.getFileUrl(), e);
            }
        } else {
            // 图片时直接返回结果
            JSONObject result = new JSONObject();
            result.put("isOriginal", false);
            result.put("fileType", "2");
            result.put("imageUrl", fileFile.getFileUrl());
            result.put("snapshotUrl", fileFile.getFileUrl());
            result.put("subFileName", fileFile.getFileName());
            return result;
        }
        return subUploadFuture;
    }

    /**
     * Collects the interceptor's reason for each flagged invoice, joined by "；", for example
     * "发票号码[123]：reason；第2张：reason2". Position is counted from 1 and used only when the number is
     * empty. Returns null when nothing was flagged.
     */
    private String checkOverseaDomesticIntercept(JSONArray finalResult) {
        StringBuilder reasons = new StringBuilder();

        for (int i = 0; i < finalResult.size(); i++) {
            JSONObject invoiceInfo = finalResult.getJSONObject(i);

            if (null != invoiceInfo) {
                String reason = OverseaDomesticInterceptor.isDomesticInvoice(invoiceInfo);
                if (null != reason) {
                    if (reasons.length() > 0) {
                        reasons.append("；");
                    }

                    // 获取发票号码用于错误提示
                    String invoiceNo = invoiceInfo.getString("invoiceNo");
                    if (StringUtils.isNotEmpty(invoiceNo)) {
                        reasons.append(String.format(ResManager.loadKDString("发票号码[%1$s]：%2$s", "RecognitionCheckService_1",
                                "imc-rim-formplugin", new Object[0]), invoiceNo, reason));
                    } else {
                        reasons.append(String.format(ResManager.loadKDString("第%d张：%s", "RecognitionCheckService_2",
                                "imc-rim-formplugin", new Object[0]), i + 1, reason));
                    }
                }
            }
        }

        return reasons.length() > 0 ? reasons.toString() : null;
    }

    /**
     * 保存
     *
     * @return void
     */
    private void saveInvoice(JSONArray finalResult, JSONArray attachResult, boolean isHandleAttach,
                             Map<String, Object> fileBaseInfo, JSONObject businessParam,
                             IRecognitionListener recognitionListener) {
        // Saves each invoice in order, in its own try block, so one failure does not stop the
        // rest. A second pass then lets invoices rejected as duplicates take the ids of the copy
        // saved earlier in this call. The unboxing cast needs totalPage to be set in fileBaseInfo
        // first.
        String fileUrl = (String) fileBaseInfo.get("fileUrl");
        String fileName = (String) fileBaseInfo.get("fileName");
        int totalPage = (int) fileBaseInfo.get("totalPage");

        JSONArray handleResult = new JSONArray();
        // 保存入库成功的发票，用重复发票判断
        Map<String, JSONObject> saveSuccessResult = new HashMap<>(finalResult.size());
        // 有重复发票就再遍历处理
        boolean repeatSave = false;
        // Tracks serial numbers already saved in this call so a second result with the same
        // serialNo is not saved again, though it is still reported.
        Set<String> serialNosSet = new HashSet<>(8);

        for (int i = 0; i < finalResult.size(); i++) {
            try {
                JSONObject invoiceInfo = finalResult.getJSONObject(i);
                int pageNo = Integer.parseInt(invoiceInfo.get("pageNo") + "");
                // The index is 1-based over finalResult, not over the page, so the third invoice
                // overall gets index 3.
                setInvoiceSeq(invoiceInfo, businessParam, pageNo, i + 1);
                String snapshotUrl = null;

                String awsInvoiceType = invoiceInfo.getString("invoiceType");
                // The recognized type string is mapped to the internal type code, which replaces
                // invoiceType below before businessParam is merged in.
                Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
                if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
                        || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    // 根据电子发票自动签章配置设置原件状态
                    String originalConfig = RimConfigUtils.getConfig("rim_config", "einvoice_auto_sign");
                    if (StringUtils.isEmpty(originalConfig) || "0".equals(originalConfig)) {
                        invoiceInfo.put("originalState", "0");
                    } else {
                        invoiceInfo.put("originalState", "1");
                    }
                }
                // 当数电机票没有金额却有含税金额时，其不含税金额 = 含税金额 - 税额
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    try {
                        // Example: invoiceAmount 0, totalAmount 110 and tax 10 (read from
                        // taxAmount or totalTaxAmount) give invoiceAmount 100. Any failure here,
                        // such as a missing total, is only logged.
                        if (BigDecimalUtil.transDecimal(invoiceInfo.get("invoiceAmount")).compareTo(BigDecimal.ZERO) <= 0) {
                            BigDecimal totalAmount = invoiceInfo.getBigDecimal("totalAmount");
                            BigDecimal taxAmount = CommonUtils.getJsonValue(invoiceInfo, BigDecimal.class,
                                    new String[]{"taxAmount", "totalTaxAmount"});
                            BigDecimal invoiceAmount = totalAmount.subtract(taxAmount);
                            invoiceInfo.put("invoiceAmount", invoiceAmount);
                        }
                    } catch (Exception e) {
                        logger.error("数电飞机票，设置不含税金额报错, 发票号码：" + invoiceInfo.getString("invoiceNo"), e);
                    }
                }

                invoiceInfo.put("invoiceType", invoiceType);
                Long tax_org = null;
                String resourcePlugin = "";
                if (null != businessParam) {
                    // fileByte is removed first so the raw file bytes are not copied into each
                    // invoice. putAll then overwrites invoice keys with the same name, such as
                    // errcode, description, delete and uploadIndex.
                    businessParam.remove("fileByte");
                    invoiceInfo.putAll(businessParam);
                    tax_org = businessParam.getLong("tax_org");
                    resourcePlugin = businessParam.getString("resourcePlugin");
                }
                if (!ObjectUtils.isEmpty(tax_org)) {
                    invoiceInfo.put("tax_org", tax_org);
                }
                if (StringUtils.isNotEmpty(invoiceInfo.getString("snapshotUrl"))) {
                    // The snapshot is uploaded again and its URL replaced only when a non-empty
                    // new URL comes back.
                    snapshotUrl = FileUtils.downLoadAndUpload(invoiceInfo.getString("snapshotUrl"));
                }
                if (StringUtils.isNotEmpty(snapshotUrl)) {
                    invoiceInfo.put("snapshotUrl", snapshotUrl);
                }

                logger.info("发票识别查验返回数据：" + invoiceInfo);

                // 进行转换
                ConvertFieldUtil.getStandardInvoice(invoiceInfo);
                // serialNo 为空或未出现过才保存
                if (StringUtils.isEmpty(invoiceInfo.getString("serialNo"))
                        || serialNosSet.add(invoiceInfo.getString("serialNo"))) {
                    // 报销签收时由保存服务设置删除标识
                    if ("sign_by_expense".equals(resourcePlugin)) {
                        InvoiceSaveService invoiceSaveService = InvoiceSaveService
                                .newInstance(invoiceInfo.getString("invoiceType"));
                        if (invoiceSaveService != null) {
                            invoiceInfo.put("delete", invoiceSaveService.setInvoiceFiled(invoiceInfo));
                        }
                    }
                    String fileHash = invoiceInfo.getString("fileHash");
                    String errcode = invoiceInfo.getString("errcode");
                    // errcode 4999 comes from getCheckFlag when checking was turned off; for VAT
                    // types it marks the invoice with check status "3".
                    if ("4999".equals(errcode)
                            && InvoiceConvertUtils.isVatInvoiceType(invoiceInfo.getLong("invoiceType"))) {
                        // 未查验的增值税发票设置查验状态
                        invoiceInfo.put("checkStatus", "3");
                    }

                    try {
                        Date invoiceDate = invoiceInfo.getDate("invoiceDate");
                        if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                            // Train tickets keep only the date; every other type is saved with a
                            // time part.
                            invoiceInfo.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd"));
                        } else {
                            invoiceInfo.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                        }
                        // 本地保存发票
                        invoiceCollectService.saveInvoice(invoiceInfo, fileUrl, fileHash);
                        // 记录保存成功的发票
                        String invoiceUniqueKey = invoiceInfo.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY);
                        if (StringUtils.isNotEmpty(invoiceUniqueKey)) {
                            JSONObject saveResult = saveSuccessResult.get(invoiceUniqueKey);
                            // 不存在或者以前保存的不是未查验保存，直接覆盖
                            if (null == saveResult) {
                                // For example, a key first stored from an unchecked save keeps
                                // that entry, while any other earlier entry is replaced by the
                                // latest save.
                                saveSuccessResult.put(invoiceUniqueKey, invoiceInfo);
                            } else if (!InvoiceSaveConstant.SAVE_METHOD_SAVEUNCHECK.equals(
                                    saveResult.get(InvoiceSaveConstant.PARAM_SAVE_METHOD))) {
                                saveSuccessResult.put(invoiceUniqueKey, invoiceInfo);
                            }
                        }
                    } catch (Exception e) {
                        logger.info("保存发票报错:{}", e);
                        // 保存失败只记录
                        String errorMsg = String.format(
                                ResManager.loadKDString("发票数据保存异常，请联系管理员。[traceId:%1$s,错误信息:%2$s]",
                                        "RecognitionCheckService_0", "imc-rim-common", new Object[0]),
                                RequestContext.get().getTraceId(), e.getMessage());
                        // 发票重复录入的另外处理
                        if (e instanceof MsgException) {
                            String errorCode = ((MsgException) e).getErrorCode();
                            // 记录错误码、消息
                            if (ErrorType.REPEAT_SAVE_INVOICE.getCode().equals(errorCode)) {
                                repeatSave = true;
                                invoiceInfo.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY, ((MsgException) e).getData());
                            }
                            errorMsg = ((MsgException) e).getErrorMsg();
                            invoiceInfo.put("errorCode", errorCode);
                        }

                        invoiceInfo.put("errorMsg", errorMsg);
                    }
                    String isSaleListInvoice = invoiceInfo.getString("isSaleListInvoice");
                    // 从系统参数中获取开票明细配置
                    Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
                    String isDealSaleList = configMap.get("is_dealsalelist");
                    // 销货清单发票处理清单关联
                    if ("1".equals(isSaleListInvoice) && !"0".equals(isDealSaleList)) {
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceInfo);
                    }
                    logger.info("发票助手本地上传保存发票后的数据：" + invoiceInfo);
                }
                // handleResult holds the same objects as finalResult, so edits made in the repeat
                // pass also show in the listener callbacks.
                handleResult.add(invoiceInfo);
            } catch (Throwable t) {
                // If anything outside the save block throws, the invoice is still reported, in
                // whatever state it had reached.
                handleResult.add(finalResult.getJSONObject(i));
                logger.info("发票入库失败：", t);
            }
        }

        // 对重复入库识别的进行再次处理,符合就把serialNo给到，重复识别发票，同时获取unCheckId
        if (repeatSave) {
            for (int i = 0; i < finalResult.size(); i++) {
                JSONObject invoiceInfo = finalResult.getJSONObject(i);
                String invoiceUniqueKey = invoiceInfo.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY);
                if (StringUtils.isNotEmpty(invoiceUniqueKey)
                        && ErrorType.REPEAT_SAVE_INVOICE.getCode().equals(invoiceInfo.getString("errorCode"))) {
                    JSONObject saveResult = saveSuccessResult.get(invoiceUniqueKey);
                    if (null != saveResult) {
                        invoiceInfo.remove("errorCode");
                        invoiceInfo.remove("errorMsg");
                        invoiceInfo.put("serialNo", saveResult.getString("serialNo"));
                        invoiceInfo.put("unCheckId", saveResult.getString("unCheckId"));
                        invoiceInfo.put("invoice_info", saveResult.getString("invoice_info"));
                        invoiceInfo.put("mainId", saveResult.getString("mainId"));
                        invoiceInfo.put(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY,
                                saveResult.getString(InvoiceSaveConstant.PARAM_INVOICE_UNIQUE_KEY));
                        invoiceInfo.put(InvoiceSaveConstant.PARAM_SAVE_METHOD,
                                saveResult.getString(InvoiceSaveConstant.PARAM_SAVE_METHOD));
                    }
                }
            }
        }
        if (null != recognitionListener) {
            // 根据结果集处理文件
            finallyHandleResult(handleResult, isHandleAttach, attachResult, fileUrl, fileName, totalPage,
                    recognitionListener);
        }
    }

    /**
     * 根据结果集处理文件
     *
     * @return void
     */
    private void finallyHandleResult(JSONArray handleResult, boolean isHandleAttach, JSONArray attachResult,
                                     String fileUrl, String fileName, int totalPage,
                                     IRecognitionListener recognitionListener) {
        // 按pageNo分组
        Map<Integer, List<Object>> handleMap = handleResult.stream()
                .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
        // 清单结果
        Map<Integer, List<Object>> handleAttachMap = Maps.newLinkedHashMap();
        // When isHandleAttach is true the sale lists were already sent, so this map stays empty
        // and nothing is sent twice.
        if (!isHandleAttach) {
            // 按pageNo分组
            handleAttachMap = attachResult.stream()
                    .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
        }
        JSONArray handleAttachArray = new JSONArray();
        for (Map.Entry<Integer, List<Object>> entry : handleMap.entrySet()) {
            int pageNo = entry.getKey();
            JSONArray invoiceArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
            logger.info("handleAttachMap:{}", handleAttachMap);
            if (!handleAttachMap.isEmpty()) {
                logger.info("添加清单到发票结果集通知前端：{}", pageNo);
                for (Map.Entry<Integer, List<Object>> attachEntry : handleAttachMap.entrySet()) {
                    int attachPageNo = attachEntry.getKey();
                    if (pageNo == attachPageNo) {
                        invoiceArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
                    }

                }
            }

            // 页码大于总页数时取总页数
            if (pageNo > totalPage) {
                pageNo = totalPage;
            }
            RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
                    invoiceArray);
            recognitionListener.handle(listener);
        }

        for (Map.Entry<Integer, List<Object>> attachEntry : handleAttachMap.entrySet()) {
            // Only pages missing from the invoice grouping are collected, and only when some
            // invoice page exists. With no invoices at all, the sale lists are not sent from here.
            if (!handleMap.isEmpty() && !handleMap.containsKey(attachEntry.getKey())) {
                handleAttachArray.addAll(JSONArray.parseArray(JSON.toJSONString(attachEntry.getValue())));
            }
        }
        if (!handleAttachArray.isEmpty()) {
            // 按pageNo分组
            Map<Integer, List<Object>> handleAttach = handleAttachArray.stream()
                    .collect(Collectors.groupingBy(v -> ((JSONObject) v).getInteger("pageNo")));
            for (Map.Entry<Integer, List<Object>> entry : handleAttach.entrySet()) {
                int pageNo = entry.getKey();
                JSONArray attachArray = JSONArray.parseArray(JSON.toJSONString(entry.getValue()));
                RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, pageNo, totalPage,
                        attachArray);
                recognitionListener.handle(listener);
            }
        }
    }

    private boolean getCheckFlag(JSONObject businessParam) {
        // Checking is on by default, including when businessParam is null; only notCheck "1" turns
        // it off.
        boolean isCheck = true;
        if (null != businessParam) {
            isCheck = !"1".equals(businessParam.getString("notCheck"));
        }
        // Reached only with a non-null businessParam, since isCheck can be false only through it.
        // Code 4999 and its description are later copied into every invoice by saveInvoice.
        if (!isCheck) {
            businessParam.put("errcode", "4999");
            businessParam.put("description", CheckContant.getCheckResultDesc("4999"));
        }
        return isCheck;
    }

}
