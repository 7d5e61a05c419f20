/*
 * Holds one line of a tax payment proof as a plain bean. Its six fields each list the same
 * camelCase and snake_case keys in both @CheckConvert and @RecognitionConvert, so either spelling
 * is tied to the same field under either annotation. Unlike the sibling item classes, it is not
 * marked @SdkDeprecated.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.math.BigDecimal;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

public class TaxProofItems {

    @CheckConvert(keys = {"originalNumber", "original_number"})
    @RecognitionConvert(keys = {"originalNumber", "original_number"})
    private String              originalNumber;

    @CheckConvert(keys = {"taxType", "tax_type"})
    @RecognitionConvert(keys = {"taxType", "tax_type"})
    private String          taxType;

    @CheckConvert(keys = "name")
    @RecognitionConvert(keys = "name")
    private String          name;

    /**
     * taxPeriod and entryDate are Strings rather than Date, so their text is stored as given, with
     * no date parsing or range check here.
     */
    @CheckConvert(keys = {"taxPeriod","tax_period"})
    @RecognitionConvert(keys = {"taxPeriod","tax_period"})// 税款所属期(完税证明)
    private String taxPeriod;

    @CheckConvert(keys = {"entryDate","entry_date"})
    @RecognitionConvert(keys = {"entryDate","entry_date"})//填发日期
    private String entryDate;

    /**
     * actualPaidAmount is the only numeric field; a null value stays null and no rounding is
     * applied.
     */
    @CheckConvert(keys = {"actualPaidAmount","actual_paid_amount"})
    @RecognitionConvert(keys = {"actualPaidAmount","actual_paid_amount"})//合计金额
    private BigDecimal actualPaidAmount;


    public String getOriginalNumber() {
        return originalNumber;
    }

    public void setOriginalNumber(String originalNumber) {
        this.originalNumber = originalNumber;
    }

    public String getTaxType() {
        return taxType;
    }

    public void setTaxType(String taxType) {
        this.taxType = taxType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(String taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getEntryDate() {
        return entryDate;
    }

    public void setEntryDate(String entryDate) {
        this.entryDate = entryDate;
    }

    public BigDecimal getActualPaidAmount() {
        return actualPaidAmount;
    }

    public void setActualPaidAmount(BigDecimal actualPaidAmount) {
        this.actualPaidAmount = actualPaidAmount;
    }
}
