/*
 * Fetches purchase inbound bills with status "C" from an external API configured under
 * rim_xingkong_config, handling token acquisition and paging helpers. queryPurchaseInStockBills
 * reads the config, gets an access token via getToken, and posts a date-range and page query.
 * getToken reads the cache first; on a miss it calls fetchAppToken and then fetchAccessToken,
 * which caches the token for a lifetime derived from expire_time. Every failure returns null
 * instead of throwing. extractBillList, extractTotal and isLastPage read data.rows,
 * data.totalCount and data.lastPage so callers can page through results. The unit-test instance
 * replays canned JSON from CacheHelper under the XK- prefix. The token calls also prefer mock
 * results from CommonUtils.getUnitTestResult.
 */
package kd.imc.rim.common.billmatch.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.HttpUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 星空采购入库单查询服务
 * 完成token管理并调用查询采购入库单接口
 */
public class PurchaseInStockBillService {

	private static final Log LOGGER = LogFactory.getLog(PurchaseInStockBillService.class);

	/**
	 * Prefix for cache keys that hold canned responses in the unit-test replay path and in the
	 * token mock lookups.
	 */
	public static final String UNIT_TEST_PREFIX = "XK-";

	/**
	 * Set only by newUnitTestInstance; when true, queryPurchaseInStockBills ignores its arguments
	 * and the config and replays cached responses.
	 */
	private boolean unitTest = false;

	private static final String CONFIG_TYPE = "rim_xingkong_config";
	private static final String CFG_BASE_URL = "xingkong_base_url";
	private static final String CFG_APP_ID = "xingkong_app_id";
	private static final String CFG_APP_SECRET = "xingkong_app_secret";
	private static final String CFG_TENANT_ID = "xingkong_tenant_id";
	private static final String CFG_ACCOUNT_ID = "xingkong_account_id";
	private static final String CFG_USER = "xingkong_user";
	private static final String CFG_USER_TYPE = "xingkong_user_type";
	private static final String CFG_LANGUAGE = "xingkong_language";
	private static final String CFG_IDENTITY = "xingkong_acgw_identity";
	private static final String CFG_PROXY = "xingkong_proxy";

	private static final String APP_TOKEN_PATH = "/api/getAppToken.do";
	private static final String LOGIN_PATH = "/api/login.do";
	private static final String INSTOCK_PATH = "/kapi/v2/im/im_purinbill/getList";

	/**
	 * Combined with the appId so that each configured app has its own cached token.
	 */
	private static final String TOKEN_CACHE_PREFIX = "xingkong_instock_token_";
	/**
	 * Seconds taken off the remaining token lifetime, and also the shortest time a token is
	 * cached.
	 */
	private static final int TOKEN_EXPIRE_BUFFER = 60;
	/**
	 * Cache time used when expire_time is absent, and the upper bound for any computed cache time.
	 */
	private static final int DEFAULT_CACHE_SECONDS = 7200;


	public static final String BILL_STATUS_AUDITED = "C";

	/**
	 * 单测入口：复用解析方法并跳过真实接口URL拼接
	 */
	public static PurchaseInStockBillService newUnitTestInstance() {

		PurchaseInStockBillService svc = new PurchaseInStockBillService();
		svc.unitTest = true;
		return svc;
	}

	/**
	 * 查询采购入库单
	 */
	public JSONObject queryPurchaseInStockBills(String startDate, String endDate, int pageNo, int pageSize) {
		if (unitTest) {
			return queryPurchaseInStockBillsUnitTest();
		}

		// All keys come from this one config type; the returned map is dereferenced directly.
		Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
		String baseUrl = config.get(CFG_BASE_URL);
		if (StringUtils.isEmpty(baseUrl)) {
			LOGGER.error("星空接口基础地址未配置，key：{}", CFG_BASE_URL);
			return null;
		}

		String url = baseUrl + INSTOCK_PATH;
		// On a cache miss this makes two HTTP calls (getAppToken, then login) before the query
		// itself.
		String token = getToken(config);
		if (StringUtils.isEmpty(token)) {
			LOGGER.error("获取星空token失败，终止调用采购入库单接口");
			return null;
		}

		JSONObject data = new JSONObject();
		data.put("start_biztime", startDate);
		data.put("end_biztime", endDate);
		data.put("billstatus", BILL_STATUS_AUDITED);

		// Request shape is {data:{start_biztime,end_biztime,billstatus}, pageNo, pageSize}; the
		// dates are passed through as given strings.
		JSONObject body = new JSONObject();
		body.put("data", data);
		body.put("pageNo", pageNo);
		body.put("pageSize", pageSize);

		try {
			LOGGER.info("调用星空采购入库单接口，startDate：{}，endDate：{}，pageNo：{}", startDate, endDate, pageNo);
			String result = HttpUtil.doPostJson(url, config.get(CFG_PROXY),
					buildBizHeaders(token, config.get(CFG_IDENTITY)),
					body.toJSONString());
			if (StringUtils.isEmpty(result)) {
				LOGGER.error("星空采购入库单接口返回为空");
				return null;
			}
			LOGGER.info("调用星空采购入库单接口，result：{}", result);
			// The parsed response is returned without checking status or errorCode;
			// extractBillList performs that check.
			return JSONObject.parseObject(result);
		} catch (Exception e) {
			// Null therefore means one of: base URL missing, no token, empty reply, or an
			// exception.
			LOGGER.error("调用星空采购入库单接口异常", e);
			return null;
		}
	}

	/**
	 * 单测：走 getAppToken -> login -> getList 流程，token获取接口也mock掉。
	 */
	private JSONObject queryPurchaseInStockBillsUnitTest() {
		// All three cached responses must be present; the two token responses are checked the same
		// way as the live path, and any missing or failed step yields null.
		String appTokenJson = CacheHelper.get(UNIT_TEST_PREFIX + "fetchAppToken");
		if (StringUtils.isEmpty(appTokenJson)) {
			return null;
		}

		JSONObject appTokenResp = JSONObject.parseObject(appTokenJson);
		if (!Boolean.TRUE.equals(appTokenResp.getBoolean("status"))) {
			return null;
		}
		JSONObject appTokenData = appTokenResp.getJSONObject("data");
		if (appTokenData == null || !"0".equals(appTokenData.getString("error_code"))) {
			return null;
		}

		String accessTokenJson = CacheHelper.get(UNIT_TEST_PREFIX + "fetchAccessToken");
		if (StringUtils.isEmpty(accessTokenJson)) {
			return null;
		}

		JSONObject accessTokenResp = JSONObject.parseObject(accessTokenJson);
		if (!Boolean.TRUE.equals(accessTokenResp.getBoolean("status"))) {
			return null;
		}
		JSONObject accessTokenData = accessTokenResp.getJSONObject("data");
		if (accessTokenData == null || !"0".equals(accessTokenData.getString("error_code"))) {
			return null;
		}

		String accessToken = accessTokenData.getString("access_token");
		if (StringUtils.isEmpty(accessToken)) {
			return null;
		}

		// The final business response is returned as stored, without validation.
		String bizJson = CacheHelper.get(UNIT_TEST_PREFIX + "queryPurchaseInStockBills");
		if (StringUtils.isEmpty(bizJson)) {
			return null;
		}

		return JSONObject.parseObject(bizJson);
	}

	/**
	 * 解析采购入库单列表 - 返回data.rows数组
	 *
	 * @param result 接口返回
	 */
	public JSONArray extractBillList(JSONObject result) {
		// Never returns null: a null input, an error response, or a missing data or rows field all
		// give an empty array.
		if (result == null) {
			return new JSONArray();
		}
		String errorCode = result.getString("errorCode");
		// The business response uses top-level errorCode and status, unlike the token responses,
		// which carry error_code inside data; both conditions must hold.
		if (!"0".equals(errorCode)
				|| !Boolean.TRUE.equals(result.getBoolean("status"))) {
			LOGGER.error("星空采购入库单接口返回错误，errorCode：{}，message：{}", errorCode, result.getString("message"));
			return new JSONArray();
		}

		JSONObject data = result.getJSONObject("data");
		if (data == null) {
			return new JSONArray();
		}

		JSONArray rows = data.getJSONArray("rows");
		return rows != null ? rows : new JSONArray();
	}

	/**
	 * 解析总条数 - 返回data.totalCount，无返回-1
	 *
	 * @param result 接口返回
	 */
	public int extractTotal(JSONObject result) {
		// -1 means unknown; errorCode is not checked here, so an error response that still has
		// data yields its totalCount.
		JSONObject data = result != null ? result.getJSONObject("data") : null;
		if (data == null) {
			return -1;
		}
		Integer total = data.getInteger("totalCount");
		return total != null ? total : -1;
	}

	/**
	 * 判断是否最后一页 - data.lastPage
	 *
	 * @param result 接口返回
	 */
	public boolean isLastPage(JSONObject result) {
		// A missing data object counts as the last page so that paging loops stop on a null or
		// malformed response.
		JSONObject data = result != null ? result.getJSONObject("data") : null;
		if (data == null) {
			return true;
		}
		return Boolean.TRUE.equals(data.getBoolean("lastPage"));
	}

	/**
	 * 获取星空accessToken，优先读本地缓存，过期则重新走getAppToken+login流程
	 *
	 * @return accessToken
	 */
	private String getToken(Map<String, String> config) {
		String appId = config.get(CFG_APP_ID);
		if (StringUtils.isEmpty(appId)) {
			LOGGER.error("星空appId未配置，key：{}", CFG_APP_ID);
			return null;
		}

		String cacheKey = TOKEN_CACHE_PREFIX + appId;
		String cached = CacheHelper.get(cacheKey);
		// A blank cached value triggers a refetch; failed fetches are never cached, so each call
		// after a failure tries again.
		return StringUtils.isNotBlank(cached) ? cached : fetchAndCacheToken(config, cacheKey);
	}

	/**
	 * 完整token获取流程：appToken -> accessToken，并写入缓存
	 */
	private String fetchAndCacheToken(Map<String, String> config, String cacheKey) {
		String appToken = fetchAppToken(config);
		if (StringUtils.isEmpty(appToken)) {
			return null;
		}
		return fetchAccessToken(config, appToken, cacheKey);
	}

	/**
	 * 第一步：POST /api/getAppToken.do 获取 app_token
	 */
	private String fetchAppToken(Map<String, String> config) {
		String baseUrl = config.get(CFG_BASE_URL);
		if (StringUtils.isEmpty(baseUrl)) {
			LOGGER.error("星空接口基础地址未配置，key：{}", CFG_BASE_URL);
			return null;
		}
		String url = baseUrl + APP_TOKEN_PATH;

		JSONObject body = new JSONObject();
		body.put("appId", config.get(CFG_APP_ID));
		body.put("appSecret", config.get(CFG_APP_SECRET));
		body.put("tenantid", StringUtils.defaultIfBlank(config.get(CFG_TENANT_ID), ""));
		body.put("accountId", config.get(CFG_ACCOUNT_ID));

		try {
			LOGGER.info("请求星空app_token，appId：{}", config.get(CFG_APP_ID));
			//单测优先读mock
			String testResult = CommonUtils.getUnitTestResult(UNIT_TEST_PREFIX, "fetchAppToken");
			String result = StringUtils.isNotEmpty(testResult) ? testResult : HttpUtil.doPostJson(url, config.get(CFG_PROXY),
					buildJsonHeaders(), body.toJSONString());
			if (StringUtils.isEmpty(result)) {
				LOGGER.error("星空getAppToken接口返回为空");
				return null;
			}
			JSONObject resp = JSONObject.parseObject(result);
			if (!Boolean.TRUE.equals(resp.getBoolean("status"))) {
				LOGGER.error("星空getAppToken接口返回失败：{}", result);
				return null;
			}
			JSONObject data = resp.getJSONObject("data");
			if (data == null || !"0".equals(data.getString("error_code"))) {
				LOGGER.error("星空getAppToken接口data异常：{}", result);
				return null;
			}
			// app_token is not checked here; an empty value makes fetchAndCacheToken stop before
			// login.
			String appToken = data.getString("app_token");
			LOGGER.info("获取星空app_token成功");
			return appToken;
		} catch (Exception e) {
			LOGGER.error("请求星空app_token异常", e);
			return null;
		}
	}

	/**
	 * 第二步：POST /api/login.do 获取 access_token
	 */
	private String fetchAccessToken(Map<String, String> config, String appToken, String cacheKey) {
		String baseUrl = config.get(CFG_BASE_URL);
		if (StringUtils.isEmpty(baseUrl)) {
			LOGGER.error("星空接口基础地址未配置，key：{}", CFG_BASE_URL);
			return null;
		}
		String url = baseUrl + LOGIN_PATH;

		JSONObject body = new JSONObject();
		body.put("user", config.get(CFG_USER));
		body.put("apptoken", appToken);
		body.put("tenantid", StringUtils.defaultIfBlank(config.get(CFG_TENANT_ID), ""));
		body.put("accountId", config.get(CFG_ACCOUNT_ID));
		// Blank user type and language default to "Mobile" and "zh_CN"; a blank tenant id is sent
		// as an empty string.
		body.put("usertype", StringUtils.defaultIfBlank(config.get(CFG_USER_TYPE), "Mobile"));
		body.put("language", StringUtils.defaultIfBlank(config.get(CFG_LANGUAGE), "zh_CN"));

		try {
			LOGGER.info("请求星空access_token，user：{}", config.get(CFG_USER));
			String testResult = CommonUtils.getUnitTestResult(UNIT_TEST_PREFIX, "fetchAccessToken");
			String result = StringUtils.isNotEmpty(testResult) ? testResult : HttpUtil.doPostJson(url, config.get(CFG_PROXY),
					buildJsonHeaders(), body.toJSONString());
			if (StringUtils.isEmpty(result)) {
				LOGGER.error("星空login接口返回为空");
				return null;
			}
			JSONObject resp = JSONObject.parseObject(result);
			if (!Boolean.TRUE.equals(resp.getBoolean("status"))) {
				LOGGER.error("星空login接口返回失败：{}", result);
				return null;
			}
			JSONObject data = resp.getJSONObject("data");
			if (data == null || !"0".equals(data.getString("error_code"))) {
				LOGGER.error("星空login接口data异常：{}", result);
				return null;
			}
			String accessToken = data.getString("access_token");
			if (StringUtils.isEmpty(accessToken)) {
				LOGGER.error("星空login接口返回access_token为空");
				return null;
			}
			// The token is cached only after every check above passes.
			int cacheSeconds = parseCacheSeconds(data.getLong("expire_time"));
			CacheHelper.put(cacheKey, accessToken, cacheSeconds);
			LOGGER.info("获取星空access_token成功，缓存{}秒", cacheSeconds);
			return accessToken;
		} catch (Exception e) {
			LOGGER.error("请求星空access_token异常", e);
			return null;
		}
	}

	/**
	 * expire_time为毫秒时间戳，计算缓存秒数并预留60秒缓冲；无值则默认7200秒
	 */
	private int parseCacheSeconds(Long expireTime) {
		if (expireTime == null || expireTime <= 0) {
			return DEFAULT_CACHE_SECONDS;
		}
		// expire_time is an absolute millisecond time. For a token expiring in 3600 s: 3600 - 60 =
		// 3540 s, which is kept. For 30 s: 30 - 60 = -30, raised to 60. For 10 h: 35940, capped at
		// 7200. An expire_time already in the past also gives 60.
		long secondsLong = (expireTime - System.currentTimeMillis()) / 1000 - TOKEN_EXPIRE_BUFFER;
		// The clamp to the range 60 to 7200 keeps the int cast from overflowing.
		return (int) Math.max(Math.min(secondsLong, DEFAULT_CACHE_SECONDS), TOKEN_EXPIRE_BUFFER);
	}

	/**
	 * JSON纯文本请求头（用于token获取接口 getAppToken/login）
	 */
	private Map<String, String> buildJsonHeaders() {
		Map<String, String> headers = new HashMap<>(4);
		headers.put("Content-Type", "application/json");
		headers.put("Accept", "application/json");
		return headers;
	}

	/**
	 * 业务请求头（用于采购入库单查询接口）
	 */
	private Map<String, String> buildBizHeaders(String token, String identity) {
		Map<String, String> headers = new HashMap<>(4);
		headers.put("Content-Type", "application/json");
		// The business API takes the token in an "accesstoken" header; x-acgw-identity is added
		// only when configured and non-blank.
		headers.put("accesstoken", token);
		if (StringUtils.isNotBlank(identity)) {
			headers.put("x-acgw-identity", identity);
		}
		return headers;
	}
}
