package ths.project.datacenter.es;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import ths.project.datacenter.es.filter.EsAbstractFilter;

/**
 * 访问日志查询
 */
public class EsQueryUtil {

	/**
	 * 访问次数：在各月访问日志索引（type 为 "tag" 时为 ths-tag-log-*，见 TagLogUtil）中按 fields 分组计数，
	 * 取次数最多的 top 行。
	 * 
	 * @return {"total": 日志条数, "data": [{字段1: 值, ..., "doc_count": 次数}, ...]}；查询失败时为 null
	 */
	public static Map<String, Object> searchVisitNumber(String type, String[] fields, List<EsAbstractFilter> filters, int top) {
		try {
			return EsAggsUtil.groupCount("ths-" + type + "-log-*", EsDocumentUtil.buildQuery(null, null, filters, null, false), fields, top);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
