/*
 * Verifies an invoice through the checking service reached via AisinoService and turns its answer
 * into a standard check entity. checkInvoice resolves the tax number, maps the invoice type to the
 * service's code, trims the check code and builds a short-keyed post map. It first tries a stored
 * result and posts to the service only when none is found. A stored result must pass checkCache
 * before it is used, and a freshly fetched one is saved. The first invoiceInfo is then normalized
 * (tax rate, status, date, type, air-ticket fields via setCarrierDate) before ConvertFieldUtil
 * builds the result data, with getFinalErrcode adjusting the error code by invoice date.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AisinoService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.UUID;

/**
 * 航信查验服务
 *
 */
public class HangxinCheckService implements CheckService {

    private static Log logger = LogFactory.getLog(HangxinCheckService.class);

    /**
     * Returns code 3301 when no tax number is available at all. Returns the result with no errcode
     * when the service yields nothing. Otherwise errcode and description come from the response,
     * and data is filled only when the response holds a data object.
     */
    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {

        CheckResult result = new CheckResult();
        Map<String, Object> extMap = checkParam.getExtMap();
        // orgId must be a Long (or absent) in extMap; it is passed straight to postAppJson.
        Long orgId = (Long) extMap.get("orgId");

        String taxNo = (String) extMap.get("taxNo");
        // The configured rim_deduction/aisino_tax_no setting takes precedence, and the
        // organization's taxNo from extMap is used only when that setting is empty.
        String check_tax_no = ImcConfigUtil.getValue("rim_deduction", "aisino_tax_no");
        if (StringUtils.isEmpty(check_tax_no)) {
            check_tax_no = taxNo;
        }
        if (StringUtils.isEmpty(check_tax_no)) {
            result.setErrcode("3301");
            result.setDescription(ResManager.loadKDString("当前用户所在的组织未配置税号,请前往“发票云>基础资料>企业管理”配置。", "HangxinCheckService_0", "imc-rim-common"));
            return result;
        }
        // A missing invoice code is normalized to "" so fpdm is posted as an empty string rather
        // than null.
        if (StringUtils.isEmpty(checkParam.getInvoiceCode())) {
            checkParam.setInvoiceCode("");
        }

        Long invoiceType = checkParam.getInvoiceType();
        String invoiceNo = checkParam.getInvoiceNo();
        String invoiceCode = checkParam.getInvoiceCode();
        // Treated as fully electronic only when the code is blank and the number is exactly 20
        // characters; a number of 8 characters with no code gives false.
        boolean allElectricFlag = StringUtils.isBlank(invoiceCode) && !StringUtils.isEmpty(invoiceNo) && invoiceNo.length() == 20;
        AisinoService instance = AisinoService.newInstance();
        Map<String, Object> postMap = Maps.newLinkedHashMap();
        postMap.put("fpdm", invoiceCode);
        postMap.put("fphm", invoiceNo);

        String holytaxType = HolytaxInvoiceTypeEnum.getHolytaxType(invoiceType);
        // For fully electronic invoices other than train, air and toll types, the electronic motor
        // and used-car types are sent as their non-electronic codes, and every other type is sent
        // as SPECIAL_ELECTRON.
        if (allElectricFlag
                && !HolytaxInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(holytaxType)
                && !HolytaxInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(holytaxType)
                && !HolytaxInvoiceTypeEnum.TOLL_ELE_ELECTRON.getCode().equals(holytaxType)) {
            if (HolytaxInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode().equals(holytaxType)) {
                holytaxType = HolytaxInvoiceTypeEnum.MOTOR_INVOICE.getCode();
            } else if (HolytaxInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode().equals(holytaxType)) {
                holytaxType = HolytaxInvoiceTypeEnum.USEDCAR_INVOICE.getCode();
            } else {
                holytaxType = HolytaxInvoiceTypeEnum.SPECIAL_ELECTRON.getCode();
            }
        }
        postMap.put("fplx", holytaxType);
        // The date is posted unchanged; getFinalErrcode later parses the same value with the
        // pattern yyyy-MM-dd.
        postMap.put("kprq", checkParam.getInvoiceDate());
        BigDecimal invoiceMoney = checkParam.getInvoiceMoney();
        // setScale(2) with no rounding mode requires at most two nonzero decimals or it throws
        // ArithmeticException; 100.5 is posted as 100.50.
        if (invoiceMoney != null) {
            postMap.put("je", invoiceMoney.setScale(2));
        } else {
            // With no pre-tax amount, a fully electronic invoice sends its total as both je and
            // jshj; any other invoice omits both keys.
            if (allElectricFlag && null != checkParam.getTotalAmount()) {
                postMap.put("je", checkParam.getTotalAmount().setScale(2));
                postMap.put("jshj", checkParam.getTotalAmount().setScale(2));
            }
        }
        String checkCode = checkParam.getCheckCode();
        // Only the last six characters are posted; a 20-character code keeps characters 15 to 20,
        // while shorter or empty codes pass unchanged.
        if (StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
            checkCode = checkCode.substring(checkCode.length() - 6);
        }
        postMap.put("jym", checkCode);
        logger.info("调用航信查验接口参数：" + postMap);
        long startTime = System.currentTimeMillis();
        boolean isCache = true;
        //查询缓存结果
        String forceChecked = ImcConfigUtil.getValue("rim_recog_check", "force_check", "0");
        logger.info("强制查验配置项是否打开：{}", forceChecked);
        // The stored lookup is keyed by this service name; isCache records the source, which
        // decides below whether the result is validated or saved.
        JSONObject checkResultJson = getReultFormDb(checkParam, "HangxinCheckService");
        if (checkResultJson == null) {
            isCache = false;
            checkResultJson = instance.postAppJson("jx.invoiceCheck", orgId, check_tax_no, postMap);
        }


        logger.info("苍穹航信查验耗时：{}，缓存:{},返回结果：{}", System.currentTimeMillis() - startTime, isCache, checkResultJson);
        // No response leaves errcode and data unset.
        if (checkResultJson == null) {
            return result;
        }
        String errCode = checkResultJson.getString("errcode");
        // The code is replaced by 1014 only for 0009 on an invoice dated today.
        String finalErrcode = getFinalErrcode(checkParam.getInvoiceDate(), errCode);
        result.setErrcode(finalErrcode);
        result.setDescription(checkResultJson.getString("description"));
        JSONObject dataJson = checkResultJson.getJSONObject("data");

        if (dataJson != null) {

            // Only the first entry of invoiceList is read; a data object is expected to carry at
            // least one entry.
            JSONArray invoiceListJson = dataJson.getJSONArray("invoiceList");
            JSONObject invoiceInfoJson = invoiceListJson.getJSONObject(0).getJSONObject("invoiceInfo");
            // 校验查询缓存与输入的参数一致性
            if (isCache && !checkCache(checkParam, invoiceInfoJson)) {
                result.setErrcode("1005");
                result.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "HangxinCheckService_1", "imc-rim-common"));
                return result;
            }
            // 将查询结果存入缓存
            if (!isCache) {
                saveReultToDb(checkParam, checkResultJson, "HangxinCheckService");
            }
            String taxRate = invoiceInfoJson.getString("taxRate");
            // A percentage string becomes a fraction, e.g. "13%" gives 13 / 100 = 0.13; a value
            // without "%" is left as it is.
            if (StringUtils.isNotEmpty(taxRate) && taxRate.contains("%")) {
                taxRate = taxRate.replace("%", "");
                BigDecimal rate = new BigDecimal(taxRate);
                invoiceInfoJson.put("taxRate", rate.divide(new BigDecimal("100")));
            }
            String cancellationMark = invoiceInfoJson.getString("cancellationMark");
            // Status defaults to 0, which stays for "N" or an empty mark; "Y" gives 2, "3" or "H"
            // gives 3, "5" or "80" gives 8, and any other mark is copied as the status.
            invoiceInfoJson.put("invoiceStatus", "0");
            if ("Y".equals(cancellationMark)) {
                invoiceInfoJson.put("invoiceStatus", "2");
            } else if ("3".equals(cancellationMark) || "H".equals(cancellationMark)) {
                invoiceInfoJson.put("invoiceStatus", "3");
            } else if ("5".equals(cancellationMark) || "80".equals(cancellationMark)) {
                invoiceInfoJson.put("invoiceStatus", "8");
            } else if (StringUtils.isNotEmpty(cancellationMark) && !"N".equals(cancellationMark)) {
                invoiceInfoJson.put("invoiceStatus", cancellationMark);
            }

            // 自定义接口异常码
            ErrorCode customErrorCode = CommonUtils.getCustomErrorCode("hx_invalid_status", cancellationMark);
            if (customErrorCode != null) {
                cancellationMark = customErrorCode.getCode();
                invoiceInfoJson.put("invoiceStatus", cancellationMark);
            }

            // A new serial number is generated on every call, including when the result came from
            // the store.
            invoiceInfoJson.put("serialNo", UUID.randomUUID());
            // 日期转换格式
            String invoiceDate = invoiceInfoJson.getString("invoiceDate");
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date parse = sdf.parse(invoiceDate.replaceAll("-", ""));
                sdf = new SimpleDateFormat("yyyy-MM-dd");
                invoiceDate = sdf.format(parse);
                invoiceInfoJson.put("invoiceDate", java.sql.Date.valueOf(invoiceDate));
            } catch (ParseException e) {
                logger.info("航信查验中日期转换错误：", e.getMessage());
            }
            //适配航信和标准发票种类编号
            String holytaxInvoiceType = invoiceInfoJson.getString("invoiceType");
            Long inputInvoiceType = HolytaxInvoiceTypeEnum.getInvoiceTypeByHolytaxType(holytaxInvoiceType);
            if (allElectricFlag) {
                if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(inputInvoiceType)) {
                    inputInvoiceType = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
                }
                if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(inputInvoiceType)) {
                    inputInvoiceType = InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode();
                }
                if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(inputInvoiceType)) {
                    inputInvoiceType = InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getCode();
                }
                if (InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(inputInvoiceType)) {
                    inputInvoiceType = InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getCode();
                }
            }
            //补充卡票日期
            setCarrierDate(inputInvoiceType, invoiceInfoJson);

            invoiceInfoJson.put("invoiceType", inputInvoiceType);
            // detailList is the key under which the converter reads line items.
            String itemsKey = "detailList";
            Object checkEntityByInvoiceType = ConvertFieldUtil.convertCheckEntityByInvoiceType(
                    inputInvoiceType, invoiceInfoJson, itemsKey);
            result.setData(checkEntityByInvoiceType);


        }
        return result;
    }

    /**
     * 补充卡票日期
     *
     * @param inputInvoiceType 发票类型
     * @param invoiceInfoJson  返回json
     */
    private void setCarrierDate(Long inputInvoiceType, JSONObject invoiceInfoJson) {
        if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(inputInvoiceType) && StringUtils.isEmpty(invoiceInfoJson.getString("carrierDate"))) {
            JSONArray jsonArray = invoiceInfoJson.getJSONArray("detailList");
            if (jsonArray == null) {
                return;
            }
            for (int i = 0; i < jsonArray.size(); i++) {
                JSONObject info = jsonArray.getJSONObject(i);
                // 处理第一条旅客信息的特殊字段加入到报文字段中
                if (i == 0) {
                    invoiceInfoJson.put("ryfjf", info.get("ryfjf"));
                    invoiceInfoJson.put("mhfzjj", info.get("mhfzjj"));

                    invoiceInfoJson.put("ryfjf", info.get("ryfjf"));
                    invoiceInfoJson.put("ticketPrice", info.get("pj"));
                    invoiceInfoJson.put("flightNum", info.get("flightNum"));
                    invoiceInfoJson.put("placeOfDeparture", info.get("departureStation"));
                    invoiceInfoJson.put("airTime", info.get("departureTime"));
                    invoiceInfoJson.put("seatGrade", info.get("seatClass"));
                    invoiceInfoJson.put("kpjbkplb", info.get("ticketLevelType"));
                    // indexOf > 0 needs "%" after at least one character; "9%" becomes 0.0900 at
                    // four places with HALF_UP, while "%" alone is skipped.
                    if (info.getString("taxRate") != null && info.getString("taxRate").indexOf("%") > 0) {
                        invoiceInfoJson.put("taxRate", BigDecimalUtil.transDecimal(info.getString("taxRate").replace("%", "")).divide(new BigDecimal("100"), 4, RoundingMode.HALF_UP));
                    }
                }
                invoiceInfoJson.put("destination", info.get("destinationStation"));
                // 从第一条找不到则从多条中复制获取
                if (!StringUtils.isEmpty(info.getString("carrierDate"))) {
                    invoiceInfoJson.put("carrierDate", info.getString("carrierDate"));
                    return;
                }
            }
        }
    }

    /**
     * 若错误码为0009并且开票日期是当日，则返回1014，否则返回原错误码
     */
    private String getFinalErrcode(String invoiceDateStr, String errCode) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date invoiceDate = sdf.parse(invoiceDateStr);
            Date today = new Date();
            String format = sdf.format(today);
            Date parse = sdf.parse(format);
            if ("0009".equals(errCode)) {
                if (invoiceDate.compareTo(parse) == 0) {
                    errCode = "1014";
                }
            }
        } catch (ParseException e) {
            // 日期无法解析时返回原错误码
        }
        return errCode;
    }

    /**
     * 校验缓存查询结果、参数
     */
    private boolean checkCache(CheckParam checkParam, JSONObject invoiceInfoJson) {
        String checkCode = invoiceInfoJson.getString("checkCode");
        Date invoiceDate = invoiceInfoJson.getDate("invoiceDate");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        boolean isUsedCar = InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(checkParam.getInvoiceType());
        boolean isElectric = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(checkParam.getInvoiceType())
                || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType());
        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkParam.getInvoiceType())) {
            invoiceAmount = invoiceInfoJson.getBigDecimal("fare");
        } else if (isUsedCar || isElectric) {
            // 二手车及电票取价税合计
            invoiceAmount = invoiceInfoJson.getBigDecimal("totalAmount");
            if (invoiceAmount == null) {
                invoiceAmount = invoiceInfoJson.getBigDecimal("carPrice");
            }
        } else {
            invoiceAmount = invoiceInfoJson.getBigDecimal("invoiceAmount");
        }
        CheckParam param = new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(),
                checkParam.getInvoiceType(), invoiceDate, invoiceAmount, checkCode, null);
        boolean compareParam = compareParam(checkParam, param);
        return compareParam;
    }
}
