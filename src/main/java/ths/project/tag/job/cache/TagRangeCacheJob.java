/*
 * Refreshes the tag cache by parsing the value range of every tag that defineService returns and
 * storing it under the tag's code.
 */
package ths.project.tag.job.cache;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import ths.project.tag.define.service.DefineService;
import ths.util.cache.TagCache;

@Component("tagRangeCacheJob")
public class TagRangeCacheJob {
	@Autowired
	DefineService defineService;

	@Autowired
	@Qualifier("tagCache")
	TagCache tagCache;

	private static Logger tagCacheLogger = LoggerFactory.getLogger("TagCacheLog");

	public void run () {
		List<Map<String, Object>> tags = this.defineService.getAllTagRange();
		for (Map<String, Object> tag : tags) {

			// A failed parse stores null through putIfAbsent and logs the error, and the loop goes
			// on with the next tag; a tag whose TAG_CODE is null throws out of run instead.
			try{
				tagCache.put(tag.get("TAG_CODE").toString(), defineService.parseRange(tag));//put not null
			}catch (Exception e){
				tagCache.putIfAbsent(tag.get("TAG_CODE").toString(), null);//put null
				defineService.logException("[JOB] TAG_CODE:["+tag.get("TAG_CODE").toString()+"]值域解释失败", e);
			}

		}
	}
}
