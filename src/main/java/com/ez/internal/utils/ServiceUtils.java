package com.ez.internal.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the services of the application. Providers are listed in META-INF/services/&lt;interface name&gt;; each service
 * is created once and then shared.
 */
public final class ServiceUtils {

	private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

	private ServiceUtils() {
	}

	/**
	 * @return the first provider of the service, or null when none is registered
	 */
	public static <T> T getService(Class<T> service) {
		Object found = SERVICES.get(service);
		if (found == null) {
			// Only the first provider is used. When there is none, null is returned and not
			// cached, so the next call looks again.
			Iterator<T> it = ServiceLoader.load(service, ServiceUtils.class.getClassLoader()).iterator();
			if (!it.hasNext()) {
				return null;
			}
			// If two threads race, computeIfAbsent keeps one instance and the other lookup's
			// provider is never stored.
			found = SERVICES.computeIfAbsent(service, k -> it.next());
		}
		return service.cast(found);
	}
}
