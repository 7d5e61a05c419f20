/*
 * Picks the implementation for each of four customization hooks at call time. Every getter calls
 * getConfig, which rereads the rim_ek config map, and when that hook's entry is non-empty it loads
 * the named class by reflection and returns a new instance cast to the hook interface. Any
 * exception on that path, such as an unknown class name, a class that cannot be instantiated or
 * one that does not implement the interface, is logged and the built-in default implementation is
 * returned instead. Nothing is cached, so each call builds a fresh object and picks up config
 * changes.
 */
package kd.imc.rim.common.ek;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.model.EkServiceConfig;
import kd.imc.rim.common.ek.service.InvoiceConvertEkService;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.ek.service.InvoiceSelectService;
import kd.imc.rim.common.ek.service.impl.InvoiceConvertEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceQueryEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSaveEkServiceImpl;
import kd.imc.rim.common.ek.service.impl.InvoiceSelectServiceImpl;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

@SdkDeprecated
public class EkServiceFactory {
    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    /**
     * 获取查询结果后二开查询结果处理类
     */
    @SdkDeprecated
    public static InvoiceSelectService getInvoiceSelectService() {
        EkServiceConfig config = getConfig();
        // Values arrive already trimmed, so a whitespace-only entry counts as empty and goes
        // straight to the default.
        if (StringUtils.isNotEmpty(config.getAfterSelect())) {
            try {
                // Needs a public no-argument constructor; the cast sits inside the try, so a class
                // of the wrong type also lands in the catch.
                return (InvoiceSelectService) Class.forName(config.getAfterSelect()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getAfterSelect() + " error:", t);
            }
        }
        return new InvoiceSelectServiceImpl();
    }

    /**
     * 获取查询二开操作类
     */
    @SdkDeprecated
    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceQuery())) {
            try {
                return (InvoiceQueryEkService) Class.forName(config.getInvoiceQuery()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceQuery() + " error:", t);
            }
        }
        return new InvoiceQueryEkServiceImpl();
    }

    /**
     * 获取保存二开操作类
     */
    @SdkDeprecated
    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceSave())) {
            try {
                return (InvoiceSaveEkService) Class.forName(config.getInvoiceSave()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceSave() + " error:", t);
            }
        }
        return new InvoiceSaveEkServiceImpl();
    }

    /**
     * 获取转换二开操作类
     */
    @SdkDeprecated
    public static InvoiceConvertEkService getInvoiceConvertEkService() {
        EkServiceConfig config = getConfig();
        if (StringUtils.isNotEmpty(config.getInvoiceConvert())) {
            try {
                return (InvoiceConvertEkService) Class.forName(config.getInvoiceConvert()).newInstance();
            } catch (Exception t) {
                logger.error("init class " + config.getInvoiceConvert() + " error:", t);
            }
        }
        return new InvoiceConvertEkServiceImpl();
    }

    /**
     * Missing keys and surrounding blanks both normalise through trimToEmpty, so a getter never
     * sees null: an entry of " a.B " becomes "a.B" and an absent one becomes an empty string.
     */
    private static EkServiceConfig getConfig() {
        Map<String, String> map = ImcConfigUtil.getValue("rim_ek");
        EkServiceConfig config = new EkServiceConfig();
        config.setAfterSelect(StringUtils.trimToEmpty(map.get("after_select")));
        config.setInvoiceQuery(StringUtils.trimToEmpty(map.get("invoice_query")));
        config.setInvoiceSave(StringUtils.trimToEmpty(map.get("invoice_save")));
        config.setInvoiceConvert(StringUtils.trimToEmpty(map.get("invoice_convert")));
        return config;
    }
}
