/*
 * Folds discount lines into the goods line they follow and returns a new list without the discount
 * lines. Lines are walked once in input order while a map remembers the last line seen per serial
 * number. A negative line with the next seq after a positive, not yet discounted line is merged
 * into that line. The kept line objects are changed in place, so the caller's own elements carry
 * the merged amounts.
 */
package kd.imc.rim.common.billmatch.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.engine.MatchEngine;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 折扣行合并：同一流水号下，金额为负且序号紧跟上一行（上一行金额为正）的明细为折扣行，
 * 其金额并入上一行，上一行记下折扣行序号（discountSeq），折扣行本身去掉。
 * 有数量时按合并后的金额重算单价。
 */
public class DiscountLineEngine implements MatchEngine {

    /**
     * Scale of the recomputed unit price, rounded half up.
     */
    private static final int PRICE_SCALE = 8;

    @Override
    public List<InvoiceDTO> process(List<InvoiceDTO> lines, Map<String, Object> param) {
        if (lines == null || lines.isEmpty()) {
            return lines;
        }
        List<InvoiceDTO> result = new ArrayList<>(lines.size());
        // 流水号 -> 该发票上一条明细（含折扣行）
        Map<String, InvoiceDTO> previousMap = new HashMap<>(8);
        for (InvoiceDTO line : lines) {
            // A null serial number is a valid HashMap key, so all lines without one are treated as
            // a single invoice.
            InvoiceDTO previous = previousMap.get(line.getSerialNo());
            // The current line becomes "previous" even when it is merged away. A second negative
            // line after a discount is therefore compared with the negative discount line and kept
            // as a line of its own.
            previousMap.put(line.getSerialNo(), line);
            if (isDiscountOf(line, previous)) {
                previous.setAmount(previous.getAmount().add(line.getAmount()));
                previous.setDiscountSeq(line.getSeq());
                BigDecimal quantity = previous.getQuantity();
                // Example: seq 1 with amount 100 and quantity 2, then seq 2 with amount -10, gives
                // amount 90, discountSeq 2 and unit price 90/2 = 45.00000000. A null or zero
                // quantity leaves the price as it was.
                if (quantity != null && quantity.compareTo(BigDecimal.ZERO) != 0) {
                    previous.setUnitPrice(previous.getAmount().divide(quantity, PRICE_SCALE, RoundingMode.HALF_UP));
                }
                continue;
            }
            result.add(line);
        }
        return result;
    }

    private static boolean isDiscountOf(InvoiceDTO line, InvoiceDTO previous) {
        // A line without seq never merges. A previous line that already took a discount never
        // takes a second one; discountSeq 0 means none taken.
        if (previous == null || previous.getDiscountSeq() > 0 || line.getSeq() == null || previous.getSeq() == null) {
            return false;
        }
        if (line.getAmount() == null || line.getAmount().compareTo(BigDecimal.ZERO) >= 0) {
            return false;
        }
        if (previous.getAmount() == null || previous.getAmount().compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        // The Integer seq values are unboxed here, so 3 after 2 matches, while any gap or reversed
        // order does not.
        return line.getSeq() == previous.getSeq() + 1;
    }
}
