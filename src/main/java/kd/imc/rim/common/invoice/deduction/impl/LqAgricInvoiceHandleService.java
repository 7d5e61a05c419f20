/*
 * Submits a batch of agricultural-product invoices through the LqDeductService returned by
 * getDeductServiceImpl and turns the response into a summary map. selectedResult makes one
 * agricInvoiceHandle call for the whole paramJson and reads batchNo and the per-invoice fail array
 * from its data. On success it writes a select-account record and marks each invoice that has no
 * selectResult with status "3". Results are asynchronous ("sync" is "0"): queryAsyncSelectResult
 * later polls by batch number through LqAsyncAgrichandleService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;

public class LqAgricInvoiceHandleService extends AgricInvoiceHandleService {
	private static Log LOGGER = LogFactory.getLog(LqAgricInvoiceHandleService.class);

	private static final int DEFAULT_SIZE = 500;
	public LqAgricInvoiceHandleService() {
		// The configured size, read with a default of 500, is kept only when it is in 1..500, so
		// selectSize never exceeds 500; for example 800 or 0 becomes 500, while 200 stays 200.
		int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "agric_invoice_handle_size_5");
		if (size > DEFAULT_SIZE || size <= 0) {
			size = DEFAULT_SIZE;
		}
		selectSize = size;
	}

	@Override
	public Map<String, Object> selectedResult(DeductService e, JSONObject paramJson) {
		Map<String,Object> result = Maps.newHashMap();
		int successNum = 0;
		JSONArray invoices = paramJson.getJSONArray("invoices");
		int allNum = invoices.size();

		StringBuilder message= new StringBuilder();
		// One remote call covers the whole batch, and per-invoice failures can come back in
		// data.fail even when the overall errcode is not success.
		JSONObject gxInvoicesRtn = e.agricInvoiceHandle(paramJson);
		JSONObject data = gxInvoicesRtn.getJSONObject("data");
		// fail starts as an empty array, so it stays empty when the response has no data object.
		JSONArray fail = new JSONArray();
		if (data != null) {
			fail = data.getJSONArray("fail");
		}
		if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
			String batchNo = "";
			if (data != null) {
				batchNo = data.getString("batchNo");
			}
			result.put("batchNo", batchNo);
			if (!CollectionUtils.isEmpty(fail)) {
				// This runs before the counting loop, so any selectResult it sets on invoices in
				// paramJson keeps them out of successNum.
				handlePartialFail(fail, invoices, message, getTitle());
			}
			Map<String, String> serialNoStatusMap = new HashMap<>(8);
			// Only invoices whose selectResult is blank count as successes and get status "3"; for
			// example, 10 invoices with 2 marked give successNum 8 and failNum 2.
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice1 = invoices.getJSONObject(i);
				if (StringUtils.isBlank(invoice1.getString("selectResult"))) {
					successNum++;
					serialNoStatusMap.put(invoice1.getString("serialNo"), "3");
				}
			}
			insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "8", "3");
			updateInvoiceSelecting(serialNoStatusMap);
		} else if (!CollectionUtils.isEmpty(fail)) {
			handlePartialFail(fail, invoices, message, getTitle());
		} else {
			// With neither success nor per-invoice detail, a single message is built from the
			// response description for the batch.
			setFailMessage(paramJson, String.format(ResManager.loadKDString("农产品处理失败：%s。", "LqAgricInvoiceHandleService_0", "imc-rim-common"), gxInvoicesRtn.getString("description")), message);
		}
		result.put("errcode", gxInvoicesRtn.getString("errcode"));
		result.put("description", gxInvoicesRtn.getString("description"));
		result.put("successNum", successNum);
		result.put("failNum", allNum - successNum);
		result.put("message", message.toString());
		result.put("fail", fail);
		// "0" tells the caller that the outcome is pending and must be fetched later by batch
		// number.
		result.put("sync", "0");
		return result;
	}

	/**
	 * 按批次号查询异步农产品处理结果
	 */
	@Override
	public void queryAsyncSelectResult(List<String> batchNoList) {
		// A null or empty list triggers no query.
		if (!CollectionUtils.isEmpty(batchNoList)) {
			AsyncDeductSelectService asyncDeductSelectService = new LqAsyncAgrichandleService();
			asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
		}
	}

	@Override
	public DeductService getDeductServiceImpl(Long orgId) {
		return new LqDeductService(orgId);
	}
}
