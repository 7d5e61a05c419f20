package kd.imc.rim.common.ek.service.impl;

import kd.imc.rim.common.ek.service.InvoiceSaveEkService;

/**
 * 保存二开默认实现: every hook keeps the interface's empty default.
 */
public class InvoiceSaveEkServiceImpl implements InvoiceSaveEkService {
}
