package kd.imc.rim.common.ek.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 查询结果后二开处理接口
 */
@SdkDeprecated
public interface InvoiceSelectService {

    /**
     * 自动入账查询发票时追加的过滤条件
     *
     * @param recordedConfig 自动入账配置
     * @return 追加的过滤条件，可为null或空
     */
    @SdkDeprecated
    List<QFilter> getAutoRecordedQFilter(DynamicObject recordedConfig);
}
