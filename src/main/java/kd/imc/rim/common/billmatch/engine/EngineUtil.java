/*
 * Runs one invoice-line engine picked by class name. The class is loaded and instantiated by
 * reflection, checked to be a MatchEngine, and then its process result is returned. A missing
 * class, a wrong type, an exception or a null result all fall back to the input list, so callers
 * get back either the engine's output or the list they passed in.
 */
package kd.imc.rim.common.billmatch.engine;

import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.billmatch.model.InvoiceDTO;

/**
 * 按类名加载并执行发票明细处理引擎
 */
public class EngineUtil {

    private static final Log LOGGER = LogFactory.getLog(EngineUtil.class);

    private EngineUtil() {
    }

    /**
     * 引擎类不存在、不是 MatchEngine 或执行失败时，记录日志并原样返回明细
     */
    public static List<InvoiceDTO> invokeImplementationMethod(String implClassName, List<InvoiceDTO> lines, Map<String, Object> param) {
        try {
            // Class.forName plus newInstance needs a public no-argument constructor. A new engine
            // object is built on every call and never reused.
            Object engine = Class.forName(implClassName).newInstance();
            if (!(engine instanceof MatchEngine)) {
                LOGGER.error("三单匹配引擎{}未实现MatchEngine，跳过处理", implClassName);
                return lines;
            }
            List<InvoiceDTO> result = ((MatchEngine) engine).process(lines, param);
            // A null result counts as "no change", so the caller never receives null unless it
            // passed null lines.
            return result == null ? lines : result;
        } catch (Exception e) {
            LOGGER.error("三单匹配引擎" + implClassName + "执行失败，跳过处理", e);
            // The list object handed back is the one passed in. The engines shown here change
            // lines in place, so any edits an engine made before throwing are kept.
            return lines;
        }
    }
}
