/*
 * Runs compliance checks over stored invoices, builds one JSON result per invoice, then reconciles
 * each invoice's file records with the outcome of the checks. The loaders return each invoice as a
 * map with the keys "main", "detail", "file" and "xbrl", read from rim_invoice, its type-specific
 * detail entity, rim_invoice_file and rim_invoice_voucher, or from rim_invoice_uncheck and its
 * stored JSON. verify flattens each map into one field map, adds the person flag, the blacklist
 * message and expense data, and scores it against the VerifyService items. Unless resource is "2",
 * a new transaction per invoice then restores or resets file data through the history table.
 * Separate helpers classify buyers as individuals, refresh seller blacklist records older than
 * seven days, and flag invoices as deleted while restoring a saved original state.
 */
package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.model.InvoiceFileInfoDTO;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.VerifyConstant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.service.ExpenseCallBackService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.dto.VerifyItem;
import kd.imc.rim.common.invoice.verify.dto.VerifyQFilter;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.service.TaxBlacklistSynService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.CurrencyUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.compress.utils.Lists;

/**
 * 数据合规性校验
 */
public class VerifyUtil {
	private static Log logger = LogFactory.getLog(VerifyUtil.class);

	/**
	 * Matches a whole buyer name that contains any of these organisation keywords anywhere,
	 * because of the leading and trailing .*. isPersonInvoice treats a match as a company buyer.
	 */
	public static final Pattern ANY_POSITION = Pattern.compile(
			".*(公司|中心|地质局|事务所|协会|有限合伙|医院|公安局|集团|超市|厂（|厂\\(|企业（|企业\\(|（有限|\\(有限).*");
	/**
	 * Matches only when the name ends with one of these institution suffixes, because of the $
	 * anchor. A keyword that appears in the middle of the name does not match here.
	 */
	public static final Pattern END_WITH = Pattern.compile(
			".*(海鲜城|宾馆|机场|经销处|支队|小学|中学|大学|代理|组织|机关|幼儿园|办事处|学校|办公室|家具城|养殖场|商场|西饼屋|药房|工作室|球馆|公园|军事代表室|部队|海关|餐厅|面馆|包子铺|试验室|报社)$");
	/**
	 * Single-character suffixes. isPersonInvoice applies this pattern only to names longer than
	 * five characters, so a name of five characters or fewer that ends in 店 still counts as
	 * personal.
	 */
	public static final Pattern END_WITH_LESS_5 = Pattern.compile(".*(厂|店|部|局|会|所|院|行|站|社)$");
	/**
	 * Eleven digits in total: a leading 1, a two-digit prefix from the listed alternatives, then
	 * eight more digits. It detects a mobile number entered where a tax number belongs.
	 */
	private static final Pattern PHONE_PATTERN = Pattern
			.compile("^1([358][0-9]|4[579]|66|7[0135678]|9[89])[0-9]{8}$");
	/**
	 * Two alternatives. The first is an 18-character form: a six-digit region whose first digit is
	 * not 0, a century of 18, 19, 2x or 3x, a two-digit year, month 01–12, a day, three digits and
	 * a final digit or X. The second is a 15-character form with a two-digit year and two digits
	 * before the final character.
	 */
	private static final Pattern IDENTITY_NO_PATTERN = Pattern.compile(
			"(^[1-9]\\d{5}(18|19|([23]\\d))\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{3}[0-9Xx]$)|(^[1-9]\\d{5}\\d{2}((0[1-9])|(10|11|12))(([0-2][1-9])|10|20|30|31)\\d{2}[0-9Xx]$)");
	private static final Pattern LICENSE_PLATE_PATTERN = Pattern
			.compile("^[京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤青藏川宁琼][A-HJ-NP-Z][A-HJ-NP-Z0-9]{5,6}$");
	/**
	 * A tax number or payer code that contains this character is treated as masked, both by
	 * isDesensitized and by the tax-number test in isPersonInvoice.
	 */
	private static final String DESENSITIZE_CHAR = "*";

	/**
	 * Loads rim_invoice rows by id, appends the rim_invoice_uncheck rows for uncheckIdList, and
	 * scores the combined list. When both id lists are empty the loader returns null, and verify
	 * then returns an empty array.
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, List<Long> uncheckIdList,
			boolean convertFlag) {
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList, uncheckIdList);
		return VerifyUtil.verify(param, dataList, convertFlag);
	}

	/**
	 * Loads only rim_invoice rows. Detail built from rim_invoice_uncheck JSON is still merged
	 * inside queryDetail for invoice types that need checking and whose check_status is not "1".
	 */
	public static JSONArray verifyByMainIds(Map<String, Object> param, List<Long> idList, boolean convertFlag) {
		List<Map<String, DynamicObject>> dataList = queryInvoiceDynamicObjectByMainIds(idList);
		return VerifyUtil.verify(param, dataList, convertFlag);
	}

	/**
	 * Loads through the overload that reads the file cache. The scored array and the request are
	 * then passed together to VerifyService.verifySequenceNo, whose result is returned in place of
	 * the plain scored array.
	 */
	public static JSONArray verifyBySerialNos(Map<String, Object> param, List<String> serialList, boolean convertFlag) {
		List<Map<String, DynamicObject>> dataList = VerifyUtil.queryInvoiceDynamicObjectBySerialNos(serialList);
		JSONArray result = VerifyUtil.verify(param, dataList, convertFlag);
		return VerifyService.verifySequenceNo(param, result);
	}

	/**
	 * 合规性校验并覆盖参数
	 *
	 * @param param
	 * @param convertFlag
	 * @return
	 */
	private static JSONArray verify(Map<String, Object> param, List<Map<String, DynamicObject>> dataList,
			boolean convertFlag) {
		JSONArray resultArray = new JSONArray();
		// Returns before reading any config, so null or empty input costs no lookups.
		if (dataList == null || dataList.isEmpty()) {
			return resultArray;
		}
		// Read once per call, so every invoice in the batch is scored against the same
		// configuration.
		JSONObject config = VerifyService.getVerfifyConfig(param);

		// String.valueOf yields "null" when resource is missing, so the later "2" test treats a
		// missing resource like any other value, and file reconciliation runs.
		String resource = String.valueOf(param.get("resource"));

		String needEleTicketItems = param.get("needEleTicketItems") == null ? null : String.valueOf(param.get("needEleTicketItems"));
		// Expense totals for every serial number are fetched in one call before the loop. The loop
		// then looks up each invoice's entry by serial number.
		Map<String, Map<String, Object>> expenseInfoMap = queryExpenseInfo(param, dataList);
		// 因buyer_name变更为JSONArray类型操作过程中会发生变更，需要同步变更原始类型公共参数
		if (param.get("buyer_name") instanceof JSONArray) {
			param.put("originalBuyerName", ((JSONArray) param.get("buyer_name")).clone());
		}
		if (param.get("buyer_name") instanceof List) {
			// Copying the List into a new JSONArray keeps originalBuyerName unchanged when the
			// original list is altered while items are compared.
			param.put("originalBuyerName", new JSONArray(new ArrayList<>((List)param.get("buyer_name"))));
		}
		// Each entry is one invoice. "main" is read directly, while "file", "detail" and "xbrl"
		// may be absent from the map and are passed to dynamicObjectToMap as they are.
		for (Map<String, DynamicObject> map : dataList) {
			DynamicObject mainObj = map.get("main");
			String serialNo = mainObj.getString("serial_no");
			Long invoiceType = getInvoiceType(mainObj);
			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			// 添加发票文件信息
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			// 添加发票明细信息
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			// 添加xbrl信息
			Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			InvoiceConvertService.putAll(mainMap, xbrlMap);

			// 汇总机票信息
			InvoiceConvertService.updateAirInvocieAmount(invoiceType, mainMap, bodyMap);
			// 判断是否为个人发票
			mainMap.put("personFlag", isPersonInvoice(mainMap));
			// 判断是否为黑名单发票
			if (StringUtils.isNotBlank(config.getString("tax_blacklist")) && !"3".equals(config.getString("tax_blacklist")) ) {
				// The lookup runs only when config tax_blacklist is non-blank and not "3". It
				// stores either the formatted blacklist message or null, and may make a remote
				// call per invoice when the seller record is stale or unknown.
				mainMap.put("tax_blacklist", isTaxBlackListInvoice(mainMap));
			}
			// Set after the three merges, so any "id" that came in from the file, detail or xbrl
			// maps is replaced by the rim_invoice id.
			mainMap.put("id", mainObj.getLong("id"));
			// 获取检验项
			List<VerifyItem> list = VerifyService.getVerifyItem(config, param, mainMap);
			JSONObject result = null;
			// 转换接口信息
			if (convertFlag) {
				// The converter is chosen by invoice type and resource. Its output is the
				// outward-facing shape, and mainId carries the row id into it. Without conversion,
				// result is a plain copy of the merged field map.
				InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
				convertService.setNeedEleTicketItems(needEleTicketItems);
				result = convertService.convert(mainMap);
				result.put("mainId", mainObj.getLong("id"));
			} else {
				result = new JSONObject();
				result.putAll(mainMap);
			}

			Map<String, Object> expenseInfo = expenseInfoMap.get(serialNo);
			// Expense data is written into mainMap before scoring so that compare can test
			// availableAmount and expenseBillList. The result receives only the amount, as a
			// string.
			mainMap.put("availableAmount", expenseInfo.get("availableAmount"));
			mainMap.put("expenseBillList", expenseInfo.get("expenseBillList"));
			result.put("availableAmount", DynamicObjectUtil.fieldToString(expenseInfo.get("availableAmount")));
			// 开始进行校验
			List<VerifyResultDto> resultList = new ArrayList<>(8);
			// 校验结果的级别
			String level = "3";
			for (VerifyItem item : list) {
				// 使用已有的过滤条件，然后替换其中的值
				if ("custom_config".equals(item.getConfigType())) {
					List<VerifyQFilter> filterList = item.getFilterList();
					// Filters on invoice_type and filters with an empty property are ignored for
					// this test. If nothing else remains, the item is skipped and can never
					// produce a failure.
					List<VerifyQFilter> collect = filterList.stream().filter(f -> !"invoice_type".equals(f.getProperty()))
							.filter(qf -> !StringUtils.isEmpty(qf.getProperty())).collect(Collectors.toList());
					if (collect.isEmpty()) {
						continue;
					}
					for (VerifyQFilter filter : collect) {
						if (filter.getProperty().equals("is_revise")) {
							// Takes the first filter of the unfiltered list and casts its value to
							// ArrayList<Long>. Only the types for which needCheck is false are
							// kept, and the new list replaces the value on that same filter
							// object. Example: values [A, B], where needCheck(A) is true and
							// needCheck(B) is false, become [B].
							VerifyQFilter typeQFilter = filterList.get(0);
							ArrayList<Long> values = (ArrayList<Long>) typeQFilter.getValue();
							ArrayList<Long> newValues = new ArrayList<>();
							for (Long value : values) {
								// 只保留不需要查验的发票类型
								if (!InputInvoiceTypeEnum.needCheck(value)) {
									newValues.add(value);
								}
							}
							typeQFilter.setValue(newValues);
						}
					}
					item.setFilterList(filterList);
				}
				// A null result means the item passed. A non-null dto is a failure whose config
				// must parse as an integer for the level comparison.
				VerifyResultDto dto = VerifyService.compare(item, param, mainMap);
				if (dto != null) {
					resultList.add(dto);
					if (Integer.parseInt(dto.getConfig()) < Integer.parseInt(level)) {
						level = dto.getConfig();
					}
				}
			}
			// The plain message and the HTML message are both built from the same failure list, so
			// they always describe the same items.
			result.put("errorLevel", level);
			result.put("validateMessage", VerifyService.getResultMsg(resultList));
			result.put("verifyResult", resultList);
			result.put("validateMessage_html", VerifyService.getResultMsgHtml(resultList));
			// 返回发票行信息
			result.put("invoice_info", mainMap.get("invoice_info"));
			resultArray.add(result);

			// Bundles what recoverFile and both recoverByVerifyStatus overloads need.
			// uploadFileFlag is worked out per serial number from the request.
			Map<String,Object> paramMap = new HashMap<>();
			paramMap.put("mainMap",mainMap);
			paramMap.put("verifyResultList",resultList);
			paramMap.put("convertFlag",convertFlag);
			paramMap.put("resource",resource);
			paramMap.put("level",level);
			paramMap.put("uploadFileFlag",isUploadFile(param, serialNo));
			if(!"2".equals(resource)){
				// Each invoice gets its own new transaction. The result was already added to
				// resultArray, so a failure here is logged and the invoice keeps its result, and
				// the loop goes on to the next invoice.
				try (TXHandle h = TX.requiresNew()) {
					//处理文件覆盖
					if (CommonUtils.dynamicObjectContainsProperty(mainObj, "ext_info")) {
						recoverFile(mainObj, result, paramMap);
					} else {
						String tenantNo = TenantUtils.getTenantNo();
						QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
						QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
						// 数据查询以更新后最新的数据为准
						List<Object> idList = QueryServiceHelper.queryPrimaryKeys(
								"rim_invoice",
								new QFilter[]{
										tenantFilter, serialFilter
								}, null, 100
						);
						// Up to 100 keys may be returned, but only the first is loaded. When there
						// is no match, nothing is reconciled for this invoice.
						if(!CollectionUtils.isEmpty(idList)){
							DynamicObject mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0), "rim_invoice");
							paramMap.put("invoiceUncheck",mainObj);
							recoverFile(mainDynamicObject, result, paramMap);
						}
					}
				} catch (Exception e) {
					logger.error("文件覆盖异常", e);
					continue;
				}
			}
		}
		return resultArray;
	}

	/**
	 * invoice_type is read first as a reference object and its id is taken. If that throws, the
	 * field is read as a plain long instead.
	 */
	private static Long getInvoiceType(DynamicObject mainObj) {
		Long invoiceType;
		try {
			DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
			invoiceType = invoiceTypeObj.getLong("id");
		} catch (Exception e) {
			invoiceType = mainObj.getLong("invoice_type");
		}
		return invoiceType;
	}

	/**
	 * Picks one of three paths from the history record for the plain serial number. An "old file"
	 * record may give a file row to merge back. A "new file" record resets file data, or only
	 * deletes the verify-suffixed record. With no record, the upload-driven overload runs. After a
	 * merge, result is rebuilt either as a raw copy or by converting again.
	 */
	private static void recoverFile(DynamicObject mainObj, JSONObject result, Map<String,Object> paramMap) {
		boolean convertFlag = (boolean)paramMap.get("convertFlag");
		Map<String, Object> mainMap = (Map<String, Object>)paramMap.get("mainMap");
		List<VerifyResultDto> resultList = (List<VerifyResultDto>)paramMap.get("verifyResultList");
		String resource = (String)paramMap.get("resource");
		Long invoiceType = getInvoiceType(mainObj);
		String level = (String)paramMap.get("level");

		// 到历史记录表中找出本次发票对应的文件信息
		String serialNo = mainObj.getString("serial_no");
		String tenantNo = TenantUtils.getTenantNo();
		// The history lookup uses the plain serial number. The cleanup calls use the serial number
		// plus VERIFY_DB_SERIAL_SUFFIX, which is a separate record.
		InvoiceFileInfoDTO fileInfoDTO = InvoiceSaveService.getFileInfoFromHis(serialNo, tenantNo);
		if (fileInfoDTO != null) {
			logger.info("文件覆盖操作，fileInfo:{}，合规性校验结果:{}",
					fileInfoDTO.toJSONObject4DB().toJSONString(),
					VerifyService.getResultMsgHtml(resultList));
			if (fileInfoDTO.isOldFile()) { //最近一次文件信息为更新数据
				DynamicObject oldFileDynamicObject = recoverByVerifyStatus(mainObj, result, fileInfoDTO, paramMap);
				if (oldFileDynamicObject != null) {
					// 用老的覆盖新的
					Map<String, Object> oldFileMap = DynamicObjectUtil.dynamicObjectToMap(oldFileDynamicObject);
					// mainMap is the same object held in paramMap, so the restored file fields are
					// visible to every later step that reads either one.
					mainMap.putAll(oldFileMap);
					if (!convertFlag) {
						result.putAll(oldFileMap);
					} else {
						InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, resource);
						JSONObject convert = convertService.convert(mainMap);
						result.putAll(convert);
						// 如果发票文件里url为空，输出给前端的结果要清空
						if (StringUtils.isEmpty((String)mainMap.get("pdf_url"))) {
							// Set whenever the merged pdf_url is empty, so the output key pdfurl
							// is never left holding a link when the file data has none.
							result.put("pdfurl", "");
						}
					}
				}
			} else { //最近一次文件信息为新增数据，需判断发票类型是否为增值税
				// The file is reset only when the type is not a VAT type and the level is not hard
				// control. If either condition fails, only the verify-suffixed history record is
				// deleted.
				if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !VerifyConstant.isHardControl(level)) {
					// 重置文件信息
					DynamicObject newFileDynamicObject = resetFileInfo(mainObj, fileInfoDTO);
					if (newFileDynamicObject != null) {
						Map<String, Object> newFileMap = DynamicObjectUtil.dynamicObjectToMap(newFileDynamicObject);
						mainMap.putAll(newFileMap);
						if (!convertFlag) {
							result.putAll(newFileMap);
						} else {
							InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType,resource);
							JSONObject convert = convertService.convert(mainMap);
							result.putAll(convert);
							// 如果发票文件里url为空，输出给前端的结果要清空
							if (StringUtils.isEmpty((String)mainMap.get("pdf_url"))) {
								result.put("pdfurl", "");
							}
						}
					}
				} else {
					// 增值税发票或严格管控，只需删除临时文件信息表的数据
					logger.info("文件覆盖异常情况fileInfo:{}", fileInfoDTO.toJSONObject4DB().toJSONString());
					InvoiceSaveService.deleteFileInfoFromHis(serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX, tenantNo);
				}
			}
		} else {
			// 其他几种情况
			recoverByVerifyStatus(mainObj, paramMap, result);
		}
	}
	/**
	 * 通过校验发现文件异常的场景处理逻辑
	 * 刷新后原始文件会被替换，并重新走校验逻辑，如果此时还是不合规 需要重新从历史记录表中查找原始记录然后替换为原始文件
	 * @param invoiceDynamicObj 当前发票的属性
	 * @param verifyResult 校验结果
	 * @param oldFileInfoDTO 当前发票对应的历史记录信息，根据这个记录处理原始文件信息
	 * @param paramMap 处理参数
	 * @return 需要回滚的文件属性
	 */
	private static DynamicObject recoverByVerifyStatus(DynamicObject invoiceDynamicObj, JSONObject verifyResult, InvoiceFileInfoDTO oldFileInfoDTO, Map<String,Object> paramMap) {
		// Walks the failures until it finds the first filetype_config item at hard control or at
		// low/mid control. It returns the reset file row only on the hard-control path, and null
		// otherwise.
		boolean fileTypeControlled = false;
		List<VerifyResultDto> resultList = (List<VerifyResultDto>)paramMap.get("verifyResultList");
		// This is the original-document state recorded in the history entry. "0" and "1" pick the
		// different branches below.
		String invoiceOriginalState = oldFileInfoDTO.getInvoiceOriginalState();
		DynamicObject fileDynamicObject = null;
		for(VerifyResultDto verifyResultDto: resultList) {
			String verifyType = verifyResultDto.getConfigType();
			String verifyLevel = verifyResultDto.getConfig();
			// 当前校验失败原因来源于文件合规性
			if("filetype_config".equals((verifyType))) {
				// 判断发票校验状态
				if (VerifyConstant.isHardControl(verifyLevel)) { // 严格管控
					fileTypeControlled = true;
					// 设置扩展属性的现阶段文件类型ext_filetype_now
					InvoiceSaveService.setExtInfo(invoiceDynamicObj,InvoiceSaveConstant.EXT_FILETYPE_NOW, getFileType(oldFileInfoDTO));
					if ("0".equals(invoiceOriginalState)) {
						// 发票主表相关信息 原始凭证状态 原始接收时间
						String invoice_info = invoiceDynamicObj.getString("invoice_info");
						if (StringUtils.isNotEmpty(invoice_info)) {
							// replaceAll receives a pattern with no special characters, so every
							// occurrence is replaced. Example: "a,or_1,b" becomes "a,or_0,b".
							invoice_info = invoice_info.replaceAll("or_1", "or_0");
							invoiceDynamicObj.set("invoice_info", invoice_info);
							verifyResult.put("invoice_info",invoice_info);
							verifyResult.put("originalState", "0");
						}
						// The original state is cleared on the row, and the same change is echoed
						// into verifyResult so the caller sees it without reloading.
						invoiceDynamicObj.set("original_state", "0");
						invoiceDynamicObj.set("original_time", "");
						verifyResult.put("originalTime", "");
						ArrayList<String> serialNoList = new ArrayList<>();
						String serialNo = invoiceDynamicObj.getString("serial_no");
						serialNoList.add(serialNo);
						//授权处理原始凭证
						ExpenseCallBackService.unSignInvoiceBatch(serialNoList);
						//授权处理费控校验信息
						if(paramMap.get("invoiceUncheck")!=null){
							DynamicObject invoiceUncheck = (DynamicObject)paramMap.get("invoiceUncheck");
							String invoice_infoUncheck = invoiceUncheck.getString("invoice_info");
							if (StringUtils.isNotEmpty(invoice_infoUncheck)) {
								invoice_infoUncheck = invoice_infoUncheck.replaceAll("or_1", "or_0");
								invoiceUncheck.set("invoice_info", invoice_infoUncheck);
								// The invoiceUncheck row is saved only when its invoice_info is
								// non-empty. The replacement is the same or_1 to or_0 change made
								// on the main row.
								SaveServiceHelper.update(new DynamicObject[]{invoiceUncheck});
							}
						}
					}
					// ext_info需要回写，应该再通过uri获取一次文件
					fileDynamicObject = resetFileInfo(invoiceDynamicObj,oldFileInfoDTO);
					// Saved after setExtInfo and the state changes, so all of them are written in
					// the single update.
					SaveServiceHelper.update(new DynamicObject[]{invoiceDynamicObj});
					// Only the first hard-control file-type failure is processed.
					break;
				}else if(VerifyConstant.isLowOrMidControl(verifyLevel)){ // 低中管控
					if ("1".equals(invoiceOriginalState)) {
						//原始文件状态为1，但是文件合规性校验失败
						InvoiceSaveService.setExtInfo(invoiceDynamicObj,InvoiceSaveConstant.EXT_FILETYPE_NOW, getFileType(oldFileInfoDTO));
						removeExtFileInfo(invoiceDynamicObj);
						break;
					}
				}
			}
		}
		// 文件合规性校验未被严格管控的需要删除临时文件信息
		if(!fileTypeControlled) {
			// Runs whenever no hard-control file-type failure was found, including when there were
			// no failures at all.
			removeExtFileInfo(invoiceDynamicObj);
		}
		return fileDynamicObject;
	}

	/**
	 * 通过校验发现文件异常的场景处理逻辑
	 * 严格管控时清除原始凭证状态，并备份后删除当前发票文件
	 * @param invoiceDynamicObj 当前发票的属性
	 * @param paramMap 处理参数
	 * @param verifyResult 校验结果
	 */
	private static void recoverByVerifyStatus(DynamicObject invoiceDynamicObj, Map<String,Object> paramMap, JSONObject verifyResult) {
		// Acts only when the request uploaded a file for this serial number and there is a failure
		// list. For the first hard-control file-type failure, it clears the original state as the
		// other overload does, saves the invoice, then backs up and deletes the file row.
		if(!Boolean.TRUE.equals(paramMap.get("uploadFileFlag"))){
			return;
		}
		List<VerifyResultDto> resultList = (List<VerifyResultDto>)paramMap.get("verifyResultList");
		if(resultList == null){
			return;
		}
		for(VerifyResultDto verifyResultDto: resultList) {
			String verifyType = verifyResultDto.getConfigType();
			String verifyLevel = verifyResultDto.getConfig();
			// 当前校验失败原因来源于文件合规性
			if("filetype_config".equals((verifyType))) {
				// 判断发票校验状态
				if (VerifyConstant.isHardControl(verifyLevel)) { // 严格管控
					// 设置扩展属性的现阶段文件类型ext_filetype_now
					InvoiceSaveService.setExtInfo(invoiceDynamicObj,InvoiceSaveConstant.EXT_FILETYPE_NOW, "");
					// 发票主表相关信息 原始凭证状态 原始接收时间
					String invoice_info = invoiceDynamicObj.getString("invoice_info");
					if (StringUtils.isNotEmpty(invoice_info)) {
						invoice_info = invoice_info.replaceAll("or_1", "or_0");
						invoiceDynamicObj.set("invoice_info", invoice_info);
						verifyResult.put("invoice_info",invoice_info);
						verifyResult.put("originalState", "0");
					}
					invoiceDynamicObj.set("original_state", "0");
					invoiceDynamicObj.set("original_time", "");
					verifyResult.put("originalTime", "");
					ArrayList<String> serialNoList = new ArrayList<>();
					String serialNo = invoiceDynamicObj.getString("serial_no");
					serialNoList.add(serialNo);
					//授权处理原始凭证
					ExpenseCallBackService.unSignInvoiceBatch(serialNoList);
					//授权处理费控校验信息
					if(paramMap.get("invoiceUncheck")!=null){
						DynamicObject invoiceUncheck = (DynamicObject)paramMap.get("invoiceUncheck");
						String invoice_infoUncheck = invoiceUncheck.getString("invoice_info");
						if (StringUtils.isNotEmpty(invoice_infoUncheck)) {
							invoice_infoUncheck = invoice_infoUncheck.replaceAll("or_1", "or_0");
							invoiceUncheck.set("invoice_info", invoice_infoUncheck);
							SaveServiceHelper.update(new DynamicObject[]{invoiceUncheck});
						}
					}
					SaveServiceHelper.update(new DynamicObject[]{invoiceDynamicObj});
					// 备份成功后删除当前发票文件
					DynamicObject fileDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file","id", new QFilter[]{new QFilter("serial_no", "=", serialNo)});
					if(fileDynamicObject != null){
						boolean backupSuccess = backupInvoiceFileToHis(fileDynamicObject.get("id"), serialNo);
						if (backupSuccess) {
							QFilter idFilter = new QFilter("id", "=", fileDynamicObject.get("id"));
							DeleteServiceHelper.delete("rim_invoice_file", new QFilter[] { idFilter });
						} else {
							logger.error("严格管控文件备份失败，跳过删除以避免数据丢失, serialNo:{}", serialNo);
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * 备份发票文件到历史表，删除前调用，确保有记录可供恢复
	 */
	private static boolean backupInvoiceFileToHis(Object fileId, String serialNo) {
		// Returns true when the file row no longer exists, since there is nothing left to keep.
		// Any exception returns false, which stops the caller from deleting the file.
		try {
			DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(fileId, "rim_invoice_file");
			if (fileObj == null) {
				return true;
			}

			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
			String tenantNo = TenantUtils.getTenantNo();

			// Clears any history entry stored under the plain serial number before the new copy is
			// saved.
			InvoiceSaveService.deleteFileInfoFromHis(serialNo, tenantNo);

			DynamicObject hisObject = BusinessDataServiceHelper.newDynamicObject(
					"rim_invoice_file_his"
			);
			DataEntityPropertyCollection hisProperties = hisObject.getDataEntityType().getProperties();
			// Copies every history property that has the same name in the file map. This includes
			// null values, because the test is containsKey and not the value itself.
			for (IDataEntityProperty property : hisProperties) {
				String name = property.getName();
				// Skipped so that the history row keeps its own newly assigned id and does not
				// take the file row's id.
				if ("id".equals(name)) {
					continue;
				}
				if (!fileMap.containsKey(name)) {
					continue;
				}
				try {
					hisObject.set(name, fileMap.get(name));
				} catch (Exception e) {
					// A single value that cannot be set is skipped, so one mismatched field does
					// not abort the whole backup.
					continue;
				}
			}
			// Stamps the operation time, and, when a request context exists, the trace id and user
			// id.
			hisObject.set("operate_time", new java.util.Date());
			RequestContext context = RequestContext.get();
			if (context != null) {
				hisObject.set("traceid", context.getTraceId());
				hisObject.set("creater", context.getUserId());
			}
			SaveServiceHelper.save(new DynamicObject[]{hisObject});
			return true;
		} catch (Exception e) {
			logger.error("严格管控删除文件前备份历史文件失败, serialNo:{}", serialNo, e);
			return false;
		}
	}

	/**
	 * 判断本次请求是否需要更新文件
	 */
	private static boolean isUploadFile(Map<String, Object> param, String serialNo) {
		// A Boolean true, or any other value whose string form is "1", means upload. A Boolean
		// false falls through to the serial-number list. Serials are compared through
		// String.valueOf, so a numeric entry 12345 matches the serial "12345".
		if (param == null) {
			return false;
		}
		Object uploadFlag = param.get("uploadFileFlag");
		if (uploadFlag instanceof Boolean) {
			if ((Boolean)uploadFlag) {
				return true;
			}
		} else if (uploadFlag != null && "1".equals(String.valueOf(uploadFlag))) {
			return true;
		}
		if (StringUtils.isEmpty(serialNo)) {
			return false;
		}
		Object serialsObj = param.get("uploadFileSerials");
		if (serialsObj instanceof Collection) {
			for (Object s : (Collection<?>)serialsObj) {
				if (serialNo.equals(String.valueOf(s))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 获取当前文件类型
	 *
	 * @param invoiceFile
	 * @return
	 */
	private static String getFileType(InvoiceFileInfoDTO invoiceFile) {
		// Checks the URLs in a fixed order: xml, ofd, pdf, then the image URL's type, then the
		// type of the original filename. Example: a record with both a pdf and an ofd URL gives
		// "ofd".
		String originalFilename = invoiceFile.getOriginalFilename();
		// 优先通过增值税发票的PDF/OFD/XML进行判断
		if (StringUtils.isNotEmpty(invoiceFile.getXmlUrl())) {
			return "xml";
		}
		if (StringUtils.isNotEmpty(invoiceFile.getOfdUrl())) {
			return "ofd";
		}
		if (StringUtils.isNotEmpty(invoiceFile.getPdfUrl())) {
			return "pdf";
		}
		// 根据图片地址或原始文件名判断
		if (StringUtils.isNotEmpty(invoiceFile.getImageUrl())) {
			return FileUtils.getFileType(invoiceFile.getImageUrl());
		}
		return FileUtils.getFileType(originalFilename);
	}

	/**
	 * 过滤掉校验结果中的文件合规性校验项
	 *
	 * @param resultList
	 * @return
	 */
	private static List<VerifyResultDto> filterOutFileTypeResults(List<VerifyResultDto> resultList) {
		List<VerifyResultDto> filteredResults = new ArrayList<>();
		for (VerifyResultDto result : resultList) {
			if (!"filetype_config".equals(result.getConfigType())) {
				filteredResults.add(result);
			}
		}
		return filteredResults;
	}

	/**
	 * 查询已报销、正在报销总额
	 *
	 * @param param 配置
	 * @return 以发票流水号为键的报销信息
	 */
	private static Map<String, Map<String, Object>> queryExpenseInfo(Map<String, Object> param,
			List<Map<String, DynamicObject>> dataList) {
		// Collects the serial numbers and their total amounts. If a serial number appears twice,
		// the map keeps the later amount while the list holds both entries.
		List<String> serialNoList = new ArrayList<>(dataList.size());
		Map<String, BigDecimal> invoiceTotalMap = new HashMap<>(dataList.size());
		dataList.forEach(map -> {
			DynamicObject mainObj = map.get("main");
			serialNoList.add(mainObj.getString("serial_no"));
			invoiceTotalMap.put(mainObj.getString("serial_no"), mainObj.getBigDecimal("total_amount"));
			// 重新计算外币总额
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainObj.get("invoice_type"));
			// For currency-bearing types, the total is formatted at that currency's amount
			// precision and parsed back, so the compared amount has the currency's number of
			// decimals.
			if (InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {
				Object currencyIdObj = null;
				try {
					// Some entities have no currencyid field. Reading it then throws, the error is
					// ignored, and null is passed on as the currency id.
					currencyIdObj = mainObj.get("currencyid");
				} catch(Exception e) {
					// 没有币别字段时忽略
				}
				long currencyId = DynamicObjectUtil.getDynamicObjectLongValue(currencyIdObj);
				int precision = CurrencyUtils.getAmtPrecision(currencyId);
				String format = CurrencyUtils.getFormatByPrecision(precision);
				String totalAmountStr = DynamicObjectUtil.fieldToString(mainObj.getBigDecimal("total_amount"), format);
				invoiceTotalMap.put(mainObj.getString("serial_no"), BigDecimalUtil.transDecimal(totalAmountStr));
			}
		});
		Map<String, Map<String, Object>> expenseInfoMap = VerifyService.queryExpenseInfo(serialNoList, invoiceTotalMap, param);
		return expenseInfoMap;
	}

	/**
	 * 重置文件信息
	 * 
	 * @param invoiceDynamicObject 正在处理的发票信息DO
	 * @param fileInfoDTO 需要覆盖的文件信息
	 * @return
	 */
	private static DynamicObject resetFileInfo(DynamicObject invoiceDynamicObject, InvoiceFileInfoDTO fileInfoDTO) {
		// Finds the file row id by serial number and loads the full row before overwriting it,
		// because queryOne returns only the id column. The verify-suffixed history record is
		// removed even when there is no file row, in which case null is returned.
		String serialNoColumn = "serial_no";
		String serialNo = invoiceDynamicObject.getString(serialNoColumn);
		// 通过查询rim_invoice_file的方式，不查询历史记录表
		DynamicObject fileDynamicObject = QueryServiceHelper.queryOne("rim_invoice_file", "id", new QFilter[] {new QFilter("serial_no", "=", serialNo)});
		DynamicObject fileObj = null;
		if (fileDynamicObject != null) {
			// 用传来的fileInfoDTO更新文件信息(如果文件表存在的话)
			fileObj = BusinessDataServiceHelper.loadSingle(fileDynamicObject.get("id"), "rim_invoice_file");
			updateInvoiceFile(fileObj, fileInfoDTO.toJSONObject4DB());
		}
		// 移除扩展文件信息
		removeExtFileInfo(invoiceDynamicObject);
		return fileObj;
	}

	/**
	 * 移除扩展文件信息(历史表中的文件修改数据)
	 * 
	 * @param invoiceDynamicObject 正在处理的发票信息DO
	 */
	private static void removeExtFileInfo(DynamicObject invoiceDynamicObject) {
		String serialNo = invoiceDynamicObject.getString("serial_no");
		String tenantNo = TenantUtils.getTenantNo();
		InvoiceSaveService.deleteFileInfoFromHis(serialNo + InvoiceSaveConstant.VERIFY_DB_SERIAL_SUFFIX, tenantNo); // 删除文件修改信息
	}

	/**
	 * 更新发票文件信息
	 * 
	 * @param fileDynamicObj
	 * @param fileJSONObj
	 */
	private static void updateInvoiceFile(DynamicObject fileDynamicObj, JSONObject fileJSONObj) {
		// Only non-empty string values are written, so a history record cannot blank a field that
		// already has a value. Keys with no matching property are ignored. update_time is always
		// stamped before the save.
		for (String key : fileJSONObj.keySet()) {
			String value = fileJSONObj.getString(key);
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			if (CommonUtils.dynamicObjectContainsProperty(fileDynamicObj, key)) {
				fileDynamicObj.set(key, value);
			}
		}
		fileDynamicObj.set("update_time", new java.util.Date());
		SaveServiceHelper.update(new DynamicObject[] {fileDynamicObj});
	}

	/**
	 * Loads every metadata field of rim_invoice for the given serial numbers. fileCache controls
	 * whether cached file JSON in CacheHelper is used ahead of the file table.
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> idList,
			boolean fileCache) {
		QFilter serialFilter = new QFilter("serial_no", "in", idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields,
				new QFilter[] {serialFilter});
		List<Map<String, DynamicObject>> invoiceList = queryDetail(idList, serialFilter, mainCollection, fileCache);
		return invoiceList;
	}

	/**
	 * 方法已废弃,建议移步:queryInvoiceDynamicObjectBySerialNos(List<String>, boolean)
	 * 
	 * @param idList
	 * @return
	 */
	@SdkDeprecated
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectBySerialNos(List<String> idList) {
		return queryInvoiceDynamicObjectBySerialNos(idList, true);
	}

	/**
	 * Loads the invoices the same way as verifyByMainIds but scores nothing. Each invoice is only
	 * converted, and the array is returned inside a success envelope under "data".
	 */
	public static Map<String, Object> noVerify(List<Long> mainIdList, List<Long> uncheckIdList, String resource) {
		List<Map<String, DynamicObject>> list = VerifyUtil.queryInvoiceDynamicObjectByMainIds(mainIdList, uncheckIdList);
		logger.info("openservice noVerify list:{}", list);
		JSONArray data = new JSONArray();
		for (Map<String, DynamicObject> map : list) {
			DynamicObject mainObj = map.get("main");
			Long invoiceType;
			try {
				DynamicObject invoiceTypeObj = mainObj.getDynamicObject("invoice_type");
				invoiceType = invoiceTypeObj.getLong("id");
			} catch (Exception e) {
				invoiceType = mainObj.getLong("invoice_type");
			}
			// Built from the type alone, with resource set afterwards. verify instead passes both
			// values to newInstance.
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType);
			convertService.setResource(resource);
			Map<String, Object> mainMap = DynamicObjectUtil.dynamicObjectToMap(mainObj);
			// 添加发票文件信息
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(map.get("file"));
			// 添加发票明细信息
			Map<String, Object> bodyMap = DynamicObjectUtil.dynamicObjectToMap(map.get("detail"));
			// 添加XBRL信息
			Map<String, Object> xbrlMap = DynamicObjectUtil.dynamicObjectToMap(map.get("xbrl"));
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			InvoiceConvertService.putAll(mainMap, xbrlMap);
			JSONObject json = convertService.convert(mainMap);
			data.add(json);
		}
		Map<String, Object> result = ResultContant.createSuccessJSONObject();
		result.put("data", data);
		return result;
	}

	public static Map<String, DynamicObject> queryInvoiceDynamicObjectBySerialNo(String serialNo) {
		QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		// queryOne returns a plain row, so invoice_type is read as a long id here. A missing main
		// row gives an empty map.
		DynamicObject mainInvoice = QueryServiceHelper.queryOne("rim_invoice", mainFields,
				new QFilter[] {serialFilter});
		Map<String, DynamicObject> mainDetailMap = new HashMap<>(2);

		// 如果主表都没有，可以直接返回了
		if (mainInvoice == null) {
			return mainDetailMap;
		}

		// 根据发票类型查询明细表数据
		Long invoiceType = mainInvoice.getLong("invoice_type");
		String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
		String tenantNo = TenantUtils.getTenantNo();

		DynamicObject[] detail = InvoiceQueryService.loadBySerialNo(entity, tenantNo, new String[] {serialNo});
		DynamicObject detailInvoice = null;
		if (detail != null && detail.length > 0) {
			detailInvoice = detail[0];
		}
		// 设置返回值
		mainDetailMap.put("main", mainInvoice);
		mainDetailMap.put("detail", detailInvoice);
		// 文件查询代码
		DynamicObjectCollection fileCollection =	QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,"
				+ "icon_url,rotation_angle,region,pixel", new QFilter[] {serialFilter});
		if (!CollectionUtils.isEmpty(fileCollection)) {
			mainDetailMap.put("file", fileCollection.get(0));
		}
		return mainDetailMap;
	}

	/**
	 * 根据发票记录数据ID，获取完整发票信息，包括主表，从表，文件表，XBRL HashMap是无序的
	 *
	 * @param idList 正常合规发票主表数据ID清单
	 * @param uncheckIdList 费控异常发票主表ID清单
	 * @return 每张发票的main、detail、file、xbrl信息
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList,
			List<Long> uncheckIdList) {
		// Returns null when both lists are empty. When idList is empty, the uncheck list is
		// returned on its own. Otherwise the uncheck maps are appended after the rim_invoice maps.
		List<Map<String, DynamicObject>> invoiceList = null;
		if (!CollectionUtils.isEmpty(idList)) {
			QFilter idFilter = new QFilter("id", "in", idList);
			String mainFields = MetadataUtil.getFields("rim_invoice");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields,
					new QFilter[] {idFilter});
			List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no"))
					.collect(Collectors.toList());
			QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
			invoiceList = queryDetail(serialNoList, serialFilter, mainCollection, true);
		}
		// 查询未查验发票
		if (!CollectionUtils.isEmpty(uncheckIdList)) {
			QFilter idFilter = new QFilter("id", "in", uncheckIdList);
			String uncheckMainFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck",
					uncheckMainFields, new QFilter[] {idFilter});
			List<Map<String, DynamicObject>> uncheckinvoiceList = queryUncheckDetail(mainCollection);
			if (invoiceList == null) {
				return uncheckinvoiceList;
			}
			invoiceList.addAll(uncheckinvoiceList);
		}
		return invoiceList;
	}

	/**
	 * 费控未校验数据主子表查询
	 *
	 * @param mainCollection 主表集合
	 * @return
	 */
	private static List<Map<String, DynamicObject>> queryUncheckDetail(DynamicObject[] mainCollection) {
		// Builds one map per row, in the order of the rows, each from the row's stored JSON.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.length);
		for (DynamicObject object : mainCollection) {
			invoiceList.add(getUncheckDetail(object));
		}
		return invoiceList;
	}

	/**
	 * 费控关联发票数据设置
	 *
	 * @param object 发票未查验数据
	 * @return
	 */
	public static Map<String, DynamicObject> getUncheckDetail(DynamicObject object) {
		// invoice_detail_tag holds a JSON object with "detail" and "file" objects. Each becomes a
		// new DynamicObject of the type's detail entity or of rim_invoice_file. Any failure is
		// logged, and the map then holds only the entries set before the failure.
		Map<String, DynamicObject> map = new HashMap<>(4);
		map.put("main", object);
		// 通过费控明细json数据构造发票明细数据
		try {
			String detalJson = object.getString("invoice_detail_tag");
			Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
			if (StringUtils.isNotEmpty(detalJson)) {
				String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
				// 构造发票明细dynamicObject
				JSONObject detailFile = JSONObject.parseObject(detalJson);
				JSONObject invoiceDetailJson = detailFile.getJSONObject("detail");
				JSONObject fileObjectJson = detailFile.getJSONObject("file");
				DynamicObject invoiceObject = BusinessDataServiceHelper.newDynamicObject(entity);
				DynamicObject fileObject = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
				map.put("detail", DynamicObjectUtil.jsonToDynamicObject(invoiceDetailJson, invoiceObject));
				map.put("file", DynamicObjectUtil.jsonToDynamicObject(fileObjectJson, fileObject));
			}
		} catch (Exception e) {
			logger.info("未查验发票明细test" + e);
		}
		return map;
	}

	/**
	 * 根据发票记录数据ID，获取完整发票信息，包括主表，从表，文件表，XBRL HashMap是无序的
	 * 
	 * @param idList 发票主表数据ID清单
	 * @return 每张发票的main、detail、file、xbrl信息
	 */
	public static List<Map<String, DynamicObject>> queryInvoiceDynamicObjectByMainIds(List<Long> idList) {
		QFilter idFilter = new QFilter("id", "in", idList);
		String mainFields = MetadataUtil.getFields("rim_invoice");
		DynamicObject[] mainCollection = BusinessDataServiceHelper.load("rim_invoice", mainFields,
				new QFilter[] {idFilter});
		List<String> serialNoList = Arrays.asList(mainCollection).stream().map(s -> s.getString("serial_no"))
				.collect(Collectors.toList());
		QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
		List<Map<String, DynamicObject>> invoiceList = queryDetail(serialNoList, serialFilter, mainCollection, true);
		return invoiceList;
	}

	/**
	 * 根据集合查询明细信息 HashMap是无序的
	 * 
	 * @param serialNoList 发票序列号集合
	 * @param serialFilter 查询过滤条件
	 * @param mainCollection 主表查询结果集合
	 * @return 每张发票的main、detail、file、xbrl信息
	 */
	private static List<Map<String, DynamicObject>> queryDetail(List<String> serialNoList, QFilter serialFilter,
			DynamicObject[] mainCollection, boolean fileCache) {
		// Groups serial numbers by detail entity, so each entity is queried once. Example: three
		// invoices of two types lead to two loadBySerialNo calls. Cached file JSON takes
		// precedence over file rows. The first voucher for each serial number is kept. Output
		// follows the order of mainCollection.
		List<Map<String, DynamicObject>> invoiceList = new ArrayList<>(mainCollection.length);
		Map<String, List<String>> typeSerialMap = Maps.newHashMapWithExpectedSize(mainCollection.length);
		List<String> unchekNoList = new ArrayList<>(8);
		List<String> mainSerialNos = Lists.newArrayList();
		for (DynamicObject obj : mainCollection) {
			DynamicObject invoiceTypeObj = obj.getDynamicObject("invoice_type");
			// invoice_type is read as a reference here, so the main rows must carry it as an
			// object, which BusinessDataServiceHelper.load provides.
			String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeObj.getLong("id"));
			// 查找该发票类型属于哪个明细表
			List<String> list = typeSerialMap.get(entity);
			if (list == null) {
				list = new ArrayList<>(8);
			}
			String checkStatus = obj.getString("check_status");
			String serialNo = obj.getString("serial_no");
			mainSerialNos.add(serialNo);
			// A serial number is queued for its uncheck detail only when its type needs checking
			// and its check_status is not "1".
			if (InputInvoiceTypeEnum.needCheck(invoiceTypeObj.getLong("id")) && !"1".equals(checkStatus)) { // 费控数据未校验通过
				unchekNoList.add(serialNo);
			}
			list.add(obj.getString("serial_no"));
			typeSerialMap.put(entity, list);
		}
		String tenantNo = TenantUtils.getTenantNo();
		Map<String, DynamicObject> bodyMap = new HashMap<>(16);
		// 查询所有的发票明细数据
		for (Map.Entry<String, List<String>> entry : typeSerialMap.entrySet()) {
			DynamicObject[] dynamics = InvoiceQueryService.loadBySerialNo(entry.getKey(), tenantNo,
					entry.getValue().toArray(new String[entry.getValue().size()]));
			if (dynamics != null) {
				for (DynamicObject obj : dynamics) {
					bodyMap.put(obj.getString("serial_no"), obj);
				}
			}
		}
		// 设置未查验数据
		if (!unchekNoList.isEmpty()) {
			QFilter filter = new QFilter("serial_no", "in", unchekNoList);
			String uncheckFields = MetadataUtil.getFields("rim_invoice_uncheck");
			DynamicObject[] uncheckCollection = BusinessDataServiceHelper.load("rim_invoice_uncheck", uncheckFields,
					new QFilter[] {filter});
			if (uncheckCollection != null) {
				for (DynamicObject obj : uncheckCollection) {
					Map<String, DynamicObject> uncheckDetail = getUncheckDetail(obj);
					if (uncheckDetail != null && uncheckDetail.get("detail") != null) {
						// This put comes after the detail-table load, so for these serial numbers
						// the detail built from rim_invoice_uncheck replaces the table row. Rows
						// whose JSON gives no detail keep the table row.
						bodyMap.put(obj.getString("serial_no"), uncheckDetail.get("detail"));
					}
				}
			}
		}
		// 根据集合查询文件信息
		DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file",
				"serial_no,file_hash,original_type,original_filename,pdf_url,ofd_url,image_url,snapshot_url,xml_url,icon_url,rotation_angle,region,pixel,tax_pdf_url,tax_ofd_url,tax_xml_url",
				new QFilter[] {serialFilter});
		Map<String, DynamicObject> fileMap = new HashMap<>(fileCollection.size());
		// Cache keys are "FileCache:" plus the serial number. Only the listed URL and layout
		// fields are copied from the cached JSON; file_hash is not among them.
		if (serialNoList != null && fileCache) {
			for (String serialNo : serialNoList) {
				String str = CacheHelper.get("FileCache:" + serialNo);
				if (StringUtils.isNotEmpty(str)) {
					// 使用缓存数据
					JSONObject json = JSONObject.parseObject(str);
					DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("rim_invoice_file");
					fileObj.set("serial_no", serialNo);
					fileObj.set("original_type", json.getString("original_type"));
					fileObj.set("original_filename", json.getString("original_filename"));
					fileObj.set("pdf_url", json.getString("pdf_url"));
					fileObj.set("ofd_url", json.getString("ofd_url"));
					fileObj.set("image_url", json.getString("image_url"));
					fileObj.set("snapshot_url", json.getString("snapshot_url"));
					fileObj.set("xml_url", json.getString("xml_url"));
					fileObj.set("icon_url", json.getString("icon_url"));
					fileObj.set("rotation_angle", json.getString("rotation_angle"));
					fileObj.set("region", json.getString("region"));
					fileObj.set("pixel", json.getString("pixel"));
					fileObj.set("tax_pdf_url", json.getString("tax_pdf_url"));
					fileObj.set("tax_ofd_url", json.getString("tax_ofd_url"));
					fileObj.set("tax_xml_url", json.getString("tax_xml_url"));
					fileMap.put(serialNo, fileObj);
				}
			}
		}

		Map<String, DynamicObject> xbrlMaps = new HashMap<>(fileCollection.size());
		if (mainSerialNos.size() > 0) {
			DynamicObjectCollection voucherObjects =
					QueryServiceHelper.query("rim_invoice_voucher", "xbrl_name, xbrl_url, xbrl_type, serial_no",
							new QFilter[] {new QFilter("serial_no", "in", mainSerialNos)});
			for (DynamicObject voucher : voucherObjects) {
				String serialNo = voucher.getString("serial_no");
				// Only the first voucher returned for a serial number is kept. Later vouchers for
				// that serial number are ignored.
				if(!xbrlMaps.containsKey(serialNo)){
					xbrlMaps.put(serialNo, voucher);
				}
			}
		}

		for (DynamicObject object : fileCollection) {
			String serialNo = object.getString("serial_no");
			// Database rows only fill in serial numbers that have no cached entry, and for
			// duplicates the first row wins.
			if(!fileMap.containsKey(serialNo)){
				fileMap.put(serialNo, object);
			}
		}
		for (DynamicObject object : mainCollection) {
			String serialNo = object.getString("serial_no");
			Map<String, DynamicObject> map = new HashMap<>(4);
			map.put("main", object);
			map.put("detail", bodyMap.get(serialNo));
			map.put("file", fileMap.get(serialNo));
			map.put("xbrl", xbrlMaps.get(serialNo));
			invoiceList.add(map);
		}
		return invoiceList;
	}

	/**
	 * 判断是否为个人发票
	 * 
	 * @param invoiceMap
	 * @return
	 */
	public static boolean isPersonInvoice(Map<String, Object> invoiceMap) {
		// invoice_type goes through transDecimal so that numeric and string forms both become a
		// long. Financial invoices read the payer party code and name instead of the buyer fields.
		Long invoiceType = BigDecimalUtil.transDecimal(invoiceMap.get("invoice_type")).longValue();
		String buyerTaxNo = (String)invoiceMap.get("buyer_tax_no");
		String buyerName = (String)invoiceMap.get("buyer_name");
		if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			buyerTaxNo = (String)invoiceMap.get("payer_party_code");
			buyerName = (String)invoiceMap.get("payer_party_name");
			return isFinancialPersonInvoice(invoiceType, buyerTaxNo, buyerName);
		}
		return isPersonInvoice(invoiceType, buyerTaxNo, buyerName);
	}

	/**
	 * 判断是否为个人发票,金融发票的的购方名称使用车牌号识别
	 * 
	 * @param invoiceType
	 * @param buyerTaxNo
	 * @param buyerName
	 * @return
	 */
	private static boolean isFinancialPersonInvoice(Long invoiceType, String buyerTaxNo, String buyerName) {
		// A payer name that is a license plate counts as personal straight away. Otherwise the
		// general rule is applied to the same values.
		if (isLicensePlate(buyerName)) {
			return true;
		}
		return isPersonInvoice(invoiceType, buyerTaxNo, buyerName);
	}

	/**
	 * 判断是否是脱敏代码
	 * 
	 * @param payerPartyCode
	 * @return
	 */
	public static boolean isDesensitized(String payerPartyCode) {
		// Blank input gives false. Any masking character gives true, so "9131****1234" is treated
		// as desensitized.
		if (StringUtils.isBlank(payerPartyCode)) {
			return false;
		}
		return payerPartyCode.contains(DESENSITIZE_CHAR);
	}

	/**
	 * 判断是否是非税一般缴款书 代码第3、4位判断，如果为03，则表示非税票据大类为一般缴款书
	 * 
	 * @param invoiceCode
	 * @return
	 */
	public static boolean isNonTaxGeneralPayment(String invoiceCode) {
		// Checks the characters at indexes 2 and 3. Example: "51030001" gives substring "03", so
		// the result is true. Codes shorter than four characters give false.
		if (StringUtils.isBlank(invoiceCode) || invoiceCode.length() < 4) {
			return false;
		}
		return "03".equals(invoiceCode.substring(2, 4));
	}

	/**
	 * 判断是否为车牌号
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isLicensePlate(String str) {
		if (StringUtils.isBlank(str)) {
			return false;
		}
		// The value is trimmed first, so surrounding spaces do not stop a plate from matching.
		return LICENSE_PLATE_PATTERN.matcher(str.trim()).matches();
	}

	/**
	 * 判断是否为非企业发票
	 * 
	 * @param buyerTaxNo
	 * @param buyerName
	 * @return
	 */
	public static boolean isPersonInvoice(Long invoiceType, String buyerTaxNo, String buyerName) {
		// The rules apply in order. Types that need no check, and used-car invoices, are never
		// personal. A name containing the full-width 个人 marker is personal. A non-blank tax number
		// that is not an ID, phone or masked value means a company. Name keywords then mean a
		// company. Everything else is personal, including a blank tax number with a blank name.
		if (!InputInvoiceTypeEnum.needCheck(invoiceType)
				|| InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
			return false;
		}
		// 名称包含（个人）
		if (StringUtils.isNotBlank(buyerName) && buyerName.contains("（个人）")) {
			return true;
		}
		// 税号不是身份证号、手机号码和脱敏代码
		if (StringUtils.isNotBlank(buyerTaxNo) && !IDENTITY_NO_PATTERN.matcher(buyerTaxNo).matches()
				&& !PHONE_PATTERN.matcher(buyerTaxNo).matches() && !buyerTaxNo.contains(DESENSITIZE_CHAR)) {
			return false;
		}
		// 不包括关键字
		if (StringUtils.isNotBlank(buyerName) && ANY_POSITION.matcher(buyerName).matches()) {
			return false;
		}
		// 不满足以这些结尾的
		if (StringUtils.isNotBlank(buyerName) && END_WITH.matcher(buyerName).matches()) {
			return false;
		}
		// 不满足以这些结尾的（大于5个字符的）
		if (StringUtils.isNotBlank(buyerName) && buyerName.length() > 5 && END_WITH_LESS_5.matcher(buyerName).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 是否是公司纳税人号(长度在15到20位之间，且不是手机号)
	 * 
	 * @param buyerTaxNo
	 * @return
	 */
	public static boolean isComapnyTaxNo(String buyerTaxNo) {
		// Accepts lengths from 15 to 20 inclusive, and then rejects anything that matches the
		// phone pattern.
		if (StringUtils.isBlank(buyerTaxNo) || buyerTaxNo.length() < 15 || buyerTaxNo.length() > 20) {
			return false;
		}
		if (StringUtils.isNotBlank(buyerTaxNo) && PHONE_PATTERN.matcher(buyerTaxNo).matches()) {
			return false;
		}
		return true;
	}

	/**
	 * 判断是否是黑名单发票
	 *
	 * @param invoiceMap
	 * @return
	 */
	public static String isTaxBlackListInvoice(Map<String, Object> invoiceMap) {
		// 判断是否为限制客户
		String salerTaxNo = (String) invoiceMap.get("saler_tax_no");
		if(StringUtils.isEmpty(salerTaxNo)){
			salerTaxNo = (String) invoiceMap.get("saler_id_no");
			if(StringUtils.isEmpty(salerTaxNo)) {
				return null;
			}
		}
		TaxBlacklistSynService service = new TaxBlacklistSynService();
		QFilter blackListFilter = new QFilter("tax_payer_no", "=", salerTaxNo);
		QFilter blacklistTypeFilter = new QFilter("black_list_type", "!=", "4"); //历史数据不查询
		QFilter useFlagFilter = new QFilter("use_flag", "=", "0"); // 1停用 ,0启用
		QFilter historyFilter = new QFilter("is_history", "=", "0"); // 是否历史 0已更新 1是历史 2未更新
		DynamicObject blackListData = BusinessDataServiceHelper.loadSingle("rim_black_list_data",
				new QFilter[]{blackListFilter, blacklistTypeFilter,
						useFlagFilter, historyFilter});
		List<DynamicObject> needUpdateDynamic = new ArrayList<>(8);
		List<DynamicObject> needSaveDynamic = new ArrayList<>(8);
		JSONObject params = new JSONObject();
		params.put("salerTaxNo", salerTaxNo);
		logger.info("请求报文为：{}", params);
		// 如果数据库已存在，查询更新时间
		if(!ObjectUtils.isEmpty(blackListData)){
			// 判断是否七天
			Date updateDate = blackListData.getDate("update_date");
			// 设置七天的毫秒数
			long sevenDaysInMillis = 7 * 24 * 60 * 60 * 1000;
			long currentTime = System.currentTimeMillis();
			long timeDiff = currentTime - updateDate.getTime();
			// 更新七天前的数据
			if (timeDiff > sevenDaysInMillis) {
				JSONObject blackListJson = null;
				// In unit-test mode a stored fixture stands in for the remote reply, so this
				// branch makes no network call.
				if (RimConfigUtils.isUnitTest()) {
					String resultStr = CommonUtils.getUnitTestResult("Aws-", "blackListResult");
					blackListJson = JSONObject.parseObject(resultStr);
				} else {
					// 调用AWS接口
					blackListJson = AwsFpyService.newInstance().postAppJson("sync_taxblackList",
							null, params);
				}
				logger.info("查询黑名单数据:{}", blackListJson);
				if (ResultContant.isSuccess(blackListJson)) {
					JSONObject datas = blackListJson.getJSONObject("data");
					JSONObject data = datas.getJSONObject(salerTaxNo);
					if(data==null){
						// When the reply has no entry for this tax number, the stored record is
						// formatted unchanged.
						return getFormatInfo(blackListData);
					}
					// 如果返回的数据为空，则销方在国家税务总局公示无异常
					if(StringUtils.isEmpty(data.getString("caseDetail"))){
						blackListData.set("update_date", updateDate);
						blackListData.set("case_detail", "");
						blackListData.set("case_nature", "");
						blackListData.set("use_flag", "0");
						blackListData.set("is_history", "0");
						needUpdateDynamic.add(blackListData);
					}else {
						service.newOrUpdateBlackList(data, blackListData, needUpdateDynamic, "2");
					}
					// newOrUpdateBlackList decides what is added to the list. The update runs only
					// when the list is non-empty.
					if(needUpdateDynamic!=null && needUpdateDynamic.size()>0){
						SaveServiceHelper.update(needUpdateDynamic.toArray(new DynamicObject[needUpdateDynamic.size()]));
					}
				}
			}
			// Reached on every path for a stored record, including a failed remote call, so the
			// message then comes from the stored record.
			return getFormatInfo(blackListData);
		}else {
			// 说明数据库不存在，请求AWS
			JSONObject blackListJson = null;
			if (RimConfigUtils.isUnitTest()) {
				String resultStr = CommonUtils.getUnitTestResult("Aws-", "blackListResult");
				blackListJson = JSONObject.parseObject(resultStr);
			} else {
				// 调用AWS接口
				blackListJson = AwsFpyService.newInstance().postAppJson("sync_taxblackList",
						null, params);
			}
			logger.info("查询黑名单数据:{}", blackListJson);
			if (ResultContant.isSuccess(blackListJson)) {
				JSONObject datas = blackListJson.getJSONObject("data");
				JSONObject data = datas.getJSONObject(salerTaxNo);
				// An unknown seller with no entry in the reply gives null, and nothing is saved.
				if(data==null){
					return null;
				}
				DynamicObject newBlackListObject = BusinessDataServiceHelper.newDynamicObject("rim_black_list_data");
				// 如果返回的数据为空，则销方在国家税务总局公示无异常
				if(StringUtils.isEmpty(data.getString("caseDetail"))){
					newBlackListObject.set("update_date",  new Date());
					newBlackListObject.set("create_date",  new Date());
					newBlackListObject.set("case_detail", "");
					newBlackListObject.set("case_nature", "");
					newBlackListObject.set("tax_payer_no", salerTaxNo);
					newBlackListObject.set("use_flag", "0");
					newBlackListObject.set("is_history", "0");
					needSaveDynamic.add(newBlackListObject);
				}else{
					service.newOrUpdateBlackList(data, newBlackListObject, needSaveDynamic, "1");
				}
				if(needSaveDynamic!=null && needSaveDynamic.size()>0){
					SaveServiceHelper.save(needSaveDynamic.toArray(new DynamicObject[needSaveDynamic.size()]));
				}
				return getFormatInfo(newBlackListObject);
			}
		}
		// Reached only when the remote call for an unknown seller fails.
		return null;
	}

	/**
	 * Produces a message only for an enabled, non-historical record that has a case nature or case
	 * detail. When a nature exists, the message is the date, the company name and the nature.
	 * Otherwise the detail is split at localized markers. Example: "X经国家…主要存在以下问题:Y" gives the
	 * title "X" and the content "Y".
	 */
	private static String getFormatInfo(DynamicObject blackListData) {
		String isHistory = blackListData.getString("is_history");
		String useFlag = blackListData.getString("use_flag");
		if("0".equals(isHistory) && "0".equals(useFlag)){
			Date updateDate = blackListData.getDate("update_date");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String formatDate = sdf.format(updateDate);
			String caseDetail = blackListData.getString("case_detail");
			String caseNature = blackListData.getString("case_nature");
			String companyName = blackListData.getString("company_name");
			if(StringUtils.isBlank(caseDetail) && StringUtils.isBlank(caseNature)){
				return null;
			}
			StringBuilder sb = new StringBuilder();
			// 如果性质不为空，反馈截至时间、公司名称、性质
			if(StringUtils.isNotBlank(caseNature)){
				String msg = String.format(
						ResManager.loadKDString("截至%1$s，销方“%2$s”存在重大税收违法案件记录，性质为：“%3$s”", "VerifyUtil_4", "imc-rim-common",
								new Object[0]),
						formatDate, companyName, caseNature);
				sb.append(msg);
				return sb.toString();
			}else {
				String title = StringUtils.substringBefore(caseDetail, 
						ResManager.loadKDString("经国家", "VerifyUtil_1", "imc-rim-common", new Object[0]));
				String content = StringUtils.substringAfterLast(caseDetail, 
						ResManager.loadKDString("主要存在以下问题:", "VerifyUtil_2", "imc-rim-common", new Object[0]));
				if(StringUtils.isNotBlank(title)){
					String msg = String.format(
							ResManager
									.loadKDString("销方为税局公示的涉“%1$s”违法失信纳税人：%2$s。",
											"VerifyUtil_0", "imc-rim-common",
											new Object[0]),
							title, content);
					sb.append(msg);
				}else{
					sb.append(ResManager.loadKDString("销方为税局公示的涉违法失信纳税人", "VerifyUtil_3", "imc-rim-common", new Object[0]));
					if(StringUtils.isNotBlank(content)){
						sb.append('：').append(content);
					}
				}
				return sb.toString();
			}
		}else {
			return null;
		}
	}

	public static void updateDataStatus(String errorLevel, final String serialNo, Long invoiceType, Boolean flag, boolean needUserRelation) {
		// Defaults both rimUser and userId to 0. A userId of 0 later makes the user relation fall
		// back to the request user.
		updateDataStatus(errorLevel, serialNo, invoiceType, flag, 0L, needUserRelation , 0L);
	}

	public static void updateDataStatus(String errorLevel, final String serialNo, Long invoiceType, Boolean flag, Long rimUser, boolean needUserRelation) {
		updateDataStatus(errorLevel, serialNo, invoiceType, flag, rimUser, needUserRelation , 0L);
	}
	/**
	 * 更新数据状态（重复报销排重）
	 * @param errorLevel 校验结果
	 */
	public static void updateDataStatus(String errorLevel, final String serialNo, Long invoiceType, Boolean flag, Long rimUser, boolean needUserRelation, Long userId) {
		logger.info("updateDataStatus serialNo:{}, boolean flag:{},errorLevel:{}",serialNo,flag,errorLevel);
		// Does nothing unless the config verify_save is "0" and errorLevel is not "0". Otherwise
		// the detail entity, rim_invoice and rim_invoice_uncheck are flagged in that order.
		if (StringUtils.isEmpty(serialNo) || invoiceType == null || !flag)
			return;
		String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
		if (!"0".equals(verifySaveFlag)) {
			return;
		}
		boolean checkFlag = "0".equals(errorLevel);
		if (checkFlag) {
			return;
		}
		//查询发票主表，主从表删除标记联动
		updateInvoiceDelStatus(serialNo, InputInvoiceTypeEnum.getEntity(invoiceType), rimUser, needUserRelation, userId);
		updateInvoiceDelStatus(serialNo, "rim_invoice", rimUser, needUserRelation, userId);
		//查询未查验发票主表，主从表删除标识联动
		updateInvoiceDelStatus(serialNo, "rim_invoice_uncheck", rimUser, needUserRelation, userId);
	}

	/**
	 *
	 * @param serialNo 发票流水号
	 * @param entityName 发票实体
	 */
	public static void updateInvoiceDelStatus(String serialNo, String entityName, boolean needUserRelation) {
		updateInvoiceDelStatus(serialNo, entityName, 0L, needUserRelation , 0L);
	}

	public static void updateInvoiceDelStatus(String serialNo, String entityName, Long rimUser, boolean needUserRelation) {
		List<String> serialList = Lists.newArrayList();
		serialList.add(serialNo);
		// This overload passes userId 0, so the request user is used when needUserRelation is
		// true.
		updateBatchInvoiceDelStatus(serialList, entityName, rimUser, needUserRelation , 0L);
	}

	public static void updateInvoiceDelStatus(String serialNo, String entityName, Long rimUser, boolean needUserRelation, Long userId) {
		List<String> serialList = Lists.newArrayList();
		serialList.add(serialNo);
		updateBatchInvoiceDelStatus(serialList, entityName, rimUser, needUserRelation , userId);
	}


	/**
	 * The map keys are AWS type codes, and the values are comma-joined serial numbers. Example:
	 * "A,B" becomes ["A","B"]. After flagging, the rim_invoice rows are read back, and their
	 * delete, original state and invoice_info are copied into each serial's entry in
	 * orderedDataJson.
	 */
	public static void updateBatchDataStatus(Map<String, StringBuilder> verifyMap, JSONObject orderedDataJson, boolean needUserRelation) {
		if (verifyMap == null) {
			return;
		}
		for (Map.Entry<String, StringBuilder> entry: verifyMap.entrySet()) {
			String invoiceType = entry.getKey();
			Long invoiceTypeByAwsType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
			StringBuilder serialBuilder = entry.getValue();
			List<String> serialList = Arrays.asList(serialBuilder.toString().split(","));
			updateBatchInvoiceDelStatus(serialList, InputInvoiceTypeEnum.getEntity(invoiceTypeByAwsType), 0L, needUserRelation , 0L);
			updateBatchInvoiceDelStatus(serialList, "rim_invoice", 0L, needUserRelation , 0L);
			updateBatchInvoiceDelStatus(serialList, "rim_invoice_uncheck", 0L, needUserRelation , 0L);
			DynamicObjectCollection updateResult = QueryServiceHelper.query("rim_invoice", "serial_no, delete, original_state, invoice_info", new QFilter[]{
					new QFilter("serial_no", "in", serialList)
			});
			for (DynamicObject invoice: updateResult) {
				String serialNo = invoice.getString("serial_no");
				// Expects orderedDataJson to hold an entry for every serial number found in
				// rim_invoice.
				JSONObject orderInfo = orderedDataJson.getJSONObject(serialNo);
				orderInfo.put("originalState", invoice.getString("original_state"));
				orderInfo.put("delete", invoice.getString("delete"));
				orderInfo.put("invoiceInfo", invoice.getString("invoice_info"));
				orderInfo.put("invoice_info", invoice.getString("invoice_info"));
			}
		}
	}

	/**
	 * 批量更新发票删除标识
	 * 
	 * @param serialList
	 * @param entity
	 */
	private static void updateBatchInvoiceDelStatus(List<String> serialList, String entity, Long rimUser, boolean needUserRelation, Long userId) {
		QFilter filter = new QFilter("serial_no", "in", serialList);
		DynamicObject[] invoiceCollection;
		// rim_invoice rows are loaded in full because ext_info, invoice_type, org_id and the other
		// relation fields are read below. The other entities load only id and delete.
		if ("rim_invoice".equals(entity)) {
			DynamicObjectCollection collection = QueryServiceHelper.query(entity, "id", new QFilter[] {filter});
			if (ObjectUtils.isEmpty(collection)) {
				return;
			}
			Object[] ids = collection.stream().map(s->s.get("id")).toArray();
			invoiceCollection = BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity));
		} else {
			invoiceCollection = BusinessDataServiceHelper.load(entity, "id,delete", filter.toArray());
		}
		if (ObjectUtils.isEmpty(invoiceCollection)) {
			return;
		}

		for (DynamicObject invoiceObj : invoiceCollection) {
			String delete = invoiceObj.getString("delete");
			// Rows already flagged "3" are left untouched and are not saved again.
			if ("3".equals(delete)) { // 已删除
				continue;
			}
			if ("rim_invoice".equals(entity)) { // 主表需要校验合规性严格管控情况
				// 判断合规性严格管控情况，是否存在原始状态的情况
				String extInfo = invoiceObj.getString("ext_info");
				try {
					JSONObject info = JSONObject.parseObject(extInfo + "");
					// When ext_info saved a previous original state of "1", it is restored: state
					// "1", the current time, the saved receiver, the detail row, invoice_info, and
					// the file row when isOriginal is "true". Any failure in this block is logged,
					// and the row is still flagged.
					if("1".equals(info.getString("prevOriginalState"))){
						// 恢复原始情况
						Long receiver = info.getLong("prevReceiver");
						invoiceObj.set("original_state", "1");
						invoiceObj.set("original_time", new Date());
						invoiceObj.set("receiver", receiver);
						// 同步明细表的原始状态
						try {
							DynamicObject invoiceTypeObj = invoiceObj.getDynamicObject("invoice_type");
							Long invoiceType = invoiceTypeObj.getLong("id");
							if (InputInvoiceTypeEnum.isCheckOriginalFile(invoiceType)) {
								DynamicObject object =
										CommonUtils.loadSingle(InputInvoiceTypeEnum.getEntity(invoiceType),
												new QFilter[] {new QFilter("serial_no", "=",
														invoiceObj.getString("serial_no"))});
								object.set("original_state", "1");
								SaveServiceHelper.save(new DynamicObject[] {object});
							}
						} catch (Exception e) {
							// 忽略明细表同步异常
						}
						String invoiceInfo = invoiceObj.getString("invoice_info");
						if (StringUtils.isNotEmpty(invoiceInfo)) {
							// 替换为已接收
							String replace = invoiceInfo.replace("or_0", "or_1");
							invoiceObj.set("invoice_info", replace);
						}
						// 主表有文件信息
						if ("true".equals(info.getString("isOriginal"))) {
							DynamicObject fileObj = CommonUtils.loadSingle("rim_invoice_file",
									new QFilter[] {new QFilter("serial_no", "in", invoiceObj.getString("serial_no"))});
							if (fileObj != null) {
								fileObj.set("original_state", "1");
								SaveServiceHelper.save(new DynamicObject[] {fileObj});
							}
						}
					}
					// The three saved keys are always removed after use, so the restore can run
					// only once for each saved state.
					info.remove("prevOriginalState");
					info.remove("prevReceiver");
					info.remove("isOriginal");
					invoiceObj.set("ext_info", info.toJSONString());
				} catch (Exception e) {
					logger.info("合规性严格管控不入库还原数据出错：", e);
				}
				// 设置发票的用户及组织关联
				if (needUserRelation) {
					InvoiceSaveService save = new InvoiceSaveService();
					Long orgId = invoiceObj.getLong("org_id");
					// A userId of 0 or less, which is what the shorter overloads pass, falls back
					// to the current request user.
					if (userId <= 0 ) {
						userId = Long.valueOf(RequestContext.get().getUserId());
					}
					save.setUserAndOrg(String.valueOf(userId), String.valueOf(orgId), rimUser, invoiceObj, true);
					InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
					ekService.afterSetUserAndOrg(invoiceObj);
				}

			}
			// Each row is flagged "1" and saved on its own, so a failure while saving one row does
			// not undo rows saved earlier.
			invoiceObj.set("delete", "1");
			SaveServiceHelper.save(new DynamicObject[] {invoiceObj});
		}
	}
}
