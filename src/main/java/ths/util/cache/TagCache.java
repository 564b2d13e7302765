package ths.util.cache;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * 标签值域缓存（bean "tagCache"）：写入 cacheManager 中名为 cacheName 的缓存，
 * 与 DefineService.getTagRange 的 @Cacheable 使用同一缓存，key 为标签编码。
 */
public class TagCache {

	private final Cache cache;

	public TagCache(CacheManager cacheManager, String cacheName) {
		this.cache = cacheManager.getCache(cacheName);
	}

	public void put(String key, Object value) {
		cache.put(key, value);
	}

	public void putIfAbsent(String key, Object value) {
		cache.putIfAbsent(key, value);
	}
}
