package kd.imc.rim.common.invoice.collector;

/**
 * Excel 导入发票任务；模块中仅以其类名作为日志类别使用
 */
public class InvoiceExcelImportTask {
}
