/*
 * Rebuilds one tag's values in an Elasticsearch index from the rows of a stored SQL query run
 * against a configured data source. execute builds the service and calls init to load the job row
 * and the data source row. It then rewrites the query's key alias and clears the tag's old values
 * unless the run type is new. Next it runs the query page by page and writes each page's rows in
 * bulk. Any failure is appended to the shared logInfo and rethrown, and the query connection is
 * closed in every case.
 */
package ths.project.tag.job.execute;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ths.jdp.core.dao.base.Paging;
import ths.project.datacenter.es.EsDocumentUtil;
import ths.project.datacenter.es.filter.EsAbstractFilter;
import ths.project.datacenter.es.filter.EsExistsFilter;
import ths.project.tag.job.exception.InvalidArgumentsException;
import ths.project.tag.job.execute.base.AbstractRule;
import ths.project.tag.job.service.TagExecTasktrackerService;
import ths.util.TagJdbcUtil;

public class TagSQL extends AbstractRule {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private Map<String, Object> sqlDataSource;

	private Map<String, Object> jobInfo;
	private TagExecTasktrackerService service;

	private StringBuffer logInfo;

	@SuppressWarnings("unchecked")
	@Override
	public void execute() throws Exception {

		log.info("开始执行SQL规则");
		// Must come before init, which looks up the job and the data source through this service.
		service = new TagExecTasktrackerService(MapUtils.getString(super.getParamMap(), "schemaPublic"),
				MapUtils.getString(super.getParamMap(), "schemaTag"));
		Connection con = null;
		try {
			this.init();
			// 获取SQL数据
			String sqldata_sql = MapUtils.getString(jobInfo, "SQLDATA_SQL");

			// Rewrites a whitespace-preceded alias key, in any letter case, to the quoted
			// identifier "KEY", so the result label is exactly KEY. Names that only begin with key
			// are left alone. The order by below uses that label, and the rows reach
			// addOrUpdateTagByBulk unchanged, like the KEY/VALUE maps in TagResource.
			String reg_colname = "[\\s\\r\\n]+([kK])([eE])([yY])\\b[\\s\\r\\n]*";

			// E.g. select id key, score value becomes select id "KEY" , score value, while t.key
			// stays as is because a dot, not whitespace, precedes it.
			sqldata_sql = sqldata_sql.replaceAll(reg_colname, " \"KEY\" ");
			// init() throws when sqlDataSource is empty, so this branch always runs after a normal
			// return.
			if (!MapUtils.isEmpty(sqlDataSource)) {

				String tagCode = MapUtils.getString(jobInfo, "TAG_CODE");
				String indexName = MapUtils.getString(jobInfo, "ENTITY_CODE");
				String tagValueType = MapUtils.getString(jobInfo, "TAG_VALUE_TYPE");
				// 是否为增量更新，当为新增时判断不用清空历史数据。
				String lts_run_type = MapUtils.getString(jobInfo, "LTS_RUN_TYPE");
				// Any other run type, null included, clears the old values first.
				if (!"new".equals(lts_run_type)){
					Paging<Map<String, Object>> esPage = new Paging<Map<String, Object>>(1, 5000);
					EsExistsFilter filter = new EsExistsFilter(tagCode);
					List<EsAbstractFilter> filters = new ArrayList<EsAbstractFilter>();
					filters.add(filter);
					// The return value is not assigned, so the total and list read below come from
					// esPage as this call leaves it.
					EsDocumentUtil.findDocumentList(indexName, esPage, null, new String[] { tagCode }, new String[] { tagCode }, filters, false);
					int esPageNum = 1;
					log.info("历史标签-总记录数：" + esPage.getTotal());
					logInfo.append("历史标签-总记录数：" ).append(esPage.getTotal()).append("\n");
					logInfo.append("开始清空标签[" ).append(tagCode).append("]历史数据...\n");
					log.info("开始清空标签[" + tagCode + "]历史数据...\n");
					if (esPage.getTotal() > 0) {
						// Removes the tag from the found documents and queries again until the
						// total read from esPage is zero.
						do {
							EsDocumentUtil.removeTagByBulk(indexName, tagCode, esPage.getList());
							esPageNum++;
							EsDocumentUtil.findDocumentList(indexName, esPage, null, new String[] { tagCode }, new String[] { tagCode },
									filters, false);
						} while (esPage.getTotal() > 0);
					}
					logInfo.append("结束清空该标签历史数据。\n");
					log.info("结束清空该标签历史数据。\n");
				}else {
					log.info("当前标签设置更新类型为增量更新，开始更新标签...\n");
					logInfo.append("当前标签设置更新类型为增量更新，开始更新标签...\n");
				}

				con = TagJdbcUtil.getConn(sqlDataSource);

				// One page object serves every query: searchPage fills its total, page count and
				// list, and the sort set next stays for each page.
				Paging<Map<String, Object>> page = new Paging<Map<String, Object>>(1, 5000);

				// Sorting on the rewritten label gives every separate page query the same row
				// order, so page slices follow each other.
				page.setOrderBy("\"KEY\" asc");

				String result = null;

				TagJdbcUtil.searchPage(con, sqldata_sql, page);
				log.info("总记录数：" + page.getTotal() + " 总页数 ：" + page.getPages() + " 分页大小 ：" + page.getPageSize());
				logInfo.append("总记录数：").append(page.getTotal()).append(" 总页数 ：").append(page.getPages()).append(" 分页大小 ：")
						.append(page.getPageSize()).append("\n");
				result = EsDocumentUtil.addOrUpdateTagByBulk(indexName, tagCode, page.getList(), tagValueType);

				log.info("tagCode:" + tagCode + " 总记录数：" + page.getTotal() + " 总页数 ：" + page.getPages() + " 分页大小 ：" + page.getPageSize()
						+ " 标签进入ES页号：1" + "\n");
				logInfo.append("标签进入ES页号：1\n");

				if (page.getPages() >= 2) {
					/* 循环分页 */
					for (int i = 2; i <= page.getPages(); i++) {
						// The bound page.getPages() is read again each pass from what the latest
						// searchPage left in page.
						page.setPageNum(i);
						TagJdbcUtil.searchPage(con, sqldata_sql, page);
						result = EsDocumentUtil.addOrUpdateTagByBulk(indexName, tagCode, page.getList(), tagValueType);
						log.info("tagCode:" + tagCode + " 总记录数：" + page.getTotal() + " 总页数 ：" + page.getPages() + " 分页大小 ：" + page.getPageSize()
								+ " 标签进入ES页号：" + i + "\n");
						logInfo.append("标签进入ES页号：").append(i).append("\n");
					}
				}
			}
		} catch (Exception e) {
			// The rethrown Exception keeps only the caught message, which is appended to the log
			// without a trailing newline.
			e.printStackTrace();
			logInfo.append(e.getMessage());
			throw new Exception(e.getMessage());
		} finally {
			// Runs on success and failure alike; con is still null when the failure came before
			// the data source connection was opened.
			TagJdbcUtil.close(con);
		}

	}

	public void init() throws InvalidArgumentsException {

		Connection basecon = getCon();
		this.logInfo = getLogInfo();

		try {
			jobInfo = service.searchJobInfo(basecon, getJobId());
		} catch (SQLException e1) {
			e1.printStackTrace();
			logInfo.append(e1.getMessage()).append("\n");
			throw new InvalidArgumentsException("根据ID未查询到对应的任务：[jobid:" + getJobId() + "]！");
		}
		if (MapUtils.isEmpty(jobInfo)) {
			logInfo.append("根据ID未查询到对应的任务：[jobid:").append(getJobId()).append("]！").append("\n");
			throw new InvalidArgumentsException("根据ID未查询到对应的任务：[jobid:" + getJobId() + "]！");
		}

		// 获取数据库源,根据数据源ID获取数据源配置

		String sqlDataSourceId = jobInfo.get("SQLDATA_SOUCE") == null ? "" : jobInfo.get("SQLDATA_SOUCE").toString();
		if (StringUtils.isNotEmpty(sqlDataSourceId)) {
			try {
				sqlDataSource = service.searchDataSourceInfo(basecon, sqlDataSourceId);
			} catch (SQLException e) {
				e.printStackTrace();
				logInfo.append(e.getMessage()).append("\n");
				throw new InvalidArgumentsException("根据ID未查询到对应的数据数据源：[DATASOURCE_ID:" + sqlDataSourceId + "]！");
			}
		}

		if (MapUtils.isEmpty(sqlDataSource)) {
			logInfo.append("根据ID未查询到对应的数据数据源：[DATASOURCE_ID:").append(sqlDataSourceId).append("]！").append("\n");
			throw new InvalidArgumentsException("根据ID未查询到对应的数据数据源：[DATASOURCE_ID:" + sqlDataSourceId + "]！");
		}

	}
}
