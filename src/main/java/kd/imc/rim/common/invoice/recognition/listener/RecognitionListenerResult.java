/*
 * An immutable value: all fields are final and there are no setters. The constructor checks
 * nothing, so pageNo, totalPage and data are kept exactly as passed, and data may be null. The
 * JSONArray is stored and returned as the same reference, so changes made through getData are
 * visible to every holder.
 */
package kd.imc.rim.common.invoice.recognition.listener;

import com.alibaba.fastjson.JSONArray;

/**
 * The invoices (or sale lists) found on one page of an uploaded file.
 */
public class RecognitionListenerResult {

    private final String fileUrl;

    private final String fileName;

    private final int pageNo;

    private final int totalPage;

    private final JSONArray data;

    public RecognitionListenerResult(String fileUrl, String fileName, int pageNo, int totalPage, JSONArray data) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
        this.pageNo = pageNo;
        this.totalPage = totalPage;
        this.data = data;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public int getPageNo() {
        return pageNo;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public JSONArray getData() {
        return data;
    }
}
