/*
 * Checks through the Leqi channel without the response cache. It builds a request with the Leqi
 * field names, calls it through LqConvertUtil, maps the returned type code to the system type and
 * converts the data using the "hwxx" item key. Any exception and any null reply both become code
 * "04".
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.LqConvertUtil;

/**
 * 乐企查验：经 LqConvertUtil 调用乐企发票查验接口。接口调用失败时返回 04，由调用方改走配置的查验服务；
 * 成功时 data 为按发票类型转换后的发票对象，结果标记为乐企查验。
 */
public class LqCheckService implements CheckService {

    private static final Log LOGGER = LogFactory.getLog(LqCheckService.class);

    /**
     * 乐企发票查验接口类型
     */
    private static final String API_TYPE_CHECK = "FPCY";

    /**
     * 乐企查验所在的服务
     */
    private static final String LQ_SERVICE_NAME = "InvoiceApiService";

    private static final String ERRCODE_API_FAIL = "04";

    private static final String ITEMS_KEY = "hwxx";

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult result = new CheckResult();
        Map<String, Object> extMap = checkParam.getExtMap();
        String taxNo = extMap == null ? null : (String) extMap.get("taxNo");

        JSONObject response = null;
        // The exception is logged and not rethrown, so a failing call ends as code 04 instead of
        // propagating.
        try {
            response = LqConvertUtil.invokeService(buildRequest(checkParam, taxNo), LQ_SERVICE_NAME);
        } catch (Exception e) {
            LOGGER.error("乐企查验接口异常", e);
        }
        LOGGER.info("乐企查验返回结果：{}", response);
        if (response == null) {
            result.setErrcode(ERRCODE_API_FAIL);
            result.setDescription(ResManager.loadKDString("乐企查验接口异常", "LqCheckService_0", "imc-rim-common"));
            return result;
        }
        String errcode = response.getString("errcode");
        result.setErrcode(errcode);
        result.setDescription(response.getString("description"));
        JSONObject data = response.getJSONObject("data");
        // A non-success reply keeps the channel's code and description, and no data is set.
        if (!"0000".equals(errcode) || data == null) {
            return result;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByLqType(data.getString("fplxdm"));
        // When the type mapping gives 0, the type from the request is kept.
        if (invoiceType == 0L) {
            invoiceType = checkParam.getInvoiceType();
        }
        data.put("invoiceType", invoiceType);
        Object invoice = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, data, ITEMS_KEY);
        result.setData(invoice != null ? invoice : data);
        // leqi is set only on this success path.
        result.setLeqi(true);
        return result;
    }

    private JSONObject buildRequest(CheckParam checkParam, String taxNo) {
        JSONObject param = new JSONObject();
        param.put("api_type", API_TYPE_CHECK);
        param.put("nsrsbh", taxNo);
        // The system type is translated to the Leqi code, and the invoice code is trimmed, so a
        // null code is sent as "".
        param.put("fplxdm", InputInvoiceTypeEnum.getLqInvoiceType(checkParam.getInvoiceType()));
        param.put("fpdm", StringUtils.trimToEmpty(checkParam.getInvoiceCode()));
        param.put("fphm", checkParam.getInvoiceNo());
        // Unlike the cloud request, no buyer tax number and no digital invoice number are sent;
        // the date is sent as the param holds it.
        param.put("kprq", checkParam.getInvoiceDate());
        param.put("je", checkParam.getInvoiceMoney());
        param.put("jshj", checkParam.getTotalAmount());
        param.put("jym", checkParam.getCheckCode());
        return param;
    }
}
