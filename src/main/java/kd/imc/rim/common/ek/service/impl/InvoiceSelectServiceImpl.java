/*
 * The default behind the auto-recording query hook; it adds no filter at all.
 */
package kd.imc.rim.common.ek.service.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.ek.service.InvoiceSelectService;

/**
 * 查询结果后二开处理默认实现
 */
public class InvoiceSelectServiceImpl implements InvoiceSelectService {

    /**
     * Default used by EkServiceFactory: no extra filter.
     */
    @Override
    public List<QFilter> getAutoRecordedQFilter(DynamicObject recordedConfig) {
        // Returns a new, empty, mutable list rather than null, so a caller can iterate over it or
        // add to it without a null check.
        return new ArrayList<>(0);
    }
}
