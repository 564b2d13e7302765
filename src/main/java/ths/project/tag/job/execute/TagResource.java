/*
 * Rebuilds one tag's values in an Elasticsearch index from a paged report data set. execute first
 * calls init, which loads the connection, parameters, run log and job row, and rejects a missing
 * job or xmlname. It then strips the tag from every document that still holds it. Finally it reads
 * the report page by page over REST: getDataSetReportData builds each request, and datalist turns
 * each page's rows into KEY/VALUE maps that are written to the index in bulk. Progress goes both
 * to the logger and to the shared logInfo buffer.
 */
package ths.project.tag.job.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.tag.job.exception.InvalidArgumentsException;
import ths.project.tag.job.execute.base.AbstractRule;
import ths.project.tag.job.service.TagExecTasktrackerService;
import ths.project.util.RestClient;

public class TagResource extends AbstractRule {

	private Logger  log = LoggerFactory.getLogger(getClass());
	/**
	 * Starts empty, but init replaces it with the map getParamMap returns, so the pageSize and
	 * pageNum that execute puts go into that map and are read back by getDataSetReportData.
	 */
	private Map<String, String> paramMap = new HashMap<>();
	private Connection basecon;

	private Map<String, Object> jobInfo;
	/**
	 * Built when the object is created, from the schemaPublic and schemaTag entries the inherited
	 * parameter map holds at that time; init loads the job row through it.
	 */
	private TagExecTasktrackerService service = new TagExecTasktrackerService(MapUtils.getString(super.getParamMap(), "schemaPublic"),
			MapUtils.getString(super.getParamMap(), "schemaTag"));

	private StringBuffer logInfo;

	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws Exception {

		log.info("开始执行规则");
		this.init();

		String indexName = MapUtils.getString(jobInfo, "ENTITY_CODE");
		String tagValueType = MapUtils.getString(jobInfo, "TAG_VALUE_TYPE");
		String tagCode = MapUtils.getString(jobInfo, "TAG_CODE");

		Paging<Map<String, Object>> esPage = new Paging<Map<String, Object>>(1, 5000);
		EsExistsFilter filter = new EsExistsFilter(tagCode);
		List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
		filters.add(filter);
		// Asks for up to 5000 documents in the ENTITY_CODE index that have the TAG_CODE field,
		// returning only that field; the same filter list is reused by each later query.
		esPage = EsDocumentUtil.findDocumentList(indexName, esPage, null, new String[] { tagCode }, new String[] { tagCode }, filters, false);
		int esPageNum = 1;
		log.info("历史标签-总记录数：" + esPage.getTotal());
		logInfo.append("历史标签-总记录数：" + esPage.getTotal() + "\n");
		logInfo.append("开始清空标签[" + MapUtils.getString(jobInfo, "TAG_CODE") + "]历史数据...\n");
		log.info("开始清空标签[" + MapUtils.getString(jobInfo, "TAG_CODE") + "]历史数据...\n");
		// Each pass removes the tag from the documents just found and queries again with the
		// returned page, ending only when a query reports no document left with the tag, so old
		// values are gone before new ones are written.
		if (esPage.getTotal() > 0) {
			do {
				EsDocumentUtil.removeTagByBulk(indexName, tagCode, esPage.getList());
				esPageNum++;
				esPage = EsDocumentUtil.findDocumentList(indexName, esPage, null, new String[] { tagCode }, new String[] { tagCode }, filters, false);
			} while (esPage.getTotal() > 0);
		}
		logInfo.append("结束清空该标签历史数据。\n");
		log.info("结束清空该标签历史数据。\n");

		RestClient restClient = new RestClient();
		paramMap.put("pageSize", "5000");
		paramMap.put("pageNum", "1");
		Paging<Map<String, Object>> page = new Paging<Map<String, Object>>();
		// The page passed in is empty; the total and page count come from the pageInfo entry of
		// the first response and bound the loop below.
		Map<String, Object> datamap = getDataSetReportData(page, restClient, paramMap);// 拿第一页数据
		page = (Paging<Map<String, Object>>) datamap.get("pageInfo");

		String result = null;

		log.info("总记录数：" + page.getTotal() + " 总页数 ：" + page.getPages() + " 分页大小 ：" + page.getPageSize());
		logInfo.append("总记录数：" + page.getTotal() + " 总页数 ：" + page.getPages() + " 分页大小 ：" + page.getPageSize() + "\n");
		result = EsDocumentUtil.addOrUpdateTagByBulk(indexName, MapUtils.getString(jobInfo, "TAG_CODE"), datalist(datamap), tagValueType);

		log.info("标签进入ES页号：1" );
		logInfo.append("标签进入ES页号：1\n");

		// Page 1 is already written, so the loop starts at 2; for a report of 3 pages it fetches
		// pages 2 and 3.
		if (page.getPages() >= 2) {
			/* 循环分页 */
			for (int i = 2; i <= page.getPages(); i++) {
				paramMap.put("pageNum", String.valueOf(i));
				// The bound stays the count from the first response, since pageInfo of these later
				// responses is not read.
				Map<String, Object> datamapFor = getDataSetReportData(page, restClient, paramMap);
				result = EsDocumentUtil.addOrUpdateTagByBulk(indexName, MapUtils.getString(jobInfo, "TAG_CODE"), datalist(datamapFor), tagValueType);
				log.info("标签进入ES页号："+ i);
				logInfo.append("标签进入ES页号："+ i +"\n");
			}
		}

	}

	public void init() throws InvalidArgumentsException {

		// paramMap and logInfo must be set here before execute uses them, and the job lookup needs
		// this base connection.
		basecon = getCon();
		paramMap = getParamMap();
		logInfo = getLogInfo();
		try {
			jobInfo = service.searchJobInfo(basecon, getJobId());
		} catch (SQLException e1) {
			e1.printStackTrace();
			logInfo.append(e1.getMessage() + "\n");
			throw new InvalidArgumentsException("根据ID未查询到对应的任务：[jobid:" + getJobId() + "]！");
		}
		if (MapUtils.isEmpty(jobInfo)) {
			logInfo.append("根据ID未查询到对应的任务：[jobid:" + getJobId() + "]！" + "\n");
			throw new InvalidArgumentsException("根据ID未查询到对应的任务：[jobid:" + getJobId() + "]！");
		}
		// Without xmlname no report data can be read, so the tag's values are left as they are.
		if (StringUtils.isEmpty(paramMap.get("xmlname"))) {
			logInfo.append("未配置数据集报表：[xmlname]！\n");
			throw new InvalidArgumentsException("未配置数据集报表：[xmlname]！");
		}

	}

	/**
	 * 根据请求参数，查询报表数据（带分页）
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Object> getDataSetReportData(Paging<Map<String, Object>> page, RestClient restClient, Map<String, String> param) throws Exception {
		// The data set's reportparam is sent first, then the paging values. For example, reporturl
		// R, xmlname X and reportparam A=1 give R/report/api/X/data?A=1&pageSize=5000&pageNum=2.
		String xmlname = param.get("xmlname");
		String reporturl = param.get("reporturl");
		String reportparam = param.get("reportparam");
		String pageSize = param.get("pageSize");
		String pageNum = param.get("pageNum");
		reportparam = StringUtils.defaultString(reportparam) + "&pageSize=" + pageSize + "&pageNum=" + pageNum;
		// Returns null when xmlname is empty; execute calls this only after init has rejected that
		// case.
		if (StringUtils.isEmpty(xmlname)) {
			return null;
		}
		String reportDataUrl = reporturl + "/report/api/" + xmlname + "/data?" + reportparam;
		// execute reads the pageInfo and list entries of the map returned here.
		return restClient.getRestReportPage(page, reportDataUrl, null, HttpMethod.GET);

	}

	/**
	 * JSONArray转LIST
	 */
	private List<Map<String, Object>> datalist(Map<String, Object> datamap) {

		String dataset_fieldname = MapUtils.getString(jobInfo, "DATASET_FIELDNAME");
		// The column name is the text between 【 and 】, e.g. Score【SCORE】 gives SCORE; with no 】
		// the substring call throws StringIndexOutOfBoundsException.
		String fieldname = dataset_fieldname.substring(dataset_fieldname.indexOf("【") + 1, dataset_fieldname.indexOf("】"));
		int fieldnameno = 0;

		String dataset_join_name = MapUtils.getString(jobInfo, "DATASET_JOIN_NAME");
		String joinname = dataset_join_name.substring(dataset_join_name.indexOf("【") + 1, dataset_join_name.indexOf("】"));
		int joinnameno = 0;

		JSONArray jsonarray = (JSONArray) datamap.get("list");

		List<Map<String, Object>> fList = new ArrayList<Map<String, Object>>();

		// Row 0 is the header and picks the join and field columns, the last matching cell winning
		// and column 0 staying when none matches; each later non-empty row becomes one map, e.g.
		// header [ID, SCORE] and row [a1, 90] give KEY a1, VALUE 90. A list with one row or none
		// gives an empty result.
		if (jsonarray.size() > 1) {
			for (int j = 0; j < jsonarray.size(); j++) {
				JSONArray row = (JSONArray) jsonarray.get(j);
				if (row.size() > 0) {
					if (j == 0) {
						for (int i = 0; i < row.size(); i++) {
							if (row.get(i).equals(fieldname)) {
								fieldnameno = i;
							}
							if (row.get(i).equals(joinname)) {
								joinnameno = i;
							}
						}
					} else {

						Map<String, Object> fMap = new HashMap<String, Object>();
						fMap.put("KEY", row.get(joinnameno));
						fMap.put("VALUE", row.get(fieldnameno));
						fList.add(fMap);
					}

				}

			}
		}

		return fList;

	}

}
