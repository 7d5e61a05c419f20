package kd.imc.rim.common.billmatch.engine;

import java.util.List;
import java.util.Map;

import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 发票明细预处理引擎，由 EngineUtil 按类名加载（实现类须有公共无参构造）
 */
public interface MatchEngine {

    /**
     * 处理发票明细，返回处理后的明细列表
     *
     * @param lines 发票明细
     * @param param 处理参数，如 needUnitConvert
     */
    List<InvoiceDTO> process(List<InvoiceDTO> lines, Map<String, Object> param);
}
