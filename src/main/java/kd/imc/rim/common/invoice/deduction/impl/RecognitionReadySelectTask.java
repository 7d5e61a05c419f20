/*
 * Recognises one scanned invoice image and runs pre-selection for deduction on each invoice found
 * in it, as a Callable executed on a worker thread. The constructor marks the URL as waiting in
 * the page's cache file. call() copies the request context and sends the URL to
 * RecognitionCheckService. For each recognised invoice it either records the recognition error or
 * builds an unsaved rim_invoice object, which getPredeductionResult uses to find the stored
 * invoice and pre-deduct it through ReadyDeductSelectSerive. Every outcome is cached under the URL
 * with the URL's status set to success or fail, and then saveLog writes one log entry per result.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.invoice.recognition.RecognitionCheckParentTask;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.service.RecognitionCheckService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class RecognitionReadySelectTask implements Callable<JSONObject> {
	private static Log logger = LogFactory.getLog(RecognitionReadySelectTask.class);
	private RequestContext rc;
	private String url;
	private String name;
	private String pageId;
	private Long orgId;
	private Long taxOrgId;
	private Date taxPeriod;
	private JSONObject config;

    /**
     * These status values are written into the page's cache file for each URL and tell the page
     * whether results for that URL are ready.
     */
    public static final String waiting = "waiting";
    public static final String success = "success";
    public static final String fail = "fail";

	public RecognitionReadySelectTask(RequestContext requestContext,
                                          String url, String name, String pageId,
                                          Long orgId, Long taxOrgId, Date taxPeriod, JSONObject config) {
        // This runs in the constructor on the submitting thread, so the waiting status exists
        // before the executor starts call.
        RecognitionCheckParentTask.saveCacheFile(pageId, url, waiting);
        this.rc = requestContext;
        this.url = url;
        this.name = name;
        this.pageId = pageId;
        this.orgId = orgId;
        this.taxOrgId = taxOrgId;
        this.taxPeriod = taxPeriod;
        this.config = config;
    }

	@Override
	public JSONObject call() {
		// call runs on another thread; copying rc lets the service calls and RequestContext.get()
		// in saveLog see the submitting user's context.
		RequestContext.copyAndSet(rc);
		// An empty URL returns null without changing the cached status, which stays waiting.
		if (StringUtils.isEmpty(url)) {
			return null;
		}
		JSONArray resultArray = new JSONArray();
		JSONObject result = new JSONObject();
		// 拼装业务参数
		JSONObject businessParam = new JSONObject();
		businessParam.put("resource", ResManager.loadKDString("扫描仪预勾选", "RecognitionReadySelectTask_0", "imc-rim-common"));
		businessParam.put("org_id", orgId);
		businessParam.put("tax_org", taxOrgId);
		JSONObject invoiceResult = RecognitionCheckService.getInstance().recognitionCheckInvoice(
				url, name, null, businessParam);
		logger.info("扫描仪预勾选识别的发票信息： " + invoiceResult);
		if (ResultContant.isSuccess(invoiceResult)) {
			JSONArray invoiceArray = invoiceResult.getJSONArray("data");
			if (invoiceArray != null) {
				CacheHelper.put(pageId + "refresh", "1", 90);
				// One batch number is shared by all invoices recognised from this image, so their
				// pre-deductions are grouped together.
				String batchNo = UUID.getBatchNo("READY");
				try {
                    for (int i = 0; i < invoiceArray.size(); i++) {
                        JSONObject invoice = invoiceArray.getJSONObject(i);
                        // A blank errcode or "0000" means recognition succeeded for that invoice;
                        // any other code is recorded as "0011" with the recogniser's description
                        // and gets no pre-deduction.
                        if (!StringUtils.isEmpty(invoice.getString("errcode"))
                                && !"0000".equals(invoice.getString("errcode"))) {
                            result = new JSONObject();
                            result.put("errcode", "0011");
                            result.put("desc", invoice.getString("description"));
                            result.put("org_id", orgId);
                            result.put("taxorg_id", taxOrgId);
                            result.put("tax_period", DateUtils.format(config.getDate("taxPeriod"), "yyyy-MM"));
                            result.put("invoice_info", invoice);
                            resultArray.add(result);
                        } else {
							// The recogniser's type is mapped to the code that picks a save
							// service, which fills the main fields of a new, unsaved rim_invoice
							// used only as lookup keys.
							String invoiceType = InputInvoiceTypeEnum.getAwsType(invoice.getString("invoiceType"));
							InvoiceSaveService saveService = InvoiceSaveService.newInstance(invoiceType);
							DynamicObject mainDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
							saveService.setMainFieldValue(invoice, mainDynamicObject);
							// result is reassigned for each invoice, so call returns the entry for
							// the last invoice processed.
							result = getPredeductionResult(mainDynamicObject, batchNo, orgId);
							result.put("org_id", orgId);
							result.put("taxorg_id", taxOrgId);
							result.put("tax_period", DateUtils.format(config.getDate("taxPeriod"), "yyyy-MM"));
							result.put("invoice_info", invoice);
							resultArray.add(result);
						}
					}
					// Results are cached before the status is set to success, so a reader that
					// sees success finds the results.
					RecognitionCheckParentTask.saveCacheFileResult(url, resultArray);
					logger.info("扫描仪预勾选缓存信息_pageId:" + pageId + " url:" + url);
					RecognitionCheckParentTask.saveCacheFile(pageId, url, success);
				} catch (Exception e) {
					logger.error("扫描仪预勾选异常：" + pageId, e);
					JSONObject errorResult = new JSONObject();
					errorResult.put("errcode", "0010");
					errorResult.put("desc", ResManager.loadKDString("程序异常", "RecognitionReadySelectTask_1", "imc-rim-common"));
					errorResult.put("org_id", orgId);
					errorResult.put("taxorg_id", taxOrgId);
					errorResult.put("tax_period", DateUtils.format(config.getDate("taxPeriod"), "yyyy-MM"));
					resultArray.add(errorResult);
					RecognitionCheckParentTask.saveCacheFileResult(url, resultArray);
					RecognitionCheckParentTask.saveCacheFile(pageId, url, fail);
				}
			} else {
				// Recognition reported success but returned no data array; this is treated as a
				// recognition failure.
				JSONObject errorResult = new JSONObject();
				errorResult.put("errcode", "0010");
				errorResult.put("desc", ResManager.loadKDString("该发票识别失败", "RecognitionReadySelectTask_2", "imc-rim-common"));
				errorResult.put("org_id", orgId);
				errorResult.put("taxorg_id", taxOrgId);
				errorResult.put("tax_period", DateUtils.format(config.getDate("taxPeriod"), "yyyy-MM"));
				resultArray.add(errorResult);
				RecognitionCheckParentTask.saveCacheFileResult(url, resultArray);
				RecognitionCheckParentTask.saveCacheFile(pageId, url, fail);
			}
		} else {
			JSONObject errorResult = new JSONObject();
			errorResult.put("errcode", "0010");
			errorResult.put("desc", ResManager.loadKDString("该发票识别失败", "RecognitionReadySelectTask_2", "imc-rim-common"));
			errorResult.put("org_id", orgId);
			errorResult.put("taxorg_id", taxOrgId);
			errorResult.put("tax_period", DateUtils.format(taxPeriod, "yyyy-MM"));
			resultArray.add(errorResult);
			RecognitionCheckParentTask.saveCacheFileResult(url, resultArray);
			RecognitionCheckParentTask.saveCacheFile(pageId, url, fail);
		}
		saveLog(resultArray);
		// In the recognition-failure branches, result is still the empty object from the start, so
		// the details are available only through the cache and the log.
		return result;
	}

	private  void saveLog(JSONArray resultArray) {
		// Nothing is logged when there are no results.
		if(CollectionUtils.isEmpty(resultArray)){
			return;
		}
		for (int i = 0; i < resultArray.size(); i++) {
			JSONObject result = resultArray.getJSONObject(i);
			StringBuilder logContent = new StringBuilder();
			// The serial-number prefix is added only when a result carries a serialNo.
			String serialNo = result.getString("serialNo");
			if (!StringUtils.isEmpty(serialNo)) {
				logContent.append(String.format(ResManager
						.loadKDString("本次操作发票流水号：%1$s，", "RecognitionReadySelectTask_4", "imc-rim-common"), serialNo));
			}
			// "0000" is logged as success; any other code is logged as a failure with its desc.
			if("0000".equals(result.getString("errcode"))){
				logContent.append(ResManager.loadKDString("结果：", "RecognitionReadySelectTask_5", "imc-rim-common")).append(ReadyDeductSelectSerive.SELECT_SUCCESS);
			}else {
				logContent.append(String.format(ResManager
						.loadKDString("结果：%1$S，失败原因：%2$S", "RecognitionReadySelectTask_6", "imc-rim-common"), ReadyDeductSelectSerive.SELECT_FAIL, result.getString("desc")));
			}
			AppLogInfo logInfo = ILogHelper.buildLogInfo("rim", ResManager.loadKDString("提交预勾选", "RecognitionReadySelectTask_3", "imc-rim-common"),
					logContent.toString(),
					"rim_ready_dudect_select", Long.valueOf(RequestContext.get().getOrgId()));
			ILogHelper.saveLog(logInfo);
		}
	}

	/**
	 * 对识别出的发票执行预勾选，返回勾选结果
	 */
	private JSONObject getPredeductionResult( DynamicObject mainDynamicObject, String batchNo, Long orgId) {
		JSONObject result = new JSONObject();
		// Slot 0 always filters on invoice number; slots 1 and 2 stay null when the invoice code
		// or the seller tax number is empty.
		QFilter[] qFilters = new QFilter[3];
		String invoiceNo = mainDynamicObject.getString("invoice_no");
		String operateType = config.getString("operateType");
		// For operateType "1", small-scale taxpayers are rejected before any lookup is made.
		if ("1".equals(operateType)) {
			String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
			if (TenantUtils.isSmallScaleTaxpayer(taxNo)) {
				result.put("errcode", "0002");
				result.put("desc", ResManager.loadKDString("小规模纳税人不支持勾选确认，可根据企业在税局的信息，在星瀚发票云企业基础资料修改", "ReadySelectService_37", "imc-rim-formplugin"));
				return result;
			}
		}
		// Without an invoice number the stored invoice cannot be located, so the method returns
		// early with "0002".
		if(StringUtils.isEmpty(invoiceNo)){
			result.put("errcode", "0002");
			result.put("desc", ResManager.loadKDString("该发票查验失败或不存在系统中。", "ReadyDeductSelectSerive_7", "imc-rim-common"));
			return result;
		}
		qFilters[0] = new QFilter("invoice_no", "=", invoiceNo);

		String inVoiceCode = mainDynamicObject.getString("invoice_code");
		if (StringUtils.isNotEmpty(inVoiceCode)) {
			qFilters[1] = new QFilter("invoice_code", "=", inVoiceCode);
		}

		String salerTaxNo = mainDynamicObject.getString("saler_tax_no");
		if (StringUtils.isNotEmpty(salerTaxNo)) {
			qFilters[2] = new QFilter("saler_tax_no", "=", salerTaxNo);
		}
		DynamicObject mainInfo = QueryServiceHelper.queryOne("rim_invoice",
					"id, org.id as org, tax_org.id as tax_org, serial_no, invoice_type, " + "deduction_purpose," +
							" not_deductible_type, deduction_flag, buyer_tax_no, invoice_date" + ", total_tax_amount," +
							" transport_deduction, invoice_code, invoice_no, effective_tax_amount, tax_period, " +
							"authenticate_flag,invoice_status,invoice_amount,invoice_risk_level",
					qFilters);
		if (!ObjectUtils.isEmpty(mainInfo)) {
			String deductionPurpose = config.getString("deductionPurpose");
			Date taxPeriod = config.getDate("taxPeriod");
			// 发票抵扣用途 deductionPurpose
			mainInfo.set("deduction_purpose", deductionPurpose);
			mainInfo.set("not_deductible_type", config.getString("notDeductibleType"));
			ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
			String message = selectSerive.checkMust(mainInfo, taxPeriod, operateType);
			// A non-empty message means validation failed; it is returned as "0002" and no
			// pre-deduction is done.
			if (!StringUtils.isEmpty(message)) {
				result.put("errcode", "0002");
				result.put("desc", message);
				return result;
			}
			// Pre-deduction runs only after checkMust passes, using the batch number shared by the
			// whole image.
			selectSerive.doPrededuction(mainInfo, taxPeriod, deductionPurpose, operateType, batchNo, "1");
			result.put("errcode", "0000");
			// On "0000" saveLog ignores desc, so this literal does not reach the log.
			result.put("desc", "SELECT_SUCCESS");
			return result;
		} else {
			result.put("errcode", "0002");
			result.put("desc",  ResManager.loadKDString("该发票查验失败或不存在系统中。", "ReadyDeductSelectSerive_7", "imc-rim-common"));
			return result;
		}
	}
}
