/*
 * Plain string holder with only accessors and no checks, so any field may be null.
 * ExpenseDTO.setAttachList fills it from the request keys attachId, attachNo, attachName,
 * attachType, attachUrl, and attachRemark or remark. Which of id, number and URL are present is
 * decided by the request. How they are matched is left to the code that consumes this DTO.
 */
package kd.imc.rim.common.expense.domain;

/**
 * One attachment of a bill (rim_attach: id, attach_name, attach_no, remark, attach_type,
 * attach_url). An attachment is found by its id, else by its number; one with neither but a URL
 * is stored as a new attachment.
 */
public class ExpenseAttachDTO {

    /**
     * Each field holds the text exactly as read, with no trimming and no format check.
     */
    private String attachId;
    private String attachName;
    private String attachNo;
    /**
     * Filled from attachRemark; when that key is absent or null, it is filled from remark instead.
     */
    private String attachRemark;
    private String attachType;
    private String attachUrl;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }
}
