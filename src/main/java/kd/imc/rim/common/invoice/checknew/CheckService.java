/*
 * Defines the check channel contract and a shared response cache. An implementation calls
 * getReultFormDb before its remote interface and stores a fresh response with saveReultToDb. On a
 * cache hit it rebuilds a CheckParam from the cached data and passes it to compareParam, so a
 * cached answer is reused only for the same invoice facts. Rows are keyed by service name, trimmed
 * invoice code and invoice number.
 */
package kd.imc.rim.common.invoice.checknew;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 发票查验通道。各通道的原始响应按服务名和发票（代码、号码）存入查验结果缓存表，
 * 在 CheckParam.getCacheDate() 天内再次查验同一张发票时直接取用，不再调用外部接口。
 */
public interface CheckService {

    /**
     * 查验结果缓存表
     */
    String CHECK_CACHE_ENTITY = "rim_check_cache";

    /**
     * Implementations return a CheckResult whose errcode "0000" marks success; each channel sets
     * its own failure codes.
     */
    CheckResult checkInvoice(CheckParam checkParam);

    /**
     * 取缓存天数内该服务对这张发票的最近一次原始响应；未设置缓存天数、打开了强制查验
     * （rim_recog_check/force_check = 1）或没有记录时返回 null。
     */
    default JSONObject getReultFormDb(CheckParam checkParam, String serviceName) {
        // The cache is skipped when cacheDate is zero or negative, when there is no invoice number
        // to key on, or when force_check is "1"; the default "0" leaves the cache on.
        if (checkParam.getCacheDate() <= 0 || StringUtils.isEmpty(checkParam.getInvoiceNo())
                || "1".equals(ImcConfigUtil.getValue("rim_recog_check", "force_check", "0"))) {
            return null;
        }
        // With cacheDate 3, only rows created at or after now minus three days match.
        Date since = DateUtils.addDay(new Date(), -checkParam.getCacheDate());
        QFilter[] filters = new QFilter[]{new QFilter("service_name", "=", serviceName),
                new QFilter("invoice_code", "=", StringUtils.trimToEmpty(checkParam.getInvoiceCode())),
                new QFilter("invoice_no", "=", checkParam.getInvoiceNo()),
                new QFilter("create_time", ">=", since)};
        // Sorting by create_time descending with a limit of one reads only the newest matching
        // row.
        DynamicObjectCollection rows = QueryServiceHelper.query(CHECK_CACHE_ENTITY, "response", filters, "create_time desc", 1);
        // A row with an empty response counts as a miss, so the caller checks remotely again.
        if (rows == null || rows.isEmpty() || StringUtils.isEmpty(rows.get(0).getString("response"))) {
            return null;
        }
        return JSONObject.parseObject(rows.get(0).getString("response"));
    }

    /**
     * 保存该服务对这张发票的原始响应，替换此前的记录。
     */
    default void saveReultToDb(CheckParam checkParam, JSONObject rawResponse, String serviceName) {
        if (rawResponse == null || StringUtils.isEmpty(checkParam.getInvoiceNo())) {
            return;
        }
        String invoiceCode = StringUtils.trimToEmpty(checkParam.getInvoiceCode());
        // Old rows for the same service, code and number are deleted before the insert, so a later
        // lookup finds this response as the newest. The code is trimmed exactly as in the lookup,
        // so a null code is stored as "" and still matches.
        DeleteServiceHelper.delete(CHECK_CACHE_ENTITY, new QFilter[]{new QFilter("service_name", "=", serviceName),
                new QFilter("invoice_code", "=", invoiceCode),
                new QFilter("invoice_no", "=", checkParam.getInvoiceNo())});
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(CHECK_CACHE_ENTITY);
        row.set("service_name", serviceName);
        row.set("invoice_code", invoiceCode);
        row.set("invoice_no", checkParam.getInvoiceNo());
        row.set("response", rawResponse.toJSONString());
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * 缓存结果与本次查验参数是否一致：代码、号码、类型、开票日期（yyyy-MM-dd）、金额、校验码
     * 相同。本次请求未给出的金额或校验码不比较（查验时也未用到）；校验码只比较后六位，
     * 与送往税局的一致。
     */
    default boolean compareParam(CheckParam request, CheckParam rebuiltFromCache) {
        if (request == null || rebuiltFromCache == null) {
            return false;
        }
        // Codes are trimmed, so null and "" count as equal; number and type must match exactly,
        // and two nulls also match.
        if (!Objects.equals(StringUtils.trimToEmpty(request.getInvoiceCode()), StringUtils.trimToEmpty(rebuiltFromCache.getInvoiceCode()))
                || !Objects.equals(request.getInvoiceNo(), rebuiltFromCache.getInvoiceNo())
                || !Objects.equals(request.getInvoiceType(), rebuiltFromCache.getInvoiceType())) {
            return false;
        }
        if (!Objects.equals(normalizeDate(request.getInvoiceDate()), normalizeDate(rebuiltFromCache.getInvoiceDate()))) {
            return false;
        }
        // The request's amount is its pretax amount when given, else its total. The cached side is
        // read in the same order, and a param rebuilt from the cache carries its amount in
        // invoiceMoney.
        BigDecimal amount = request.getInvoiceMoney() != null ? request.getInvoiceMoney() : request.getTotalAmount();
        if (amount != null) {
            BigDecimal cached = rebuiltFromCache.getInvoiceMoney() != null ? rebuiltFromCache.getInvoiceMoney()
                    : rebuiltFromCache.getTotalAmount();
            if (cached == null || amount.compareTo(cached) != 0) {
                return false;
            }
        }
        String checkCode = request.getCheckCode();
        // Example: a request check code "12345678901234567890" is compared by "567890", so a
        // cached code of that full length and a cached code of only those six digits both match.
        if (StringUtils.isNotEmpty(checkCode)) {
            return Objects.equals(lastSix(checkCode), lastSix(rebuiltFromCache.getCheckCode()));
        }
        return true;
    }

    static String normalizeDate(String date) {
        // Only outer spaces and hyphens are removed, so the "yyyy-MM-dd" and "yyyyMMdd" forms of a
        // date compare equal.
        return date == null ? null : date.trim().replace("-", "");
    }

    static String lastSix(String checkCode) {
        if (checkCode == null) {
            return null;
        }
        // Codes of six characters or fewer are compared whole.
        return checkCode.length() > 6 ? checkCode.substring(checkCode.length() - 6) : checkCode;
    }
}
