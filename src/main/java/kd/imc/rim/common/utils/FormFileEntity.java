/*
 * A plain mutable bean whose only logic is addSubFile and the default values of success and
 * subFileList. Setters keep the reference they are given, so a byte array, JSONArray or list
 * passed in stays shared with the caller and later changes show through. Entries in subFileList
 * are of this same type and can themselves hold sub files.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One uploaded file on its way through recognition: its location, content, type, the invoices read
 * from it and, for a split PDF, one sub file per page. It round-trips through JSON for the split
 * cache, so each property has a getter and a setter.
 */
public class FormFileEntity implements Serializable {

    /**
     * A fixed version id keeps serialized forms readable across builds as long as the fields do
     * not change.
     */
    private static final long serialVersionUID = 1L;

    private String fileUrl;

    private String fileName;

    private String fileType;

    private String fileHash;

    /**
     * An int, so the largest size it can record is Integer.MAX_VALUE bytes.
     */
    private int fileSize;

    private byte[] fileByte;

    private JSONArray invoiceInfo;

    /**
     * A Boolean that may be null as well as true or false, so check for null before unboxing it.
     */
    private Boolean signatureFlag;

    private String originalStateDefault;

    private String secondPageText;

    /**
     * True until a step fails; the image, OFD and split-PDF paths never set it.
     */
    private boolean success = true;

    private String message;

    /**
     * Starts empty so a new entity's getSubFileList is not null, although setSubFileList can still
     * set it to null.
     */
    private List<FormFileEntity> subFileList = new ArrayList<>();

    public FormFileEntity() {
    }

    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public byte[] getFileByte() {
        return fileByte;
    }

    public void setFileByte(byte[] fileByte) {
        this.fileByte = fileByte;
    }

    public JSONArray getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONArray invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public Boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(Boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public String getOriginalStateDefault() {
        return originalStateDefault;
    }

    public void setOriginalStateDefault(String originalStateDefault) {
        this.originalStateDefault = originalStateDefault;
    }

    public String getSecondPageText() {
        return secondPageText;
    }

    public void setSecondPageText(String secondPageText) {
        this.secondPageText = secondPageText;
    }

    /**
     * Named getSuccess rather than isSuccess; fastjson still reads it as the success property.
     */
    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<FormFileEntity> getSubFileList() {
        return subFileList;
    }

    public void setSubFileList(List<FormFileEntity> subFileList) {
        this.subFileList = subFileList;
    }

    public void addSubFile(FormFileEntity subFile) {
        // Recreates the list when a setter or JSON left it null, so adding a sub file never fails
        // on a missing list.
        if (subFileList == null) {
            subFileList = new ArrayList<>();
        }
        subFileList.add(subFile);
    }
}
