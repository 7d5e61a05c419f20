/*
 * Recognizes an uploaded electronic accounting voucher file for a pilot organization and turns it
 * into a saved voucher record plus a saved invoice. dealVoucher checks the organization flag and
 * the inputs, then extracted runs the pipeline. That pipeline filters unsuitable files and starts
 * an async upload of the original on a shared pool. It validates zip contents, parses the file
 * either through the AWS service or by local analysis, and converts the XBRL to invoice JSON. It
 * then uploads the voucher file, saves the voucher and invoice in transactions and notifies the
 * listener. saveInvoice serializes concurrent saves of one invoice number with a distributed lock
 * and hands its result to waiting callers through the cache. The remaining static methods are
 * lookups and type checks.
 */
package kd.imc.rim.common.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.XbrlTypeConstant;
import kd.imc.rim.common.helper.ElectAccVoucherHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;
import kd.imc.rim.common.invoice.recognition.listener.IRecognitionListener;
import kd.imc.rim.common.invoice.recognition.listener.RecognitionListenerResult;
import kd.imc.rim.common.invoice.recognitionnew.task.FileUploadAndSignTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.FormFileEntity;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.extract.ZipExtractUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * 电子会计凭证
 *
 */
public class ElectAccVoucherService {
	private static Log logger = LogFactory.getLog(ElectAccVoucherService.class);

	/**
	 * Compared with the configured "rimpl" value; an empty value or this exact class name selects
	 * the AWS recognition path.
	 */
	private static final String awsRecognitionImpl = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";
    /**
     * This key and the five below name the fields that saveVoucher reads from the certificate
     * info, and that read happens only when it is a Map.
     */
    private static final String CERTIFICATE_INFO = "certificateInfo";
    private static final String CERT_SUBJECT_INFO = "certSubjectInfo";
    private static final String SERIAL_NUMBER = "serialNumber";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String ISSUER = "issuer";

	/**
	 * Static, so every instance shares these 10 threads for original-file uploads; extra tasks
	 * wait in the pool's queue.
	 */
	private static ThreadPool xbrlUploadThreadPool = ThreadPools.newFixedThreadPool("xbrlUploadThreadPool", 10);

	private ElectAccVoucherHelper electAccVoucherHelper = new ElectAccVoucherHelper();

	/**
	 * 电子会计凭证识别
	 * 
	 * @param fileUrl           影像文件
	 * @param fileName          影像文件名称
	 * @param orgId             当前登录组织
	 * @param businessParam     增量，机器人参数
	 * @param recognitionListener 识别结果监听
	 */
	public JSONObject dealVoucher(String fileUrl, String fileName, Object orgId, JSONObject businessParam,
			IRecognitionListener recognitionListener) throws IOException {
		JSONObject result = new JSONObject();
		// 判断是否是电子凭证试点企业
		boolean isVoucherOrg = checkOrg(orgId);
		// Non-pilot organizations, including a null orgId or a failed flag lookup, get errcode
		// 0004 and no parsing.
		if (!isVoucherOrg) {
			result.put("errcode", "0004");
			result.put("description", ResManager.loadKDString("非电子会计凭证试点企业","ElectAccVoucherService_0", "imc-rim-common"));
			return result;
		}
		// An empty URL or name returns an empty JSON with no errcode at all, unlike the other
		// exits.
		if (StringUtils.isEmpty(fileUrl) || StringUtils.isEmpty(fileName)) {
			return result;
		}
		logger.info("电子会计凭证解析开始：{}", fileName);
		return extracted(fileUrl, fileName, orgId, businessParam, recognitionListener);
	}

	/**
	 * @param orgId 当前登录组织
	 * @param businessParam 增量，机器人参数
	 * @param recognitionListener 识别结果监听
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private JSONObject extracted(String fileUrl, String fileName, Object orgId, JSONObject businessParam,
			IRecognitionListener recognitionListener) throws IOException {
		JSONObject result = new JSONObject();
		Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
		String recognitionImplStr = configMap.get("rimpl");
		// The AWS path is also the default, so an unconfigured system takes it.
		boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr)
				|| awsRecognitionImpl.equals(recognitionImplStr);
		RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
		// Bytes supplied by the caller in businessParam are handed to the file-entity lookup and
		// the stream decoder; without businessParam they stay null.
		byte[] fileByte = null;
		if (businessParam != null) {
			fileByte = businessParam.getBytes("fileByte");
		}
		// 获取文件实体信息
		FormFileEntity fileEntity = recognitionCheckHelper.getFormFileEntity(fileUrl, fileName, fileByte);
		String fileType = FileUtils.getFileType(fileName);
		// 过滤PDF多张数电发票和数电机票、火车票
		if (fileEntity != null) {
			JSONArray invoice = fileEntity.getInvoiceInfo();
			if (invoice != null) {
				// More than one invoice in the file returns an empty result without an errcode, so
				// the file is not treated as a voucher.
				if (invoice.size() > 1) {
					logger.info("电子会计凭证解析-pdf文件包含多张发票跳过");
					return result;
				} else if (invoice.size() == 1) {
					Long invoiceType = invoice.getJSONObject(0).getLong("invoiceType");
					// Only the PDF form of an air or train e-invoice is skipped; the same types in
					// OFD or XML continue.
					if ("pdf".equalsIgnoreCase(fileType) && (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
							|| InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType))) {
						logger.info("电子会计凭证解析-数电飞机火车pdf文件跳过");
						return result;
					}
				}
			}
		}
		// Any Throwable inside this block, including a rethrown save error, ends in the catch
		// below with errcode 0002; the stream is closed either way.
		try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileUrl, FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl),fileByte);) {

			//文件上传并异步验签
			fileByte = FileUtils.getByte(fileInputStream);
			//文件上传服务，记录原始文件
			Future<JSONObject> xbrlUploadSubmit = null;
			// Zip packages get no original-file upload, so the future stays null, uploadGet is
			// never reached and originalState later becomes "0" unless isUploadOriginal is true.
			if (!"zip".equalsIgnoreCase(fileType)) {
				xbrlUploadSubmit = xbrlUploadThreadPool.submit(
						new FileUploadAndSignTask(fileEntity.getFileUrl(), fileByte, fileEntity.getFileName(), fileEntity.getFileType(), fileEntity.getFileHash(), fileEntity.getSignatureFlag(), "1", RequestContext.get()));
			}
			// A non-null value only comes from a failed zip check and is returned unchanged as the
			// final result.
			JSONObject checkZipFileResult = checkZipFile(fileByte, fileType);
			if (Objects.nonNull(checkZipFileResult)) return checkZipFileResult;

			//调用AWS的识别和单据化
			long startTime = System.currentTimeMillis();
			if (isAwsRecognition) {
				result = electAccVoucherHelper.getByAwsAPI(orgId, fileByte, fileName);
			} else {
				//1.调用文件解析
				result = electAccVoucherHelper.getByAnalysis(fileType, fileByte);
				// The signature check result is read only on the local-analysis path; the AWS path
				// is not checked here.
				boolean signPassFlag = result.getBoolean("signPassFlag");
				if (!signPassFlag) {
					result.put("errcode", "0004");
					result.put("description", ResManager.loadKDString("电子会计凭证验签不通过。","ElectAccVoucherService_1", "imc-rim-common"));
					return result;
				}
			}
			// Either path must report "0000" to continue; any other code goes back to the caller
			// as it is.
			if (!"0000".equals(result.getString("errcode"))) {
				// 失败
				return result;
			}
			String xbrlInfo = result.getString("xbrlInfo");
			//转换xbrl
			JSONObject resultInvoice = electAccVoucherHelper.toInvoiceJson(xbrlInfo, orgId, businessParam);
			if (resultInvoice == null) {
				result.put("errcode", "0005");
				result.put("description", ResManager.loadKDString("电子会计凭证转换失败。","ElectAccVoucherService_2", "imc-rim-common"));
				return result;
			}
			//上传xbrl文件
			String voucherFileUrl = getVoucherFileUrl(fileType, fileByte, xbrlInfo);

			// Waits for the async upload only when the converted invoice explicitly says the
			// original is not uploaded; otherwise the task's result is never read.
			if (resultInvoice.containsKey("isUploadOriginal")
					&& !resultInvoice.getBoolean("isUploadOriginal")
					&& xbrlUploadSubmit != null) {
				uploadGet(xbrlUploadSubmit, resultInvoice);
			}
			// 补充发票数据
			if (resultInvoice.containsKey("isUploadOriginal")
					&& resultInvoice.getBoolean("isUploadOriginal")) {
				resultInvoice.put("originalState", "1");
			} else if (!"zip".equalsIgnoreCase(fileType)) {
				resultInvoice.put("originalState", "1");
				resultInvoice.put("originalTime", new Date());
			} else {
				resultInvoice.put("originalState", "0");
			}
			// The serial number keys both the voucher record and the generated file name, so one
			// is generated when conversion supplied none.
			String serialNo = resultInvoice.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				serialNo = UUID.randomUUID();
				resultInvoice.put("serialNo", serialNo);
			}
			if("zip".equalsIgnoreCase(fileType)){
				resultInvoice.put("isZipFile",Boolean.TRUE);
			}
			// saveInvoice merges businessParam into this object and may overwrite fileType, which
			// is why it is set again before building the response.
			resultInvoice.put("fileType", FileUtils.convertFileTypeNum(fileType));
			resultInvoice.put("fileName", fileName);
			resultInvoice.put("fileHash", fileEntity.getFileHash());
			// The voucher is saved in this transaction and the invoice in its own nested one that
			// commits under the lock, so a failure rolls back whatever has not committed yet.
			// The error goes into errorMsg and the method still reports success. It fails
			// only when businessParam has throwSaveError "1", and then the outer catch turns the
			// rethrow into errcode 0002.
			try (TXHandle h1 = TX.required();) {
				try {
					String xbrlType = resultInvoice.getString("xbrlType");
					String invoiceDate = resultInvoice.getString("invoiceDate");
					Long invoiceType = resultInvoice.getLong("invoiceType");
					// Voucher types without a known prefix yield null, and the uploaded file's own
					// name is stored instead.
					String xbrlName = getTargetName(serialNo, xbrlType, invoiceType, invoiceDate);
					if (xbrlName == null) {
						xbrlName = fileName;
					}
					saveVoucher(serialNo, xbrlName, voucherFileUrl, xbrlType, resultInvoice.get(CERTIFICATE_INFO));
					// Set before saveInvoice so the saved invoice carries the voucher flag.
					resultInvoice.put("xbrlFlag", "1");
					// 保存发票
					resultInvoice = saveInvoice(businessParam, resultInvoice, fileUrl, fileByte);
				} catch (Throwable throwable) {
					logger.info("保存电子会计凭证出错：{}", throwable);
					h1.markRollback();
					//结果信息补充
					String errorMsg = String.format(ResManager.loadKDString("电子会计凭证保存异常或者发票数据保存异常，请联系管理员。[traceId:%1$s,错误信息:%2$s]", "ElectAccVoucherService_9", "imc-rim-common"),
						RequestContext.get().getTraceId(),throwable.getMessage());
					// A MsgException's own message replaces the formatted message with the trace
					// id.
					if (throwable instanceof MsgException) errorMsg = ((MsgException)throwable).getErrorMsg();
					resultInvoice.put("errorMsg", errorMsg);
					if (businessParam!= null && "1".equals(businessParam.getString("throwSaveError"))) throw throwable;
				}
			}
			// mainId is only present once the invoice save produced one; the reload gives a
			// persisted object the type-specific service can fill and save again.
			if (resultInvoice.get("mainId") != null) {
				// 回写数据
				DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle(resultInvoice.get("mainId"),
						"rim_invoice");
				String invoiceType = resultInvoice.getString("invoiceType");
				InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceType);
				// Invoice types with no registered save service skip this second save.
				if (service != null) {
					service.setMainInvoiceInfo(invoiceObject);
					SaveServiceHelper.save(new DynamicObject[] { invoiceObject });
				}
			}
			// 设置发票顺序
			RecognitionCheckService.setInvoiceSeq(resultInvoice, businessParam, 0, 0);
			result.put("errcode", "0000");
			result.put("description", ResManager.loadKDString("操作成功","ElectAccVoucherService_8","imc-rim-common"));
			JSONArray resultArray = new JSONArray();
			resultInvoice.put("fileType",
					FileUtils.convertFileTypeNum(FileUtils.getFileType(fileName)));
			resultArray.add(resultInvoice);
			result.put("data", resultArray);
			// 结果通知
			RecognitionListenerResult listener = new RecognitionListenerResult(fileUrl, fileName, 1, 1, resultArray);
			if (recognitionListener != null) {
				recognitionListener.handle(listener);
			}
			logger.info("电子会计凭证总耗时：{}", (System.currentTimeMillis() - startTime));
		} catch (Throwable throwable) {
			logger.info("解析电子会计凭证出错。：{}", throwable);
			result.put("errcode", "0002");
			result.put("description", ResManager.loadKDString("解析电子会计凭证出错。", "ElectAccVoucherService_4", "imc-rim-common"));
		}
		return result;
	}

	/**获取凭证文件目标名称*/
	private String getTargetName(String serialNo, String xbrlType, Long invoiceType, String invoiceDate) {
		String prefix = "";
		if (StringUtils.isNotEmpty(invoiceDate)) {
			invoiceDate = invoiceDate.replaceAll("-", "");
		}
		if (XbrlTypeConstant.AIR_ELE.getCode().equals(xbrlType)) {
			prefix = "atr_issuer_";
		} else if (XbrlTypeConstant.BANK_RECEIPT.getCode().equals(xbrlType)) {
			prefix = "bker_issuer_";
		} else if (XbrlTypeConstant.BANK_STATEMENT.getCode().equals(xbrlType)) {
			prefix = "bkrs_issuer_";
		} else if (XbrlTypeConstant.FINANCIAL.getCode().equals(xbrlType)) {
			prefix = "efi_issuer_";
		} else if (XbrlTypeConstant.TRAIN_ELE.getCode().equals(xbrlType)) {
			prefix = "rai_issuer_";
		} else if (XbrlTypeConstant.COVERINGWARRANT.getCode().equals(xbrlType)) {
			prefix = "ntrev_gpm_issuer_";
		} else if (XbrlTypeConstant.E_VAT.getCode().equals(xbrlType)) {
			// Within the VAT voucher type, only the ordinary electronic invoice gets the ordinary
			// prefix; every other invoice type is named as special.
			if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType)) {
				prefix = "inv_ord_issuer_";
			} else {
				prefix = "inv_spcl_issuer_";
			}
		}
		if (StringUtils.isEmpty(prefix)) {
			return null;
		}
		return prefix + invoiceDate + '_' + serialNo + ".xml";
	}

	/**
	 * @param fileByte
	 * @param fileType
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private JSONObject checkZipFile(byte[] fileByte, String fileType) {
		//zip增加校验
		if ("zip".equalsIgnoreCase(fileType)) {
			int fileLimit = 2;
			Map<String, String> zipFileMap = ZipExtractUtil.extractFileForXml(fileByte);
			// 文件个数检查
			if (zipFileMap.isEmpty()) {
				return ResultContant.createJSONObject("0002",
						ResManager.loadKDString("解析zip压缩包为空", "ElectAccVoucherService_5",
								"imc-rim-common"));
			}
			if (zipFileMap.size() != fileLimit) {
				return ResultContant
						.createJSONObject("0003", String
								.format(ResManager.loadKDString("zip压缩包仅包含%1$s个文件。", "ElectAccVoucherService_6",
										"imc-rim-common"), zipFileMap.size()));
			}
			// 文件类型检查
			for (Map.Entry<String, String> entry : zipFileMap.entrySet()) {
				String key = entry.getKey();
				boolean checkFileType = FileUtils.checkFileType(key, new String[] { "xml", "sign" });
				if (!checkFileType) {
					return ResultContant
							.createJSONObject("0003",
									ResManager.loadKDString("解析zip压缩包只能包含xml/sign文件。",
											"ElectAccVoucherService_7", "imc-rim-common"));
				}
			}
		}
		return null;
	}

	/**
	 * @param businessParam
	 * @param resultInvoice
	 * @param fileUrl
	 * @param fileByte
	 * @return com.alibaba.fastjson.JSONObject
	 */
	private JSONObject saveInvoice(JSONObject businessParam, JSONObject resultInvoice, String fileUrl, byte[] fileByte) {
		Long tax_org = null;
		if (null != businessParam) {
			businessParam.remove("fileByte");
			resultInvoice.putAll(businessParam);
			tax_org = businessParam.getLong("tax_org");
		}
		// 判断维护的税务组织
		if (!ObjectUtils.isEmpty(tax_org)) {
			resultInvoice.put("tax_org", tax_org);
		}
		InvoiceCollectService invoiceCollectService = new InvoiceCollectService();
		// SHA-256 over the decoded bytes, not the fileHash taken from the file entity.
		String fileHash = FileConvertUtils.getSHA256(fileByte);
		if (StringUtils.isEmpty(resultInvoice.getString("serialNo"))) {
			resultInvoice.put("serialNo", UUID.randomUUID());
		}
		// The lock name is the invoice number plus "saveVoucher", so concurrent recognitions of
		// the same invoice number compete for the same lock.
		try (DLock lock = DLock.create(resultInvoice.getString("invoiceNo") + "saveVoucher",
				"saveVoucherLock");) {
			// 加锁，避免并发解析重复
			if (lock.tryLock(10 * 1000)) {
				if (!resultInvoice.containsKey("checkStatus")) {
					resultInvoice.put("checkStatus", "1");
				}
				// 在锁内独立事务提交，释放锁前发票已落库
				try (TXHandle h2 = TX.requiresNew();) {
					try {
						resultInvoice = invoiceCollectService.saveInvoice(resultInvoice, fileUrl, fileHash);
					} catch (Throwable throwable) {
						h2.markRollback();
						throw throwable;
					}
				}
				CacheHelper.put(resultInvoice.getString("invoiceNo") + "saveVoucher",
						resultInvoice.toJSONString(), 10000);
			} else {
				JSONObject cacheObject = JSON.parseObject(
						CacheHelper.get(resultInvoice.getString("invoiceNo") + "saveVoucher"));
				if (cacheObject != null) {
					resultInvoice = cacheObject;
					CacheHelper.remove(resultInvoice.getString("invoiceNo") + "saveVoucher");
				}
			}
		}
		return resultInvoice;
	}

	/**
	 * 获取是否是电子凭证试点企业
	 *
	 * @param orgId
	 * @return boolean
	 */
	public static boolean checkOrg(Object orgId) {
		logger.info("获取企业电子会计凭证开关：{},当前登陆组织：{}", orgId, RequestContext.get().getOrgId());
		boolean isVoucherOrg = false;
		try {
			if (orgId != null) {
				orgId = Long.parseLong(orgId.toString()) == 0L ? RequestContext.get().getOrgId() : orgId;
				DynamicObject orgObject = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
				if (orgObject != null && "1".equals(orgObject.get("epinfo.isvoucher"))) {
					isVoucherOrg = true;
				}
			}
		} catch (Throwable t) {
			logger.info("获取企业电子会计凭证开关出错：{}", t);
			isVoucherOrg = false;
		}
		return isVoucherOrg;
	}

	/**
	 * A zip package is stored as its original bytes with type zip; any other input stores only the
	 * parsed XBRL text, UTF-8 encoded, as an xml file.
	 */
	private static String getVoucherFileUrl(String fileType, byte[] fileByte, String xbrlInfo) throws IOException {
		String fileUploadUrl;
		// 根据文件类型保存文件
		if ("zip".equalsIgnoreCase(fileType)) {
			fileUploadUrl = FileConvertUtils.upload(fileByte, fileType);
		} else {
			try(InputStream bs = new ByteArrayInputStream(xbrlInfo.getBytes(StandardCharsets.UTF_8));){
				fileUploadUrl = FileConvertUtils.upload(FileUtils.getByte(bs), "xml");
			}
		}
		return fileUploadUrl;
	}

	/**
	 * @param xbrlUploadSubmit
	 * @param resultInvoice
	 */
	private static void uploadGet(Future<JSONObject> xbrlUploadSubmit, JSONObject resultInvoice) {
		try {
			JSONObject result = xbrlUploadSubmit.get();
			if (result != null) {
				resultInvoice.put("imageUrl", result.getString("imageUrl"));
				resultInvoice.put("ofdUrl", result.getString("ofdUrl"));
				resultInvoice.put("pdfUrl", result.getString("pdfUrl"));
				resultInvoice.put("snapshotUrl", result.getString("imageUrl"));
				resultInvoice.put("synConvert", result.getString("synConvert"));
			}
		} catch (Exception e) {
			logger.info("电子会计凭证文件上传出错：{}", e);
		}
	}

	/**
	 * 保存会计凭证
	 * @param serialNo 流水号
	 * @param xbrlName 文件名称
	 * @param fileUploadUrl 凭证存放fileid
	 * @param xbrlType 凭证类型
	 * @param certificateInfo 证书信息
	 */
	public static void saveVoucher(String serialNo, String xbrlName, String fileUploadUrl, String xbrlType, Object certificateInfo) {
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher",
				"id, serial_no, xbrl_name, xbrl_url, xbrl_type, receive_xbrl_url, receive_xbrl_name, create_time, update_time,cert_subject_info,serial_number,start_time,end_time,issuer",
				new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		String certSubjectInfo = null;
		String serialNumber = null;
		String startTime = null;
		String endTime = null;
		String issuer = null;
		if (certificateInfo instanceof Map) {
			JSONObject jsonObject = new JSONObject((Map) certificateInfo);
			certSubjectInfo = jsonObject.getString(CERT_SUBJECT_INFO);
			serialNumber = jsonObject.getString(SERIAL_NUMBER);
			startTime = jsonObject.getString(START_TIME);
			endTime = jsonObject.getString(END_TIME);
			issuer = jsonObject.getString(ISSUER);
		}
		if (voucherObject == null) {
			voucherObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_voucher");
			voucherObject.set("serial_no", serialNo);
			voucherObject.set("xbrl_name", xbrlName);
			voucherObject.set("xbrl_url", fileUploadUrl);
			voucherObject.set("xbrl_type", xbrlType);
			voucherObject.set("receive_xbrl_url", "");
			voucherObject.set("receive_xbrl_name", "");
			voucherObject.set("create_time", new Date());
			voucherObject.set("update_time", new Date());
			voucherObject.set("cert_subject_info", certSubjectInfo);
			voucherObject.set("serial_number", serialNumber);
			voucherObject.set("start_time", startTime);
			voucherObject.set("end_time", endTime);
			voucherObject.set("issuer", issuer);
		} else {
			voucherObject =
					BusinessDataServiceHelper.loadSingle(voucherObject.get("id"), "rim_invoice_voucher");
			voucherObject.set("xbrl_name", xbrlName);
			voucherObject.set("xbrl_url", fileUploadUrl);
			voucherObject.set("xbrl_type", xbrlType);
			voucherObject.set("update_time", new Date());
			voucherObject.set("cert_subject_info", certSubjectInfo);
			voucherObject.set("serial_number", serialNumber);
			voucherObject.set("start_time", startTime);
			voucherObject.set("end_time", endTime);
			voucherObject.set("issuer", issuer);
		}
		SaveServiceHelper.save(new DynamicObject[] {voucherObject});
	}

	/**
	 * 判断是否已存在会计凭证
	 * @param serialNo 流水号
	 */
	public static boolean isExistVoucher(String serialNo) {
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice_voucher",
				"id, serial_no, xbrl_name, xbrl_url, xbrl_type, receive_xbrl_url, receive_xbrl_name, create_time, update_time",
				new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		return voucherObject != null;
	}

	/**
	 * 判断发票类型和文件类型是否正确
	 */
	public static boolean isCheckVoucherFileType(Long invoiceType, String fileType) {
		boolean eleInvoiceFlag =
				(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType))
						&& "xml".equalsIgnoreCase(fileType);
		boolean eleAirTrainFlag = (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)
				|| InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType))
				&& ("ofd".equalsIgnoreCase(fileType) || "xml".equalsIgnoreCase(fileType));
		boolean vatInvoiceFlag =
				(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType))
						&& ("zip".equalsIgnoreCase(fileType) || "xml".equalsIgnoreCase(fileType));
		boolean finalInvoiceFlag = InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType) && "pdf".equalsIgnoreCase(fileType);
		return eleInvoiceFlag || eleAirTrainFlag || vatInvoiceFlag || finalInvoiceFlag;
	}

	/**
	 * 判断电子会计凭证结果
	 * @param serialNo 流水号
	 */
	public static boolean isExistXbrlFlag(String serialNo) {
		DynamicObject voucherObject = QueryServiceHelper.queryOne("rim_invoice", "ext_info",
				new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		return voucherObject != null;
	}

}
