package ths.project.tag.service.tag;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Caching;
import org.springframework.stereotype.Service;

/**
 * @描述 用于维护标签平台系统相关的操作
 */
@Service
public class TagService {

    /**
     * 清除所有的缓存
     */
    @Caching(evict = { @CacheEvict(value = {"THS.DIC.CACHE", "JDP.TAG.CACHE", "THS.TOPIC.CACHE"}, allEntries = true),
            @CacheEvict(value = "JDP.TAG.CACHE", allEntries = true, cacheManager = "cacheManagerEver"),
            @CacheEvict(value = "THS.TAG.CACHE", allEntries = true, cacheManager = "cacheManagerWeek") })
    public void clearAllCache( ) {

    }

    /**
     * 清除缓存
     */
    @CacheEvict(value = "JDP.TAG.CACHE",allEntries =true)
    public void clearTagCache( ) {
    	
    }
    
    /**
     * 清除缓存
     */
    @CacheEvict(value = "THS.TOPIC.CACHE",allEntries =true)
    public void clearTopicCache( ) {
    	
    }

}
