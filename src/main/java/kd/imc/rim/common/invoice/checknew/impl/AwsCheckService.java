/*
 * Runs the default cloud check. It tries the response cache first, else posts to the cloud through
 * AwsFpyService with the org and tax number from extMap. It then maps the cloud's invoice type to
 * the system code and checks a cached answer against the request. A fresh successful answer is
 * stored, and the data is converted to the typed invoice object.
 */
package kd.imc.rim.common.invoice.checknew.impl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.AwsFpyConstant;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.CheckService;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * 发票云查验（默认查验通道）：区块链发票走 block_chain_check，其余走 aws_check。
 * 成功时 data 为按发票类型转换后的发票对象，发票类型为系统类型编码。
 */
public class AwsCheckService implements CheckService {

    private static final Log LOGGER = LogFactory.getLog(AwsCheckService.class);

    private static final String SERVICE_NAME = "AwsCheckService";

    private static final String ITEMS_KEY = "items";

    @Override
    public CheckResult checkInvoice(CheckParam checkParam) {
        CheckResult result = new CheckResult();
        Map<String, Object> extMap = checkParam.getExtMap();
        // extMap values are cast directly, so orgId must be a Long and taxNo a String; a missing
        // map leaves both null.
        Long orgId = extMap == null ? null : (Long) extMap.get("orgId");
        String taxNo = extMap == null ? null : (String) extMap.get("taxNo");

        long startTime = System.currentTimeMillis();
        // isCache records whether the response came from rim_check_cache; it decides both the
        // parameter comparison and whether the response is stored.
        boolean isCache = true;
        JSONObject response = getReultFormDb(checkParam, SERVICE_NAME);
        if (response == null) {
            isCache = false;
            String apiKey = InvoiceConvertUtils.isBlockChainType(checkParam.getInvoiceCode(), checkParam.getInvoiceNo())
                    ? AwsFpyConstant.MSG_BLOCK_CHAIN_CHECK : AwsFpyConstant.MSG_CHECK;
            response = AwsFpyService.newInstance().postAppJsonByTenantNew(apiKey, orgId, buildRequest(checkParam, taxNo),
                    null, taxNo, false);
        }
        LOGGER.info("发票云查验耗时：{}，缓存:{}，返回结果：{}", System.currentTimeMillis() - startTime, isCache, response);
        // A missing response from both the cache and the cloud is reported as 1132 with the
        // standard check description.
        if (response == null) {
            result.setErrcode("1132");
            result.setDescription(CheckContant.getCheckResultDesc("1132"));
            return result;
        }
        String errcode = response.getString("errcode");
        result.setErrcode(errcode);
        result.setDescription(response.getString("description"));
        JSONObject data = response.getJSONObject("data");
        // A failed or data-less response is returned with the cloud's own code and description,
        // and it is never cached.
        if (!"0000".equals(errcode) || data == null) {
            return result;
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(data.getString("invoiceType"));
        // A cached answer whose invoice facts differ from this request is rejected with 1005
        // instead of being reused; a fresh answer is not compared.
        if (isCache && !compareParam(checkParam, rebuildParam(checkParam, data, invoiceType))) {
            result.setErrcode("1005");
            result.setDescription(ResManager.loadKDString("发票不规范，请检查必填字段是否正确", "AwsCheckService_0", "imc-rim-common"));
            return result;
        }
        // Only fresh successful responses are stored, so a cache hit does not renew its
        // create_time, and the entry lapses cacheDate days after the remote call.
        if (!isCache) {
            saveReultToDb(checkParam, response, SERVICE_NAME);
        }
        // invoiceType in data is overwritten with the system code before conversion, so the
        // converter and callers see system codes. The saved response was serialized earlier and
        // keeps the cloud type.
        data.put("invoiceType", invoiceType);
        Object invoice = ConvertFieldUtil.convertCheckEntityByInvoiceType(invoiceType, data, ITEMS_KEY);
        // When the converter gives null, the raw data JSON is returned instead.
        result.setData(invoice != null ? invoice : data);
        return result;
    }

    private JSONObject buildRequest(CheckParam checkParam, String taxNo) {
        JSONObject body = new JSONObject();
        body.put("invoiceCode", StringUtils.trimToEmpty(checkParam.getInvoiceCode()));
        body.put("invoiceNo", checkParam.getInvoiceNo());
        // The system type is translated to the cloud's type code, and the invoice code is trimmed
        // as in the cache key.
        body.put("invoiceType", InputInvoiceTypeEnum.getAwsType(checkParam.getInvoiceType()));
        body.put("invoiceDate", checkParam.getInvoiceDate());
        body.put("invoiceMoney", checkParam.getInvoiceMoney());
        body.put("totalAmount", checkParam.getTotalAmount());
        body.put("checkCode", checkParam.getCheckCode());
        body.put("etaxInvoiceNo", checkParam.getEtaxInvoiceNo());
        body.put("buyerTaxNo", checkParam.getBuyerTaxNo());
        body.put("taxNo", taxNo);
        return body;
    }

    /**
     * 由缓存的发票数据还原查验参数：数电票取价税合计，其余取不含税金额。
     */
    private CheckParam rebuildParam(CheckParam checkParam, JSONObject data, Long invoiceType) {
        // Used-car invoices also take the cached totalAmount. The amount is placed in invoiceMoney
        // and totalAmount stays null, and compareParam reads invoiceMoney first.
        BigDecimal amount = InputInvoiceTypeEnum.needReplaceAmountType(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)
                ? data.getBigDecimal("totalAmount") : data.getBigDecimal("invoiceAmount");
        return new CheckParam(checkParam.getInvoiceCode(), checkParam.getInvoiceNo(), checkParam.getInvoiceType(),
                DateUtils.parseDateValue(data.get("invoiceDate")), amount, data.getString("checkCode"), null);
    }
}
