/*
 * Submits a batch of agricultural-product invoices through the NewEtaxDeductService returned by
 * getDeductServiceImpl and summarises the response. selectedResult makes one agricInvoiceHandle
 * call for the batch. On a success errcode it treats every invoice as accepted, records a select
 * account under the returned batchNo and marks each serial number with status "3". Completion is
 * asynchronous ("sync" is "0"), and queryAsyncSelectResult later polls the batch numbers through
 * NewAsyncAgrichandleService.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.invoice.deduction.AgricInvoiceHandleService;
import kd.imc.rim.common.invoice.deduction.AsyncDeductSelectService;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.CommonUtils;

public class NewAgricInvoiceHandleService extends AgricInvoiceHandleService {
	private static Log LOGGER = LogFactory.getLog(NewAgricInvoiceHandleService.class);
	private static final int DEFAULT_SIZE = 500;
	public NewAgricInvoiceHandleService() {
		// Uses its own config key with the same clamp: values outside 1..500 fall back to 500, so
		// selectSize never exceeds 500.
		int size = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "agric_invoice_handle_size_4");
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
		JSONObject gxInvoicesRtn = e.agricInvoiceHandle(paramJson);
		JSONObject data = gxInvoicesRtn.getJSONObject("data");
		// Success applies to the whole batch here, because the response is not checked for
		// per-invoice failures.
		if (ErrorType.SUCCESS.getCode().equals(gxInvoicesRtn.get("errcode"))) {
			String batchNo = "";
			if (data != null) {
				batchNo = data.getString("batchNo");
			}
			result.put("batchNo", batchNo);
			// copyData with the "account" key runs before insertSelectAccount, which reads
			// paramJson.
			CommonUtils.copyData(paramJson, gxInvoicesRtn, "account");
			Map<String, String> serialNoStatusMap = new HashMap<>(8);
			// Every invoice counts as a success; for example, 10 invoices give successNum 10 and
			// failNum 0.
			for (int i = 0; i < invoices.size(); i++) {
				JSONObject invoice1 = invoices.getJSONObject(i);
				successNum++;
				serialNoStatusMap.put(invoice1.getString("serialNo"), "3");
			}
			insertSelectAccount(paramJson, ErrorType.STATUS_HANDLING.getCode(), batchNo, "8", "3");
            updateInvoiceSelecting(serialNoStatusMap);
		} else {
			// On any non-success errcode, successNum stays 0, so failNum equals the batch size and
			// the message carries the response description.
			setFailMessage(paramJson, String.format(ResManager.loadKDString("农产品处理失败：%s。", "LqAgricInvoiceHandleService_0", "imc-rim-common"), gxInvoicesRtn.getString("description")), message);
		}
		result.put("errcode", gxInvoicesRtn.getString("errcode"));
		result.put("description", gxInvoicesRtn.getString("description"));
		result.put("successNum", successNum);
		result.put("failNum", allNum - successNum);
		result.put("message", message.toString());
		result.put("sync", "0");
		return result;
	}

	/**
	 * 按批次号查询异步农产品处理结果
	 */
	@Override
	public void queryAsyncSelectResult(List<String> batchNoList) {
		if (!CollectionUtils.isEmpty(batchNoList)) {
			AsyncDeductSelectService asyncDeductSelectService = new NewAsyncAgrichandleService();
			asyncDeductSelectService.queryAsyncSelectResultByBatchNo(batchNoList);
		}
	}

	@Override
	public DeductService getDeductServiceImpl(Long orgId) {
		return new NewEtaxDeductService(orgId);
	}

}
