// Host platform stand-in: calls into other host modules; dispatches to handlers registered by app, service and method name.
package kd.bos.servicehelper;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final ConcurrentHashMap<String, Function<Object[], Object>> HANDLERS =
            new ConcurrentHashMap<String, Function<Object[], Object>>();

    /**
     * Registers the handler for app appId (the second argument of invokeBizService, e.g. "ap"),
     * service and method; a null handler removes it.
     */
    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        String key = key(appId, serviceName, methodName);
        if (handler == null) {
            HANDLERS.remove(key);
        } else {
            HANDLERS.put(key, handler);
        }
    }

    /**
     * Calls the handler registered for (appId, serviceName, methodName) with the params; the
     * cloud id is not part of the key. Throws KDBizException naming the service when none is
     * registered.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> handler = HANDLERS.get(key(appId, serviceName, methodName));
        if (handler == null) {
            throw new KDBizException("service not available: " + cloudId + "/" + appId + "/" + serviceName + "." + methodName);
        }
        return handler.apply(params);
    }

    private static String key(String appId, String serviceName, String methodName) {
        return appId + "/" + serviceName + "/" + methodName;
    }
}
