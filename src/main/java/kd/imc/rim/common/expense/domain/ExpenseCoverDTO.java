/*
 * Holds one bill cover as plain fields with accessors only. Nothing is checked here, so base64,
 * localUrl and snapshotUrl may all be null, and the consumer chooses which source to use.
 */
package kd.imc.rim.common.expense.domain;

/**
 * The cover of a bill (rim_cover): its number and content, given as base64 or as a file URL.
 * fileType is 1 for pdf, otherwise 2 (image).
 */
public class ExpenseCoverDTO {

    private String coverNo;
    private String base64;
    private String localUrl;
    private String snapshotUrl;
    /**
     * A primitive int, so a cover whose type was never set reads 0, which is neither of the two
     * values described above.
     */
    private int fileType;
    /**
     * A primitive boolean, so it is false unless setInternal(true) is called.
     */
    private boolean internal;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }
}
