package ths.project.tag.service.tag;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.stereotype.Service;

/**
 * @描述 用于维护标签平台系统相关的操作
 */
@Service
public class TagService {

    /**
     * 清除所有的缓存
     */
    @CacheEvict(value = "*",allEntries =true)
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
