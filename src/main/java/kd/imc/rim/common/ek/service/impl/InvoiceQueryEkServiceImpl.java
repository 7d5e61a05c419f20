/*
 * The concrete class behind the query hook; it changes nothing, so a usable instance exists even
 * with no customization in place.
 */
package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.invoice.query.config.ListConfig;

/**
 * 发票查询二开默认实现
 */
public class InvoiceQueryEkServiceImpl implements InvoiceQueryEkService {

    /**
     * Default used by EkServiceFactory: the base config is returned unchanged.
     */
    @Override
    public ListConfig getListConfig(String fileName, String listMetaId, ListConfig baseConfig) {
        // Behaves like the interface default: whatever comes in, including null, is what goes out.
        return baseConfig;
    }
}
