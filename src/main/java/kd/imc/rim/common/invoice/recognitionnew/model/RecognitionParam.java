/*
 * Carries the input of one recognition call. The file bytes arrive as a stream that is set once in
 * the constructor; the other settings (name, URLs, hash, page number, cache hours, recognition
 * type, config map) are mutable. Services only read it; SaleListRecognitionService, for one, uses
 * the stream, the file name and the config map.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * One page (or file) to recognise, with what the services and their stored-result cache need.
 * extMap carries the caller's context: eid, orgId, taxNo, recogType, billType, fileHash, fileType
 * and originalStateDefault.
 */
public class RecognitionParam {

    /**
     * Fixed at construction and handed to the services as is; once a reader has consumed the
     * stream it is at its end, so a second reader sees no bytes unless it is reset.
     */
    private ByteArrayInputStream fileByteArrayInputStream;

    /**
     * May be replaced as a whole through setExtMap; the map is stored, not copied.
     */
    private Map<String, Object> extMap;

    private String fileName;

    private String localUrl;

    private String localHash;

    /**
     * Per-call recognition settings; when this is null, a service such as
     * SaleListRecognitionService loads the rim_recog_check config itself.
     */
    private Map<String, String> recogConfigMap;

    private String fileUrl;

    /**
     * A primitive int, so it is 0 until set.
     */
    private int pageNo;

    /**
     * Also a primitive, so 0 when never set.
     */
    private int cacheHour;

    private String recogType;

    /**
     * Only the stream and extMap are required here; everything else is filled through setters
     * before the param reaches a service.
     */
    public RecognitionParam(ByteArrayInputStream file, Map<String, Object> extMap) {
        this.fileByteArrayInputStream = file;
        this.extMap = extMap;
    }

    public ByteArrayInputStream getFileByteArrayInputStream() {
        return fileByteArrayInputStream;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public void setExtMap(Map<String, Object> extMap) {
        this.extMap = extMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalHash() {
        return localHash;
    }

    public void setLocalHash(String localHash) {
        this.localHash = localHash;
    }

    public Map<String, String> getRecogConfigMap() {
        return recogConfigMap;
    }

    public void setRecogConfigMap(Map<String, String> recogConfigMap) {
        this.recogConfigMap = recogConfigMap;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getCacheHour() {
        return cacheHour;
    }

    public void setCacheHour(int cacheHour) {
        this.cacheHour = cacheHour;
    }

    public String getRecogType() {
        return recogType;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }
}
