/*
 * Acts as a facade over the invoice and reimbursement services (票证中台). Almost every public method
 * gets a fresh delegate from AbstractFpzsService.newInstance() on each call and returns that
 * delegate's result map unchanged, so this class keeps no state between calls apart from the
 * logger. Four methods do their own work instead. convertDateLong rewrites time values inside a
 * map. saveVoucherCover calls VoucherService and turns its MsgException into an error map.
 * queryPermissionByOrgId checks a licence record in the database. fileExists tests whether an
 * attachment can be opened. The three query overloads chain into one another and end in a single
 * delegate call.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.VoucherService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.multitenant.service.AbstractFpzsService;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 票证中台封装方法类
 */
public class FpzsService {

	/**
	 * Used only for info-level messages, when fileExists cannot open a file and when
	 * queryPermissionByOrgId finds no tax number or no licence.
	 */
	private static final Log logger = LogFactory.getLog(FpzsService.class);
	/********************************************** 发票 ********************************************/

	/**
	 * 同步票据
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> saveBatch(List<Map<String, Object>> param) {
		// The delegate is created again on every call, so nothing can be assumed to carry over
		// between two calls made through this class.
		return AbstractFpzsService.newInstance().saveBatch(param);
	}

	public Map<String, Object> save(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().save(param);
	}

	/**
	 * 票据开具
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> billCreate(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().billCreate(param);
	}

	/**
	 * 票据更新
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> billUpdate(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().billUpdate(param);
	}

	/**
	 * 发票状态更新
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> statusUpdate(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().statusUpdate(param);
	}

	/**
	 * 删除发票
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> deleteBatch(List<Map<String, Object>> param) {
		// This is the batch form of delete: it takes a list of parameter maps, while delete below
		// takes a single map.
		return AbstractFpzsService.newInstance().deleteBatch(param);
	}

	

	/**
	 * 删除发票
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> delete(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().delete(param);
	}
	
	/**
	 * 删除附件
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> deleteAttach(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().deleteAttach(param);
	}

	/**
	 * 删除发票
	 *
	 * @param serialList
	 * @return
	 */
	public Map<String, Object> deleteInvoice(List<String> serialList) {
		// Identifies invoices only by their serial numbers, unlike delete, which takes a parameter
		// map.
		return AbstractFpzsService.newInstance().deleteInvoice(serialList);
	}

	/**
	 * 查询发票
	 *
	 * @param serialList
	 * @param tableName
	 * @return
	 */
	public Map<String, Object> query(List<String> serialList, String tableName) {
		// Passes a null orgType, so this gives the same result as calling the three-argument form
		// with null as its last argument.
		return query(serialList, tableName, null);
	}

	/**
	 * 查询发票
	 *
	 * @param serialList
	 * @param tableName
	 * @return
	 */
	public Map<String, Object> query(List<String> serialList, String tableName, String orgType) {
		// This is where all three query overloads end; the shorter ones fill the missing table
		// name and org type with null before reaching this call.
		return AbstractFpzsService.newInstance().query(serialList, tableName, orgType);
	}

	/**
	 * Replaces each listed key's epoch-millisecond Long value in the map with a formatted date
	 * string. Keys named invoice_date or invoiceDate get a date only; every other key gets date
	 * and time. For example, if invoice_date holds 86400000L and the JVM runs in UTC, it becomes
	 * "1970-01-02"; under any other key the same value becomes "1970-01-02 00:00:00".
	 */
	public void convertDateLong(Map<String, Object> bodyMap, String... timeKeys) {
		// A null map is left alone. If no keys are passed, the loop below does not run and nothing
		// changes.
		if (bodyMap == null) {
			return;
		}
		for (String timeKey : timeKeys) {
			// The pattern is reset for every key, so a date-only key does not affect the format of
			// the keys after it.
			String pattern = "yyyy-MM-dd HH:mm:ss";
			if ("invoice_date".equals(timeKey) || "invoiceDate".equals(timeKey)) {
				pattern = "yyyy-MM-dd";
			}
			// Any failure for one key is swallowed and its entry is left as it was: a missing key,
			// a null value (which throws when unboxed for new Date), or a value that is not a
			// Long. The loop then goes on to the next key.
			try {
				Long time = (Long) bodyMap.get(timeKey);
				Date date = new Date(time);
				// A new formatter is built for each key. SimpleDateFormat formats in the JVM's
				// default time zone, so the same millisecond value can give a different date on
				// servers set to other zones.
				SimpleDateFormat formatter = new SimpleDateFormat(pattern);
				String dateString = formatter.format(date);
				bodyMap.put(timeKey, dateString);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 查询发票
	 *
	 * @param serialList
	 * @return
	 */
	public Map<String, Object> query(List<String> serialList) {
		return query(serialList, null);
	}

	/**
	 * 验真
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryVerify(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().queryVerify(param);
	}

	/**
	 * 校验
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> check(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().check(param);
	}

	/**
	 * 校验
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> checkNew(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().checkNew(param);
	}
	
	/********************************************** 报销封面 ********************************************/

	/**
	 * 创建/更新报销封面
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> saveVoucherCover(Map<String, Object> param){
		// A null or empty map gets the PARAM_NULL error result, and VoucherService is never
		// called.
		if (param == null || param.isEmpty()) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(),ErrorType.PARAM_NULL.getName());
		}
		// Only MsgException is turned into a result map carrying its own code and message; any
		// other exception reaches the caller. On success, the standard success object is returned,
		// with nothing taken from the service.
		try {
			VoucherService service = new VoucherService();
			service.saveVoucherCover(param);
		} catch (MsgException e) {
			return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
		}
		return ResultContant.createSuccessJSONObject();
	}
	
	/********************************************** 报销封面 ********************************************/
	
	/********************************************** 报销单 ********************************************/

	/**
	 * 创建/更新报销单
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> saveVoucher(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().saveVoucher(param);
	}

	/**
	 * 报销单详情查看
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryInvoiceAndFile(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().queryInvoiceAndFile(param);
	}

	
	/********************************************** 报销单 ********************************************/
	
	/********************************************** 报销附件 ********************************************/

	/**
	 * 发票列表查看
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryInvoice(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().queryInvoice(param);
	}

	/**
	 * 附件查询列表查看
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryAttach(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().queryAttach(param);
	}
	
	/********************************************** 报销附件 ********************************************/
	
	/********************************************** 报销封面 ********************************************/

	/**
	 * 报销封面详情查看
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryCover(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().queryCover(param);
	}
	
	/********************************************** 报销封面 ********************************************/

	/********************************************** 报销单 ********************************************/

	/**
	 * 报销单删除
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> deleteVoucher(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().deleteVoucher(param);
	}

	/********************************************** 报销单 ********************************************/

	/********************************************** 外部发票同步 ********************************************/
	/**
	 * 同步外部发票
	 *
	 * @param param
	 * @return
	 */
	public Map<String, Object> syncSimInvoice(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().syncSimInvoice(param);
	}

	/********************************************** 外部发票同步 ********************************************/

	/********************************************** 下载附件 ********************************************/
	public Map<String, Object> downOutFile(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().downOutFile(param);
	}
	
	/**
	 * Returns true only if the attachment file service opens a stream for fileUrl and
	 * UrlServiceUtils decodes it without throwing. The try-with-resources block has an empty body
	 * because only opening matters, and the stream is closed straight away. Any exception,
	 * including a failure while closing, is logged and gives false.
	 */
	private boolean fileExists(String fileUrl) {
		try(InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))){
			
		}catch (Exception e) {
			logger.info("syncSimInvoice-文件不存在{}", fileUrl);
			return false;
		}
		return true;
	}

	/********************************************** 导出发票 ********************************************/

	/**
	 * 文件查询
	 *
	 * @param serialList
	 * @return
	 */
	public List<Map<String, String>> queryFile(List<String> serialList) {
		return AbstractFpzsService.newInstance().queryFile(serialList);
	}

	/********************************************** AI ********************************************/
	/**
	 * 异步发票识别
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> asyncAiRecognition(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().asyncAiRecognition(param);
	}

	/**
	 * 获取发票识别结果
	 * 
	 * @param param
	 * @return
	 */
	public Map<String, Object> getAiRecognitionResult(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().getAiRecognitionResult(param);
	}
	/***********************************************************AI***********************************************/

	/*******************************************************授权控制点******************************************/
	public Map<String, Object> queryPermissionByOrgId(Long orgId) {
		// Without an org id, the PARAM_NULL error is returned before any lookup.
		if (orgId == null) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}
		// Permission is decided by the organisation's tax number. A null or empty tax number means
		// NO_ACCESS, and the permission table is not queried.
		String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
		if (StringUtils.isEmpty(taxNo)) {
			logger.info("许可控制当前组织{}税号为空",orgId);
			return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
		}
		// All three filters must hold together: the enterprise number equals the tax number,
		// servergroup is "1" and authstate is "1". A record with any other servergroup or
		// authstate does not grant access.
		QFilter taxFilter = new QFilter("epinfo.number", "=", taxNo);
		QFilter groupFilter = new QFilter("servergroup", "=", "1");
		QFilter stateFilter = new QFilter("authstate", "=", "1");
		DynamicObjectCollection collect = QueryServiceHelper.query("bdm_invoice_permission", "id,orginfo.id as org_id,authstate",
				new QFilter[] { taxFilter, groupFilter, stateFilter });
		// Only whether a row exists matters; the selected fields id, org_id and authstate are
		// never read. One matching row is enough for success.
		if (collect == null || collect.isEmpty()) {
			logger.info("许可控制当前组织{}税号{}未授权", orgId, taxNo);
			return ResultContant.createJSONObject(ErrorType.NO_ACCESS);
		}
		// The plain success object is returned, with no permission details added.
		Map<String,Object> returnResult = ResultContant.createSuccessJSONObject();
		return returnResult;
	}
	/*******************************************************授权控制点******************************************/

	/*****************************************************签章*************************************************/

	public Map<String, Object> signInvoice(List<String> serialNos) {
		// Signing and unsigning both take a list of invoice serial numbers and hand it to the
		// delegate as it is.
		return AbstractFpzsService.newInstance().signInvoice(serialNos);
	}

	public Map<String, Object> unSignInvoice(List<String> serialNos) {
		return AbstractFpzsService.newInstance().unSignInvoice(serialNos);
	}
	/*****************************************************签章*************************************************/
	
	/*****************************************************分录*************************************************/
	public Map<String, Object> dapVoucherWriteBack(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().dapVoucherWriteBack(param);
	}
	
	/**
	 * InterruptedException is declared because the delegate's recognitionCheck can throw it; this
	 * method passes it on without handling it.
	 */
	public Map<String, Object> recognitionCheck(Map<String, Object> param) throws InterruptedException {
		return AbstractFpzsService.newInstance().recognitionCheck(param);
	}
	/*****************************************************分录*************************************************/
	
	/**************************************************发票、报销标签操作********************************************/
	public Map<String, Object> editInvoice(Map<String, Object> param) {
		return AbstractFpzsService.newInstance().editInvoice(param);
	}
	/**************************************************发票、报销标签操作********************************************/
	
	/*****************************************************发票下载*************************************************/
	public Map<String, Object> outInvoiceApply(Map<String, Object> param){
		// Applying for a download, fetching its result and stopping it are three separate delegate
		// calls. Each gets its own fresh delegate, so any link between them has to be carried in
		// the parameter maps.
		return AbstractFpzsService.newInstance().outInvoiceApply(param);
	}
	
	public Map<String, Object> outInvoiceDownloadResult(Map<String, Object> param){
		return AbstractFpzsService.newInstance().outInvoiceDownloadResult(param);
	}
	
	public Map<String, Object> stopInvoiceDownload(Map<String, Object> param){
		return AbstractFpzsService.newInstance().stopInvoiceDownload(param);
	}
	/*****************************************************发票下载**************************************************/
	
	/*****************************************************AWS采集历史单据*************************************************/
	
	public Map<String, Object> syncAwsHisBillData(Map<String, Object> param){
		return AbstractFpzsService.newInstance().syncAwsHisBillData(param);
	}
	/*****************************************************AWS采集历史单据*************************************************/
	
	/*****************************************************凭证回写*************************************************/
	
	public Map<String, Object> apUpdateNotify(Map<String, Object> param){
		return AbstractFpzsService.newInstance().apUpdateNotify(param);
	}
	
	/*****************************************************凭证回写*************************************************/
	
	/*****************************************************AWS 费用单发票保存*****************************************************/
	/**
	 * AWS 费用单发票保存
	 */
	public Map<String, Object> autoSaveBillInvoiceEntry(Map<String, Object> param){
		return AbstractFpzsService.newInstance().autoSaveBillInvoiceEntry(param);
	}
	/*****************************************************AWS 费用单发票保存*****************************************************/
	
	/*****************************************************AWS 获取单据信息*****************************************************/
	/**
	 * AWS 获取单据信息
	 * @param param
	 * @return
	 */
	public Map<String, Object> queryBillEvpData(Map<String, Object> param){
		return AbstractFpzsService.newInstance().queryBillEvpData(param);
	}
	/*****************************************************AWS 获取单据信息******************************************************/

	public Map<String, Object> agricHandle(Map<String, Object> param){
		return AbstractFpzsService.newInstance().agricHandle(param);
	}
}
