/*
 * Only static methods are offered; the private constructor prevents instances. Each call returns a
 * new service object and nothing is cached. The configured service is resolved by class name
 * through reflection, while the sale-list and AI services are constructed directly.
 */
package kd.imc.rim.common.invoice.recognitionnew;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.recognitionnew.impl.AiRecognitionService;
import kd.imc.rim.common.invoice.recognitionnew.impl.SaleListRecognitionService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * Creates the recognition services: the one named in rim_recog_check/rimpl, the AI comparison
 * service and the sale-list table service.
 */
public class RecognitionFactory {

    private static final Log logger = LogFactory.getLog(RecognitionFactory.class);

    /**
     * The default service when rim_recog_check/rimpl is blank.
     */
    public static final String DEFAULT_IMPL = "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService";

    private RecognitionFactory() {
    }

    /**
     * A new instance of the named class (public no-argument constructor); a blank name gives the
     * invoice-cloud service. A name that cannot be created throws MsgException 0001.
     */
    public static RecognitionService getRecognitionService(String implClassName) {
        // The name is trimmed, so whitespace around the configured value does not break the
        // lookup.
        String className = StringUtils.isBlank(implClassName) ? DEFAULT_IMPL : implClassName.trim();
        try {
            // The class is loaded by name, and newInstance needs a public no-argument constructor.
            // Missing classes, inaccessible constructors and class initialisation errors are all
            // caught below.
            Object service = Class.forName(className).newInstance();
            if (service instanceof RecognitionService) {
                return (RecognitionService) service;
            }
            // A class that exists but is not a RecognitionService is logged and then falls through
            // to the same exception as a failed load.
            logger.info("识别实现类未实现RecognitionService：{}", className);
        } catch (ReflectiveOperationException | LinkageError e) {
            logger.error("创建识别实现类失败：" + className, e);
        }
        // Both failure paths end here. The MsgException carries code 0001 and the class name that
        // was attempted, which may be the default.
        throw new MsgException("0001", String.format(ResManager.loadKDString("识别服务配置错误：%1$s",
                "RecognitionFactory_0", "imc-rim-common"), className));
    }

    public static RecognitionService getSaleListRecognitionService() {
        return new SaleListRecognitionService();
    }

    public static RecognitionService getAiRecognitionService() {
        return new AiRecognitionService();
    }
}
