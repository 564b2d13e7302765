/*
 * Exposes HTTP endpoints that turn request parameters about one entity into search-index queries
 * and return JSON maps or lists. Most search endpoints first pass their parameter map to
 * buildEntitySearchArgs. That method loads the entity definition through EntityService and reads
 * the index mapping. From these it derives the keyword, query fields, returned fields, count and
 * group fields, and a list of filters, which buildEntitySearchFilter fills from a small value
 * syntax. The endpoint then hands those arguments to EsDocumentUtil or EsAggsUtil. It puts the
 * outcome or an error text into a result map that also echoes the request parameters.
 */
package ths.project.tag.ws.api;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsAggsUtil;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.EsIndexUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.datacenter.es.filter.EsGisFilter;
import ths.project.datacenter.es.filter.EsRangeNumberFilter;
import ths.project.datacenter.es.filter.EsTermFilter;
import ths.project.datacenter.es.filter.EsTermsFilter;
import ths.project.datacenter.es.search.ScriptField;
import ths.project.tag.define.service.DefineService;
import ths.project.tag.entity.service.EntityService;
import ths.project.tag.topic.service.TopicService;
import ths.project.tag.ws.api.bean.EntitySearchArgs;
import ths.util.TagCommUtils;

/**
 * All handlers are mounted under /entity, accept cross-origin calls, and answer with UTF-8 JSON.
 */
@RestController
@CrossOrigin
@RequestMapping("/entity")
public class EntityApiController {
	
	/**
	 * Supplies the entity definition, including its field list, and the tag data returned by /tags
	 * and /tagtree.
	 */
	@Autowired
	EntityService entityService;
	
	@Autowired
	DefineService defineService;
	/**
	 * Used only by searchEntityTagValueCountByTopic to resolve a topic code into an entity code
	 * and its tags.
	 */
	@Autowired
	TopicService topicService;

	
	@RequestMapping(value = "/tags", method = { RequestMethod.GET,RequestMethod.POST }, produces = "application/json;charset=UTF-8")
	public List<Map<String, Object>> getTagsByEntityCode(@RequestParam String entityCode) {
		// Wraps the single parameter under the ENTITY_CODE key the service reads and returns the
		// service's rows as the response body.
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("ENTITY_CODE", entityCode);
		return entityService.getEntityTagData(queryMap);
	}

	@RequestMapping(value = "/tagtree", method = { RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public List<Map<String, Object>> getTagtreeByEntityCode(@RequestParam String entityCode) {
		// Builds the same input map as /tags but hands it to getEntityTagDataTree instead.
		Map<String, Object> queryMap = new HashMap<String, Object>();
		queryMap.put("ENTITY_CODE", entityCode);
		return entityService.getEntityTagDataTree(queryMap);
	}
	
	/**
	 * Translates a raw parameter map into EntitySearchArgs. Without ENTITY_CODE it returns an
	 * empty args object with no error, so callers check ENTITY_CODE themselves. Problems inside
	 * the main try are reported through setErrorMessage rather than thrown, and every caller
	 * checks that message before querying.
	 */
	public EntitySearchArgs buildEntitySearchArgs(Map<String, Object> queryMap) {
		EntitySearchArgs searchArgs = new EntitySearchArgs();
		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		if (entityCode != null) {
			Map<String, Object> args = new HashMap<String, Object>();
			args.put("ENTITY_CODE", entityCode);
			// hasGather is passed to entityService.get as given, even when it is null.
			args.put("hasGather", queryMap.get("hasGather"));
			StringBuffer qfStr = new StringBuffer();
			StringBuffer sfStr = new StringBuffer();
			String tagValue = null;
			List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
			// 实体数据
			Map<String, Object> entity = entityService.get(args);
			searchArgs.setEntityData(entity);
			searchArgs.setEntityCode(entityCode);
			// The entity's field definitions; when they are missing, only the keyword and filters
			// are set and all field handling below is skipped.
			Object fields = MapUtils.getObject(entity, "fields");
			// 关键字
			searchArgs.setKeyWord(MapUtils.getString(queryMap, "keyword"));

			// Any key containing a run of 32 uppercase letters or digits counts as a tag code;
			// find() looks for the run anywhere in the key, not across the whole key.
			Pattern tagReg=Pattern.compile("([A-Z0-9]{32})");
			// 解析tagJson中的标签过滤条件
			String tagJson=MapUtils.getString(queryMap,"tagJson");
			if(StringUtils.isNotBlank(tagJson)){
				// The value goes through TagCommUtils.decodeStr twice and is then parsed as a JSON
				// object whose keys are tag codes and whose values use the syntax of
				// buildEntitySearchFilter. This block sits outside the try below, so a parse
				// failure leaves the method as an exception.
				tagJson=TagCommUtils.decodeStr(TagCommUtils.decodeStr(tagJson));
				DocumentContext context=JsonPath.parse(tagJson);
				Map<String ,Object> tagMap=context.read("$");
				for(String tagCode:tagMap.keySet()){
					if(tagReg.matcher(tagCode).find()){
						tagValue=MapUtils.getString(tagMap, tagCode);
						this.buildEntitySearchFilter(filters, tagCode, tagValue);
					}
				}
			}
			
			try {
				// 构建标签过滤条件
				for(String tagCode:queryMap.keySet()){
					// Tag codes may also arrive as plain request parameters; a tag given both here
					// and in tagJson adds two filters to the same list.
					if(tagReg.matcher(tagCode).find()){
						tagValue=MapUtils.getString(queryMap, tagCode);
						this.buildEntitySearchFilter(filters, tagCode, tagValue);
					}
				}
				//统计存在多少个特定的字段
				String countfield=MapUtils.getString(queryMap, "countfield");
				// countfield restricts matches to documents where that field exists;
				// searchEntityExistsCount sets it once per counted field.
				if(!StringUtils.isEmpty(countfield)){
					filters.add(new EsExistsFilter(countfield));	
				}
				// 统计地图类型分布
				String distance = MapUtils.getString(queryMap, "distance");
				String locationField = MapUtils.getString(queryMap, "locationField");
				String pointValue = MapUtils.getString(queryMap, "pointValue");
				String gisType = MapUtils.getString(queryMap, "gisType");
				// The geographic filter is added only when gisType is given, and it is paired with
				// an exists filter on locationField so documents without a location drop out.
				if (StringUtils.isNotEmpty(gisType)) {
					filters.add(new EsGisFilter(distance, locationField, pointValue, gisType));
					
					// 只统计存在位置字段的数据
					filters.add(new EsExistsFilter(locationField));	
				}
				// 查询条件（filter）
				searchArgs.setFilters(filters);
				// Without field definitions the args carry only the entity data, keyword and
				// filters.
				if (fields == null) {
					return searchArgs;
				}	
				List<Map<String, Object>> fieldList = (List<Map<String, Object>>) fields;
				String identity_code=MapUtils.getString(entity, "IDENTITY_CODE");
				Map<String, Object> idmap=new HashMap<String, Object>();
				idmap.put("FIELD_CODE", identity_code);
				// The entity's identity field is appended as one more field code, so it is
				// filtered on and returned like the business fields.
				fieldList.add(idmap);
				//将entity中的identity字段放入fieldList中
				Map<String, Object> indexMapping = EsIndexUtil.getIndexMapping(entityCode);
				//判断索引是否存在任何字段
				if (!MapUtils.isEmpty(indexMapping)) {
					String key =null;
					// Only fields that appear in the index mapping take part in filtering,
					// querying and returning.
					for (Map<String, Object> f : fieldList) {
						 key = MapUtils.getString(f, "FIELD_CODE");
						if (indexMapping.containsKey(key)) {
							// A mapped field name used as a request parameter with a non-blank
							// value becomes a filter. The keyword form is used unless
							// useTermKeyword is exactly "false". Example: STATUS=1~3 becomes a
							// numeric range from 1 to 3 on STATUS.
							if(queryMap.containsKey(key)&&StringUtils.isNotBlank(MapUtils.getString(queryMap, key))){
								this.buildEntitySearchFilter(filters, key, MapUtils.getString(queryMap, key),
										!"false".equals(queryMap.get("useTermKeyword")));								
							}
							sfStr.append(key).append(",");
						}
						// Only fields the mapping types as text become full-text query fields,
						// while every mapped field, whatever its type, was added to the returned
						// fields above.
						if (indexMapping.containsKey(key) && "text".equals(((Map) indexMapping.get(key)).get("type"))) {
							qfStr.append(key).append(",");
						}
					}
					//默认只返回业务字段所有字段
				    if(MapUtils.getBooleanValue(queryMap,"HasAllTag")){
				    	//如果是true：则需要把所有的标签字段也返回
				    	for(String indexField:indexMapping.keySet()){
				    		// With HasAllTag true, every mapped field whose name holds a tag code
				    		// is added to the returned fields, and sourcefields is ignored.
				    		if(tagReg.matcher(indexField).find()){
				    			sfStr.append(indexField).append(",");
				    		}
				    	}
				    }else{
				    	//如果传了sourcefields，则用传递的字段替换返回字段
				    	String sourcefields = MapUtils.getString(queryMap, "sourcefields");
					   if (!StringUtils.isEmpty(sourcefields)) {
						// sourcefields replaces the derived return list entirely rather than
						// extending it.
						sfStr=new  StringBuffer();
						sfStr.append(sourcefields);
					    }
				    }

					// Query and returned fields are set only when at least one text field was
					// found; with none, both stay unset even if sourcefields or queryField was
					// given.
					if (qfStr.length() > 0) {
						String[] queryField;
						// An explicit queryField list overrides the text fields collected above.
						if(StringUtils.isNotBlank(MapUtils.getString(queryMap, "queryField"))){
							queryField = MapUtils.getString(queryMap, "queryField").split(",");
						}else{
							queryField = qfStr.toString().split(",");
						}
						queryField = TagCommUtils.getOnlyArr(queryField);
						// 查询字段
						searchArgs.setQueryFields(queryField);
						//返回字段
						String[] sourceField = sfStr.toString().split(",");
						sourceField = TagCommUtils.getOnlyArr(sourceField);
						searchArgs.setSourceFields(sourceField);
					}
					// 统计字段（如果是text类型字段，则加上.keyword返回）
					String countfields=MapUtils.getString(queryMap, "countfields");
					if (!StringUtils.isEmpty(countfields)) {
						String[] countField = countfields.split(",");
						countField = TagCommUtils.getOnlyArr(countField);
						for(int i=0;i<countField.length;i++){
							// Text fields are counted through their .keyword sub-field, so a text
							// field NAME is sent as NAME.keyword while a numeric field keeps its
							// name.
							if(indexMapping.containsKey(countField[i]) && "text".equals(((Map) indexMapping.get(countField[i])).get("type"))){
								countField[i]=countField[i]+".keyword";
							}
						}
						searchArgs.setCountFields(countField);
					}
					String _groupFields = MapUtils.getString(queryMap, "groupFields");
					if (!StringUtils.isEmpty(_groupFields)) {
						// Group fields are split on commas as given, without checking them against
						// the mapping.
						String[] groupFields = _groupFields.split(",");
						searchArgs.setGroupFields(groupFields);
					}
				} else {
					// An empty or missing mapping becomes an error, and the calling endpoints
					// return it without running a query.
					searchArgs.setErrorMessage("索引没有任何字段");
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Falls back to toString() when the exception has no message, so an exception
				// without a message still yields a non-empty error text.
				searchArgs.setErrorMessage(StringUtils.defaultIfEmpty(e.getMessage(), e.toString()));
			}
		}
		return searchArgs;
	}
/**建立查询条件
 * 
 * @param filters
 * @param key
 * @param value
 */
	private void buildEntitySearchFilter(List<EsAbstractFilter> filters, String key, String value) {
		// Defaults to the keyword form for string values.
		buildEntitySearchFilter(filters, key, value, true);
	}

	/**
	 * Parses one filter value and appends at most one filter; blank values add nothing. Checks run
	 * in order. "*" means the field must exist. A leading "~" gives an upper bound ("~10" means at
	 * most 10), and a trailing "~" gives a lower bound ("10~"). "a~b" gives a range ("0~10").
	 * Otherwise, a non-numeric value with useKeyword is split on "$" into a terms filter ("A$B"
	 * matches A or B), and a number becomes an exact term.
	 */
	private void buildEntitySearchFilter(List<EsAbstractFilter> filters, String key, String value,
			boolean useKeyword) {
		if (StringUtils.isNotBlank(value)) {
			// The split is used only by the range case. A value like "1~2~3" yields three parts
			// and falls through to the term cases. Bounds go through Double.valueOf, so "a~b"
			// throws NumberFormatException to the caller.
			String[] values = value.split("~");
			if (value.trim().equals("*")) {
				// 存在即可
				filters.add(new EsExistsFilter(key));
			} else if (value.startsWith("~")) {
				// 上限 | =~10
				filters.add(new EsRangeNumberFilter(key, null, Double.valueOf(value.replace("~", "")), true));
			} else if (value.endsWith("~")) {
				// 下限 | =10~
				filters.add(new EsRangeNumberFilter(key, Double.valueOf(value.replace("~", "")), null, true));
			} else if (values.length == 2) {
				// 范围 | =0~10
				filters.add(new EsRangeNumberFilter(key, Double.valueOf(values[0]), Double.valueOf(values[1]), true));
			} else if (useKeyword && !NumberUtils.isNumber(value)) {
				// 字符类型（多个值以$分隔）
				filters.add(new EsTermsFilter(key, value.split("\\$"), useKeyword));
			} else if (NumberUtils.isNumber(value)) {
				// 等值（数字类型）
				filters.add(new EsTermFilter(key, value, false));
			} else {
				// Reached only when useKeyword is false and the value is not a number, giving one
				// exact term without the keyword form.
				filters.add(new EsTermFilter(key, value, useKeyword));
			}
		}
	}
	/**根据条件查询ES实体数据
	 * 
	 * @param pageInfo
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityData", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityData(Paging<Map<String, Object>> pageInfo,
			@RequestParam Map<String, Object> queryMap) {

		// The result always echoes the request parameters and the Paging object received; failures
		// add an error entry.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);
		result.put("page", pageInfo);

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		// Segmented search is enabled only when useSegment is exactly the string "true".
		boolean useSegment = "true".equals(queryMap.get("useSegment"));
		if (entityCode != null) {
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				// Runs a paged document search with the derived keyword, query fields, returned
				// fields and filters.
				pageInfo = EsDocumentUtil.findDocumentList(args.getEntityCode(), pageInfo, args.getKeyWord(),
						args.getQueryFields(), args.getSourceFields(), args.getFilters(), useSegment);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}
		}

		return result;
	}
	/**ES实体标签值分组统计
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityTagValueGroupCount", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityTagValueGroupCount(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);

		String groupField = MapUtils.getString(queryMap, "groupField");
		int groupSize = MapUtils.getIntValue(queryMap, "groupSize", 10);

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		// A missing or unparsable groupSize already defaulted to 10, and zero or negative values
		// are reset to 10 here; for example groupSize=-5 becomes 10.
		groupSize = groupSize > 0 ? groupSize : 10;
		if (entityCode != null) {
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				// Counts filtered documents per distinct value of groupField, with groupSize
				// passed as the bucket limit.
				Map<String, Object> queryResult = EsAggsUtil.searchCountByTerms(args.getEntityCode(),
						args.getKeyWord(), args.getQueryFields(), args.getFilters(), groupField, groupSize);
				result.put("queryResult", queryResult);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}

		}

		return result;
	}
	/**按A字段分组统计B字段的指标值
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityTagValueGroupStats", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityTagValueGroupStats(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);

		String groupField = MapUtils.getString(queryMap, "groupField");
		String metricsField = MapUtils.getString(queryMap, "metricsField");
		String metricsFun = MapUtils.getString(queryMap, "metricsFun");
		int groupSize = MapUtils.getIntValue(queryMap, "groupSize", 10);

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		// Same groupSize rule as the count endpoint: missing, unparsable, zero or negative values
		// all become 10.
		groupSize = groupSize > 0 ? groupSize : 10;
		if (entityCode != null) {
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				// Applies metricsFun to metricsField within each groupField value, passing the
				// fixed "desc" as the sort order.
				Map<String, Object> queryResult = EsAggsUtil.searchValueByMetricsOfGroup(args.getEntityCode(),
						args.getKeyWord(), args.getQueryFields(), args.getFilters(), metricsField, metricsFun,
						groupField, groupSize, "desc");
				result.put("queryResult", queryResult);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}

		}

		return result;
	}
	/**ES实体标签值统计
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityTagValueStats", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityTagValueStats(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);

		String metricsField = MapUtils.getString(queryMap, "metricsField");
		String metricsFun = MapUtils.getString(queryMap, "metricsFun");

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		if (entityCode != null) {
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				// Applies metricsFun to metricsField over all filtered documents, with no
				// grouping.
				Map<String, Object> queryResult = EsAggsUtil.searchValueByMetrics(args.getEntityCode(),
						args.getKeyWord(), args.getQueryFields(), args.getFilters(), metricsField, metricsFun);
				result.put("queryResult", queryResult);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}

		}

		return result;
	}
	/**按标签比重排序查询实体数据
	 * 
	 * @param pageInfo
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityDataHasTagPercent", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityDataHasTagPercent(Paging<Map<String, Object>> pageInfo,
			@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		List<ScriptField> scriptFields = new ArrayList<ScriptField>();
		result.put("queryArgs", queryMap);
		// 比例字段
		String tagPercent = MapUtils.getString(queryMap, "tagPercent");
		// 实体编码
		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		// 排序字段
		if (StringUtils.isBlank(pageInfo.getOrderBy())) {
			// Without an explicit order, results sort by the tagPercent field descending, so the
			// largest values come first.
			pageInfo.setOrderBy(tagPercent + " desc");
		}
		boolean useSegment = false;

		if (entityCode != null) {
			// Forces HasAllTag so every mapped tag field is returned with each document; this also
			// changes the caller's parameter map.
			queryMap.put("HasAllTag",true);
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				if (StringUtils.isNotBlank(tagPercent)) {
					// 合计值（过滤后的数据）
					Map<String, Object> queryResult = EsAggsUtil.searchValueByMetrics(args.getEntityCode(),
							args.getKeyWord(), args.getQueryFields(), args.getFilters(), tagPercent, "sum");
					// The filtered sum of the tagPercent field is the denominator of each
					// document's share; a missing or non-positive sum stops here before any
					// division.
					Double sum=MapUtils.getDouble(queryResult, "value");
					if(sum==null || sum<=0){
						result.put("error", tagPercent + "标签汇总和为空或小于等于0");
						return result;
					}
					// 字段名作为脚本字符串字面量，需转义
					String scriptFieldName = tagPercent.replace("\\", "\\\\").replace("'", "\\'");
					// Each hit gets a script field named tagPercent equal to its own value divided
					// by the sum, which is written into the script as a literal; with a sum of
					// 200, a document holding 50 gets 0.25.
					scriptFields.add(new ScriptField("tagPercent", "params['_source']['" + scriptFieldName + "'] / " + sum));
					// 带脚本字段查询
					pageInfo = EsDocumentUtil.findDocumentListHasScriptFields(args.getEntityCode(), pageInfo,
							args.getKeyWord(), args.getQueryFields(), args.getSourceFields(), args.getFilters(), null,
							useSegment, scriptFields);
					result.put("page", pageInfo);
				} else {
					// Without tagPercent the args are still built, but nothing is queried.
					result.put("error", "tagPercent参数为空!");
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}
		}

		return result;
	}
	/**按照主题字段分组统计
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityTagValueCountByTopic", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityTagValueCountByTopic(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);
		
		String topicCode = MapUtils.getString(queryMap, "topicCode");
		if(StringUtils.isBlank(topicCode)){
			result.put("error", "参数topicCode为空！");
			return result;
		}else{
			Map<String, Object> topic = new HashMap<String, Object>();
			topic.put("TOPIC_CODE", topicCode);
			// Only topics with TAG_STATUS 1 are looked up; a null or empty answer is reported as
			// topic not found.
			topic.put("TAG_STATUS", "1");
			topic = topicService.getTopicData(topic);
			if(topic!=null&&topic.size()!=0){
				String groupField = null;
				int groupSize = 100;
				String entityCode = MapUtils.getString(topic, "entityCode");
				// The topic's entity code overwrites any ENTITY_CODE sent by the caller, so
				// filters are built against the topic's entity.
				queryMap.put("ENTITY_CODE", entityCode);
				List<Map<String,Object>> tags = (List<Map<String,Object>>)MapUtils.getObject(topic, "tags");
				// With no entity code or no tags, the result is returned with only queryArgs and
				// no error.
				if (entityCode != null && tags != null && tags.size() > 0) {
					EntitySearchArgs args = buildEntitySearchArgs(queryMap);
					if (StringUtils.isNotBlank(args.getErrorMessage())) {
						result.put("error", args.getErrorMessage());
						return result;
					}
					// 执行查询
					try {
						Map<String, Object> queryResult=null;
						List<Map<String, Object>> resultList= new ArrayList<Map<String,Object>>();
						for(Map<String,Object> tag : tags) {
							groupField = MapUtils.getString(tag, "tagCode");
							// Each tag's code becomes the group field for its own terms count,
							// capped at 100 buckets. The data rows of all tags are concatenated
							// into one list, so rows for different tags sit side by side.
							queryResult = EsAggsUtil.searchCountByTerms(args.getEntityCode(), args.getKeyWord(),
									args.getQueryFields(), args.getFilters(), groupField, groupSize);
							
							resultList.addAll((List<Map<String,Object>>)MapUtils.getObject(queryResult, "data"));
						}
						result.put("queryResult",resultList);
					} catch (Exception e) {
						e.printStackTrace();
						result.put("error", e.getMessage());
					}
				}
				return result;
			}else{
				result.put("error", "根据主题代码未查到主题！");
				return result;
			}
		}
	}
	/**统计固定字段存在的个数
	 * 
	 * @return
	 */
	@RequestMapping(value = "/searchEntityFieldValueCount", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityFieldValueCount(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		if (entityCode != null) {
			EntitySearchArgs args = buildEntitySearchArgs(queryMap);
			if (StringUtils.isNotBlank(args.getErrorMessage())) {
				result.put("error", args.getErrorMessage());
				return result;
			}
			// 执行查询
			try {
				// Counts come from args.getCountFields, which holds the countfields parameter with
				// text fields mapped to .keyword.
				Map<String, Object> queryResult = EsAggsUtil.searchValueCountByCountFields(args.getEntityCode(), 
						args.getKeyWord(),args.getQueryFields(), args.getCountFields(), args.getFilters(), null);
				result.put("queryResult", queryResult);
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}
		}

		return result;
	}
	/**统计固定字段存在的个数（降序）
	 * 
	 * @return
	 */
	@RequestMapping(value = "/searchEntityExistsCount", method = { RequestMethod.POST,
			RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityExistsCount(@RequestParam Map<String, Object> queryMap) {

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);

		String entityCode = MapUtils.getString(queryMap, "ENTITY_CODE");
		String countfields=MapUtils.getString(queryMap, "countfields");
		// Requires both ENTITY_CODE and a non-empty countfields parameter; otherwise only
		// queryArgs is returned.
		if (entityCode != null && StringUtils.isNotEmpty(countfields)) {
			EntitySearchArgs args;
			try {
				String[] countFields = countfields.split(",");
				countFields = TagCommUtils.getOnlyArr(countFields);
				if(countFields.length>0){
					List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
					Map<String,String> countMap=new HashMap<String, String>();
					for(String countfield:countFields){
						// Each pass overwrites countfield so buildEntitySearchArgs adds an exists
						// filter on just that field. The args are rebuilt per field, so filters
						// don't pile up across passes, and the key stays in the caller's map
						// afterwards.
						queryMap.put("countfield", countfield);
						args = buildEntitySearchArgs(queryMap);
						if (StringUtils.isNotBlank(args.getErrorMessage())) {
							result.put("error", args.getErrorMessage());
							return result;
						}
						// 执行查询
						int count=EsAggsUtil.searchValueCountByCountField(args.getEntityCode(), args.getKeyWord(),args.getQueryFields(),args.getFilters(),null);
						// Counts are stored as strings and then handed to TagCommUtils.sortByValue
						// with "desc" to build the returned list.
						countMap.put(countfield, String.valueOf(count));
					}
					list = TagCommUtils.sortByValue(countMap,"desc");
					result.put("countlist", list);
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}
		}
		return result;
	}
	/**分组信息
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/searchEntityCountByGroupFields", method = {RequestMethod.POST, RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public Map<String, Object> searchEntityCountByGroupFields(@RequestParam Map<String, Object> queryMap) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("queryArgs", queryMap);
		String entityCode = MapUtils.getString(queryMap,"ENTITY_CODE");
		String groupFields = MapUtils.getString(queryMap,"groupFields");
		if(entityCode!=null && StringUtils.isNotEmpty(groupFields)){
			try {
				if(groupFields.length()>0){
					queryMap.put("groupFields", groupFields);
					EntitySearchArgs args=buildEntitySearchArgs(queryMap);
					if(!StringUtils.isNotBlank(args.getErrorMessage())){
						//根据分组字段查询下面对应的返回字段的数量
						String groupValue=EsAggsUtil.searchValueCountByGroupFields(args.getEntityCode(), args.getKeyWord(),args.getQueryFields(),args.getFilters(),null,args.getGroupFields());
						result.put("groupByFields", groupValue);
					}else{
						result.put("error", args.getErrorMessage());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				result.put("error", e.getMessage());
			}
		}
		return result;
	}
	/**删除对象中字段值为空的字段
	 * 
	 * @param queryMap
	 * @return
	 */
	@RequestMapping(value = "/removeDocumentAllFieldByEmpty", method = {RequestMethod.POST, RequestMethod.GET }, produces = "application/json;charset=UTF-8")
	public List<String> removeDocumentAllFieldByEmpty(@RequestParam Map<String, Object> queryMap) {
		List<String> list=new ArrayList<String>();
		List<String> emptylist=new ArrayList<String>();
		String entityCode=MapUtils.getString(queryMap, "ENTITY_CODE");
		if(StringUtils.isEmpty(entityCode)){
			list.add("没有ENTITY_CODE");
			return list;
		}
		try{
			// Every mapped field is visited, but only text fields are checked for documents
			// holding an empty value.
			Map<String, Object> indexMapping = EsIndexUtil.getIndexMapping(entityCode);
			for(String indexField:indexMapping.keySet()){
				if("text".equals(((Map) indexMapping.get(indexField)).get("type"))){
					int count=EsAggsUtil.searchEntityEmptyCount(entityCode, indexField);
					if(count>0){
						emptylist.add(indexField);
					}
				}
			}
			if(emptylist!=null&&emptylist.size()>0){
				// The first entry reports how many text fields had empty values; one result text
				// per cleaned field follows.
				list.add("空串字段个数："+emptylist.size());
				for(String indexField:emptylist){
					// Fields are cleaned one after another, and the thread sleeps timer seconds, 5
					// by default, after each; three fields with the default add 15 seconds of
					// sleep to the request.
					String result=EsDocumentUtil.removeDocumentFieldByEmpty(entityCode, indexField);
                    list.add(result);
                    int timer=MapUtils.getIntValue(queryMap, "timer", 5);
                	TimeUnit.SECONDS.sleep(timer);
				}
			}else{
				list.add("空串字段个数：0");
			}
		}catch(IOException e1){
			e1.printStackTrace();
			list.add(e1.getMessage());
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Restores the interrupt flag cleared by the exception and ends the loop, so fields
			// not yet processed are left untouched.
			Thread.currentThread().interrupt();
			list.add(e.toString());
		}
		return list;
	}
}
