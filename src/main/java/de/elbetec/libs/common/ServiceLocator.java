/*
 * Process-wide registry that maps string keys to service objects, created lazily through the
 * holder-class idiom. getService keys each type as TypeKey_ plus its class name and, when a
 * ServiceFactory is set, creates and caches a missing instance.
 */
package de.elbetec.libs.common;

import java.util.HashMap;
import java.util.Map;

public class ServiceLocator {
    public interface ServiceFactory {
        <T> T createService(Class<T> clazz);
    }

    public ServiceFactory serviceFactory;
    private final Map<String, Object> services = new HashMap<>();
    private ServiceLocator() {
    }

    private static class SingletonHolder {
        public static final ServiceLocator instance = new ServiceLocator();
    }

    public static ServiceLocator getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized Object get(String serviceName) {
        if (services.containsKey(serviceName)) {
            return services.get(serviceName);
        }
        return null;
    }

    public <T> T getService(Class<T> clazz) {
        String name = "TypeKey_" + clazz.getName();
        Object o = get(name);
        // Fast path without the outer lock; a stored value of another type counts as missing and
        // is replaced if the factory runs.
        if (clazz.isInstance(o)) {
            return (T) o;
        }

        if (serviceFactory != null) {
            synchronized (this) {
                // Checked again under the lock, so two threads asking at once build the service
                // only once.
                o = get(name);
                if (clazz.isInstance(o)) {
                    return (T) o;
                }

                o = serviceFactory.createService(clazz);
                if (o == null) {
                    throw new RuntimeException("service " + clazz.getName() + " cannot be initialized");
                }
                put(name, o);
                return (T) o;
            }
        }
        // Without a factory, a missing service yields null rather than an exception.
        return null;
    }

    public synchronized void put(String serviceName, Object service) {
        services.put(serviceName, service);
    }
}
