package kd.imc.rim.common.invoice.verify;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.verify.dto.VerifyResultDto;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;

public class VerifyService {

	private static Log LOGGER = LogFactory.getLog(VerifyService.class);

	private static void setVerifySequenceNoResultMsg(Map<String, Object> customParam, JSONObject dataJson, Map<String, List<Map<String, String>>> seqInvoiceMap, String configValue) {
    	// 查询连号发票关联的费控单据id和单号
    	Map<String, List<Map<String, String>>> expenseMap = querySerialExpenseIdAndNum(seqInvoiceMap, customParam);

    	// Collects the distinct non-null expense ids across every sequence entry so the
    	// reimbursement users are fetched in one query rather than per invoice.
    	Set<String> expenseIds = Optional.ofNullable(expenseMap).orElseGet(Collections::emptyMap).values().stream().filter(Objects::nonNull).flatMap(list -> list.stream().filter(Objects::nonNull).map(map -> map.get("expense_id")))
    			.filter(Objects::nonNull).collect(Collectors.toSet());

    	// 查询费控单据的报销人
    	Map<String, Map<String, String>> userMap = queryExpenseUser(expenseIds);
		Iterator<String> it = dataJson.keySet().iterator();
		while (it.hasNext()) {
			String serialNo = it.next();
			// 发票详细信息
			JSONObject invoice = dataJson.getJSONObject(serialNo);
			// Invoices flagged notInDB are skipped, so their verifyResult, errorLevel and messages
			// stay as they were.
			if("1".equals(invoice.getString("notInDB"))){
				continue;
			}
			// 错误等级
			String level=invoice.getString("errorLevel");
			if(StringUtils.isEmpty(level)){
				level="3";
			}
			// 校验结果
			JSONArray array = invoice.getJSONArray("verifyResult");
			// Position of the first sequence_no result, or -1 when there is none; later steps
			// replace or remove the entry at this position.
			int index = -1;
			if (!CollectionUtils.isEmpty(array)) {
				for (int i = 0; i < array.size(); i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					if ("sequence_no".equals(verifyResult.getString("configType"))) {
						index = i;
						break;
					}
				}
			}

			// 当前发票的连号信息
			List<Map<String, String>> seqList = seqInvoiceMap.get(serialNo);
			boolean isseq = false;
			// 没有连号信息直接删除连号结果
			if (seqList != null) {
				VerifyResultDto dto = new VerifyResultDto("sequence_no", configValue, "sequenceNum");
				setMsg(dto, null, null, new HashMap<>(1));
                StringBuilder msg1 = new StringBuilder();
                StringBuilder msg2 = new StringBuilder();
                List<JSONObject> array1 = new ArrayList<>(4);
                int idx = 0;
				for (Map<String, String> map : seqList) {
					String msg = null;
					// 发票连号-同一份xml连号
					if ("1".equals(map.get("seqType"))) {
						if(msg1.length()<1){
							msg1.append(ResManager.loadKDString("本单内存在连号发票：  ","VerifyService_0","imc-rim-common",new Object[0])).append(map.get("invoiceNo"));
						}else{
							msg1.append(',').append(map.get("invoiceNo"));
						}
						isseq = true;
					}
					// 外部连号
					if ("2".equals(map.get("seqType"))) {
			    		// 连号发票serialNo+费控单据+用户
						String seqSerialNo = map.get("serialNo");
			    		// External sequence invoices with no linked expense documents are skipped
			    		// entirely: they neither set isseq nor use up a number from idx.
			    		List<Map<String, String>> seqExpenseIdAndNum = expenseMap.get(seqSerialNo);
			    		if (CollectionUtils.isEmpty(seqExpenseIdAndNum)){
			    			continue;
			    		}
						// The "other documents" heading is added only once, before the first
						// external line, to both array1 and msg2.
						if(array1.size()==0){
							JSONObject json=new JSONObject();
							json.put("msg",ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1","imc-rim-common",new Object[0]));
							array1.add(json);
							msg2.append(ResManager.loadKDString("其他单据存在连号发票：","VerifyService_1","imc-rim-common",new Object[0]));
						}

			    		// 处理费控单据号的展示顺序和换行显示
						StringBuilder sb = new StringBuilder();
						Set<String> deduplicateSet = new HashSet<>(seqExpenseIdAndNum.size());
						int displayCount = 0;
			    		for(int i = 0; i < seqExpenseIdAndNum.size(); i++) {
			    			Map<String, String> singleSeq = seqExpenseIdAndNum.get(i);
			    			if (singleSeq == null) {
			    				continue;
			    			}
			    			String expenseNo = singleSeq.get("expense_num");
			    			if (StringUtils.isEmpty(expenseNo)) {
			    				continue;
			    			}
			    			String expenseId = singleSeq.get("expense_id");
			    			// userMap keys are the expense id and number joined with no separator.
			    			Map<String, String> userInfo = userMap.get(expenseId + expenseNo);
			    			String userName = userInfo != null ? userInfo.get("showUserName") : "";
							String deduplicateKey = StringUtils.trimToEmpty(expenseId) + "_" + expenseNo + "_" + StringUtils.trimToEmpty(userName);
			    			// The key combines id, number and user name, so the same document and
			    			// user listed twice is shown once.
			    			if (!deduplicateSet.add(deduplicateKey)) {
			    				continue;
			    			}
			    			// 每2个换行
			    			if (displayCount != 0 && displayCount % 2 == 0) {
			    				sb.append("<br>");
			    			}

			    			// 单据1,用户名1
			    			// 单据2,用户名2
			    			// 单据3,用户名3
			    			sb.append(expenseNo);
			    			if (userInfo != null) {
		    					sb.append(',').append(userName);
			    			}
							if (displayCount < (deduplicateSet.size()-1)) {
			    				sb.append(' ');
			    			}
							displayCount++;
			    		}
						JSONObject json=new JSONObject();
						StringBuilder mm1 = new StringBuilder();
						String s = ResManager.loadKDString("%1$s.发票%2$s,单据(%3$s)","VerifyService_54","imc-rim-common",new Object[0]);
						// idx numbers only the external lines actually shown, starting at 1.
						msg = String.format(s,++idx,map.get("invoiceNo"),sb.toString());
						mm1.append(msg);
						msg2.append(mm1);
						json.put("msg",mm1.toString());
						array1.add(json);

						isseq = true;
					}
				}
				if(msg1.length()>10){
					JSONObject json=new JSONObject();
					json.put("msg",msg1.toString());
					// Inserted at position 0, so the same-document line comes before the heading
					// and the external lines.
					array1.add(0,json);
				}

				// 有连号存入验证结果
				if (isseq) {
					String mmsg = String.format(ResManager.loadKDString("发票连号，%1$s%2$s。","VerifyService_55","imc-rim-common",new Object[0]),msg1.toString(),msg2.toString());
					dto.setMsg(mmsg);
					dto.setHtmlMsg(getResultHtmlByJsonItem(array1));
					// Replaces the existing sequence_no result in place, keeping its position in
					// the array.
					array.set(index, dto);
				} else if (index > -1) {
					// 没有连号，删除结果中的连号验证结果
					array.remove(index);
				}
			} else {
				// 没有连号，删除结果中的连号验证结果
				if (index > -1) {
					array.remove(index);
				}
			}
			// 取校验结果中最小的等级，默认为3
			if(!CollectionUtils.isEmpty(array)) {
				// The level is recomputed as the smallest numeric config in the remaining results,
				// starting from 3. With configs "2" and "1" the level becomes "1".
				// Integer.parseInt throws if any config is missing or not numeric.
				level = "3";
				for(int i=0;i<array.size();i++) {
					JSONObject verifyResult = array.getJSONObject(i);
					String config = verifyResult.getString("config");
					if(Integer.parseInt(config)<Integer.parseInt(level)) {
						level=config;
					}
				}
			}
			invoice.put("errorLevel", level);
			invoice.put("verifyResult", array);
			// The messages are rebuilt from the final array so they match the sequence result
			// added or removed above.
			invoice.put("validateMessage", getResultMsg(array));
			invoice.put("validateMessage_html", getResultMsgHtml(array));
		}
	}


	/**
	 * The result is cached in param under rimVerifyConfig, so repeat calls with the same map
	 * return the same object without querying again.
	 */
	public static JSONObject getVerfifyConfig(Map<String, Object> param) {
		JSONObject config = CommonUtils.getJsonValue(param, JSONObject.class, new String[]{"rimVerifyConfig"});
		if (config != null) {
			return config;
		}
		config = new JSONObject();
		Object id = getConfigId(param);
		if (id != null) {
			DynamicObject configObject = BusinessDataServiceHelper.loadSingle(id, "rim_verify");
			LOGGER.info("获取合规性校验规则组织:{},单据类型:{},合规性校验方案名称:{}",param.get("orgId"),param.get("billType"),
					configObject.get("name"));
			String base_config = configObject.getString("base_config");
			if (StringUtils.isNotEmpty(base_config)) {
				JSONObject json = JSONObject.parseObject(base_config);
				config.putAll(json);
			}
			// The name and tax number lists are filled together, so the same index refers to the
			// same blacklist row.
			DynamicObjectCollection blackList = QueryServiceHelper.query("bdm_blacklist_config", "number,name",
					new QFilter[0]);
			//黑名单列表
			if (!CollectionUtils.isEmpty(blackList)) {
				List<String> blackListWords = new ArrayList<>(blackList.size());
				List<String> blackListTaxnos = new ArrayList<>(blackList.size());
				for (DynamicObject blackListObj : blackList) {
					blackListWords.add(trimBlackListSpecialSymbol(blackListObj.getString("name")));
					blackListTaxnos.add(blackListObj.getString("number"));
				}
				config.put("black_list_value", blackListWords);
				config.put("black_list_taxno", blackListTaxnos);
			}
			//敏感词列表
			DynamicObjectCollection sensitiveWordsList = QueryServiceHelper.query("bdm_sensitive_wordlist", "name",
					new QFilter[0]);
			if (!CollectionUtils.isEmpty(sensitiveWordsList)) {
				List<String> sensitiveWords = new ArrayList<>(sensitiveWordsList.size());
				for (DynamicObject sensitiveWord : sensitiveWordsList) {
					sensitiveWords.add(sensitiveWord.getString("name"));
				}
				config.put("sensitive_word_value", sensitiveWords);
			}
			String customConfig = configObject.getString("custom_config_tag");
			if (StringUtils.isNotEmpty(customConfig)) {
				config.put("custom_config", customConfig);
			}
			String fileTypeConfig = configObject.getString("filetype_config_tag");
			if (StringUtils.isNotEmpty(fileTypeConfig)) {
				config.put("filetype_config", fileTypeConfig);
			}
		} else {
			// With no matching scheme, these four checks are set to "0".
			config.put("repeat_expense", "0");
			config.put("buyer_name", "0");
			config.put("buyer_tax_no", "0");
			config.put("check_status", "0");
		}
		param.put("rimVerifyConfig", config);
		return config;
	}

	private static Object getConfigId(Map<String, Object> param) {
		QFilter filter = new QFilter("scope", "=", "1");
		QFilter statusfilter = new QFilter("status", "=", "1");
		// 通过组织范围获取合规性配置id
		// 组织id，未传入时取当前组织
		BigDecimal bigDecimal = BigDecimalUtil.transDecimal(param.get("orgId"));
		Long orgId = null;
		// An orgId that is zero or negative falls back to the current request's organization.
		if (bigDecimal.compareTo(BigDecimal.ZERO) > 0) {
			orgId = bigDecimal.longValue();
		} else {
			orgId = RequestContext.get().getOrgId();
		}
		filter = filter.or(new QFilter("org_entry.org", "=", orgId));
		DynamicObjectCollection collection = QueryServiceHelper.query("rim_verify","id,scope,org_entry.org as org,bill_type", new QFilter[] { statusfilter, filter});
		Object id = null;
		if (!CollectionUtils.isEmpty(collection)) {
			// 计算获取最匹配的方案
            String paramBillType = "," + param.get("billType") + ",";
			Integer level = 0;
			for (DynamicObject obj : collection) {
                String configBillType = null;
				if (StringUtils.isEmpty(obj.getString("bill_type"))) {
                    configBillType = "";
                }else {
                    configBillType = "," + obj.getString("bill_type") + ",";
                }
				String scope = obj.getString("scope");
				// 计算分数
				Integer templevel = getLevel(scope, configBillType, paramBillType,orgId, DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org")));
				// The comparison is strict, so among rows with equal scores the first one returned
				// wins.
				if (templevel > level) {
					id = obj.get("id");
					level = templevel;
				}
			}
			// 默认值
			if(id == null) {
				id=collection.get(0).get("id");
			}
		}
		LOGGER.info("获取合规性校验规则组织:{},单据类型:{},规则:{}",orgId,param.get("billType"),id);
		return id;
	}

	/**
	 * Scores: any-org scheme 13 with no bill types, 15 if the bill type matches, 10 otherwise.
	 * Same-org scheme 23 or 25 on the same rules, 9 if the bill type does not match, and 1 for
	 * other orgs. An org-specific scheme with no bill types therefore beats any any-org scheme.
	 */
	private static Integer getLevel(String scope,String configBillType,String paramBillType, Object configOrg,Object paramOrg) {
		if("1".equals(scope)){
			if(StringUtils.isEmpty(configBillType)){
				return 13;
			}else {
				if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0){
					return 15;
				}
			}
			return 10;
		}else {
			if(paramOrg.equals(configOrg)){
				if(StringUtils.isEmpty(configBillType)){
					return 23;
				}else {
					if(StringUtils.isNotEmpty(paramBillType) && configBillType.indexOf(paramBillType) >= 0){
						return 25;
					}
				}
				return 9;
			}
		}
		//未达到组织维度已经不符合条件了
		return 1;
	}
}
