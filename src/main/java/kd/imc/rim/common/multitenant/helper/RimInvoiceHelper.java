/*
 * Builds one ORM filter from a loose parameter map and loads invoice rows of the given entity,
 * newest first, with a fixed field set. The filter always starts from delete = "1". The listType
 * value then picks one scope: collecting organization, supplier plus organization, or collecting
 * user. Optional status, original state, creation-date window and seller-name search are ANDed
 * onto it. Organization and user ids that are missing or below 1 fall back to the current
 * RequestContext, and the supplier scope returns null instead of loading when it lacks seller
 * criteria or an orgId.
 */
package kd.imc.rim.common.multitenant.helper;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class RimInvoiceHelper {
	
	private static Log logger = LogFactory.getLog(RimInvoiceHelper.class);
	/**
	 * 按查询条件加载发票列表
	 * 
	 * @param entity
	 * @param customParams
	 * @return 发票数据，销方条件或组织缺失时返回null
	 */
	public static DynamicObject[] getRimInvoiceList(String entity, Map<String, Object> customParams) {
		// Dates may arrive as epoch milliseconds (Long) or as Date; any other type is ignored and
		// leaves that bound open. customParams itself must not be null, since get is called on it
		// directly.
		Date start = null;
		Date end = null;
		if (customParams.get("start_date") != null) {
			Object startDate = customParams.get("start_date");
			if (startDate instanceof Long) {
				start = new Date((Long) customParams.get("start_date"));
			}
			if (startDate instanceof Date) {
				start = (Date) startDate;
			}
		}
		if (customParams.get("end_date") != null) {
			Object endDate = customParams.get("end_date");
			if (endDate instanceof Long) {
				end = new Date((Long) customParams.get("end_date"));
			}
			if (endDate instanceof Date) {
				end = (Date) endDate;
			}
		}
		
		String status = (String) customParams.get("status");
		String originalState = (String) customParams.get("original_state");
		String searchText = (String) customParams.get("search_text");
		QFilter filter = null;
		filter = new QFilter("delete", "=", "1");
		
		// Resolved on every call but only used by the collecting-user scope in the final else
		// branch.
		Long userId =BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
		if(userId<=0 ) {
			userId = Long.valueOf(RequestContext.get().getUserId());
		}
		if ("operate_company_invoice".equals(customParams.get("listType"))) {
			long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
		} else if ("operate_supplier_invoice".equals(customParams.get("listType"))) {
			// Seller names take precedence over tax numbers. Tax numbers are used only when the
			// name list is empty, and with both empty the method returns null before touching the
			// database.
			List<String> taxList = (List<String>) customParams.get("salerTaxNo");
			List<String> salerName = (List<String>) customParams.get("salerName");
			if(!CollectionUtils.isEmpty(salerName)) {
				filter = filter.and(new QFilter("saler_name", "in", salerName));
			}else {
				if (CollectionUtils.isEmpty(taxList)) {
					return  null;
				}
				filter = filter.and(new QFilter("saler_tax_no", "in", taxList));
			}
			// A missing orgId ends the supplier scope with null, while a present value below 1
			// still falls back to the context organization below.
			if(null ==customParams.get("orgId")) {
				return null;
			}
			long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
			logger.info("过滤的核算组织为：{}-销方信息-{}-{}",orgId,taxList,salerName);
			if (orgId < 1) {
				orgId = RequestContext.get().getOrgId();
			}
			filter = filter.and(new QFilter("org", "=", orgId));
		} else {
			filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));
			Object rimUser = customParams.get("rim_user");
			if (rimUser != null) {
				filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
			}
		}

		if (StringUtils.isNotEmpty(originalState)) {
			filter = filter.and(new QFilter("original_state", "=", originalState));
		}
		// 1：未报销
		if ("0".equals(status)) {
			filter = filter.and(new QFilter("expense_status", "=", "1"));
		} else if (!StringUtils.isEmpty(status)) {
			// 剩余条件都是已报销
			filter = filter.and(new QFilter("expense_status", "!=", "1"));
		}
		if (start != null) {
			filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
		}
		if (end != null) {
			// The upper bound uses end plus one day before DateUtils.trunc, so truncating does not
			// cut off rows created on the end day itself.
			filter = filter.and(new QFilter("createtime", "<=", DateUtils.trunc(DateUtils.addDay(end, 1))));
		}
		if (!StringUtils.isEmpty(searchText)) {
			// 前端列表查询条件为销方名称，不需要加此条件
			if (!"operate_supplier_invoice".equals(customParams.get("listType"))) {
				// The text is wrapped in % on both sides so it matches anywhere in the name; it is
				// not escaped, so % or _ typed by the user act as wildcards.
				filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
			}
		}
		DynamicObject[]  infoList=BusinessDataServiceHelper.load(entity,
				"id, invoice_info,saler_name,invoice_no,total_amount,total_tax_amount,invoice_date,buyer_name",
				new QFilter[] { filter }, "createtime desc");
		return infoList;
	}

}
