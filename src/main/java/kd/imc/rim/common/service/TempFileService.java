/*
 * Records temporary files in rim_temp_file and resolves them to download links. insert saves the
 * record and returns its id, and getDownLoadUrl later turns that id into a link while the delete
 * date has not passed.
 */
package kd.imc.rim.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * Temporary files handed to outside services (rim_temp_file: file_url, file_type, file_name,
 * delete_date, create_time). A file is downloadable until its delete date.
 */
public class TempFileService {

    public static final String ENTITY = "rim_temp_file";

    /**
     * Registers a stored file and returns the id of its record.
     */
    public Long insert(String fileUrl, String fileType, Date deleteDate, String fileName) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("file_url", fileUrl);
        row.set("file_type", fileType);
        row.set("file_name", fileName);
        row.set("delete_date", deleteDate);
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The primary key is available once the save has run; it is read back through its string
        // form.
        return Long.valueOf(String.valueOf(row.getPkValue()));
    }

    /**
     * The full download link of the file; null when the record is unknown or past its delete date.
     */
    public String getDownLoadUrl(Long id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = BusinessDataServiceHelper.loadSingle(id, ENTITY);
        if (row == null) {
            return null;
        }
        Date deleteDate = row.getDate("delete_date");
        // A record with no delete date never expires. A delete date equal to now is not before
        // now, so the link is still returned.
        if (deleteDate != null && deleteDate.before(new Date())) {
            return null;
        }
        String fileUrl = row.getString("file_url");
        // Empty URLs and ones already starting with "http" are returned as stored; all others are
        // resolved to a full attachment URL.
        if (StringUtils.isEmpty(fileUrl) || fileUrl.startsWith("http")) {
            return fileUrl;
        }
        return UrlService.getAttachmentFullUrl(fileUrl);
    }
}
