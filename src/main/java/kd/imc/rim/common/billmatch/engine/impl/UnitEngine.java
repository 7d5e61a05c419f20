/*
 * Normalises line units so quantities and prices given in different units become comparable. Only
 * when param maps needUnitConvert to Boolean.TRUE, each line whose trimmed, lower-cased unit is in
 * the fixed table gets the table's base unit. Its quantity is multiplied and its unit price
 * divided by the table factor. Lines are changed in place and the same list is returned.
 */
package kd.imc.rim.common.billmatch.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.imc.rim.common.billmatch.engine.MatchEngine;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 单位单价处理：needUnitConvert 为 true 时，把常见的质量、长度、体积单位换算为基本单位
 * （千克、米、升），数量乘以换算系数、单价除以换算系数，金额不变；其余单位不处理。
 */
public class UnitEngine implements MatchEngine {

    private static final String NEED_UNIT_CONVERT = "needUnitConvert";
    private static final int PRICE_SCALE = 8;

    /**
     * 单位（小写） -> {基本单位, 换算系数}
     */
    private static final Map<String, Object[]> UNITS = new HashMap<>(32);

    static {
        unit("千克", "千克", "1");
        unit("公斤", "千克", "1");
        unit("kg", "千克", "1");
        unit("吨", "千克", "1000");
        unit("t", "千克", "1000");
        unit("克", "千克", "0.001");
        unit("g", "千克", "0.001");
        unit("斤", "千克", "0.5");
        unit("米", "米", "1");
        unit("m", "米", "1");
        unit("千米", "米", "1000");
        unit("公里", "米", "1000");
        unit("km", "米", "1000");
        unit("厘米", "米", "0.01");
        unit("cm", "米", "0.01");
        unit("毫米", "米", "0.001");
        unit("mm", "米", "0.001");
        unit("升", "升", "1");
        unit("l", "升", "1");
        unit("毫升", "升", "0.001");
        unit("ml", "升", "0.001");
        unit("立方米", "升", "1000");
        unit("m3", "升", "1000");
    }

    private static void unit(String name, String baseUnit, String factor) {
        UNITS.put(name, new Object[]{baseUnit, new BigDecimal(factor)});
    }

    @Override
    public List<InvoiceDTO> process(List<InvoiceDTO> lines, Map<String, Object> param) {
        // Only a Boolean TRUE value enables conversion. The string "true", a missing key or a null
        // map leave every line untouched.
        if (lines == null || param == null || !Boolean.TRUE.equals(param.get(NEED_UNIT_CONVERT))) {
            return lines;
        }
        for (InvoiceDTO line : lines) {
            String unit = line.getUnit();
            // Surrounding spaces and letter case are ignored, so " KG " finds kg. Chinese unit
            // names are unaffected by lower-casing.
            Object[] conversion = unit == null ? null : UNITS.get(unit.trim().toLowerCase(Locale.ROOT));
            if (conversion == null) {
                continue;
            }
            BigDecimal factor = (BigDecimal) conversion[1];
            // Each base unit maps to itself with factor 1, so a second run over already converted
            // lines changes nothing.
            line.setUnit((String) conversion[0]);
            if (line.getQuantity() != null) {
                line.setQuantity(line.getQuantity().multiply(factor));
            }
            if (line.getUnitPrice() != null) {
                // Example: 2 吨 at 3000 becomes 2000 千克 at 3.00000000, and the amount 6000 still
                // equals quantity times price. The division keeps 8 decimals, rounded half up.
                line.setUnitPrice(line.getUnitPrice().divide(factor, PRICE_SCALE, RoundingMode.HALF_UP));
            }
        }
        return lines;
    }
}
