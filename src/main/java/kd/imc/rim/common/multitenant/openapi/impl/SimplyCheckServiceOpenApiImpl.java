/*
 * Exposes one open-API method, checkInvoiceAndSave, which unpacks a map request into a CheckParam,
 * an organization id, a tax number and business parameters and hands them to SimplyCheckService.
 * Any other method name yields a failed result naming that method.
 */
package kd.imc.rim.common.multitenant.openapi.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.multitenant.model.FpzsServiceOpenApiRequest;
import kd.imc.rim.common.multitenant.openapi.FpzsOpenApiService;
import kd.imc.rim.common.service.SimplyCheckService;

public class SimplyCheckServiceOpenApiImpl extends FpzsOpenApiService {

	private static final Log logger = LogFactory.getLog(SimplyCheckServiceOpenApiImpl.class);

	@Override
	public ApiResult doBusiness(FpzsServiceOpenApiRequest request) {
		String reqMethod = request.getReqMethod();

		if ("checkInvoiceAndSave".equals(reqMethod)) {
			return this.checkInvoiceAndSave(request);
		}

		return ApiResult.fail(
				String.format(ResManager.loadKDString("未匹配到方法:%s。", "FpzsOpenApiService_0", "imc-rim-common"), reqMethod));
	}

	public ApiResult checkInvoiceAndSave(FpzsServiceOpenApiRequest request) {
		Object obj = request.getReqParam();
		// reqParam must be a Map, and its "checkParam" entry must be a non-null JSONObject, which
		// is serialized and parsed back into CheckParam.
		if (!(obj instanceof Map)) {
			return ApiResult.fail(ResManager.loadKDString("参数错误。", "FpzsOpenApiService_1", "imc-rim-common"));
		}

		Map<String, Object> reqParams = (Map<String, Object>) obj;
		JSONObject checkParamObj = (JSONObject)reqParams.get("checkParam");
		CheckParam checkParam = JSONObject.parseObject(checkParamObj.toJSONString(), CheckParam.class); 
		Object orgId = reqParams.get("orgId");
		long currentOrgId = RequestContext.get().getOrgId();
		if(orgId != null) {
			// The org value is parsed from its string form, so Integer 1001 becomes "1001" and
			// then 1001L; a non-numeric value throws NumberFormatException. A null orgId keeps the
			// context organization.
			currentOrgId = Long.parseLong(orgId + "");
		}
		String taxNo = (String)reqParams.get("taxNo");
		Map<String, Object> busiParams = (Map<String, Object>)reqParams.get("busiParams");
		CheckResult result = SimplyCheckService.checkInvoiceAndSave(checkParam, currentOrgId, taxNo, busiParams, false);
		// The check result is wrapped as success whatever it contains, so callers read the outcome
		// from CheckResult itself.
		return ApiResult.success(result);
	}
}
