/*
 * Calls the report service with a RestTemplate and splits one paged JSON reply into paging figures
 * and the raw row array. The caller's Paging is filled in place and also returned in the result
 * map.
 */
package ths.project.util;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;

import ths.jdp.core.dao.base.Paging;

/**
 * 报表服务REST调用。
 * 报表分页接口返回 {"total":T,"pages":P,"pageNum":M,"pageSize":N,"list":[[表头...],[行...],...]}，
 * 每页的第一行为表头。
 */
public class RestClient {

	private RestTemplate restTemplate;

	public RestClient() {
		restTemplate = new RestTemplate();
		// The converter is placed first so String bodies are written and read as UTF-8 rather than
		// the converter's default charset.
		restTemplate.getMessageConverters().add(0, new StringHttpMessageConverter(StandardCharsets.UTF_8));
	}

	/**
	 * 分页查询报表数据，返回 {"pageInfo": 分页信息, "list": 数据行(JSONArray，第0行为表头)}
	 */
	public <T> Map<String, Object> getRestReportPage(Paging<T> page, String url, Object body, HttpMethod method) {
		ResponseEntity<String> response = restTemplate.exchange(url, method, new HttpEntity<Object>(body), String.class);
		// The body is cast straight to a JSON object, and the four paging numbers below are
		// unboxed without checks, so a reply that lacks any of them throws at that line.
		JSONObject json = (JSONObject) JSONValue.parse(response.getBody());

		page.setTotal(((Number) json.get("total")).longValue());
		page.setPages(((Number) json.get("pages")).intValue());
		page.setPageNum(((Number) json.get("pageNum")).intValue());
		page.setPageSize(((Number) json.get("pageSize")).intValue());

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("pageInfo", page);
		// The list is passed on unchanged, so row 0 is still the header row, which the caller has
		// to skip.
		result.put("list", (JSONArray) json.get("list"));
		return result;
	}
}
