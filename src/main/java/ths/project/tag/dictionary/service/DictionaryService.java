/*
 * Serves read-only dictionary lists (regions, trades, W systems and their Dim variants) from the
 * dictionaryMapper statements. Every result is cached in THS.DIC.CACHE, so a repeated call returns
 * the stored list instead of querying again.
 */
package ths.project.tag.dictionary.service;

import java.util.List;
import java.util.Map;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

import ths.jdp.core.service.base.BaseService;

@Service("tagDicService")
public class DictionaryService extends BaseService {
	/**
	 * There is no trailing dot here, so each call adds one before the statement name.
	 */
	private final String sqlPackage = "ths.project.tag.dictionary.mapper.dictionaryMapper";
	
	/**
	 * All six methods share one cache name. Telling their entries apart, especially for the four
	 * methods with no arguments, therefore rests on customKeyGenerator. Whatever that generator
	 * makes of queryMap decides which region queries share an entry.
	 */
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listRegion(Map<String, Object> queryMap) {
		return  dao.list(queryMap, sqlPackage + ".listRegion");
	}
	
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listTrade() {
		return  dao.list(null, sqlPackage + ".listTrade");
	}
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listWSystem() {
		return  dao.list(null, sqlPackage + ".listWSystem");
	}
	
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listDimRegion(Map<String, Object> queryMap) {
		return  dao.list(queryMap, sqlPackage + ".listDimRegion");
	}
	
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listDimTrade() {
		return  dao.list(null, sqlPackage + ".listDimTrade");
	}
	@Cacheable(value = "THS.DIC.CACHE", keyGenerator = "customKeyGenerator", cacheManager = "cacheManagerQuarter")
	public List<Map<String, Object>> listDimWSystem() {
		return  dao.list(null, sqlPackage + ".listDimWSystem");
	}
}
