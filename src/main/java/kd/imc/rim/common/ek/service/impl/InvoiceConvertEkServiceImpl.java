/*
 * Default convert hook that EkServiceFactory returns when no custom class is configured or the
 * configured one fails to load; both methods return null.
 */
package kd.imc.rim.common.ek.service.impl;

import com.alibaba.fastjson.JSONObject;

import kd.imc.rim.common.ek.service.InvoiceConvertEkService;

/**
 * 发票转换默认实现
 *
 */
public class InvoiceConvertEkServiceImpl implements InvoiceConvertEkService {
    @Override
    public JSONObject recognitionEkConvert(Long invoiceType, JSONObject recognitionResult) {
        return null;
    }

    @Override
    public JSONObject checkEkConvert(Long invoiceType, JSONObject checkResult) {
        return null;
    }
}
