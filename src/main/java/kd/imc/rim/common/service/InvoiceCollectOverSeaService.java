/*
 * Writes records of the overseas file collection form rim_file_coll_oversea. saveCollectData
 * creates a record with a new batch number, bill status "D", source "Manual", the file name and
 * URL, and status "2", then saves it and returns it. updateCollectDataError takes such a record,
 * writes the error text, moves the status to "4", stamps the modify time and saves it again.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.utils.UUID;

/**
 * <海外文件汇总>
 */
public class InvoiceCollectOverSeaService {

    private static final String FORM_ID = "rim_file_coll_oversea";
    private static final String STATUS_1 = "1";
    private static final String STATUS_2 = "2";
    private static final String STATUS_3 = "3";
    private static final String STATUS_4 = "4";

    /**
     * <保存海外文件汇总数据>
     *
     * @param fileName 文件名
     * @param fileUrl  文件访问路径
     * @param userId   人员id
     * @param orgId    组织id
     */
    public DynamicObject saveCollectData(String fileName, String fileUrl, Long userId, Long orgId) {
        DynamicObject collectData = BusinessDataServiceHelper.newDynamicObject(FORM_ID);
        // 批次号
        collectData.set("billno", UUID.getBatchNo());
        // 单据状态
        collectData.set("billstatus", "D");
        collectData.set("creator", userId);
        collectData.set("org", orgId);
        // 来源
        collectData.set("resource", "Manual");
        collectData.set("filename", fileName);
        collectData.set("fileurl", fileUrl);
        // 解析状态
        collectData.set("status", STATUS_2);
        // A single Date instance is used, so colltime and createtime hold exactly the same
        // instant.
        Date currentDate = new Date();
        collectData.set("colltime", currentDate);
        collectData.set("createtime", currentDate);
        // The record is saved before it is returned, so the caller can pass this same object to
        // updateCollectDataError later.
        ImcSaveServiceHelper.save(collectData);
        return collectData;
    }

    /**
     * <更新文件解析异常数据>
     *
     * @param collectData 汇总数据
     * @param errorMsg    错误信息
     */
    public void updateCollectDataError(DynamicObject collectData, String errorMsg) {
        // Fields are set in place on the passed record, for example the one saveCollectData
        // returned, and that record is then saved again.
        collectData.set("description", errorMsg);
        // 解析状态
        collectData.set("status", STATUS_4);
        collectData.set("modifytime", new Date());
        ImcSaveServiceHelper.save(collectData);
    }

}
