/*
 * Two conversion hooks, for recognition and check results, each given the invoice type; both
 * defaults return null, so implementers override only what they need.
 */
package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票转化二开
 */
@SdkDeprecated
public interface InvoiceConvertEkService {
    @SdkDeprecated
    default JSONObject recognitionEkConvert(Long invoiceType, JSONObject recognitionResult) {
        return null;
    }

    @SdkDeprecated
    default JSONObject checkEkConvert(Long invoiceType, JSONObject checkResult) {
        return null;
    }
}
