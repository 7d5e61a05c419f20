/*
 * Calls the gateway and converts its data into system codes. invokeService(param, serviceName)
 * reads the base URL and proxy from configuration, posts the whole param object as JSON through
 * HttpUtil.doPostJson, and maps every failure to a MsgException carrying an ErrorType code. The
 * one-argument overload uses the default service and turns those exceptions into a result object
 * instead. converSpecialTypeMark maps Chinese business-mark labels through MARK_MAP, which the
 * static block builds once, and falls back to the invoice type when the mark is blank.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.constant.SpecialTypeMarkEnum;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 乐企接口网关与乐企数据转换。
 * <p>
 * 请求为 {api_type, nsrsbh, ...}，以 JSON POST 到 {lq_url}/leqi/{api_type}，请求头 X-Service-Name 为服务名；
 * lq_url 为配置 rim_deduction/lq_url，代理为 rim_deduction/lq_proxy。返回 {errcode "0000", description, data}。
 */
public class LqConvertUtil {

    private static final Log LOGGER = LogFactory.getLog(LqConvertUtil.class);

    public static final String CONFIG_TYPE = "rim_deduction";
    public static final String CONFIG_URL = "lq_url";
    public static final String CONFIG_PROXY = "lq_proxy";
    public static final String LQ_PATH = "/leqi/";
    public static final String SERVICE_HEADER = "X-Service-Name";
    public static final String DEFAULT_SERVICE = "InvoiceApiService";

    /**
     * These are the same 20 s connect and 60 s read timeouts as HttpUtil's defaults, passed
     * explicitly to doPostJson.
     */
    private static final int CONNECT_TIMEOUT = 20000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * The map is filled only by the static block and only read afterwards. Its size of 64 fits the
     * two entries per label that putMark adds.
     */
    private static final Map<String, SpecialTypeMarkEnum> MARK_MAP = new HashMap<>(64);

    static {
        putMark("成品油", SpecialTypeMarkEnum.REFINED_OIL);
        putMark("稀土", SpecialTypeMarkEnum.RARE_EARTH_ELEMENTS);
        putMark("机动车", SpecialTypeMarkEnum.MOTOR_VEHICLE);
        putMark("农产品收购", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS_PURCHASE);
        putMark("石脑油", SpecialTypeMarkEnum.NAPHTHA);
        putMark("卷烟", SpecialTypeMarkEnum.CIGARETTE);
        putMark("建筑服务", SpecialTypeMarkEnum.CONSTRUCTION_SERVICE);
        putMark("货物运输服务", SpecialTypeMarkEnum.FREIGHT_SERVICE);
        putMark("不动产销售服务", SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE);
        // Two labels may share one code: both this label and the one above yield
        // REAL_ESTATE_SALES_SERVICE.
        putMark("不动产销售", SpecialTypeMarkEnum.REAL_ESTATE_SALES_SERVICE);
        putMark("不动产经营租赁服务", SpecialTypeMarkEnum.REAL_ESTATE_MANAGEMENT_LEASING_SERVICE);
        putMark("代收车船税", SpecialTypeMarkEnum.VEHICLE_AND_VESSEL_TAX_COLLECTION);
        putMark("旅客运输服务", SpecialTypeMarkEnum.PASSENGER_TRANSPORTATION_SERVICE);
        putMark("自产农产品销售", SpecialTypeMarkEnum.SELFPRODUCED_AGRICULTURAL_PRODUCTS_SALES);
        putMark("通行费", SpecialTypeMarkEnum.TOLL_FEE);
        putMark("医疗服务（住院）", SpecialTypeMarkEnum.INPATIENT_MEDICAL_SERVICE);
        putMark("医疗服务（门诊）", SpecialTypeMarkEnum.OUTPATIENT_MEDICAL_SERVICE);
        putMark("拖拉机和联合收割机", SpecialTypeMarkEnum.TRACTOR_AND_COMBINE_HARVESTER);
        putMark("二手车", SpecialTypeMarkEnum.USERED_CAR);
        putMark("光伏收购", SpecialTypeMarkEnum.PHOTOVOLTAIC_ACQUISITION);
        putMark("出口", SpecialTypeMarkEnum.EXPORT);
        putMark("农产品", SpecialTypeMarkEnum.AGRICULTURAL_PRODUCTS);
        putMark("稀土矿产品", SpecialTypeMarkEnum.RARE_EARTH_MINERAL_PRODUCTS);
        putMark("稀土产成品", SpecialTypeMarkEnum.RARE_EARTH_PRODUCTS);
        putMark("铁路电子客票", SpecialTypeMarkEnum.TRAIN_ELETRIC);
        putMark("航空运输电子客票行程单", SpecialTypeMarkEnum.AIR_ELETRIC);
        putMark("电子烟", SpecialTypeMarkEnum.ELE_CIGARETTE);
        putMark("正常开具", SpecialTypeMarkEnum.NORMAL_ISSUANCE);
        putMark("反向开具", SpecialTypeMarkEnum.REVERSE_ISSUANCE);
    }

    private static void putMark(String label, SpecialTypeMarkEnum mark) {
        MARK_MAP.put(label, mark);
        // Each label is also stored with the suffix 发票, so "通行费" and "通行费发票" both map to TOLL_FEE.
        MARK_MAP.put(label + "发票", mark);
    }

    /**
     * 调用乐企默认服务；连接或解析失败不抛出，返回失败结果（超时 6003，其他 69500）
     */
    public static JSONObject invokeService(JSONObject param) {
        try {
            return invokeService(param, DEFAULT_SERVICE);
        } catch (MsgException e) {
            // Every MsgException from the two-argument call becomes an error result with the
            // exception's code and message, including the connect timeout raised inside
            // HttpUtil.send. Other runtime exceptions are not caught.
            return ResultContant.createJSONObject(e.getErrorCode(), e.getErrorMsg());
        }
    }

    /**
     * 调用乐企指定服务；未配置地址、连接失败或返回不是 JSON 时抛出 MsgException
     */
    public static JSONObject invokeService(JSONObject param, String serviceName) {
        String baseUrl = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_URL);
        if (StringUtils.isBlank(baseUrl)) {
            throw new MsgException(ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR.getName());
        }
        String apiType = param.getString("api_type");
        // With base B and api_type X the URL is B + "/leqi/" + X; the base is used exactly as
        // configured.
        String url = baseUrl + LQ_PATH + apiType;
        Map<String, String> headers = new HashMap<>(2);
        headers.put(SERVICE_HEADER, serviceName);
        // A blank proxy setting means a direct connection, because HttpUtil.toProxy returns
        // NO_PROXY.
        String proxy = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_PROXY);
        String response;
        try {
            response = HttpUtil.doPostJson(url, proxy, headers, param.toJSONString(), CONNECT_TIMEOUT, READ_TIMEOUT);
        } catch (SocketTimeoutException e) {
            LOGGER.error("请求乐企超时:" + apiType, e);
            throw new MsgException(ErrorType.SOCKET_TIMEOUT.getCode(), ErrorType.SOCKET_TIMEOUT.getName());
        } catch (IOException e) {
            LOGGER.error("请求乐企失败:" + apiType, e);
            throw new MsgException(ErrorType.LQ_SERVICE_ERROR.getCode(), ErrorType.LQ_SERVICE_ERROR.getName());
        }
        JSONObject result = null;
        try {
            // A parse failure is only logged here. Both a failure and a null result lead to
            // PROTOCOL_ERROR below.
            result = JSONObject.parseObject(response);
        } catch (Exception e) {
            LOGGER.error("乐企返回不是JSON:" + response, e);
        }
        if (result == null) {
            throw new MsgException(ErrorType.PROTOCOL_ERROR.getCode(), ErrorType.PROTOCOL_ERROR.getName());
        }
        // The reply's errcode is not checked here; callers read it from the returned object.
        return result;
    }

    /**
     * 乐企特定业务标识（汉字）转系统编码（SpecialTypeMarkEnum）。已是编码的原样返回；
     * 为空时电子客票、通行费、机动车、二手车类发票按类型取编码；无法识别的原样返回。
     */
    public static String converSpecialTypeMark(String specialTypeMark, String awsType) {
        // A blank mark is returned unchanged when awsType matches none of the five invoice types.
        if (StringUtils.isBlank(specialTypeMark)) {
            return getMarkByAwsType(awsType, specialTypeMark);
        }
        // The mark is trimmed first, so " 通行费发票 " finds its entry. An unrecognised mark is
        // returned trimmed, not as passed in.
        String mark = specialTypeMark.trim();
        SpecialTypeMarkEnum markEnum = MARK_MAP.get(mark);
        if (markEnum != null) {
            return markEnum.getCode();
        }
        // Values that are already codes get a second chance here: a case-insensitive match returns
        // the enum's own spelling of the code.
        for (SpecialTypeMarkEnum value : SpecialTypeMarkEnum.values()) {
            if (value.getCode().equalsIgnoreCase(mark)) {
                return value.getCode();
            }
        }
        return mark;
    }

    private static String getMarkByAwsType(String awsType, String defaultValue) {
        // The types are checked in the order shown and the first match decides; no match returns
        // defaultValue, the blank mark passed in.
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(awsType)) {
            return SpecialTypeMarkEnum.TRAIN_ELETRIC.getCode();
        }
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(awsType)) {
            return SpecialTypeMarkEnum.AIR_ELETRIC.getCode();
        }
        if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType().equals(awsType)) {
            return SpecialTypeMarkEnum.TOLL_FEE.getCode();
        }
        if (InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(awsType)) {
            return SpecialTypeMarkEnum.MOTOR_VEHICLE.getCode();
        }
        if (InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType().equals(awsType)) {
            return SpecialTypeMarkEnum.USERED_CAR.getCode();
        }
        return defaultValue;
    }
}
