/*
 * Sends invoice-to-inbound-receipt matching requests and result queries to a remote service
 * through AwsFpyService, and uploads a file stream to get back a URL. applyMatch and
 * getMatchResult both check their JSON input, set a "client-platform" header, and pick a private
 * or public API key depending on whether the rim_bill_match request_url config is non-empty. A
 * null remote response becomes a "0202" error object. uploadFile posts the stream as a timestamped
 * .csv file and reshapes the reply so that a success carries originalUrl at top level. It turns
 * any exception into a "0002" result.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

public class BillMatchApiService {

	private static Log LOGGER = LogFactory.getLog(BillMatchApiService.class);

	/**
	 * Appended to AwsFpyService's base URL; the access token and encryption type are then added as
	 * query parameters.
	 */
	private static String UPLOAD_ZIP_URL = "/doc/api/file/upload";

	public JSONObject applyMatch(JSONObject paramJson) {
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
					"NewEtaxDeductService_1", "imc-rim-common"));
		}

		Long orgId = paramJson.getLong("orgId");
		// 发票和入库单文件url必传
		String targetUrl = paramJson.getString("targetUrl");
		String candidateUrl = paramJson.getString("candidateUrl");
		// Both file URLs must be non-blank; otherwise a 0201 result is returned and no remote call
		// is made.
		if (kd.imc.rim.common.utils.StringUtils.isBlank(targetUrl)
				|| kd.imc.rim.common.utils.StringUtils.isBlank(candidateUrl)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("发票和入库单文件url必传",
					"BillMatchApiService_1", "imc-rim-common"));
		}

		//请求头
		Map<String, Object> params = new HashMap<>(1);
		params.put("client-platform", "common");

		//申请参数
		String taxNo = paramJson.getString("taxNo");
		// The body is the whole request minus taxNo, so orgId and both URLs are sent to the remote
		// side; taxNo goes only as a separate argument.
		JSONObject body = new JSONObject();
		body.putAll(paramJson);
		body.remove("taxNo");

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = null;
		// A non-empty value only switches the API key to the private variant; body, headers and
		// taxNo are the same on both branches.
		String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match", "request_url");
		if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(privateRequestUrl)) {
			resultJson = service.postAppJsonByTenantNew("bill_match_apply_private",
					orgId, body, params, taxNo, false);
		} else {
			resultJson = service.postAppJsonByTenantNew("bill_match_apply",
					orgId, body, params, taxNo, false);
		}

		// Only null is treated as failure; a non-null reply is returned unchanged, even when it
		// carries a remote error code.
		if (null == resultJson) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("申请三单匹配失败", "NewEtaxDeductService_101",
							"imc-rim-common"));
		}

		LOGGER.info("申请三单匹配返回结果:{}-{}", taxNo, resultJson);
		return resultJson;
	}

	/**
	 * 获取三单匹配结果
	 */
	public JSONObject getMatchResult(JSONObject paramJson) {
		if (StringUtils.isBlank(paramJson)) {
			return ResultContant.createJSONObject("0201", ResManager.loadKDString("参数错误",
					"NewEtaxDeductService_1", "imc-rim-common"));
		}

		// A blank batchNo returns PARAM_NULL before any call; the value is sent as "taskId".
		String batchNo = paramJson.getString("batchNo");
		if (StringUtils.isBlank(batchNo)) {
			return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
		}

		// The organisation is read from "org" here, while applyMatch reads "orgId".
		Long org = paramJson.getLong("org");
		String taxNo = paramJson.getString("taxNo");
		LOGGER.info("开始查询三单匹配结果-申请参数:批次号{}，机构id，{}, 税号：{}", batchNo, org, taxNo);

		//请求头
		Map<String, Object> params = new HashMap<>(1);
		params.put("client-platform", "common");

		//申请参数
		JSONObject body = new JSONObject();
		body.put("taskId", batchNo);

		AwsFpyService service = AwsFpyService.newInstance();
		JSONObject resultJson = null;
		String privateRequestUrl = ImcConfigUtil.getValue("rim_bill_match", "request_url");
		if (kd.imc.rim.common.utils.StringUtils.isNotEmpty(privateRequestUrl)) {
			resultJson = service.postAppJsonByTenantNew("bill_match_query_private",
					org, body, params, taxNo, false);
		} else {
			resultJson = service.postAppJsonByTenantNew("bill_match_query",
					org, body, params, taxNo, false);
		}

		if (null == resultJson) {
			return ResultContant.createJSONObject("0202",
					ResManager.loadKDString("申请三单匹配失败", "NewEtaxDeductService_101",
							"imc-rim-common"));
		}

		LOGGER.info("开始查询三单匹配结果-返回结果：{}", resultJson);
		return resultJson;
	}

	/**
	 * 上传附件并返回url
	 */
	public JSONObject uploadFile(Long orgId, InputStream billInputStream, String type) {
		// This method owns the caller's stream: the finally block closes both this wrapper and
		// billInputStream, whatever the outcome.
		BufferedInputStream is = null;
		try {
			AwsFpyService awsFpyService = AwsFpyService.newInstance();
			String accessToken = awsFpyService.getAccessToken(orgId);
			String url = awsFpyService.getBaseUrl() + UPLOAD_ZIP_URL + "?access_token=" + accessToken + "&encry_type=GCM";
			String proxy = awsFpyService.getProxy();
			is = new BufferedInputStream(billInputStream);

			//生成文件名
			String dateStr = DateUtils.format(new Date(), "yyyyMMddHHmmssSSS");

			//请求头
			HashMap<String, String> headers = new HashMap<>();
			headers.put("client-platform", "common");

			//获取发票云接口配置
			JSONObject awsConfig = awsFpyService.getAwsConfig(orgId);
			// The MsgException thrown here is caught below and replaced by the generic 0002 upload
			// error, so its specific message reaches only the log.
			if (awsConfig == null) {
				LOGGER.info("当前组织未配置发票云接口参数，请先配置发票云接口参数");
				throw new MsgException("0001", ResManager.loadKDString("当前组织未配置发票云接口参数，请先配置发票云接口参数", "AwsFpyService_2", "imc-rim-common"));
			}

			//生成唯一编码
			String shortUuid = UUID.randomUUID().substring(0, 8);

			//请求并返回结果
			JSONObject uploadResult = HttpUtil.uploadZipFile(url, proxy, is, type + "_" + dateStr + "_" + shortUuid + ".csv", headers, awsConfig.getString("client_id"));
			if (uploadResult == null) {
				LOGGER.info("上传文件流失败");
				return uploadResult;
			}

			//判断返回结果
			Object errcode = uploadResult.get("errcode");
			JSONObject data = uploadResult.getJSONObject("data");

			// errcode must equal the string "0000"; other codes are returned untouched. A success
			// with an originalUrl lifts it to top level and drops data, while a success without
			// one is downgraded to 0002.
			if ("0000".equals(errcode)) {
				if (data != null && kd.imc.rim.common.utils.StringUtils.isNotEmpty(data.getString("originalUrl"))) {
					uploadResult.put("originalUrl", data.getString("originalUrl"));
					uploadResult.remove("data");
				} else {
					LOGGER.info("上传文件流失败，返回data为空或originalUrl地址为空");
					uploadResult.put("errcode", "0002");
				}
			}
			return uploadResult;
		} catch (Exception e) {
			// Any failure, including the missing-config MsgException, is logged and returned as a
			// 0002 result rather than thrown.
			LOGGER.error(e.getMessage(), e);
			return ResultContant.createJSONObject("0002", ResManager.loadKDString("文件上传有误",
					"BillMatchApiService_0",
					"imc-rim-common"));
		} finally {
			// Close failures are ignored so they cannot replace the result already chosen.
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					//do nothing
				}
			}
			if (null != billInputStream) {
				try {
					billInputStream.close();
				} catch (IOException e) {
					//do nothing
				}
			}
		}
	}
}
