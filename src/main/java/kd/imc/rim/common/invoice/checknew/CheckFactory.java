/*
 * Picks the invoice check channel. A blank class name gives the default AwsCheckService; any other
 * name is loaded by reflection and must name a CheckService with a public no-argument constructor.
 * The Leqi channel is built directly.
 */
package kd.imc.rim.common.invoice.checknew;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.invoice.checknew.impl.AwsCheckService;
import kd.imc.rim.common.invoice.checknew.impl.LqCheckService;
import kd.imc.rim.common.message.exception.MsgException;

/**
 * 查验通道工厂：按配置 rim_recog_check/cimpl 中的类名创建查验服务，未配置时为发票云查验。
 */
public class CheckFactory {

    private static final Log LOGGER = LogFactory.getLog(CheckFactory.class);

    public static CheckService getCheckService(String implClassName) {
        if (StringUtils.isBlank(implClassName)) {
            return new AwsCheckService();
        }
        try {
            // Spaces around the configured name are trimmed, and every call makes a new instance,
            // so channels share no instance state.
            return (CheckService) Class.forName(implClassName.trim()).newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOGGER.error("创建查验服务失败：" + implClassName, e);
            throw new MsgException("1132", String.format(ResManager.loadKDString("查验服务配置错误：%s",
                    "CheckFactory_0", "imc-rim-common"), implClassName));
        }
    }

    /**
     * 乐企查验通道
     */
    public static CheckService getLqCheckService() {
        return new LqCheckService();
    }
}
