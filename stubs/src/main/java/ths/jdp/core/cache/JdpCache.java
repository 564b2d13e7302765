package ths.jdp.core.cache;

import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Stand-in for the platform framework's cache helper over the application's cache managers.
 */
public class JdpCache {
	private static List<CacheManager> cacheManagers;

	public JdpCache(List<CacheManager> cacheManagers) {
		JdpCache.cacheManagers = cacheManagers;
	}

	/** Empties the named cache in every cache manager that holds it. */
	public static void clear(String cacheName) {
		evictLike(cacheName, "");
	}

	/** Evicts every entry of the named cache whose key starts with keyPrefix. */
	public static void evictLike(String cacheName, String keyPrefix) {
		for (CacheManager cacheManager : cacheManagers) {
			if (cacheManager.getCacheNames().contains(cacheName)) {
				Cache cache = cacheManager.getCache(cacheName);
				((ConcurrentMap<?, ?>) cache.getNativeCache()).keySet().removeIf(key -> String.valueOf(key).startsWith(keyPrefix));
			}
		}
	}
}
