/*
 * Offers a GET endpoint that clears four named JdpCache regions, namely the dictionary cache, two
 * tag caches and the topic cache, and then returns "success". Each region is cleared by its name
 * string.
 */
package ths.project.tag.ws.api;

import org.springframework.cache.CacheManager;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

import ths.jdp.core.cache.JdpCache;

/**
 * 清空所有缓存
 */
@RestController
@RequestMapping("/cache")
public class CacheApiController {


    final CacheManager cacheManager;


    public CacheApiController(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
    }

    @RequestMapping(value = "/evictAll", method = RequestMethod.GET, produces = "application/json;charset=UTF-8")
    public String evictAll() {

        JdpCache.clear("THS.DIC.CACHE");

        JdpCache.clear("JDP.TAG.CACHE");
        JdpCache.clear("THS.TAG.CACHE");
        JdpCache.clear("THS.TOPIC.CACHE");

        return "success";
    }
}
