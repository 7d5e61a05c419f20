/*
 * Carries the storage links and metadata of one invoice file (image, OFD, PDF, snapshot and XML
 * URLs, type, name, hash, rotation, region, pixel) between JSON, database rows and platform
 * DynamicObjects. Callers build an instance with one of three static factories, which read either
 * camelCase JSON keys or snake_case column names and feed them through the nested Builder into the
 * all-arguments constructor. It is written back out with toJSONObject, which uses the camelCase
 * key set, or toJSONObject4DB, which uses the snake_case column set. The fileSource flag, read
 * through isNewFile and isOldFile, marks whether a file follows the new ("0") or old ("1") flow.
 * Instances are mutable through setters and hold no shared state.
 */
package kd.imc.rim.common.billmatch.model;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 发票文件信息传输数据类
 */
public class InvoiceFileInfoDTO {

    // 基本文件信息
    private String imageUrl;
    /**
     * The five URL fields are plain strings with no format checks; any of them may be null when
     * the source lacks the key.
     */
    private String ofdUrl;
    private String pdfUrl;
    private String snapshotUrl;
    private String xmlUrl;

    // 文件元数据信息
    private String originalType;
    /**
     * Filled from originalFilename or, in fromJSONObject, from the fileName key as a fallback.
     */
    private String originalFilename;
    /**
     * The only field isValid checks, so an instance without a usable hash counts as invalid
     * whatever URLs it holds.
     */
    private String fileHash;
    private String originalState;

    // 处理参数信息
    private BigDecimal rotationAngle;
    /**
     * Region and pixel are kept as opaque strings and are never parsed here.
     */
    private String region;
    private String pixel;

    // 文件来源标识 0 则为新文件流程 1 则为老文件流程
    private String fileSource = "0";

    // 发票原始状态
    private String invoiceOriginalState = "0";
    /**
     * 无参构造方法，供序列化/反序列化使用
     */
    public InvoiceFileInfoDTO() {
    }

    /**
     * 全参构造方法
     */
    public InvoiceFileInfoDTO(String imageUrl, String ofdUrl, String pdfUrl, String snapshotUrl,
                             String xmlUrl, String originalType, String originalFilename,
                             String fileHash, String originalState, BigDecimal rotationAngle,
                             String region, String pixel,String fileSource ,String invoiceOriginalState) {
        // Assigns every argument as given, so a null fileSource or invoiceOriginalState from the
        // Builder replaces the "0" field defaults; only the no-argument constructor keeps them.
        this.imageUrl = imageUrl;
        this.ofdUrl = ofdUrl;
        this.pdfUrl = pdfUrl;
        this.snapshotUrl = snapshotUrl;
        this.xmlUrl = xmlUrl;
        this.originalType = originalType;
        this.originalFilename = originalFilename;
        this.fileHash = fileHash;
        this.originalState = originalState;
        this.rotationAngle = rotationAngle;
        this.region = region;
        this.pixel = pixel;
        this.fileSource = fileSource;
        this.invoiceOriginalState = invoiceOriginalState;

    }

    /**
     * Exposed only through the camelCase JSON form; toJSONObject4DB and the equality methods do
     * not read it.
     */
    public String getInvoiceOriginalState() {
        return invoiceOriginalState;
    }

    public void setInvoiceOriginalState(String invoiceOriginalState) {
        this.invoiceOriginalState = invoiceOriginalState;
    }

    /**
     * Compare against "0" and "1" through isNewFile and isOldFile rather than reading this value
     * directly; a null value matches neither.
     */
    public String getFileSource() {
        return fileSource;
    }

    /**
     * Any string is accepted, including values other than "0" and "1", which make both isNewFile
     * and isOldFile return false.
     */
    public void setFileSource(String fileSource) {
        this.fileSource = fileSource;
    }

    // Getter and Setter methods
    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getSnapshotUrl() {

        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {

        this.snapshotUrl = snapshotUrl;
    }

    public String getXmlUrl() {

        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {

        this.xmlUrl = xmlUrl;
    }

    public String getOriginalType() {

        return originalType;
    }

    public void setOriginalType(String originalType) {

        this.originalType = originalType;
    }

    public String getOriginalFilename() {

        return originalFilename;
    }

    public void setOriginalFilename(String originalFilename) {
        this.originalFilename = originalFilename;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {

        this.fileHash = fileHash;
    }

    public String getOriginalState() {

        return originalState;
    }

    public void setOriginalState(String originalState) {

        this.originalState = originalState;
    }

    public BigDecimal getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(BigDecimal rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means a subclass instance never equals an InvoiceFileInfoDTO, even
        // with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        InvoiceFileInfoDTO that = (InvoiceFileInfoDTO) o;
        // Compares the twelve file fields null-safely through Objects.equals; the rotationAngle
        // comparison uses BigDecimal.equals, so 90 and 90.0 differ because their scales differ.
        return Objects.equals(imageUrl, that.imageUrl)
                && Objects.equals(ofdUrl, that.ofdUrl)
                && Objects.equals(pdfUrl, that.pdfUrl)
                && Objects.equals(snapshotUrl, that.snapshotUrl)
                && Objects.equals(xmlUrl, that.xmlUrl)
                && Objects.equals(originalType, that.originalType)
                && Objects.equals(originalFilename, that.originalFilename)
                && Objects.equals(fileHash, that.fileHash)
                && Objects.equals(originalState, that.originalState)
                && Objects.equals(rotationAngle, that.rotationAngle)
                && Objects.equals(region, that.region)
                && Objects.equals(pixel, that.pixel);
    }

    @Override
    public int hashCode() {
        // Hashes the same twelve fields that equals compares, which keeps equal objects at equal
        // hash codes when used as map keys or set members.
        return Objects.hash(imageUrl, ofdUrl, pdfUrl, snapshotUrl, xmlUrl, originalType,
                originalFilename, fileHash, originalState, rotationAngle, region, pixel);
    }

    @Override
    public String toString() {
        // Lists the same twelve fields as equals, quoting string values and printing rotationAngle
        // bare; a null field prints as the text null.
        return "InvoiceFileInfoDTO{" +
                "imageUrl='" + imageUrl + '\'' +
                ", ofdUrl='" + ofdUrl + '\'' +
                ", pdfUrl='" + pdfUrl + '\'' +
                ", snapshotUrl='" + snapshotUrl + '\'' +
                ", xmlUrl='" + xmlUrl + '\'' +
                ", originalType='" + originalType + '\'' +
                ", originalFilename='" + originalFilename + '\'' +
                ", fileHash='" + fileHash + '\'' +
                ", originalState='" + originalState + '\'' +
                ", rotationAngle=" + rotationAngle +
                ", region='" + region + '\'' +
                ", pixel='" + pixel + '\'' +
                '}';
    }

    /**
     * 安全地从JSONObject构建InvoiceFileInfoDTO对象
     * 处理空值和类型转换问题
     *
     * @param fileObj JSONObject对象，包含文件信息
     * @return InvoiceFileInfoDTO对象，如果fileObj为null则返回null
     */
    public static InvoiceFileInfoDTO fromJSONObject(JSONObject fileObj) {
        // A null source yields null rather than an empty object, so callers must null-check the
        // result.
        if (fileObj == null) {
            return null;
        }

        // 处理下文件类型字段 优先取originalType，若为空则取fileType字段
        String originalType = StringUtils.isNotEmpty(fileObj.getString("originalType")) ? fileObj.getString("originalType") :
                (fileObj.getString("fileType"));
        // 处理发票file name字段，优先取originalFilename，若为空则取fileName字段
        String originalFilename = StringUtils.isNotEmpty(fileObj.getString("originalFilename")) ?
                fileObj.getString("originalFilename") : fileObj.getString("fileName");

        // The fallback is needed because build passes fileSource straight to the constructor, so
        // without it a missing key would leave null instead of "0". For example, {"fileHash":"h"}
        // gives fileSource "0" and isNewFile true, while {"fileSource":"1"} gives isOldFile true.
        String fileSource = StringUtils.isNotEmpty(fileObj.getString("fileSource")) ? fileObj.getString("fileSource") :"0";

        // Missing keys become null through fastjson getString; rotationAngle is converted by
        // getBigDecimal, so a number or numeric string such as "90" becomes a BigDecimal of 90.
        // invoiceOriginalState has no fallback, so an absent key leaves it null.
        return InvoiceFileInfoDTO.builder()
                .imageUrl(fileObj.getString("imageUrl"))
                .ofdUrl(fileObj.getString("ofdUrl"))
                .pdfUrl(fileObj.getString("pdfUrl"))
                .snapshotUrl(fileObj.getString("snapshotUrl"))
                .xmlUrl(fileObj.getString("xmlUrl"))
                .originalType(originalType)
                .originalFilename(originalFilename)
                .fileHash(fileObj.getString("fileHash"))
                .originalState(fileObj.getString("originalState"))
                .rotationAngle(fileObj.getBigDecimal("rotationAngle"))
                .region(fileObj.getString("region"))
                .pixel(fileObj.getString("pixel"))
                .fileSource(fileSource)
                .invoiceOriginalState(fileObj.getString("invoiceOriginalState"))
                .build();
    }

    /**
     * 安全地从JSONObject构建InvoiceFileInfoDTO对象（DB格式)
     * 处理空值和类型转换问题
     *
     * @param fileObj JSONObject对象，包含文件信息
     * @return InvoiceFileInfoDTO对象，如果fileObj为null则返回null
     */
    public static InvoiceFileInfoDTO fromJSONObject4DB(JSONObject fileObj) {
        // Same null contract as fromJSONObject: null in, null out.
        if (fileObj == null) {
            return null;
        }
        // Reads the snake_case column keys that toJSONObject4DB writes, so the two round-trip the
        // twelve file fields. fileSource and invoiceOriginalState are not read and stay null, so
        // isNewFile and isOldFile both return false on the result unless a setter or setAsOldFile
        // is called.
        return InvoiceFileInfoDTO.builder()
                .imageUrl(fileObj.getString("image_url"))
                .ofdUrl(fileObj.getString("ofd_url"))
                .pdfUrl(fileObj.getString("pdf_url"))
                .snapshotUrl(fileObj.getString("snapshot_url"))
                .xmlUrl(fileObj.getString("xml_url"))
                .originalType(fileObj.getString("original_type"))
                .originalFilename(fileObj.getString("original_filename"))
                .fileHash(fileObj.getString("file_hash"))
                .originalState(fileObj.getString("original_state"))
                .rotationAngle(fileObj.getBigDecimal("rotation_angle"))
                .region(fileObj.getString("region"))
                .pixel(fileObj.getString("pixel"))
                .build();
    }

    /**
     * 从动态对象（DynamicObject）构建InvoiceFileInfoDTO对象
     * 处理空值和类型转换问题
     *
     * @param fileObj 动态对象，包含文件信息
     * @return InvoiceFileInfoDTO对象，如果fileObj为null则返回null
     */
    public static InvoiceFileInfoDTO fromDynamicObject(DynamicObject fileObj) {
        // Null-safe entry point for platform entity rows; returns null when no row is given.
        if (fileObj == null) {
            return null;
        }
        // Uses the same snake_case property names as fromJSONObject4DB, so an entity and its JSON
        // row form yield equal objects under equals. fileSource and invoiceOriginalState are left
        // null here too.
        return InvoiceFileInfoDTO.builder()
                .imageUrl(fileObj.getString("image_url"))
                .ofdUrl(fileObj.getString("ofd_url"))
                .pdfUrl(fileObj.getString("pdf_url"))
                .snapshotUrl(fileObj.getString("snapshot_url"))
                .xmlUrl(fileObj.getString("xml_url"))
                .originalType(fileObj.getString("original_type"))
                .originalFilename(fileObj.getString("original_filename"))
                .fileHash(fileObj.getString("file_hash"))
                .originalState(fileObj.getString("original_state"))
                .rotationAngle(fileObj.getBigDecimal("rotation_angle"))
                .region(fileObj.getString("region"))
                .pixel(fileObj.getString("pixel"))
                .build();
    }

    /**
     * 转换为JSONObject用于序列化
     *
     * @return JSONObject对象
     */
    public JSONObject toJSONObject() {
        // Writes camelCase keys matching those fromJSONObject reads first, so the output parses
        // back to an equal object. Null fields are put as null values and rotationAngle stays a
        // BigDecimal.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("imageUrl", imageUrl);
        jsonObject.put("ofdUrl", ofdUrl);
        jsonObject.put("pdfUrl", pdfUrl);
        jsonObject.put("snapshotUrl", snapshotUrl);
        jsonObject.put("xmlUrl", xmlUrl);
        jsonObject.put("originalType", originalType);
        jsonObject.put("originalFilename", originalFilename);
        jsonObject.put("fileHash", fileHash);
        jsonObject.put("originalState", originalState);
        jsonObject.put("rotationAngle", rotationAngle);
        jsonObject.put("region", region);
        jsonObject.put("pixel", pixel);
        // The two flow fields are included here, unlike in the DB format, so they survive a
        // toJSONObject and fromJSONObject round trip.
        jsonObject.put("fileSource", fileSource);
        jsonObject.put("invoiceOriginalState", invoiceOriginalState);
        return jsonObject;
    }

    /**
     * 转换为JSONObject用于序列化（DB 表字段名格式）
     * @return JSONObject对象
     */
    public JSONObject toJSONObject4DB() {
        // Mirrors the keys read by fromJSONObject4DB and fromDynamicObject; the two flow fields
        // are not written, so they are lost when an instance is stored through this map and read
        // back.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("image_url", imageUrl);
        jsonObject.put("ofd_url", ofdUrl);
        jsonObject.put("pdf_url", pdfUrl);
        jsonObject.put("snapshot_url", snapshotUrl);
        jsonObject.put("xml_url", xmlUrl);
        jsonObject.put("original_type", originalType);
        jsonObject.put("original_filename", originalFilename);
        jsonObject.put("file_hash", fileHash);
        jsonObject.put("original_state", originalState);
        jsonObject.put("rotation_angle", rotationAngle);
        jsonObject.put("region", region);
        jsonObject.put("pixel", pixel);
        return jsonObject;
    }
    /**
     * 转换为JSON字符串用于序列化
     * @return JSON字符串
     */
    public String toJSONString() {
        // Serializes the camelCase map, so the string carries fileSource and invoiceOriginalState
        // but uses no DB column names.
        return toJSONObject().toJSONString();
    }

    /**
     * 校验必要字段
     * @return 是否有效
     */
    public boolean isValid() {
        // Whitespace is trimmed before the empty check, so a hash of "   " is invalid just like
        // null or "".
        return  fileHash != null && !fileHash.trim().isEmpty();
    }

    /**
     * 判断是否为新文件流程
     * @return 是否为新文件流程
     */
    public boolean isNewFile() {
        // String literal first makes a null fileSource return false instead of throwing.
        return "0".equals(fileSource);
    }

    /**
     * 判断是否为老文件流程
     * @return 是否为老文件流程
     */
    public boolean isOldFile() {
        // Like isNewFile, null or any value but "1" returns false; the two checks are never both
        // true.
        return "1".equals(fileSource);
    }

    /**
     * 设置为老文件流程
     */
    public void setAsOldFile() {
        // One-way switch; moving back to the new flow means calling setFileSource("0").
        this.fileSource = "1";
    }

    /**
     * Builder模式创建InvoiceFileInfoDTO对象
     * @return Builder实例
     */
    public static Builder builder() {
        // Each call returns a fresh Builder with every field null, so nothing leaks between
        // builds.
        return new Builder();
    }

    /**
     * Collects values through chained setters; an unset field reaches the constructor as null,
     * including the two flow fields.
     */
    public static class Builder {
        private String imageUrl;
        private String ofdUrl;
        private String pdfUrl;
        private String snapshotUrl;
        private String xmlUrl;
        private String originalType;
        private String originalFilename;
        private String fileHash;
        private String originalState;
        private BigDecimal rotationAngle;
        private String region;
        private String pixel;
        /**
         * Starts null rather than "0", so callers that want the new-flow marker must set it, as
         * fromJSONObject does.
         */
        private String fileSource;
        private String invoiceOriginalState;

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder ofdUrl(String ofdUrl) {
            this.ofdUrl = ofdUrl;
            return this;
        }

        public Builder pdfUrl(String pdfUrl) {
            this.pdfUrl = pdfUrl;
            return this;
        }

        public Builder snapshotUrl(String snapshotUrl) {
            this.snapshotUrl = snapshotUrl;
            return this;
        }

        public Builder xmlUrl(String xmlUrl) {
            this.xmlUrl = xmlUrl;
            return this;
        }

        public Builder originalType(String originalType) {
            this.originalType = originalType;
            return this;
        }

        public Builder originalFilename(String originalFilename) {
            this.originalFilename = originalFilename;
            return this;
        }

        public Builder fileHash(String fileHash) {
            this.fileHash = fileHash;
            return this;
        }

        public Builder originalState(String originalState) {
            this.originalState = originalState;
            return this;
        }

        public Builder rotationAngle(BigDecimal rotationAngle) {
            this.rotationAngle = rotationAngle;
            return this;
        }

        public Builder region(String region) {
            this.region = region;
            return this;
        }

        public Builder pixel(String pixel) {
            this.pixel = pixel;
            return this;
        }

        public Builder fileSource(String fileSource) {
            this.fileSource = fileSource;
            return this;
        }

        public Builder invoiceOriginalState(String invoiceOriginalState) {
            this.invoiceOriginalState = invoiceOriginalState;
            return this;
        }

        /**
         * Passes the fourteen values in the exact constructor parameter order; adding a field
         * means updating the constructor, this call and the Builder fields together.
         */
        public InvoiceFileInfoDTO build() {
            return new InvoiceFileInfoDTO(
                    imageUrl,
                    ofdUrl,
                    pdfUrl,
                    snapshotUrl,
                    xmlUrl,
                    originalType,
                    originalFilename,
                    fileHash,
                    originalState,
                    rotationAngle,
                    region,
                    pixel,
                    fileSource,
                    invoiceOriginalState
            );
        }
    }
}
