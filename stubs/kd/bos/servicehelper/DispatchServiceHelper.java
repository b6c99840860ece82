// Stand-in for the host platform's API (kd.bos): calls a service of another application. Services are
// registered here by name (the stand-ins of the other applications' services); a call finds the
// registered object and invokes its public method of that name with the arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.bos.service.FAFFetchDataScheduleService;
import kd.bos.service.TaskManagementService;

public final class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        registerService("FAFFetchDataScheduleService", new FAFFetchDataScheduleService());
        registerService("TaskManagementService", new TaskManagementService());
    }

    private DispatchServiceHelper() {
    }

    public static void registerService(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
                                          Object... params) {
        // The lookup uses the service name alone, so cloudId and appId only fill the error
        // message, whereas the platform dispatches the call to that cloud and application.
        Object service = SERVICES.get(serviceName);
        if (service == null) {
            throw new KDBizException(String.format("service %s of %s/%s is not registered", serviceName, cloudId, appId));
        }
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    throw new KDBizException(String.format("cannot call %s.%s: %s", serviceName, methodName, e.getMessage()));
                }
            }
        }
        throw new KDBizException(String.format("service %s has no method %s with %d arguments", serviceName, methodName, args.length));
    }
}
