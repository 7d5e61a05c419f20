/*
 * Implementations supply recognitionInvoice and getServiceType. The two default methods share one
 * storage row per combination of service type, file hash and page number. A lookup made with the
 * same three values finds what saveRecognition wrote, as long as its create_time falls within
 * cacheHour hours. Saving is independent of cacheHour, so answers are stored even when reading
 * them back is turned off. A file without a hash is never read or written.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionParam;
import kd.imc.rim.common.invoice.recognitionnew.model.RecognitionResult;
import kd.imc.rim.common.utils.DateUtils;

/**
 * A recognition service (the implementation class is named in rim_recog_check/rimpl). The default
 * methods keep each service's raw answers in rim_recognition_result, keyed by service type, the
 * file's hash and the page number, and serve them for the param's cacheHour hours.
 */
public interface RecognitionService {

    String RESULT_ENTITY = "rim_recognition_result";

    RecognitionResult recognitionInvoice(RecognitionParam recognitionParam);

    /**
     * The key the stored answers are filed under, e.g. "aws1" or "ai".
     */
    String getServiceType(RecognitionParam recognitionParam);

    /**
     * The newest stored raw answer of this service for the file and page that is younger than
     * cacheHour hours; "" when there is none, when cacheHour is 0 or when the file has no hash.
     */
    default String getRecognitionResultFromDb(RecognitionParam recognitionParam, String serviceType) {
        // A cacheHour of 0 or less turns the lookup off, and so does a missing hash.
        if (recognitionParam.getCacheHour() <= 0 || StringUtils.isEmpty(recognitionParam.getLocalHash())) {
            return "";
        }
        QFilter filter = new QFilter("service_type", "=", serviceType);
        filter.and("file_hash", "=", recognitionParam.getLocalHash());
        filter.and("page_no", "=", recognitionParam.getPageNo());
        // The window counts back from now. For example, with cacheHour 24, a call at 10:00 accepts
        // only rows created since 10:00 the previous day.
        filter.and("create_time", ">=", DateUtils.addHour(new Date(), -recognitionParam.getCacheHour()));
        DynamicObject row = QueryServiceHelper.queryOne(RESULT_ENTITY, "result", new QFilter[]{filter});
        // If there is no row, or its result is null, an empty string is returned; otherwise the
        // value is trimmed.
        return row == null ? "" : StringUtils.trimToEmpty(row.getString("result"));
    }

    /**
     * Stores a raw answer for later calls on the same file and page. Files without a hash are not
     * stored, because they could not be found again.
     */
    default void saveRecognition(RecognitionParam recognitionParam, String serviceType, String result, long costTime) {
        // An empty answer is never stored, so a later lookup cannot return a blank result from
        // this table.
        if (StringUtils.isEmpty(recognitionParam.getLocalHash()) || StringUtils.isEmpty(result)) {
            return;
        }
        QFilter filter = new QFilter("service_type", "=", serviceType);
        filter.and("file_hash", "=", recognitionParam.getLocalHash());
        filter.and("page_no", "=", recognitionParam.getPageNo());
        // An existing row for the same key is updated rather than duplicated. The three key fields
        // are set only when a new row is created.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(RESULT_ENTITY, new QFilter[]{filter});
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(RESULT_ENTITY);
            row.set("service_type", serviceType);
            row.set("file_hash", recognitionParam.getLocalHash());
            row.set("page_no", recognitionParam.getPageNo());
        }
        row.set("file_url", recognitionParam.getFileUrl());
        row.set("file_name", recognitionParam.getFileName());
        row.set("result", result);
        row.set("cost_time", costTime);
        // create_time is reset on every save, so overwriting an answer restarts its cache window.
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
