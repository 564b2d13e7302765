/*
 * Holds one process-wide OpenSearch RestClient plus the request helpers every class here sends
 * through. init must run before any request, or getClient throws; it is synchronized and rebuilds
 * the client only when schema, hosts or credentials change. perform builds a request from method,
 * endpoint, optional body and name/value parameter pairs; performString and performJson read the
 * response body as text or parse it, and toJson fixes how bodies are serialized.
 */
package ths.project.datacenter.es;

import java.io.IOException;
import java.net.URLEncoder;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.util.EntityUtils;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * ES(OpenSearch) 低级 REST 客户端：一个静态客户端，供各 Es*Util 共用。
 * 以相同参数重复 init 时沿用现有客户端；参数变化时关闭旧客户端再新建。
 */
public class EsRestClientFactory {

	/** 文档中的日期按此格式写入（索引的 dynamic_date_formats 与之相同） */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * volatile so threads calling getClient without the lock see a client published by init.
	 */
	private static volatile RestClient client;
	private static String clientKey;

	public static void init(String schema, String hosts) {
		init(schema, hosts, null, null, null);
	}

	/**
	 * @param schema http / https
	 * @param hosts 127.0.0.1:9200，多个以逗号分隔
	 * @param credential 为 "true" 时使用 user/password 做 basic 认证
	 */
	public static synchronized void init(String schema, String hosts, String credential, String user, String password) {
		boolean auth = "true".equals(credential);
		// e.g. schema http, hosts a:9200 and no auth give "http|a:9200|"; with auth the user and
		// password join the key, so changing either forces a rebuild.
		String key = schema + "|" + hosts + "|" + (auth ? user + "|" + password : "");
		if (client != null && key.equals(clientKey)) {
			return;
		}
		String[] hostArr = hosts.split(",");
		HttpHost[] httpHosts = new HttpHost[hostArr.length];
		for (int i = 0; i < hostArr.length; i++) {
			// Each entry is trimmed, so "a:9200, b:9200" yields two hosts.
			httpHosts[i] = HttpHost.create(schema + "://" + hostArr[i].trim());
		}
		RestClientBuilder builder = RestClient.builder(httpHosts);
		// 按查询更新/删除可能较久
		builder.setRequestConfigCallback(config -> config.setSocketTimeout(10 * 60 * 1000));
		if (auth) {
			BasicCredentialsProvider provider = new BasicCredentialsProvider();
			provider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
			builder.setHttpClientConfigCallback(httpClient -> httpClient.setDefaultCredentialsProvider(provider));
		}
		RestClient old = client;
		// The new client is published before the old one is closed; a close failure is only
		// printed, and init still completes.
		client = builder.build();
		clientKey = key;
		if (old != null) {
			try {
				old.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static RestClient getClient() {
		if (client == null) {
			throw new IllegalStateException("EsRestClientFactory.init has not been called");
		}
		return client;
	}

	/**
	 * 执行请求。body 为 String 时原样发送，否则转为 JSON；params 为成对的 URL 参数名、值
	 * （"ignore","404" 时 404 不抛异常）。
	 */
	static Response perform(String method, String endpoint, Object body, String... params) throws IOException {
		Request request = new Request(method, endpoint);
		// A trailing name with no value is ignored, e.g. ("refresh","true","x") adds only refresh.
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		if (body != null) {
			// A String body is sent unchanged, which lets bulk pass its newline-delimited text.
			request.setJsonEntity(body instanceof String ? (String) body : toJson(body));
		}
		return getClient().performRequest(request);
	}

	/** 执行请求并返回响应体文本 */
	static String performString(String method, String endpoint, Object body, String... params) throws IOException {
		Response response = perform(method, endpoint, body, params);
		// A response with no entity, as for HEAD, yields null.
		return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	/** 执行请求并解析响应体 */
	static JSONObject performJson(String method, String endpoint, Object body, String... params) throws IOException {
		return JSON.parseObject(performString(method, endpoint, body, params));
	}

	/** 对象转 JSON：保留 null 值（用于清空字段），日期为 yyyy-MM-dd HH:mm:ss */
	static String toJson(Object obj) {
		// WriteMapNullValue keeps null entries so updates can clear fields;
		// DisableCircularReferenceDetect writes repeated objects in full instead of as $ref
		// references.
		return JSON.toJSONStringWithDateFormat(obj, DATE_FORMAT, SerializerFeature.WriteMapNullValue,
				SerializerFeature.DisableCircularReferenceDetect);
	}

	/** 文档 id 作为路径段时编码 */
	static String encode(String id) throws IOException {
		// URLEncoder does form encoding and turns spaces into +, which is replaced with %20 for a
		// path, e.g. "a b/c" becomes a%20b%2Fc.
		return URLEncoder.encode(id, "UTF-8").replace("+", "%20");
	}
}
