package kd.imc.rim.common.ek.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 保存二开接口
 */
@SdkDeprecated
public interface InvoiceSaveEkService {
    /**
     * 保存前处理
     *
     * @param mainObject   保存主体
     * @param detailObject 表体信息
     * @param param        发票查验及其他 信息
     */
    @SdkDeprecated
    default void beforeSave(DynamicObject mainObject, DynamicObject detailObject, JSONObject param) { }

    /**
     * 保存后处理
     *
     * @param saveResult 保存信息
     */
    @SdkDeprecated
    default void afterSave(InvoiceSaveResult saveResult) { }

    /**
     * 获取企业设置二开
     *
     * @param targetMap 获取企业用户、组织设置后的数据
     */
    @SdkDeprecated
    default void afterSetUserAndOrg(DynamicObject targetMap) { }

    /**
     * 保存报销单后的处理
     *
     * @param expenseInfo   报销单信息
     * @param addSerialList 新增的发票流水号
     * @param delSerialList 删除的发票流水号
     */
    @SdkDeprecated
    default void afterSaveExpense(Map<String, Object> expenseInfo, List<String> addSerialList,
                              List<String> delSerialList) { }

    /**
     * 删除报销单后的处理
     *
     * @param expenseInfo   报销单信息
     * @param delSerialList 删除的发票流水号
     */
    @SdkDeprecated
    default void afterDelExpense(Map<String, Object> expenseInfo, List<String> delSerialList) { }

    /**
     * 报账的凭证推送后处理
     *
     * @param vouchId 凭证Id
     * @param vouchNo 凭证编码
     * @param resource 来源
     * @param serialList 发票流水号
     */
    @SdkDeprecated
    default void afterSaveVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {

    }

    /**
     * 报账的凭证删除后处理
     *
     * @param vouchId 凭证Id
     * @param vouchNo 凭证编码
     * @param resource 来源
     * @param serialList 发票流水号List
     */
    @SdkDeprecated
    default void afterDeleteVoucher(String vouchId, String vouchNo, String resource, List<String> serialList) {

    }

    /**
     * 保存附件前处理
     *
     * @param dynamicObject 附件数据
     * @param fileName      文件名
     * @param urlPath       文件地址
     * @param resource      来源
     */
    @SdkDeprecated
    default void beforeSaveAttach(DynamicObject dynamicObject, String fileName, String urlPath, String resource) { }

    /**
     * 差异比对之后处理
     *
     * @param invoiceCheckInfo 查验信息
     * @param recognitionInfo  识别信息
     * @param extMap           扩展信息
     */
    @SdkDeprecated
    default void afterCompareDifference(JSONObject invoiceCheckInfo, JSONObject recognitionInfo,
                                        Map<String, Object> extMap) { }
}
