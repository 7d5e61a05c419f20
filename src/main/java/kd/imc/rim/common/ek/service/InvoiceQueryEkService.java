/*
 * Declares one deprecated extension point whose default keeps the base config. An implementation
 * overrides it only when it changes something.
 */
package kd.imc.rim.common.ek.service;

import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 发票查询二开接口
 */
@SdkDeprecated
public interface InvoiceQueryEkService {

    /**
     * 调整列表的列和过滤配置
     *
     * @param fileName   列表模板文件名
     * @param listMetaId 列表模板中的ListMeta标识
     * @param baseConfig 标准配置，模板文件不存在时为null
     * @return 最终使用的配置；默认原样返回baseConfig
     */
    @SdkDeprecated
    default ListConfig getListConfig(String fileName, String listMetaId, ListConfig baseConfig) {
        // A null baseConfig passes straight through, so callers of the default must handle a null
        // result.
        return baseConfig;
    }
}
